/*
 * Reads the device's thermal throttling setup and writes it back as shell commands. detectConfig
 * picks the first readable source from configFiles, either msm_thermal sysfs nodes or a thermal
 * daemon config file, and stores its position in the static configIndex shared by all instances.
 * loadSections turns that source into ThermalSection objects holding ThermalRule entries.
 * buildScript goes the other way, emitting echo commands that write rules to the msm_thermal
 * nodes. Detection runs only while configIndex is UNDETECTED, so its result, including FAILED,
 * holds for all later calls.
 */
package ccc71.cpu;

import android.content.Context;
import android.util.Log;

import app.filesystem.FileEntries;
import app.support.Formatter;
import app.support.SettingsReader;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public final class ScriptBuilder {
	/**
	 * One thermal section; in the sysfs case it has no name, enabled is null when no enabled node
	 * exists, and pollMs is -1 when no poll value was found.
	 */
	public static final class ThermalSection {
		public Boolean enabled;
		public int pollMs;
		public String name;
		public ThermalRule[] rules;
	}
	
	/**
	 * One throttling step: value is the limit applied at that step, or in the sysfs mask rule the
	 * packed core and frequency masks; threshold and clearThreshold are the trigger and release
	 * temperatures.
	 */
	public static final class ThermalRule {
		public int value;
		public int threshold;
		public int clearThreshold;
		public String label;
		/**
		 * True when buildSection divided both temperatures by ten.
		 */
		boolean scaled;
	}

	/**
	 * configIndex uses values below 0 for states: UNDETECTED before detection, FAILED when no
	 * source worked; indices up to SIMPLE_MAX_INDEX are sysfs nodes.
	 */
	private static int UNDETECTED = -2;
	private static int FAILED = -1;
	private static int SIMPLE_MAX_INDEX = 1;
	private final String paramsDir;
	private final String statsDir;
	private final String enabledSuffix = "/enabled";
	private final String pollPath;
	private final String allowedLowFreqPath;
	private final String allowedLowHighPath;
	private final String allowedLowLowPath;
	private final String allowedMaxFreqPath;
	private final String allowedMaxHighPath;
	private final String allowedMaxLowPath;
	private final String allowedMidFreqPath;
	private final String allowedMidHighPath;
	private final String allowedMidLowPath;
	private final String paramPollPath;
	private final String coreControlMaskPath;
	private final String freqControlMaskPath;
	private final String coreLimitTempPath;
	private final String limitTempPath;
	/**
	 * Static, so detection done through any instance, including isSupported, is reused by all.
	 */
	public static int configIndex = UNDETECTED;
	private final String confDir;
	private Context context;
	private final String[] configFiles;

	public ScriptBuilder() {
		this.confDir = "/sys/kernel/msm_thermal/conf";
		this.paramsDir = "/sys/module/msm_thermal/parameters";
		this.statsDir = "/sys/module/msm_thermal/thermal_stats/statistics";
		this.pollPath = "/sys/kernel/msm_thermal/conf/poll_ms";
		this.allowedLowFreqPath = "/sys/kernel/msm_thermal/conf/allowed_low_freq";
		this.allowedLowHighPath = "/sys/kernel/msm_thermal/conf/allowed_low_high";
		this.allowedLowLowPath = "/sys/kernel/msm_thermal/conf/allowed_low_low";
		this.allowedMaxFreqPath = "/sys/kernel/msm_thermal/conf/allowed_max_freq";
		this.allowedMaxHighPath = "/sys/kernel/msm_thermal/conf/allowed_max_high";
		this.allowedMaxLowPath = "/sys/kernel/msm_thermal/conf/allowed_max_low";
		this.allowedMidFreqPath = "/sys/kernel/msm_thermal/conf/allowed_mid_freq";
		this.allowedMidHighPath = "/sys/kernel/msm_thermal/conf/allowed_mid_high";
		this.allowedMidLowPath = "/sys/kernel/msm_thermal/conf/allowed_mid_low";
		this.paramPollPath = "/sys/module/msm_thermal/parameters/poll_ms";
		this.coreControlMaskPath = "/sys/module/msm_thermal/parameters/core_control_mask";
		this.freqControlMaskPath = "/sys/module/msm_thermal/parameters/freq_control_mask";
		this.coreLimitTempPath = "/sys/module/msm_thermal/parameters/core_limit_temp_degC";
		this.limitTempPath = "/sys/module/msm_thermal/parameters/limit_temp_degC";
		// Probe order decides the source: the two sysfs nodes first, then the config files;
		// configIndex is a position in this array.
		this.configFiles = new String[]{this.allowedMaxFreqPath, this.paramPollPath, "/system/etc/thermald.conf", "/system/etc/thermald-semc.conf", "/system/etc/thermal-engine.conf", "/system/etc/thermal-engine-8974.conf", "/system/etc/thermal-engine-8992.conf"};
	}

	private ThermalSection[] loadSections() {
		detectConfig();
		// The first two entries are msm_thermal sysfs nodes, the others are thermal daemon config files
		if (configIndex <= SIMPLE_MAX_INDEX) {
			// A FAILED index (-1) also passes this test, so the sysfs nodes are read in that case
			// too.
			ArrayList<ThermalRule> rules = new ArrayList<ThermalRule>();
			if (FileEntries.get(this.allowedLowFreqPath).exists()) {
				ThermalRule rule = new ThermalRule();
				rule.value = SettingsReader.getIntSetting(this.context, this.allowedLowFreqPath);
				rule.threshold = SettingsReader.getIntSetting(this.context, this.allowedLowHighPath);
				rule.clearThreshold = SettingsReader.getIntSetting(this.context, this.allowedLowLowPath);
				rules.add(rule);
			}
			if (FileEntries.get(this.allowedMidFreqPath).exists()) {
				ThermalRule rule = new ThermalRule();
				rule.value = SettingsReader.getIntSetting(this.context, this.allowedMidFreqPath);
				rule.threshold = SettingsReader.getIntSetting(this.context, this.allowedMidHighPath);
				rule.clearThreshold = SettingsReader.getIntSetting(this.context, this.allowedMidLowPath);
				rules.add(rule);
			}
			if (FileEntries.get(this.allowedMaxFreqPath).exists()) {
				ThermalRule rule = new ThermalRule();
				rule.value = SettingsReader.getIntSetting(this.context, this.allowedMaxFreqPath);
				rule.threshold = SettingsReader.getIntSetting(this.context, this.allowedMaxHighPath);
				rule.clearThreshold = SettingsReader.getIntSetting(this.context, this.allowedMaxLowPath);
				rules.add(rule);
			}
			if (FileEntries.get(this.coreControlMaskPath).exists()) {
				ThermalRule rule = new ThermalRule();
				rule.threshold = SettingsReader.getIntSetting(this.context, this.coreLimitTempPath);
				rule.clearThreshold = SettingsReader.getIntSetting(this.context, this.limitTempPath);
				// Core mask in the low 16 bits, frequency mask in the high 16 bits
				rule.value = SettingsReader.getIntSetting(this.context, this.coreControlMaskPath) + (SettingsReader.getIntSetting(this.context, this.freqControlMaskPath) << 16);
				// Example: core mask 3 and frequency mask 12 give 3 + 786432 = 786435; buildScript
				// unpacks this back to 3 and 12.
				rules.add(rule);
			}
			ThermalSection section = new ThermalSection();
			// The conf poll node is preferred over the module parameter; -1 marks that neither
			// exists.
			if (FileEntries.get(this.pollPath).exists()) {
				section.pollMs = SettingsReader.getIntSetting(this.context, this.pollPath);
			} else if (FileEntries.get(this.paramPollPath).exists()) {
				section.pollMs = SettingsReader.getIntSetting(this.context, this.paramPollPath);
			} else {
				section.pollMs = -1;
			}
			// Index 0 means the conf directory was detected, so its enabled node is read; any
			// other index reads the parameters one.
			String enabledPath = (configIndex == 0 ? this.confDir : this.paramsDir) + this.enabledSuffix;
			if (FileEntries.get(enabledPath).exists()) {
				String value = SettingsReader.getSetting(this.context, enabledPath);
				// Only a value starting with 1, y or Y counts as on; an empty or unreadable value
				// gives false.
				section.enabled = value != null && value.length() != 0 && (value.charAt(0) == '1' || value.charAt(0) == 'y' || value.charAt(0) == 'Y');
			} else {
				section.enabled = null;
			}
			// Finding nothing at all returns null, which tells detectConfig to try the next
			// candidate.
			if (section.enabled == null && section.pollMs == -1 && rules.size() == 0) {
				return null;
			}
			section.rules = (ThermalRule[]) rules.toArray(new ThermalRule[rules.size()]);
			return new ThermalSection[]{section};
		}
		MagiskHelper magisk = new MagiskHelper(this.context);
		ArrayList<ThermalSection> sections = new ArrayList<ThermalSection>();
		BufferedReader reader = null;
		int samplingRate;
		int[] thresholds;
		int[] clearThresholds;
		int[] lcdIndices;
		int[] cpuIndices;
		int[] hotplugIndices;
		int[] batteryIndices;
		int[] dmlValues;
		String[] labels;
		String sectionName;

		try {
			// The module's copy of the config file is read when one exists; resolving the path may
			// also create the module folder.
			reader = new BufferedReader(new FileReader(magisk.resolveExisting(this.configFiles[configIndex])), 1024);
			labels = null;
			samplingRate = -1;
			cpuIndices = null;
			dmlValues = null;
			thresholds = null;
			clearThresholds = null;
			lcdIndices = null;
			sectionName = null;
			batteryIndices = null;
			hotplugIndices = null;
			while (true) {
				String line = reader.readLine();
				if (line == null) {
					break;
				}
				// tokens[0] is the keyword and the rest are its values; lines are matched on their
				// untrimmed start, so indented lines match no keyword and are ignored.
				String[] tokens = line.split("[ \t]+");
				// Keywords are matched by prefix, so each branch takes any line beginning with its
				// keyword; samplingRate becomes the section's pollMs.
				if (line.startsWith("sampling")) {
					if (tokens.length > 1) {
						try {
							samplingRate = Integer.parseInt(tokens[1]);
						} catch (NumberFormatException e) {
							Log.e("android_tuner", "Failed to parse sampling rate: " + tokens[1]);
						}
					}
				} else if (line.startsWith("[")) {
					// A header flushes the previous section only if all its arrays are filled, so
					// incomplete sections are dropped. Either way the next section starts empty;
					// its actions line fills the action index arrays again.
					if (sectionName != null && thresholds != null && clearThresholds != null && dmlValues != null && labels != null)
						sections.add(buildSection(sectionName, samplingRate, thresholds, clearThresholds, dmlValues, labels));
					// Values read before the first header are not reset here, so they carry into
					// the first section.
					if (sectionName != null) {
						samplingRate = -1;
						thresholds = null;
						clearThresholds = null;
						dmlValues = null;
						labels = null;
					}
					// The name is the text between '[' and the last ']'. A header
					// without ']' throws, which ends parsing through the catch below.
					sectionName = line.substring(1, line.lastIndexOf(']'));
				} else if (line.startsWith("actions")) {
					// Whichever of the actions or device_max_limit lines comes first in a section
					// sets labels; later ones are ignored.
					if (labels == null) {
						int count = tokens.length - 1;
						labels = new String[count];
						cpuIndices = new int[count];
						lcdIndices = new int[count];
						hotplugIndices = new int[count];
						batteryIndices = new int[count];
						for (int j = 0; j < count; j++) {
							labels[j] = tokens[j + 1];
							// Each label is split on '+', and the position of its first recognised
							// part is stored in one category array; for example, cpu+lcd records
							// cpu at 0 and leaves lcd at -1.
							String[] flags = Formatter.split(labels[j], '+');
							lcdIndices[j] = -1;
							cpuIndices[j] = -1;
							hotplugIndices[j] = -1;
							batteryIndices[j] = -1;
							if (flags.length > 0) {
								for (int k = 0, len = flags.length; k < len; k++) {
									// A whole label of none also counts as cpu, so its part at
									// index 0 is recorded.
									if (flags[k].equals("cpu") || flags[k].equals("gpu") || labels[j].equals("none") || flags[k].startsWith("cluster")) {
										cpuIndices[j] = k;
										break;
									} else if (flags[k].startsWith("hotplug")) {
										hotplugIndices[j] = k;
										break;
									} else if (flags[k].equals("lcd")) {
										lcdIndices[j] = k;
										break;
									} else if (flags[k].equals("battery") || flags[k].equals("battery_quick") || flags[k].equals("wlchg")) {
										batteryIndices[j] = k;
										break;
									}
								}
							}
						}
					}
				} else if (line.startsWith("device_max_limit")) {
					// device_max_limit values are taken as they are, and every label becomes dml.
					if (dmlValues == null && labels == null) {
						int count = tokens.length - 1;
						dmlValues = new int[count];
						labels = new String[count];
						for (int j = 0; j < count; j++) {
							labels[j] = "dml";
							dmlValues[j] = Integer.parseInt(tokens[j + 1]);
						}
					}
				} else if (!line.startsWith("thresholds_clr") && !line.startsWith("set_point_clr")) {
					if (!line.startsWith("thresholds") && !line.startsWith("set_point")) {
						// action_info pairs with the actions line: for action j, the part of its
						// '+'-separated value at the recorded index becomes the limit; for
						// example, 800+1 with cpu index 0 gives 800.
						if (line.startsWith("action_info") && dmlValues == null) {
							int count = tokens.length - 1;
							dmlValues = new int[count];
							for (int j = 0; j < count; j++) {
								String[] actionFlags = Formatter.split(tokens[j + 1], '+');
								dmlValues[j] = 0;
								// Each action has at most one category index set, so only one of
								// these four blocks parses a value.
								if (cpuIndices != null && j < cpuIndices.length && cpuIndices[j] != -1) {
									try {
										// A cpu part that is missing or not a number gives 0,
										// since every exception is caught here.
										dmlValues[j] = Integer.parseInt(actionFlags[cpuIndices[j]]);
									} catch (Exception e2) {
										dmlValues[j] = 0;
									}
								}
								if (lcdIndices != null && j < lcdIndices.length && lcdIndices[j] != -1) {
									try {
										// Only number errors are caught here; an index past the
										// value's parts throws out to the outer catch and ends
										// parsing.
										dmlValues[j] = Integer.parseInt(actionFlags[lcdIndices[j]]);
									} catch (NumberFormatException e3) {
									}
								}
								if (batteryIndices != null && j < batteryIndices.length && batteryIndices[j] != -1) {
									try {
										dmlValues[j] = Integer.parseInt(actionFlags[batteryIndices[j]]);
									} catch (NumberFormatException e4) {
									}
								}
								if (hotplugIndices != null && j < hotplugIndices.length && hotplugIndices[j] != -1) {
									try {
										dmlValues[j] = Integer.parseInt(actionFlags[hotplugIndices[j]]);
									} catch (NumberFormatException e5) {
									}
								}
							}
						}
					} else if (thresholds == null) {
						// A non-numeric threshold value throws out to the outer catch and ends the
						// read.
						int count = tokens.length - 1;
						thresholds = new int[count];
						for (int j = 0; j < count; j++) {
							thresholds[j] = Integer.parseInt(tokens[j + 1]);
						}
					}
				} else if (clearThresholds == null) {
					int count = tokens.length - 1;
					clearThresholds = new int[count];
					for (int j = 0; j < count; j++) {
						clearThresholds[j] = Integer.parseInt(tokens[j + 1]);
					}
				}
			}
			// The last section has no following header, so it is flushed here under the same
			// completeness check.
			if (sectionName != null && thresholds != null && clearThresholds != null && dmlValues != null && labels != null) {
				sections.add(buildSection(sectionName, samplingRate, thresholds, clearThresholds, dmlValues, labels));
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e6) {
				}
			}
		} catch (Exception e7) {
			Log.e("android_tuner", "Failed to read thermal configuration", e7);
			// Sections completed before the error are still returned, but configIndex becomes
			// FAILED, so later loads take the sysfs branch instead of rereading this file.
			configIndex = FAILED;
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e8) {
				}
			}
			return (ThermalSection[]) sections.toArray(new ThermalSection[sections.size()]);
		} catch (Throwable th) {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e9) {
				}
			}
			// Throwables that are not Exceptions still close the reader before propagating.
			throw th;
		}
		return (ThermalSection[]) sections.toArray(new ThermalSection[sections.size()]);
	}

	/**
	 * Builds one rule per position, up to the shortest of the thresholds, clear thresholds and
	 * values arrays; extra entries are dropped, and labels must be at least that long.
	 */
	private static ThermalSection buildSection(String name, int pollMs, int[] thresholds, int[] clearThresholds, int[] values, String[] labels) {
		ThermalSection section = new ThermalSection();
		section.name = name;
		section.pollMs = pollMs;
		ArrayList<ThermalRule> rules = new ArrayList<ThermalRule>();
		int min = Math.min(thresholds.length, Math.min(clearThresholds.length, values.length));
		for (int k = 0; k < min; k++) {
			ThermalRule rule = new ThermalRule();
			rule.value = values[k];
			rule.clearThreshold = clearThresholds[k];
			rule.threshold = thresholds[k];
			rule.label = labels[k];
			// Temperatures above 150 are taken as tenths of a degree
			if (rule.threshold > 150) {
				// Example: threshold 455 and clear threshold 420 become 45 and 42 by integer
				// division; the clear value is scaled whenever the threshold is, whatever its own
				// size.
				rule.scaled = true;
				rule.threshold /= 10;
				rule.clearThreshold /= 10;
			}
			rules.add(rule);
		}
		section.rules = (ThermalRule[]) rules.toArray(new ThermalRule[rules.size()]);
		return section;
	}

	/**
	 * Runs only while configIndex is UNDETECTED; once a source is chosen or FAILED is set, it does
	 * nothing, so detection happens once.
	 */
	private void detectConfig() {
		if (configIndex == UNDETECTED) {
			for (int i = 0, count = this.configFiles.length; i < count; i++) {
				if (FileEntries.get(this.configFiles[i]).exists()) {
					// Setting configIndex first makes loadSections read this candidate and makes
					// its own detectConfig call return at once.
					configIndex = i;
					try {
						// A non-null result settles the choice, even an empty array; a file read
						// error inside loadSections has already set FAILED, and that value then
						// stands.
						if (loadSections() != null) {
							return;
						}
					} catch (Exception e) {
						// An exception escaping loadSections moves on to the next candidate.
						Log.e("android_tuner", "Failed to read configuration from " + this.configFiles[i]);
					}
				}
			}
			// Reached when no candidate exists or none gave any settings.
			configIndex = FAILED;
		}
	}

	public static boolean isSupported() {
		new ScriptBuilder().detectConfig();
		// The detection result is cached, so later calls answer from configIndex without probing
		// again.
		return configIndex != FAILED;
	}

	public static String buildScript(ThermalRule[] rules, int pollMs) {
		StringBuilder script = new StringBuilder();
		// Three rules map to the low, mid and max conf nodes in order; one rule maps to the mask
		// parameters; any other count yields an empty script.
		if (rules.length == 3) {
			ThermalRule rule = rules[0];
			script.append("echo ").append(rule.value).append(" > ").append("/sys/kernel/msm_thermal/conf/allowed_low_freq").append("\n");
			script.append("echo ").append(rule.threshold).append(" > ").append("/sys/kernel/msm_thermal/conf/allowed_low_high").append("\n");
			script.append("echo ").append(rule.clearThreshold).append(" > ").append("/sys/kernel/msm_thermal/conf/allowed_low_low").append("\n");
			rule = rules[1];
			script.append("echo ").append(rule.value).append(" > ").append("/sys/kernel/msm_thermal/conf/allowed_mid_freq").append("\n");
			script.append("echo ").append(rule.threshold).append(" > ").append("/sys/kernel/msm_thermal/conf/allowed_mid_high").append("\n");
			script.append("echo ").append(rule.clearThreshold).append(" > ").append("/sys/kernel/msm_thermal/conf/allowed_mid_low").append("\n");
			rule = rules[2];
			script.append("echo ").append(rule.value).append(" > ").append("/sys/kernel/msm_thermal/conf/allowed_max_freq").append("\n");
			script.append("echo ").append(rule.threshold).append(" > ").append("/sys/kernel/msm_thermal/conf/allowed_max_high").append("\n");
			script.append("echo ").append(rule.clearThreshold).append(" > ").append("/sys/kernel/msm_thermal/conf/allowed_max_low").append("\n");
			// -1 means no poll value was found, so the poll line is left out.
			if (pollMs != -1) {
				script.append("echo ").append(pollMs).append(" > ").append("/sys/kernel/msm_thermal/conf/poll_ms").append("\n");
			}
		} else if (rules.length == 1) {
			ThermalRule rule = rules[0];
			int coreMask = rule.value & 65535;
			// Unpacks the value packed by loadSections: the low 16 bits are the core mask and the
			// high 16 bits the frequency mask.
			int limitMask = (rule.value >> 16) & 65535;
			script.append("echo ").append(coreMask).append(" > ").append("/sys/module/msm_thermal/parameters/core_control_mask").append("\n");
			script.append("echo ").append(limitMask).append(" > ").append("/sys/module/msm_thermal/parameters/freq_control_mask").append("\n");
			script.append("echo ").append(rule.threshold).append(" > ").append("/sys/module/msm_thermal/parameters/core_limit_temp_degC").append("\n");
			script.append("echo ").append(rule.clearThreshold).append(" > ").append("/sys/module/msm_thermal/parameters/limit_temp_degC").append("\n");
			// Unlike the three-rule case, poll_ms is written even when pollMs is -1.
			script.append("echo ").append(pollMs).append(" > ").append("/sys/module/msm_thermal/parameters/poll_ms").append("\n");
		}
		return script.toString();
	}
}
