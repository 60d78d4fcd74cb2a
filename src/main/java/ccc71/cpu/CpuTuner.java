package ccc71.cpu;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import ccc71.at.ScriptConstants;
import ccc71.at.at_application;
import tuner.at.data.at_mount_info;
import ccc71.at.prefs.CpuSettings;
import app.filesystem.FileEntries;
import app.filesystem.FileInfo;
import ccc71.lib.lib3c;
import app.support.Formatter;
import app.support.SettingsReader;
import app.billing.AppUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public final class CpuTuner {
	// Runtime data shared by instances
	private static long lastStatTime;
	private static int cpuLoad;
	private static int cpuTemp;
	private static long prevTotal;
	private static long prevIdle;

	public static int curFreq;
	// cpuinfo limits of cpu0 in kHz, read once by the widgets
	public static int minFreq, maxFreq;
	public static int tempRetries;
	public static int freqRetries;

	// Source indexes and their status values
	private static int UNSET = -1;
	/**
	 * Negative status values keep them apart from path indexes: UNSET means not probed yet, FAILED
	 * means probed with nothing found. Sources marked FAILED are not probed again.
	 */
	private static int FAILED = -2; 
	private static int tempSource = UNSET;
	/**
	 * Order is the probing priority. getTemperature depends on the indexes: index 2 is overwritten
	 * with the chosen thermal zone, 4 and 9 have their own parsing, and 7 is skipped on one model.
	 * Reordering entries changes which case applies.
	 */
	private static final String[] TEMP_PATHS = {
		"/sys/devices/system/cpu/cpu0/cpufreq/cpu_temp",
		"/sys/devices/system/cpu/cpu0/cpufreq/FakeShmoo_cpu_temp",
		"/sys/class/thermal/thermal_zone0/temp",
		"/sys/class/i2c-adapter/i2c-4/4-004c/temperature",
		"/sys/devices/platform/tegra-i2c.3/i2c-4/4-004c/temperature",
		"/sys/devices/platform/omap/omap_temp_sensor.0/temperature",
		"/sys/devices/platform/tegra_tmon/temp1_input",
		"/sys/kernel/debug/tegra_thermal/temp_tj",
		"/sys/devices/platform/s5p-tmu/temperature",
		"/sys/rockchip_thermal/temp",
	};
	private static int freqSource = UNSET;
	private static int voltageSource = UNSET;

	private static boolean ascending = true; // frequency and voltage tables are in ascending order
	private static int[][] voltageTable = null;
	/**
	 * Entries line up by index with VOLTAGE_PATHS and UV_PATHS, because voltageSource indexes all
	 * three, so a new path must go in at the same position in each. The type picks the write
	 * format in buildVoltageScript: 0 writes offsets from column 2, 1 writes all values in one
	 * echo, 2 and 3 write one "freq value" echo per row, 3 also writes per-CPU copies, and 4
	 * writes two values per row.
	 */
	private static final int[] voltageTableType = {
		0, // /sys/devices/system/cpu/cpufreq
		0, // /sys/devices/system/cpu/cpu0/cpufreq
		0, // /sys/devices/system/cpu/cpu0/cpufreq FakeShmoo
		4, // /sys/devices/system/cpu/cpu0/cpufreq/vdd_levels_havs
		1, // /sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table
		2, // /sys/devices/system/cpu/cpufreq/vdd_table/vdd_levels
		3, // /sys/devices/system/cpu/cpu0/cpufreq/vdd_levels 
		1, // /sys/class/misc/customvoltage/UV_mV_table 
		2, // /sys/class/misc/customvoltage/vdd_levels
		2, // /sys/devices/system/cpu/cpufreq/vdd_table/vdd_level
	}; 
	private static final String[] VOLTAGE_PATHS = {
		"/sys/devices/system/cpu/cpufreq/frequency_voltage_table",
		"/sys/devices/system/cpu/cpu0/cpufreq/frequency_voltage_table",
		"/sys/devices/system/cpu/cpu0/cpufreq/FakeShmoo_freq_voltage_table",
		"/sys/devices/system/cpu/cpu0/cpufreq/vdd_levels_havs", 
		"/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table", 
		"/sys/devices/system/cpu/cpufreq/vdd_table/vdd_levels",
		"/sys/devices/system/cpu/cpu0/cpufreq/vdd_levels",
		"/sys/class/misc/customvoltage/UV_mV_table",
		"/sys/class/misc/customvoltage/vdd_levels",
		"/sys/devices/system/cpu/cpufreq/vdd_table/vdd_level",
	};
	private static final String[] UV_PATHS = {
		"/sys/devices/system/cpu/cpufreq/UV_mV_table", 
		"/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table",
		"/sys/devices/system/cpu/cpu0/cpufreq/FakeShmoo_UV_mV_table",
		"/sys/devices/system/cpu/cpu0/cpufreq/vdd_levels_havs",
		"/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table", 
		"/sys/devices/system/cpu/cpufreq/vdd_table/vdd_levels",
		"/sys/devices/system/cpu/cpu0/cpufreq/vdd_levels",
		"/sys/class/misc/customvoltage/UV_mV_table",
		"/sys/class/misc/customvoltage/vdd_levels",
		"/sys/devices/system/cpu/cpufreq/vdd_table/vdd_level",
	};
	
	/**
	 * null means not probed yet. screenOffMaxSupported alone decides whether loadCapabilities
	 * probes.
	 */
	private static Boolean userCapSupported = null;
	private static Boolean screenOffMaxSupported = null;
	
	public static int cpuCount = 0; // updated by detectCpuCount
	private static long lastTempTime = 0;
	private static long lastFreqTime = 0;
	private static String[] availableGovernors = null;
	public static int[] frequencySteps;
	// frequency steps of the cpu2/cpu4 cluster
	public int[] limitedSteps;
	public static String failedFlagPath = "/data/local/cpu_failed";
	public static String protectionPath = "/data/local/cpu_protection";
	public static String extraProtectionPath = "/data/local/cpu_extra_protection";
	public int pendingCount = 0;

	// Guards against re-entrant voltage table reloads
	private boolean voltageLoading = false;
	// maximum CPU count
	private int maxCpus = 32;
	/**
	 * Temperature, load and cpu0 frequency reads within this many ms return the cached value.
	 */
	private int minIntervalMs = 900;
	final String initScriptPath = InitdScript.getInitDirPath() +"99_at_00_cpu";
	final String extraInitScriptPath = InitdScript.getInitDirPath() +"99_at_01_cpu";

	private final String maxFreqPath = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
	private final String minFreqPath = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq";
	private final String[] curFreqPaths = new String[] {
		"/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq",
		"/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_cur_freq",
	};
	
	public ArrayList<String> commandLines = new ArrayList<String>();

	public Context context;
	
	public CpuTuner()
	{
		loadCapabilities();
		// loadCapabilities uses only file lookups, so it can run before the context is set.
		context = at_application.getInstance().getApplicationContext();
	}
	
	public CpuTuner(Context theContext) {
		// A null context is accepted and leaves context unset.
		if (theContext != null)
			this.context = theContext.getApplicationContext();
		loadCapabilities();
	}
	
	private void loadCapabilities()
	{
		// The results are static, so the probe runs once per process, including the CPU count.
		if (screenOffMaxSupported == null) {
			screenOffMaxSupported = FileEntries.get("/sys/devices/system/cpu/cpu0/cpufreq/screen_off_max_freq").exists();

			userCapSupported = FileEntries.get("/sys/module/cpu_tegra/parameters/cpu_user_cap").exists();

			detectCpuCount(); // check how many cpus are present
		}
	}
	
	/**
	 * @return true or false, does the device support cpu user cap?
	 */
	public static boolean isUserCapSupported() {
		return userCapSupported;
	}

	/**
	 * @return An integer, the amount of currently running CPU cores (cpu0 is always counted)
	 */
	public final int getCoreCount() {
		return getOnlineCpus().size();
	}

	/**
	 * First tries the exynos core_status file, which has two line layouts: four or more fields
	 * with the CPU index second, or three fields with "cpuN" first. Otherwise cpu0 is always
	 * listed, and cpu1..cpuCount-1 are counted only when their online file reads 1.
	 */
	public final ArrayList<Integer> getOnlineCpus() {
		final String cpu_core_status_path = "/sys/devices/system/exynos_info/core_status";
		ArrayList<Integer> onlineCores = new ArrayList<Integer>(maxCpus);
		FileInfo fi = FileEntries.get(cpu_core_status_path);
		if (fi.exists()) {
			String[] core_status = SettingsReader.readLines(fi.getPath()); // contains all lines in the file as String

			if (core_status.length != 0) {
				for (String str : core_status) {
					String[] values = Formatter.split(str,' ');

					if (values.length >= 4 && values[3].equals("1") && values[0].toLowerCase().startsWith("cpu")) {
						int cpu = AppUtils.parseIntOr(values[1], -1);

						// An index that fails to parse is retried with its first character
						// dropped.
						if (cpu == -1 && values[1].length() > 1) {
							// retry without the first character
							cpu = AppUtils.parseIntOr(values[1].substring(1), -1);
						}

						if (cpu != -1)
							onlineCores.add(cpu);
					}
					else if (values.length == 3 && values[2].equals("1") && values[0].toLowerCase().startsWith("cpu")) {
						int cpu = AppUtils.parseIntOr(values[0].substring(3), -1);

						if (cpu != -1)
							onlineCores.add(cpu);
					}
				}

				// If no line yields a core, the per-CPU online files are used instead of reporting
				// zero cores.
				if (onlineCores.size() != 0)
					return onlineCores;
			}
		}

		// All cases failed? check every online file
		onlineCores.add(0);
		// Relies on cpuCount from detectCpuCount; with a count of 1 only cpu0 is reported.
		for (int i = 1; i < cpuCount; i++) {
			fi = FileEntries.get("/sys/devices/system/cpu/cpu" + i + "/online");
			if (fi.exists()) {
				int value = SettingsReader.getIntSetting(context, fi.getPath());
				if (value == 1) { // CPU online
					onlineCores.add(i);
				}
			}
		}

		return onlineCores;
	}

	/**
	 * Counts consecutive cpuN directories from cpu1 up, and the first missing index is the count.
	 * cpu0..cpu3 present with cpu4 missing gives 4; a missing cpu1 gives 1.
	 */
	public final int detectCpuCount() {
		if (cpuCount == 0) {
			// Find CPU count
			for (int i = 1; i < maxCpus; i++) // try to detect if we have more than 1 cpu here!
			{
				if (!FileEntries.get("/sys/devices/system/cpu/cpu" + i).exists()) {
					cpuCount = i;
					break;
				}
			}
			if (cpuCount == 0) cpuCount=1;
		} 
		return cpuCount;
	}

	/**
	 * Load comes from the difference between two /proc/stat samples, so the first call measures
	 * against zero. For example, a total delta of 1000 with an idle delta of 250 gives 75. Calls
	 * within minIntervalMs return the cached value.
	 */
	public final int getCpuLoad() {
		long now = new Date().getTime();
		if ((now - lastStatTime) < minIntervalMs)
			return cpuLoad;
		lastStatTime = now;

		String sLoad = SettingsReader.getSetting(context, "/proc/stat");
		if (sLoad != null) {
			long cpu_total = 0;

			String[] split = sLoad.split(" +");

			// sum the time columns following the "cpu" label
			int stop_at = Math.min(7, split.length);
			for (int i = 1; i < stop_at; i++) {
				cpu_total += Long.parseLong(split[i]);
			}

			// Idle time counts both the idle and the iowait columns.
			long time_idle = Long.parseLong(split[4]) //cpu_idle
					+ Long.parseLong(split[5]); //cpu_iowait = time waiting for I/O to complete

			long time_total = cpu_total - prevTotal;
			long time_idle_diff = time_idle - prevIdle;

			// A negative delta cannot give a percentage, so the baseline is moved and the previous
			// load kept. A zero total delta gives NaN in float, which the int cast turns into 0.
			if (time_total - time_idle_diff < 0 || time_total < 0) {
				// Ignore this result
				prevTotal = cpu_total;
				prevIdle = time_idle;
				return cpuLoad;
			}

			cpuLoad = (int) ((time_total - time_idle_diff) * 100.0F / time_total);
			prevTotal = cpu_total;
			prevIdle = time_idle;
			if (cpuLoad > 100) 
				cpuLoad = 100;
			else if (cpuLoad < 0)
				cpuLoad = 0;
		} 
		else {
			// Alternatively, average the busy values of /sys/devices/system/cpu/cpu0/core_ctl/global_state
			int count = 0;
			int busy = 0;
			String[] globalState = SettingsReader.readLines("/sys/devices/system/cpu/cpu0/core_ctl/global_state");
			if (globalState.length != 0) {
				for (String line : globalState) {
					int pos = line.indexOf("Busy%:");
					if (pos != -1) {
						int val = AppUtils.parseIntOr(line.substring(pos + 6).trim(), -1);
						if (val != -1) {
							busy += val;
							count++;
						}
					}
				}
			}
			// -1 marks that neither source gave a reading.
			if (count == 0) {
				cpuLoad = -1;
			} else
				cpuLoad = busy / count;
		}

		return cpuLoad;
	}

	/**
	 * Never returns null; an empty array means no steps were found.
	 */
	public final int[] getFrequencySteps() {
		if (frequencySteps == null) loadFrequencySteps();

		// If loadFrequencySteps cannot find any values... 
		if (frequencySteps == null) {
			Log.e("android_tuner", "No defined frequency steps");
			frequencySteps = new int[0];
		}

		return frequencySteps;
	}

	/**
	 * The node is made writable only for the write and then set back to 444. The value is read
	 * back to check it; on a mismatch the write is repeated once and the earlier read value is
	 * logged.
	 */
	public static void setCpuOnline(Context ctx, int cpu, boolean status) {
		lib3c.chmod(ctx, true, false, "666", "/sys/devices/system/cpu/cpu" + cpu + "/online");
		lib3c.writeTextFile(ctx, status ? "1" : "0", "/sys/devices/system/cpu/cpu" + cpu + "/online", false);
		lib3c.chmod(ctx, true, false, "444", "/sys/devices/system/cpu/cpu" + cpu + "/online");
		String current = lib3c.readFile(ctx, true, "/sys/devices/system/cpu/cpu" + cpu + "/online");
		if (current == null || !current.equals(status ? "1" : "0")) {
			lib3c.chmod(ctx, true, false, "666", "/sys/devices/system/cpu/cpu" + cpu + "/online");
			lib3c.writeTextFile(ctx, status ? "1" : "0", "/sys/devices/system/cpu/cpu" + cpu + "/online", false);
			lib3c.chmod(ctx, true, false, "444", "/sys/devices/system/cpu/cpu" + cpu + "/online");
			at_application.logInformation("Failed to set CPU " + cpu + " online state " + status+" vs " + current);
		}
	}

	public final int getMaxFreq() {
		final String maxScalingFreqPath = maxFreqPath.replace("cpuinfo", "scaling");
		int mMaxFreq = SettingsReader.getIntSetting(context, maxScalingFreqPath);
		if (mMaxFreq == 0) {
			// fallback
			mMaxFreq = SettingsReader.getIntSetting(context, maxFreqPath);
		}

		return mMaxFreq; 
	}

	/**
	 * Probes with a single reading; the outcome is cached in static state.
	 */
	public static boolean hasTemperature(Context ctx) {
		if (tempSource == UNSET) {
			CpuTuner t = new CpuTuner(ctx);
			t.getTemperature();
		}
		return tempSource != FAILED;
	}
	
	public final int getTemperature() {
		if (tempSource == UNSET) {
			for (int i = 0, limit = TEMP_PATHS.length; i < limit; ++i) {
				final FileInfo tempFile = FileEntries.get(TEMP_PATHS[i]);
				// Either lookup is enough to accept the path.
				if (tempFile.exists() || lib3c.exists(context, tempFile.getPath())) {
					if (i == 7 && Build.MODEL.contains("IdeaTabA2109A")) continue;
					// Takes the first thermal zone whose type is not battery, gauge, camera or
					// flash related, reading "path:type" lines, and enables that zone's mode. If
					// no zone qualifies, thermal_zone0 stays.
					if (i == 2) {
						ArrayList<String> zoneTypes = lib3c.grep(context,  "/sys/class/thermal/thermal_zone?/type");
						if (zoneTypes == null)
							zoneTypes = new ShellRunner(context, "grep '.*' /sys/class/thermal/thermal_zone?/type").runCommand(ShellRunner.defaultTimeout).getOutput();
						// loop over the thermal zone types
						for (int j = 0, len = zoneTypes.size(); j < len; ++j) {
							final String line = zoneTypes.get(j);
							int pos = line.indexOf(':');
							if (pos == -1) continue;
							final String key = line.substring(0, pos);
							final String value = line.substring(pos + 1).toLowerCase(Locale.getDefault());
							if (!value.contains("bms") && !value.contains("battery") && !value.contains("gauge") && !value.contains("camera") && !value.contains("flash")) {
								TEMP_PATHS[2] = key.replace("/type", "/temp");
								lib3c.writeTextFile(context, "enabled", key.replace("/type", "/mode"), false);
								break;
							}
						}
					}
					tempSource = i;
					break;
				}
			}
			if (tempSource == UNSET) tempSource = FAILED; // failed to find any
		}

		// Throttling applies only after a source has been found.
		if (tempSource >= 0) {
			long now = new Date().getTime();
			if ((now - lastTempTime) < minIntervalMs)
				return cpuTemp;
			lastTempTime = now;
			String content = SettingsReader.getSetting(context, TEMP_PATHS[tempSource]);
			// Handle parsing differences
			if (content != null) {
				int pos;
				switch (tempSource) {
				// Uses the text after the first space; a decimal value is truncated to whole
				// degrees.
				case 4:
					pos = content.indexOf(' ');
					if (pos != -1) content = content.substring(pos);
					pos = content.indexOf('.');
					if (pos != -1) {
						// this is a float
						cpuTemp = (int) AppUtils.parseFloatOr(content);
					} else cpuTemp = AppUtils.parseIntOr(content, -1);
					break;
				// Falls through on purpose: once the label is stripped, the default parsing
				// applies.
				case 9:
					pos = content.indexOf(':');
					if (pos != -1) content = content.substring(pos+1); // value after the label
				default:
					cpuTemp = AppUtils.parseIntOr(content, -1);
					// Scales readings to degrees: 45000 gives 45 and 452 gives 45. Values from 0
					// to 200 are taken as degrees.
					if (cpuTemp < -1) cpuTemp = -cpuTemp; // make negative readings positive
					if (cpuTemp > 1000000) cpuTemp /= 1000000; // presumably in degrees C * 1000000
					else if (cpuTemp > 1000) cpuTemp /= 1000; // presumably in degrees C * 1000
					else if (cpuTemp > 200) cpuTemp /= 10; // presumably in degrees C * 10
					break;
				}
			}
			// An unparseable reading reports 0 and marks the source FAILED, which stops all later
			// temperature reads.
			if (cpuTemp == -1) {
				cpuTemp = 0;
				tempSource = FAILED; // for next round
			}			
		}

		return cpuTemp;
	}

	/**
	 * A voltage table counts only when a frequency source exists as well.
	 */
	public static boolean hasVoltageTable(Context ctx) {
		if (hasFrequencySource(ctx)) {
			CpuTuner t = new CpuTuner(ctx);
			t.readVoltageTable(false); // Sets voltageSource
			if (voltageSource >= 0) return true;
		}
		
		return false;
	}

	/**
	 * Profile rows are parallel to voltageTable rows. A zero frequency or value keeps the current
	 * table value for that row. The result starts with a "#!" summary line of the effective
	 * values, followed by the echo commands. Any exception ends the build early, and whatever was
	 * appended so far is still returned.
	 */
	private String buildVoltageScript(final int[][] profile) {
		if (voltageTable == null) {
			readVoltageTable(false);
		}
		StringBuilder retval = new StringBuilder();
		retval.append("#!");
		StringBuilder vdd = new StringBuilder();
		try {
			final int limit = profile.length;
			final String uv_path = UV_PATHS[voltageSource];
			switch (voltageTableType[voltageSource]) {
			// Writes each chosen value as an offset from column 2, e.g. column 2 = 1250 and
			// profile 1200 writes 50. When the file was read in descending order, rows are emitted
			// last to first so the output follows the file's own order.
			case 0: ////////////
				vdd.append("echo \"");
				if (ascending) { // ascending
					for (int i = 0; i < limit; ++i) {
						if (profile[i][0] != 0 && profile[i][1] != 0) { // only save if both frequency and set are valid!
							retval.append(" ").append(profile[i][1]);
							vdd.append(String.valueOf(voltageTable[i][2] - profile[i][1])).append(" "); // do not need to specify frequency!
						} else {
							// we do not change or save this row!
							retval.append(" ").append(voltageTable[i][1]);
							vdd.append(String.valueOf(voltageTable[i][2] - voltageTable[i][1])).append(" "); // do not need to specify frequency!
						}
					}
				} else {
					for (int i = limit - 1; i >=0; --i) {
						if (profile[i][0] != 0 && profile[i][1] != 0) { // only save if both frequency and set are valid!
							retval.append(" ").append(profile[i][1]);
							vdd.append(String.valueOf(voltageTable[i][2] - profile[i][1])).append(" "); // do not need to specify frequency!
						} else {
							// we do not change or save this row!
							retval.append(" ").append(voltageTable[i][1]);
							vdd.append(String.valueOf(voltageTable[i][2] - voltageTable[i][1])).append(" "); // do not need to specify frequency!
						}
					}
				}
				vdd.append("\" > ");
				vdd.append(uv_path).append("\n");
				break;
			case 1: /////////////
				vdd.append("echo \"");
				if (ascending) { // ascending
					for (int i = 0; i < limit; ++i) {
						if (profile[i][0] != 0 && profile[i][1] != 0) { // only save if both frequency and set are valid!
							retval.append(" ").append(profile[i][1]);
							vdd.append(String.valueOf(profile[i][1])).append(" "); // do not need to specify frequency!
						} else {
							// we do not change or save this row!
							retval.append(" ").append(voltageTable[i][1]);
							vdd.append(String.valueOf(voltageTable[i][1])).append(" "); // do not need to specify frequency!
						}
					}
				} else {
					for (int i = limit - 1; i >=0; --i) {
						if (profile[i][0] != 0 && profile[i][1] != 0) { // only save if both frequency and set are valid!
							retval.append(" ").append(profile[i][1]);
							vdd.append(String.valueOf(profile[i][1])).append(" "); // do not need to specify frequency!
						} else {
							// we do not change or save this row!
							retval.append(" ").append(voltageTable[i][1]);
							vdd.append(String.valueOf(voltageTable[i][1])).append(" "); // do not need to specify frequency!
						}
					}
				}
				vdd.append("\" > ");
				vdd.append(uv_path).append("\n");
				break;
			case 2: /////////////
				for (int i = 0; i < limit; ++i) {
					if (profile[i][0] != 0 && profile[i][1] != 0) { // only save if both frequency and set are valid!
						retval.append(" ").append(profile[i][1]); // also respect new vset in state strip for abstract representation!
						vdd.append("echo \"").append(profile[i][0]).append(" ").append(profile[i][1]).append("\" > ");
						vdd.append(uv_path).append("\n");
					} else {
						// we do not change or save this row!
						retval.append(" ").append(voltageTable[i][1]);
						vdd.append("echo \"").append(voltageTable[i][0]).append(" ").append(voltageTable[i][1]).append("\" > ");
						vdd.append(uv_path).append("\n");
					}
				}
				break;
			// Each row carries two values, and a zero keeps the table value. Unlike the other
			// types, a row with a zero frequency or with both values zero is left out entirely.
			// The summary shows the pair as "a/b".
			case 4: ///////////////
				for (int i = 0; i < limit; ++i) {
					if (profile[i][0] != 0 && (profile[i][1] != 0 || profile[i][2] != 0)) { // only save if both frequency and set are valid!
						vdd.append("echo \"").append(profile[i][0]).append(" ");
						if (profile[i][1] != 0) {
							retval.append(" ").append(profile[i][1]);
							vdd.append(profile[i][1]); // do not need to specify frequency!
						} else {
							// we do not change or save this row!
							retval.append(" ").append(voltageTable[i][1]);
							vdd.append(voltageTable[i][1]); // do not need to specify frequency!
						}
						vdd.append(" ");
						if (profile[i][2] != 0) {
							retval.append("/").append(profile[i][2]);
							vdd.append(profile[i][2]); // do not need to specify frequency!
						} else {
							// we do not change or save this row!
							retval.append("/").append(voltageTable[i][2]);
							vdd.append(voltageTable[i][2]); // do not need to specify frequency!
						}
						vdd.append("\" > ");
						vdd.append(uv_path).append("\n");
					}
				}
				break;
			// Column j+1 holds cpu j. Its rows are written to the same path with cpu0 replaced by
			// cpuj, and "/" separates CPUs in the summary line. Profile rows therefore need
			// cpuCount+1 columns.
			case 3: /////////////
				for (int i = 0; i < limit; ++i) {
					if (profile[i][0] != 0 && profile[i][1] != 0) { // only save if both frequency and set are valid!
						retval.append(" ").append(profile[i][1]); // also respect new vset in state strip for abstract representation!
						vdd.append("echo \"").append(profile[i][0]).append(" ").append(profile[i][1]).append("\" > ");
						vdd.append(uv_path).append("\n");
					} else {
						// we do not change or save this row!
						retval.append(" ").append(voltageTable[i][1]);
						vdd.append("echo \"").append(voltageTable[i][0]).append(" ").append(voltageTable[i][1]).append("\" > ");
						vdd.append(uv_path).append("\n");
					}
				}
				for (int j = 1; j < cpuCount; ++j) {
					String uv_path2 = uv_path.replace("cpu0", "cpu"+j);
					retval.append("/");
					for (int i = 0; i < limit; ++i) {
						if (profile[i][0] != 0 && profile[i][j + 1] != 0) { // only save if both frequency and set are valid!
							retval.append(" ").append(profile[i][j + 1]); // also respect new vset in state strip for abstract representation!
							vdd.append("echo \"").append(profile[i][0]).append(" ").append(profile[i][j + 1]).append("\" > ");
							vdd.append(uv_path2).append("\n");
						} else {
							// we do not change or save this row!
							retval.append(" ").append(voltageTable[i][j + 1]);
							vdd.append("echo \"").append(voltageTable[i][0]).append(" ").append(voltageTable[i][j + 1]).append("\" > ");
							vdd.append(uv_path2).append("\n");
						}
					}
				}
				break;
			}
		} catch (Exception ignored) {
		}
		vdd.insert(0, retval.append("\n").toString());
		return vdd.toString();
	}

	public static boolean hasFrequencySource(Context ctx) {
		if (freqSource == UNSET) {
			CpuTuner t = new CpuTuner(ctx);
			t.getCurFreq(0); // May set freqSource
		}
		if (freqSource == FAILED) return false;
		return true;
	}

	/**
	 * On the first call the probe uses the CPU asked for. A zero reading rejects a path so the
	 * next one is tried. The interval cache applies only to cpu 0, so other CPUs are always read.
	 */
	public final int getCurFreq(int cpu) {
		if (freqSource == UNSET) {
			// Get current frequency paths
			final int size = curFreqPaths.length;
			for (int i=0; i<size; ++i) {
				// Check it exists and has a non-zero value
				if (FileEntries.get(cpu==0 ? curFreqPaths[i] : curFreqPaths[i].replace("cpu0", "cpu"+cpu)).exists()) {
					curFreq = SettingsReader.getIntSetting(context, curFreqPaths[i].replace("cpu0", "cpu"+cpu));
					if (curFreq != 0) {
						freqSource = i;
						return curFreq;
					}
				}
			}
			if (freqSource == UNSET) freqSource = FAILED; // failed to find any
		}

		if (freqSource >= 0) {
			if (cpu != 0)
				return SettingsReader.getIntSetting(context, curFreqPaths[freqSource].replace("cpu0", "cpu"+cpu));
			long now = new Date().getTime();
			if (((now - lastFreqTime) < minIntervalMs) && (cpu == 0))
				return curFreq;
			lastFreqTime = now;
			if (freqSource < curFreqPaths.length) {
				String path = cpu==0 ? curFreqPaths[freqSource] : curFreqPaths[freqSource].replace("cpu0", "cpu"+cpu);
				curFreq = SettingsReader.getIntSetting(context, path);
			}
		}

		return curFreq;
	}

	/**
	 * Expects ascending steps; values outside the range give results below 0 or above 100. For
	 * example, steps 300000..1500000 and value 900000 give 50.
	 */
	public static int toPercent(int value, int[] steps) {
		if (steps == null || steps.length == 0) return  100;
		int min = steps[0];
		int max = steps[steps.length-1];
		if (max - min == 0) return 100;
		return 100 * (value - min) / (max - min); 
	}

	public static boolean hasTimeInState() {
		// Check it exists
		if (FileEntries.get("/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state").exists() ||
				FileEntries.get("/sys/devices/system/cpu/cpufreq/all_time_in_state").exists() ||
				FileEntries.get("/sys/devices/system/cpu/cpufreq/overall_stats/overall_time_in_state").exists()) {
			return true;
		}
		return false;
	}

	/**
	 * A part goes into the boot script only when its apply mode is 2. When no part qualifies,
	 * existing scripts are removed in the background and true is returned at once. Otherwise the
	 * result is whether the script exists after the copy.
	 */
	public final boolean applySettings(Context ctx, TuningParams cfg) {
		// Write the boot script when any part is set up for it
		if ((cfg.matrix != null || cfg.steps != null || cfg.indices != null) && (CpuSettings.getVoltageBoot(ctx) == 2 || CpuSettings.getThermalBoot(ctx) == 2 || CpuSettings.getMpdBoot(ctx) == 2)) {
			String script = buildScript(CpuSettings.getVoltageBoot(ctx) == 2 ? cfg.matrix : null, CpuSettings.getThermalBoot(ctx) == 2 ? cfg.steps : null, cfg.priority, CpuSettings.getMpdBoot(ctx) == 2 ? cfg.indices : null);
			if (script != null) {
				// Put the script in place as root
				try {
					FileInfo temp_script = FileEntries.get(ctx.getApplicationInfo().dataDir + "/at_other_cpu_script.tmp");
					BufferedWriter out = new BufferedWriter(new OutputStreamWriter(temp_script.openOutputStream()), 256);
					try {
						out.write(script);
					} finally {
						out.close();
					}
					// The script is written to the app's data dir and then copied by a root shell.
					// dd does the copy, the temp file is removed and the copy is made executable.
					script = "dd if="+temp_script.getAbsolutePath()+ " of="+initScriptPath + "\n";
					script += "rm "+temp_script.getAbsolutePath()+ "\n";
					script += "chmod 755 "+initScriptPath + "\n";
					ShellRunner rs = new ShellRunner(ctx, script, true);
					rs.runWithSystemRw(null, ShellRunner.defaultTimeout);
					return FileEntries.get(initScriptPath).exists();
				} catch (IOException ex) {
					Log.e("android_tuner", "Can't copy script to " + initScriptPath);
				}
			}
			return false;
		} else {
			// Nothing to apply at boot, clean up in the background
			final Context applicationContext = ctx.getApplicationContext();
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// Only scripts recognised by looksLikeAT are deleted, and the extra script
					// only when the main one is recognised too.
					if (InitdScript.looksLikeAT(initScriptPath)) {
						if (InitdScript.looksLikeAT(extraInitScriptPath)) {
							InitdScript.deleteScript(applicationContext, extraInitScriptPath);
						}
						InitdScript.deleteScript(applicationContext, initScriptPath);
					}
					return null;
				}

			}.execute();
			
			return true;
		}
	}

	private String buildScript(final int[][] table, final ThermalConfig.Band[] rules, int version, final int[] levels) {
		try {
			// Build the script
			StringBuilder script = new StringBuilder();
			script.append(ScriptConstants.SCRIPT_HEADER);
			// Add failed flag-file test => exit
			script.append("if [ -e ").append(extraProtectionPath).append(" ] ; then\n");
			script.append("  echo failed > ").append(failedFlagPath).append("\n");
			script.append("chmod 777 ").append(failedFlagPath).append("\n");
			script.append("  exit\n");
			script.append("fi\n\n");
			script.append("echo applied > ").append(extraProtectionPath).append("\n");
			script.append("chmod 777 ").append(extraProtectionPath).append("\n");
			if (table != null) {
				// Write current voltage table
				script.append("\n");
				script.append(buildVoltageScript(table));
			}

			if (rules != null) {
				// Append rules
				script.append("\n");
				script.append(ThermalConfig.buildCommands(rules, version));
			}
			
			if (levels != null) {
				script.append("\n");
				// Append levels
				script.append(MpDecisionConfig.buildCommands(levels));
			}
			
			return script.toString();
		} catch (Exception e) {
			Log.e("android_tuner", "Failed to read source script: " + e);
			return null;
		}
	}

	/**
	 * Synchronized so concurrent callers do not probe twice. In the non-standard branch later
	 * sources overwrite earlier ones: the cpufreq dir's scaling_available_frequencies, then
	 * /sys/power/cpufreq_table, then a min-to-max list.
	 */
	public final synchronized void loadFrequencySteps() {
		if (availableGovernors == null || frequencySteps == null) {
			// Available governors
			availableGovernors = SettingsReader.parseStringArray("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");

			int[] steps = null;
			// Get list of steps
			if (FileEntries.get("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_frequencies").exists()) {
				// standard path
				steps = clampToCpuLimits(
						parseIntList(SettingsReader.getSetting(context, "/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_frequencies")));
				// Read voltage data, if present
				readVoltageTable(false);
			} else {
				// Read voltage data, if present
				steps = readVoltageTable(false);

				// If still no steps found, try time_in_state
				if (steps == null) {
					FileInfo timeInStateFile = FileEntries.get("/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state");
					if (timeInStateFile.exists()) {
						try {
							steps = readFrequencyFile(timeInStateFile,false);
						} catch (Exception e) {
							steps = null;
							Log.e("android_tuner", "Failed to load timeInStateFile: " + e);
						}
					}
				}

				if (FileEntries.get(at_mount_info.getCpuFreqDir(context)+ "/scaling_available_frequencies").exists()) {
					// standard path
					steps = clampToCpuLimits(
							parseIntList(SettingsReader.getSetting(context, at_mount_info.getCpuFreqDir(context) + "/scaling_available_frequencies")));
				}

				// Non-conformant options
				final FileInfo cpufreq_table_file = FileEntries.get("/sys/power/cpufreq_table");
				if (cpufreq_table_file.exists()) {
					// cpufreq table with all frequencies
					final String freqTable = SettingsReader.getSetting(context, cpufreq_table_file.getPath());
					int[] itable = parseIntList(freqTable);
					// sort a descending frequency table
					if (itable[0] > itable[itable.length-1]) Arrays.sort(itable);

					if (FileEntries.get("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq").exists())	{  
						int mMax = SettingsReader.getIntSetting(context, "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
						int mMin = SettingsReader.getIntSetting(context, "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq");
						// cpu0's max below the table's top means the table spans more than one
						// cluster. cpu0's steps are cut to its own range, and the range of the
						// second cluster (cpu4 with more than 4 CPUs, otherwise cpu2) goes into
						// limitedSteps.
						if (mMax < itable[itable.length-1]) {
							// If max frequency is lesser, start and end varies by max and min frequency
							steps = clampSteps(AppUtils.getSubArray(itable, mMin, mMax), mMin, mMax);
							mMax = SettingsReader.getIntSetting(context, "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq".replace("cpu0", "cpu"+(cpuCount>4?4:2)));
							mMin = SettingsReader.getIntSetting(context, "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq".replace("cpu0", "cpu"+(cpuCount>4?4:2)));
							// Set maximum/minimum frequency steps for limited mode
							limitedSteps = AppUtils.getSubArray(itable, mMin, mMax);
							limitedSteps = clampSteps(limitedSteps, mMin, mMax);
							pendingCount = cpuCount > 4 ? 4 : 2;
						} else
							steps = itable; // If the whole table works, use it
					} else 
						steps = itable;

				}

				// If still no steps, create list from min to max
				if (steps == null) {
					try {
						if (FileEntries.get("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq").exists() &&
								FileEntries.get("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq").exists()) {
							int mMax = SettingsReader.getIntSetting(context, "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
							int mMin = SettingsReader.getIntSetting(context, "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq");
							// Step 100 KHz
							boolean complete = ((mMax - mMin) / 100000) * 100000 + mMin == mMax;
							steps = new int[((mMax - mMin) / 100000 + 1) + (complete ? 0 : 1)];
							for (int i = 0; i < steps.length; i++)
								steps[i] = i * 100000 + mMin;
							if (!complete)
								steps[steps.length - 1] = mMax;
						} else {
							Log.e("android_tuner", "Could not determine frequency steps");
							steps = new int[0];
						}
					} catch (Exception ignored) {
						Log.e("android_tuner", "Could not determine frequency steps");
						steps = new int[0];
					}
				}
			}

			frequencySteps = steps;
		}
	}

	/**
	 * Returns the values sorted ascending, with duplicates kept: "1000 300 600" gives [300, 600,
	 * 1000]. A leading separator produces an empty first token, which fails to parse and throws.
	 */
	private static int[] parseIntList(final String s) {
		ArrayList<Integer> entries = new ArrayList<Integer>();
		final String []arr = s.split("[ \t]+"); 
		final int ret[] = new int[arr.length]; 
		// Populate list in order
		for (int i = 0; i < ret.length; ++i) {
			int entry = Integer.parseInt(arr[i]);
			int pos;
			for (pos=0; entries.size() > pos; ++pos) {
				if (entries.get(pos) >= entry)
					break;
			}
			entries.add(pos, entry);			
		}
		// Move back from the list
		for (int i=0; i<entries.size(); ++i) {
			ret[i] = entries.get(i);			
		}

		return ret;
	}

	/**
	 * Probes only when unset or when reset is true; otherwise it returns the cached
	 * frequencySteps. The first readable path wins. On FileNotFoundException with su available,
	 * the file is made readable as root and read again, and null is returned without touching
	 * voltageSource, so the probe repeats on the next call.
	 */
	private int[] readVoltageTable(final boolean reset) {
		int[] ret = null;
		int source = FAILED;
		if (voltageSource == UNSET || reset) {
			final int limit = VOLTAGE_PATHS.length;
			for (int i = 0; i< limit; ++i) {
				FileInfo f = FileEntries.get(VOLTAGE_PATHS[i]);
				if (f.exists()) {
					try {
						// try to read the content and parse it
						ret = readFrequencyFile(f,true);
						// the source is used even if the per-CPU data below fails
						source = i;
						if (voltageTableType[i] == 3) {
							// check for multiple cpuNs!
							for (int j = 1; j < cpuCount; ++j) {
								f = FileEntries.get(VOLTAGE_PATHS[i].replace("cpu0", "cpu"+j));
								readVoltageColumn(f, j);
							}
						} else if (voltageTableType[i] == 4) {
							// swap items 1 and 2
							if (voltageTable.length != 0 && voltageTable[0][1] > voltageTable[0][2]) {
								final int limit2 = voltageTable.length;
								for (int j = 0; j < limit2; ++j) {
									int x = voltageTable[j][1];
									voltageTable[j][1] = voltageTable[j][2];
									voltageTable[j][2] = x;
								}
							}
						}
					} catch (final FileNotFoundException e) {
						if (ShellRunner.suAvailable) {
							final String path = f.getPath();
							if (ShellRunner.suAvailable) {
								final StringBuilder script = new StringBuilder();
								script.append("chmod 666 ").append(path).append("\n");
								// The root shell must not block the UI thread, so on the main
								// thread the retry runs on a low-priority background thread.
								if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
									// Running on the UI thread => background it
							        Thread t = new Thread() {
								        @Override
								        public void run() {
											grantAndReadVoltages(script.toString());
								        }
								    };
								    t.setPriority(Thread.MIN_PRIORITY);
								    t.start();
								} else {
									// Already running in background => do it now
									grantAndReadVoltages(script.toString());
								}
							}
							return null;
						}
						Log.e("android_tuner", "Failed to read voltage table: " + f.getPath() + ": " + e);

						ret = null;
					} catch (final Exception e) {
						Log.e("android_tuner", "Failed to load voltage table from " + f.getPath() + ": " + e);
						ret = null;
					}
					// stop at the first file that could be read
					if (ret != null) break;
				}
			}
		}
		// When no probe ran, the cached frequency steps are returned instead of a parsed table.
		if (voltageSource == UNSET || reset) {
			voltageSource = source;
		} else ret = frequencySteps;

		return ret;
	}

	private int[] clampToCpuLimits(int[] steps) {
		int min = SettingsReader.getIntSetting(context, "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq");
		int max = SettingsReader.getIntSetting(context, "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
		return clampSteps(steps, min, max);
	}

	/**
	 * A zero min or max means the limit is unknown and nothing is added. Input must be ascending
	 * and non-empty. For example, {300000, 600000} with min 200000 and max 800000 gives {200000,
	 * 300000, 600000, 800000}.
	 */
	private static int[] clampSteps(int[] steps, int min, int max) {
		if (steps == null) return null;

		int[] ret = steps;
		if (min != 0 && steps[0] > min) {
			// add minimum
			int[] ret2 = new int[steps.length + 1];
			final int m = ret.length;
			ret2[0] = min;
			System.arraycopy(ret, 0, ret2, 1, m);
			ret = ret2;
		}
		if (max != 0 && ret[ret.length -1] < max) {
			// append maximum
			int[] ret2 = new int[ret.length + 1];
			final int m = ret.length;
			ret2[m] = max;
			System.arraycopy(ret, 0, ret2, 0, m);
			ret = ret2;
		}
		return ret;
	}

	/**
	 * Read a frequency file, optionally including the entire voltage table
	 * parses format like 
	 * 	1667mhz: 800 1000
	 * or
	 *  300000 mV
	 * @param f The file to read the data from
	 * @param add_voltage whether to also fill the voltage table
	 * @return The sorted frequencies, extended to the CPU min/max limits
	 */
	private int[] readFrequencyFile(FileInfo f, boolean add_voltage) {
		// Frequencies are kept sorted by insertion, and both voltage lists are inserted at the
		// same position so rows stay aligned. "1667mhz: 800 1000" gives frequency 1667000, column
		// 2 = 800 and column 1 = 1000. "1200000: 1150 mV" puts 1150 in both columns.
		ArrayList<Integer> frequencies = new ArrayList<Integer>();
		ArrayList<Integer> column1Voltages = new ArrayList<Integer>();
		ArrayList<Integer> column2Voltages = new ArrayList<Integer>();
		ArrayList<String> lines = lib3c.catFile(context, true, f.getPath());
		int limit = lines==null?0:lines.size();

		for (int k = 0; k < limit; ++k) {
			String vddLine = lines.get(k).trim();
			if (vddLine.startsWith("Min:") || vddLine.startsWith("Max:") || vddLine.length() == 0) continue;
			String []data = vddLine.trim().split(":*[- ]+");
			if (data.length > 0) {
				String freq = data[0];
				int intVal;
				if (freq.endsWith("mhz")) {
					intVal = Integer.parseInt(freq.substring(0, freq.length() - 3)) * 1000;
				} else {
					intVal = Integer.parseInt(freq.trim());
				}
				// Maintain order
				int pos;
				for (pos=0; frequencies.size() > pos; ++pos) {
					if (frequencies.get(pos) >= intVal)
						break;
				}
				frequencies.add(pos, intVal);  
				if (add_voltage) {
					// determine if we are in descending order
					if (pos == 0 && frequencies.size() != 1) ascending = false; 
					if (data.length >= 3 && !data[2].equals("mV")) {
						intVal = Integer.parseInt(data[1]);
						column2Voltages.add(pos, intVal); 
						intVal = Integer.parseInt(data[2]);
						column1Voltages.add(pos, intVal);
					} else {
						intVal = Integer.parseInt(data[1]);
						column2Voltages.add(pos, intVal);  
						column1Voltages.add(pos, intVal);  
					}
				}
			}
		}

		if (add_voltage) {
			// Multicore support
			if (cpuCount > 2)
				voltageTable = new int[column2Voltages.size()][cpuCount + 1];
			else
				voltageTable = new int[column2Voltages.size()][3];
			int count = column1Voltages.size(); 
			for (int i = 0; i < count; ++i) {
				voltageTable[i][0] = frequencies.get(i);
				voltageTable[i][1] = column1Voltages.get(i); 
				voltageTable[i][2] = column2Voltages.get(i);  
			}
		}
		limit = frequencies.size();
		int[] ret = new int[limit];
		for (int i = 0; i < limit; ++i) {
			ret[i] = frequencies.get(i);
		}

		return clampToCpuLimits(ret);
	}

	/**
	 * Fills column+1 for the given CPU, in ascending frequency order. Rows are matched by position
	 * to cpu0's rows, so the file must list the same frequencies. On failure the reader is closed
	 * and the exception rethrown.
	 */
	private static void readVoltageColumn(final FileInfo f, final int column) throws IOException {
		BufferedReader br = null;
		try {
			// use 1k buffers for this
			br = new BufferedReader(new InputStreamReader(f.openInputStream()), 1024);
			String line;
			ArrayList<Integer> frequencies = new ArrayList<Integer>();
			ArrayList<Integer> voltages = new ArrayList<Integer>();
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0) continue;
				String []data = line.split(":* +");
				if (data.length > 0) {
					String freq = data[0];
					int intVal = Integer.parseInt(freq);
					// Maintain order
					int pos;
					for (pos=0; frequencies.size() > pos; ++pos) {
						if (frequencies.get(pos) >= intVal)
							break;
					}
					frequencies.add(pos, intVal);  
					intVal = Integer.parseInt(data[1]);
					voltages.add(pos, intVal);  
				}
			}
			br.close();
			for (int k=0, cnt = voltages.size(); k < cnt; ++k) {
				voltageTable[k][column + 1] = voltages.get(k);
			}
		} catch (Throwable ex) {
			if (br != null) try { br.close(); } catch (Exception ignored) {}
			throw ex;
		} 
	}

	/**
	 * readVoltageTable(true) can hit the same FileNotFoundException and call back here. The flag
	 * makes that nested call skip the shell, which stops the recursion.
	 */
	void grantAndReadVoltages(String chmodScript) {
		if (!voltageLoading) {
			// change the file permissions as root
			new ShellRunner(context, chmodScript, true).runCommand(ShellRunner.defaultTimeout);
			// And try again...
			try {
				voltageLoading = true;
				readVoltageTable(true);
				voltageLoading = false;
			} catch (Exception e) {
				Log.e("android_tuner", "Cannot load voltage data and cannot change file permissions!");
			}
		}
	}
}
