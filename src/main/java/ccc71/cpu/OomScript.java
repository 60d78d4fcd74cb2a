package ccc71.cpu;

import android.content.Context;
import android.util.Log;

import app.filesystem.FileEntries;
import ccc71.at.AtConstants;
import ccc71.pmw2.R;
import app.billing.ShellReader;

/**
 * Low Memory Killer script
 */
public final class OomScript extends ParamScript {
	/**
	 * This is shared by all instances and stays null until isSupported first runs.
	 */
	public static Boolean lmkSupported = null;

	private static String minfreePath = "/sys/module/lowmemorykiller/parameters/minfree";
	private int oomValues[] = null;
	
	/**
	 * Support requires minfree to exist and to read back as non-null. The answer is computed once
	 * per process.
	 */
	public final boolean isSupported() {
		if (lmkSupported == null) {
			if (FileEntries.get(minfreePath).exists())
				lmkSupported = (ShellReader.readSetting(context, minfreePath) != null);
			else
				lmkSupported = false;
		}
		
		return lmkSupported;
	}
	
	public OomScript(Context _context) {
		super(_context);
		// init lmk support
		isSupported();
	}
	
	/**
	 * Helper function to display OOM value
	 * - 'level' is the value to look up
	 * - returns 0 -> 5 for OOM value, -1 if none
	 */
	private int findOomLevel(int level) {
		// read adj just once  
		if (oomValues == null) {
			if (oomValues == null) {
				if (lmkSupported) {
					oomValues = ShellReader.readIntArray("/sys/module/lowmemorykiller/parameters/adj", ',');
					if (oomValues.length > 1) {
						// scale values using the second entry as divider
						if (oomValues.length < 6 || oomValues[1] > 19) {
							// If the scaled list is not strictly increasing or exceeds 19, the
							// standard table is used instead. For example, adj
							// "0,58,117,235,529,1000" divided by 58 gives 0,1,2,4,9,17, which is
							// kept. A second entry of zero would divide by zero.
							int divider = oomValues[1];
							int newValues[] = new int[oomValues.length];
							int lastOOM = -1;
							for (int ix = 0; ix < newValues.length; ++ix) {
								newValues[ix] = oomValues[ix] / divider;
								if (lastOOM >= newValues[ix] || newValues[ix] > 19) {
									Log.v("android_tuner", "Adjusting OOM to standard values");
									newValues = new int[]{0,1,2,4,9,15};
									break;
								}
								lastOOM = newValues[ix];
							}
							Log.v("android_tuner", "Adjusting OOM using second value as divider");
							oomValues = newValues;
						}
					}
				} else {
					// fall back to standard OOM values
					Log.v("android_tuner", "Using OOM standard values");
					oomValues = new int[]{0,1,2,4,9,15};
				}
			}
		}
		// This returns the first index whose threshold is at least level, capped at 5. With the
		// standard table, level 3 gives 3 and level 20 gives 5. A table with fewer than six
		// entries can return -1.
		if(oomValues!=null) {
			for(int i = 0; i < oomValues.length; i++)
				if (oomValues[i] >= level || i>=5)
					return i;
		}
		return -1;
	}
	/**
	 * Helper function to get the memory level text for a value
	 * - 'level' is the value to look up
	 * - returns the matching text or null
	 */
	public final String getOomText(Context context, int level) {
		// An index of -1, or any index above 5, yields null.
		switch (findOomLevel(level)) {
		case 0:
			return context.getString(R.string.text_memory_0);
		case 1:
			return context.getString(R.string.text_memory_1);
		case 2:
			return context.getString(R.string.text_memory_2);
		case 3:
			return context.getString(R.string.text_memory_3);
		case 4:
			return context.getString(R.string.text_memory_4);
		case 5:
			return context.getString(R.string.text_memory_5);
		}
		return null;
	}

	/**
	 * Create script contents from same data
	 */
	@Override
	protected final String buildScript(Object values) {
		 // values must be a String. A failed cast is caught and logged, and the method then
		 // returns null. The script makes minfree writable before echoing the single-quoted value
		 // into it.
		 try {
			 return
				 AtConstants.scriptPrefix + "chmod 666 " + minfreePath + "\n" +
				 "echo '" + (String) values + "' > " + minfreePath + "\n";
		 } catch (Exception ex) {
			 Log.e("android_tuner", "Failed to read source script: " + ex);
		 }
		 return null;
	}
	
	@Override
	protected final String getScriptName() {
		return "99_at_oom";
	}
}
