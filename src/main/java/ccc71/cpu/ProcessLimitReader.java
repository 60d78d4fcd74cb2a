/*
 * Reads the system process limit through reflection on ActivityManagerNative, looking up the
 * manager and its getProcessLimit method once, at construction.
 */
package ccc71.cpu;

import android.content.Context;

import java.lang.reflect.Method;

public final class ProcessLimitReader {
	public Context context;
	private Object manager;
	private Method limitMethod;

	public ProcessLimitReader(Context aContext) {
		this.context = aContext;
		try {
			Class<?> nativeClass = Class.forName("android.app.ActivityManagerNative");
			this.manager = nativeClass.getDeclaredMethod("getDefault").invoke(null);
			this.limitMethod = this.manager.getClass().getDeclaredMethod("getProcessLimit");
		} catch (Exception e) {
		}
	}

	public final int getProcessLimit() {
		try {
			return ((Integer) this.limitMethod.invoke(this.manager)).intValue();
		} catch (Exception e) {
			// Also reached when construction failed and the method was never found, so -1 means
			// the limit is unknown.
			return -1;
		}
	}
}
