package ccc71.ui;

/**
 * Callback notified with a result
 */
public abstract class Callback extends ccc71.base3.PermissionCallback {

	/**
	 * The default does nothing; subclasses override it to receive the result.
	 */
	public void onResult(boolean result) {
	}
}
