/*
 * Names a script 99_at_gpu whose body is empty; it reports itself disabled and gives 0 as its
 * minimum, maximum and default limit.
 */
package ccc71.cpu;

import android.content.Context;

public final class GpuScript extends InitdScript {
	public GpuScript(Context context) {
		super(context);
	}

	public static boolean isEnabled() {
		return false;
	}

	@Override
	protected final String getScriptName() {
		return "99_at_gpu";
	}

	@Override
	protected final String buildScript() {
		return "";
	}

	public static int getMinLimit() {
		return 0;
	}

	public static int getMaxLimit() {
		return 0;
	}

	public static int getDefaultLimit() {
		return 0;
	}
}
