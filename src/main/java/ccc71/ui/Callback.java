package ccc71.ui;

/**
 * Callback notified with a result
 */
public abstract class Callback {

	/**
	 * The default does nothing; subclasses override it to receive the result.
	 */
	public void onResult(boolean result) {
	}
}
