package ccc71.ui;

/**
 * Callback notified with a result and an extra object
 */
public abstract class ObjectCallback {

	/**
	 * Called with the result
	 * 
	 * @param value
	 * 		the result
	 * @param other
	 * 		extra object, may or may not be set
	 */
	public void onResult(boolean value, Object other) {
		
	}
}
