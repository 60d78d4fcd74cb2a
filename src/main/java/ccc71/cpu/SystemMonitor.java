package ccc71.cpu;

import android.content.Context;

/**
 * GPU settings script
 */
public final class SystemMonitor extends InitdScript {
	/**
	 * This always reports the script as unavailable.
	 */
	public static boolean isAvailable() {
		return false;
	}
	
	public SystemMonitor(Context context) {
		super(context);
	}
	
	/**
	 * Create script contents (empty for this script)
	 */
	@Override
	protected final String buildScript() {
		// The result is an empty string, so the script carries no commands.
		StringBuilder scr = new StringBuilder();
		return scr.toString();
	}

	@Override
	protected final String getScriptName() {
		return "99_at_gpu";
	}
}
