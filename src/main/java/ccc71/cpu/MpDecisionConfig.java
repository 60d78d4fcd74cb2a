/*
 * Detects which mpdecision configuration the kernel offers and builds shell commands that write
 * tuning values into /sys/kernel/msm_mpdecision/conf/. The detected mode is static, so the first
 * constructor call decides it for the whole process. isSupported builds a throwaway instance with
 * no context just to trigger that detection. buildCommands reads the mode, so it emits threshold
 * lines only after some instance has been created.
 */
package ccc71.cpu;

import android.content.Context;

import app.filesystem.FileEntries;

public final class MpDecisionConfig {

	private final String MPDECISION_PATH = "/system/bin/mpdecision";
	private final String MPDECISION_DISABLED_PATH = "/system/bin/mpdecision.disabled";
	private final String MPD_CONF_DIR = "/sys/kernel/msm_mpdecision/conf/";
	private final String MPD_CONF_ORIGINAL = "/system/etc/mpd.conf.original";

	public static boolean isSupported() {
		new MpDecisionConfig(null);
		return mode != MODE_NONE;
	}

	private static int 	MODE_UNKNOWN = -1;
	private static int 	MODE_NONE = 0;
	private static int 	MODE_NWNS = 1;
	private static int 	MODE_TWTS = 2;
	private static int 	MODE_DISABLED = 3;

	/**
	 * Stays MODE_UNKNOWN until a constructor runs, and after that it is never re-evaluated.
	 */
	private static int	mode = MODE_UNKNOWN;

	private Context context;
	
	public MpDecisionConfig(Context c) {
		if (c == null) {
			// Just a test, do NOT set context
		} else {
			context = c.getApplicationContext();
		}
		// When the conf directory is present, the existence of nwns_threshold_up selects MODE_NWNS
		// and its absence selects MODE_TWTS. Otherwise the mpdecision binary or its disabled copy
		// selects MODE_DISABLED, and finding neither means MODE_NONE.
		if (mode == MODE_UNKNOWN) {
			if (FileEntries.get(MPD_CONF_DIR).exists()) {
				// config directory exists
				if (FileEntries.get(MPD_CONF_DIR + THRESHOLD_KEYS[0]).exists())
					mode = MODE_NWNS;
				else
					mode = MODE_TWTS;
			} else if (FileEntries.get(MPDECISION_PATH).exists()) {
				// mpdecision binary present
				mode = MODE_DISABLED;
			} else if (FileEntries.get(MPDECISION_DISABLED_PATH).exists()) {
				// disabled mpdecision file exists
				mode = MODE_DISABLED;
			} else {
				// no mpdecision support found
				mode = MODE_NONE;
			}
		}
	}

	private static final String[] SCROFF_KEYS = { "scroff_single_core",
												  "enabled",
												  "startdelay",
												  "delay",
												  "pause",
												  "min_cpus",
												  "max_cpus",
												  "idle_freq" };
	
	private static final String[] THRESHOLD_KEYS = { "nwns_threshold_up",
												     "twts_threshold_up",
												     "nwns_threshold_down",
												     "twts_threshold_down" };

	private static final String[] THRESHOLD_LEVEL_KEYS = { "nwns_threshold_0",
														   "twts_threshold_0",
														   "nwns_threshold_1",
														   "twts_threshold_1",
														   "nwns_threshold_2",
														   "twts_threshold_2",
														   "nwns_threshold_3",
														   "twts_threshold_3",
														   "nwns_threshold_4",
														   "twts_threshold_4",
														   "nwns_threshold_5",
														   "twts_threshold_5",
														   "nwns_threshold_6",
														   "twts_threshold_6",
														   "nwns_threshold_7",
														   "twts_threshold_7" };
	
	/**
	 * The parameters fill the eight screen-off keys first, in order, and any left over go to the
	 * threshold keys of the detected mode. For example, 10 values in MODE_NWNS give 8 screen-off
	 * lines plus lines for nwns_threshold_up and twts_threshold_up. In MODE_TWTS up to 16 further
	 * values go to the level keys. In any other mode only screen-off lines are written and extra
	 * values are ignored.
	 */
	public static String buildCommands(int[] parameters) {
		StringBuilder sb = new StringBuilder();
		
		// Build scroff single commands
		int scroffCount = Math.min(parameters.length, SCROFF_KEYS.length);
		for (int i = 0; i < scroffCount; i++) {
			sb.append("echo ")
					.append(parameters[i])
					.append(" > /sys/kernel/msm_mpdecision/conf/")
					.append(SCROFF_KEYS[i])
					.append("\n");
		}
		// Build threshold commands
		if (mode == MODE_NWNS) {
			// Never negative, since scroffCount is at most parameters.length.
			int nwnsCount = Math.min(parameters.length - scroffCount, THRESHOLD_KEYS.length);
			for (int i = 0; i < nwnsCount; i++) {
				sb.append("echo ")
						.append(parameters[scroffCount + i])
						.append(" > /sys/kernel/msm_mpdecision/conf/")
						.append(THRESHOLD_KEYS[i])
						.append("\n");
			}
		} else if (mode == MODE_TWTS) {
			int twtsCount = Math.min(parameters.length - scroffCount, THRESHOLD_LEVEL_KEYS.length);
			for (int i = 0; i < twtsCount; i++) {
				sb.append("echo ")
						.append(parameters[scroffCount + i])
						.append(" > /sys/kernel/msm_mpdecision/conf/")
						.append(THRESHOLD_LEVEL_KEYS[i])
						.append("\n");
			}
		}
		return sb.toString();
	}
}
