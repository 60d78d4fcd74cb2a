/*
 * Callback base whose onResult receives a granted flag and a value, and does nothing by default.
 */
package ccc71.base3;

public abstract class ValueCallback {
	public void onResult(boolean granted, Object value) {}
}
