/*
 * Callback base whose onResult(granted) does nothing unless a subclass overrides it.
 */
package ccc71.base3;

public abstract class PermissionCallback {
	public void onResult(boolean granted) {}
}
