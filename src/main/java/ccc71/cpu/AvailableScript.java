/*
 * Base for tuning scripts that write a value into the first existing one of several candidate
 * kernel files. isAvailable, run from the constructor, finds that path once per script name and
 * caches its index in a static map shared by all instances. buildScript then emits shell lines
 * that write the parameter to that path and to any existing paths after it.
 */
package ccc71.cpu;

import android.content.Context;
import android.util.Log;

import app.support.SettingsReader;
import app.filesystem.FileEntries;
import app.filesystem.FileInfo;
import ccc71.at.AtConstants;

import java.io.File;
import java.util.HashMap;

public abstract class AvailableScript extends ParamScript {

	/**
	 * -1 means not yet tested, -2 means no path exists, and any other value is the getPaths index
	 * of the first existing path.
	 */
	protected int availableIndex = -1;

	private static HashMap<String, Integer> cache = new HashMap<>();

	abstract protected String[] getPaths();

	@Override
	protected final String buildScript(Object param) {
		if (availableIndex < 0)
			return "";

		// Start the script
		StringBuilder sb = new StringBuilder();
		sb.append(AtConstants.SCRIPT_HEADER);

		String[] paths = getPaths();

		// A null param adds no writes, so the script holds only the header.
		if (param == null);
		else if (Object[].class.isInstance(param)) { // multiple values

			// Values line up with paths by index, and entries before availableIndex are skipped.
			// With availableIndex 1, three paths and two values, only path 1 is written.
			Object[] values = (Object[]) param;

			// Apply each parameter
			for (int paramidx = availableIndex, max = Math.min(values.length, paths.length); paramidx < max; paramidx++) {
				if (values[paramidx] == null)
					continue;
				String strval = values[paramidx].toString();

				// Only write to paths that exist
				if (new File(paths[paramidx]).exists()) {
					sb.append("chmod 666 ").append(paths[paramidx]).append("\n");
					sb.append("echo \"").append(strval).append("\" > ").append(paths[paramidx]).append("\n");
				}
			}
		} else { // single value
			String strval = param.toString();
			for (int paramidx = availableIndex, max = paths.length; paramidx < max; paramidx++) {
				if (new File(paths[paramidx]).exists()) {
					sb.append("chmod 666 ").append(paths[paramidx]).append("\n");
					sb.append("echo \"").append(strval).append("\" > ").append(paths[paramidx]).append("\n");
				}
			}
		}

		return sb.toString();
	}

	/**
	 * A cached result for this script name takes precedence over the instance state, so detection
	 * runs at most once per name.
	 */
	public final boolean isAvailable() {
		Integer idx = cache.get(getScriptName());
		if (idx != null) {
			availableIndex = idx.intValue();
			return availableIndex != -2;
		}
		if (availableIndex == -1) { // not yet tested
			detectAvailable();
			cache.put(getScriptName(), availableIndex);
			Log.v("android_tuner", "Availability(" + getClass().getName() + " - " + getScriptName() + ") = " + (availableIndex != -2) + " (" + availableIndex + ")");
		}
		return availableIndex != -2; // available
	}

	private boolean detectAvailable() {
		String[] paths = getPaths();
		for (int i = 0, max = paths.length; i < max; i++) {
			FileInfo file = FileEntries.get(paths[i]);
			Log.d("android_tuner", "Checking availability: " + paths[i]);
			if (file.exists()) {
				availableIndex = i;
				return true;
			}
		}
		availableIndex = -2;
		return false;
	}

	/**
	 * Returns one entry per path, left null where the file is missing.
	 */
	public String[] getValues() {
		String[] paths = getPaths();
		String[] values = new String[paths.length];
		for (int i = 0; i < paths.length; i++) {
			FileInfo file = FileEntries.get(paths[i]);
			if (file.exists()) {
				values[i] = SettingsReader.getSetting(context, file.getPath());
			}
		}
		return values;
	}

	public AvailableScript(Context c) {
		super(c);
		// Runs before the subclass constructor body, so subclass overrides of getPaths and
		// getScriptName are called before subclass fields are initialized.
		isAvailable();
	}
}
