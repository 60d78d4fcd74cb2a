/*
 * Detects which thermal control source the device exposes, reads its current settings into
 * profiles of temperature bands, and builds shell commands that write bands back. A static index
 * into configPaths, shared by every instance, records the chosen source: detectConfig scans the
 * paths in order and keeps the first one for which loadProfiles yields a result. Indexes up to
 * MAX_INDEX are kernel sysfs nodes, read value by value into a single profile; higher indexes are
 * thermal daemon config files, parsed section by section into one profile each. buildCommands
 * works in the opposite direction to the sysfs reading, turning three bands or one packed band
 * into echo lines for the matching nodes.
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

public final class ThermalConfig {
    /**
     * Static, so the chosen source is shared by all instances and survives between calls; it holds
     * UNSET until detection has run, NONE when no source worked, otherwise an index into
     * configPaths.
     */
    public static int configIndex;
    private static int NONE = -1;
    private static int UNSET = -2;
    /**
     * Highest configPaths index that is a sysfs node rather than a config file.
     */
    private static int MAX_INDEX = 1;
    static {
        ThermalConfig.configIndex = UNSET;
    }

    /**
     * confDir and paramsDir are used to find the enabled node: confDir when configIndex is 0,
     * paramsDir otherwise.
     */
    private final String confDir;
    private final String confLowFreqPath;
    private final String confLowHighPath;
    private final String confLowLowPath;
    private final String confMaxFreqPath;
    private final String confMaxHighPath;
    private final String confMaxLowPath;
    private final String confMidFreqPath;
    private final String confMidHighPath;
    private final String confMidLowPath;
    private final String confPollPath;
    private final String[] configPaths;
    private Context context;
    private String enabledSuffix;
    private final String paramCoreControlMaskPath;
    private final String paramCoreLimitTempPath;
    private final String paramFreqControlMaskPath;
    private final String paramLimitTempPath;
    private final String paramPollPath;
    private final String paramsDir;
    private final String statsDir;

    public ThermalConfig() {
        super();
        this.confDir = "/sys/kernel/msm_thermal/conf";
        this.paramsDir = "/sys/module/msm_thermal/parameters";
        this.statsDir = "/sys/module/msm_thermal/thermal_stats/statistics";
        this.enabledSuffix = "/enabled";
        this.confPollPath = "/sys/kernel/msm_thermal/conf/poll_ms";
        this.confLowFreqPath = "/sys/kernel/msm_thermal/conf/allowed_low_freq";
        this.confLowHighPath = "/sys/kernel/msm_thermal/conf/allowed_low_high";
        this.confLowLowPath = "/sys/kernel/msm_thermal/conf/allowed_low_low";
        this.confMaxFreqPath = "/sys/kernel/msm_thermal/conf/allowed_max_freq";
        this.confMaxHighPath = "/sys/kernel/msm_thermal/conf/allowed_max_high";
        this.confMaxLowPath = "/sys/kernel/msm_thermal/conf/allowed_max_low";
        this.confMidFreqPath = "/sys/kernel/msm_thermal/conf/allowed_mid_freq";
        this.confMidHighPath = "/sys/kernel/msm_thermal/conf/allowed_mid_high";
        this.confMidLowPath = "/sys/kernel/msm_thermal/conf/allowed_mid_low";
        this.paramPollPath = "/sys/module/msm_thermal/parameters/poll_ms";
        this.paramCoreControlMaskPath = "/sys/module/msm_thermal/parameters/core_control_mask";
        this.paramFreqControlMaskPath = "/sys/module/msm_thermal/parameters/freq_control_mask";
        this.paramCoreLimitTempPath = "/sys/module/msm_thermal/parameters/core_limit_temp_degC";
        this.paramLimitTempPath = "/sys/module/msm_thermal/parameters/limit_temp_degC";
        // The order sets detection priority: index 0 is the conf node, index 1 the parameter node,
        // and indexes 2 to 6 are daemon config files tried in turn.
        this.configPaths = new String[]{"/sys/kernel/msm_thermal/conf/allowed_max_freq", "/sys/module/msm_thermal/parameters/poll_ms", "/system/etc/thermald.conf", "/system/etc/thermald-semc.conf", "/system/etc/thermal-engine.conf", "/system/etc/thermal-engine-8974.conf", "/system/etc/thermal-engine-8992.conf"};
    }

    /**
     * Reads the current settings from the source at configIndex. The sysfs branch returns null
     * when no node gave any data, so that detectConfig tries the next path; the file branch never
     * returns null and yields an empty array when no section is complete.
     */
    private Profile[] loadProfiles() {
        detectConfig();
        // The first entries of configPaths are kernel sysfs nodes, the rest are thermal daemon config files
        if (configIndex <= MAX_INDEX) {
            ArrayList<Band> bands = new ArrayList<Band>();
            // Each band is added only when its frequency node exists; the matching high and low
            // nodes are then read without a check. Bands go in low, mid, max order, the same order
            // buildCommands writes back.
            if (FileEntries.get(this.confLowFreqPath).exists()) {
                Band b = new Band();
                b.frequency = SettingsReader.getIntSetting(this.context, this.confLowFreqPath);
                b.high = SettingsReader.getIntSetting(this.context, this.confLowHighPath);
                b.low = SettingsReader.getIntSetting(this.context, this.confLowLowPath);
                bands.add(b);
            }

            if (FileEntries.get(this.confMidFreqPath).exists()) {
                Band b = new Band();
                b.frequency = SettingsReader.getIntSetting(this.context, this.confMidFreqPath);
                b.high = SettingsReader.getIntSetting(this.context, this.confMidHighPath);
                b.low = SettingsReader.getIntSetting(this.context, this.confMidLowPath);
                bands.add(b);
            }

            if (FileEntries.get(this.confMaxFreqPath).exists()) {
                Band b = new Band();
                b.frequency = SettingsReader.getIntSetting(this.context, this.confMaxFreqPath);
                b.high = SettingsReader.getIntSetting(this.context, this.confMaxHighPath);
                b.low = SettingsReader.getIntSetting(this.context, this.confMaxLowPath);
                bands.add(b);
            }

            // Core control band: high comes from core_limit_temp_degC, low from limit_temp_degC,
            // and the frequency field carries the two masks packed together.
            if (FileEntries.get(this.paramCoreControlMaskPath).exists()) {
                Band b = new Band();
                b.high = SettingsReader.getIntSetting(this.context, this.paramCoreLimitTempPath);
                b.low = SettingsReader.getIntSetting(this.context, this.paramLimitTempPath);
                int coreMask = SettingsReader.getIntSetting(this.context, this.paramCoreControlMaskPath);
                b.frequency = SettingsReader.getIntSetting(this.context, this.paramFreqControlMaskPath);
                // core mask in the low 16 bits, frequency mask in the high 16 bits
                b.frequency = coreMask + (b.frequency << 16);
                bands.add(b);
            }

            Profile[] ret = new Profile[]{new Profile()};
            // Poll interval prefers the conf node, then the parameter node, and is -1 when neither
            // exists.
            if (FileEntries.get(this.confPollPath).exists()) {
                ret[0].pollMs = SettingsReader.getIntSetting(this.context, this.confPollPath);
            } else if (FileEntries.get(this.paramPollPath).exists()) {
                ret[0].pollMs = SettingsReader.getIntSetting(this.context, this.paramPollPath);
            } else {
                ret[0].pollMs = -1;
            }

            String confName;
            if (configIndex == 0) {
                confName = confDir;
            } else {
                confName = paramsDir;
            }
            if (FileEntries.get(confName + this.enabledSuffix).exists()) {
                boolean enabled;
                if (configIndex == 0) {
                    confName = confDir;
                } else {
                    confName = paramsDir;
                }
                String val = SettingsReader.getSetting(this.context, confName + this.enabledSuffix);
                // An empty or null value counts as disabled; otherwise only a first character of
                // '1', 'y' or 'Y' counts as enabled, so "0", "N" or "off" give false.
                if (val == null || val.length() == 0) {
                    enabled = false;
                } else {
                    char c = val.charAt(0);
                    enabled = c == '1' || c == 'y' || c == 'Y';
                }
                ret[0].enabled = enabled;
            } else {
                // null marks that no enabled node exists, which is different from a node that
                // reads disabled.
                ret[0].enabled = null;
            }

            // Nothing was found at all, so null tells detectConfig to move on to the next
            // candidate path.
            if (ret[0].enabled == null && ret[0].pollMs == -1 && bands.size() == 0) {
                return null;
            }
            ret[0].bands = bands.toArray(new Band[bands.size()]);
            return ret;
        }

        // Config file branch: lines are read in order and the values of the current [section] are
        // collected in the locals below until the next section header or the end of the file.
        MagiskHelper resolver = new MagiskHelper(this.context);
        ArrayList<Profile> profiles = new ArrayList<Profile>();
        BufferedReader r = null;
        try {
            r = new BufferedReader(new FileReader(resolver.resolveExisting(this.configPaths[ThermalConfig.configIndex])), 1024);
            // For each action column, the position inside its '+'-separated label that holds the
            // value, or -1. They are filled by the actions line and only read by action_info, so
            // actions has to come first in a section for its own indexes to be applied; they are
            // not cleared between sections.
            int[] cpuIndex = null;
            int[] lcdIndex = null;
            int[] hotplugIndex = null;
            int[] batteryIndex = null;
            String profilePath = null;
            int[] thresholds = null;
            int[] clearThresholds = null;
            int[] actionValues = null;
            String[] labels = null;
            // -1 means no sampling line was seen. A sampling line before the first header stays
            // for the first section, because the reset below only runs once a section is already
            // open.
            int pollMs = -1;
            String line;
            while ((line = r.readLine()) != null) {
                // Splits on runs of spaces or tabs, so spl[0] is the keyword and the values start
                // at spl[1].
                String[] spl = line.split("[ \t]+");
                // "sampling 5000" sets pollMs to 5000; a later sampling line in the same section
                // overwrites it, and an unparsable number is logged and leaves pollMs unchanged.
                if (line.startsWith("sampling")) {
                    if (spl.length > 1) {
                        try {
                            pollMs = Integer.parseInt(spl[1]);
                        } catch (NumberFormatException e) {
                            Log.e("android_tuner", "Failed to parse sampling rate: " + spl[1]);
                        }
                    }
                } else if (line.startsWith("[")) {
                    // A section is stored only when all five parts were seen. Either way the next
                    // section starts empty, so no partial values carry over into it.
                    if (profilePath != null && thresholds != null && clearThresholds != null && actionValues != null && labels != null)
                        profiles.add(buildProfile(profilePath, pollMs, thresholds, clearThresholds, actionValues, labels));
                    // pollMs is reset here as well, so a sampling line given once before the first
                    // header reaches only the first section's profile.
                    if (profilePath != null) {
                        pollMs = -1;
                        thresholds = null;
                        clearThresholds = null;
                        actionValues = null;
                        labels = null;
                    }
                    // If ']' is missing, substring throws, and the outer catch sets NONE.
                    profilePath = line.substring(1, line.lastIndexOf(']'));
                } else if (line.startsWith("actions")) {
                    // Only the first actions line of a section is used; later ones are ignored
                    // while labels is set.
                    if (labels == null) {
                        int count = spl.length - 1;
                        labels = new String[count];
                        cpuIndex = new int[count];
                        lcdIndex = new int[count];
                        hotplugIndex = new int[count];
                        batteryIndex = new int[count];
                        for (int p = 0; p < count; ++p) {
                            labels[p] = spl[p + 1];
                            // remember which '+'-separated part of each action carries the value
                            String[] parts = Formatter.split(labels[p], '+');
                            lcdIndex[p] = -1;
                            cpuIndex[p] = -1;
                            hotplugIndex[p] = -1;
                            batteryIndex[p] = -1;
                            // Each label gets at most one index, from the first part that matches.
                            // Example: "lcd+cpu" splits to ["lcd", "cpu"], part 0 matches lcd, so
                            // lcdIndex is 0 and the loop stops. The label "none" sets cpuIndex to
                            // 0 because that test looks at the whole label.
                            for (int k = 0; k < parts.length; ++k) {
                                if (parts[k].equals("cpu") || parts[k].equals("gpu") || labels[p].equals("none") || parts[k].startsWith("cluster")) {
                                    cpuIndex[p] = k;
                                    break;
                                } else if (parts[k].startsWith("hotplug")) {
                                    hotplugIndex[p] = k;
                                    break;
                                } else if (parts[k].equals("lcd")) {
                                    lcdIndex[p] = k;
                                    break;
                                } else if (parts[k].equals("battery") || parts[k].equals("battery_quick") || parts[k].equals("wlchg")) {
                                    batteryIndex[p] = k;
                                    break;
                                }
                            }
                        }
                    }
                } else if (line.startsWith("device_max_limit")) {
                    // Used only when neither actions nor action_info has been seen in this
                    // section; every value is labelled "dml" and parsed directly, so a bad number
                    // throws to the outer catch.
                    if (actionValues == null && labels == null) {
                        int count = spl.length - 1;
                        actionValues = new int[count];
                        labels = new String[count];
                        for (int i = 0; i < count; ++i) {
                            labels[i] = "dml";
                            actionValues[i] = Integer.parseInt(spl[i + 1]);
                        }
                    }
                } else if (line.startsWith("thresholds_clr") || line.startsWith("set_point_clr")) {
                    // Tested before the plain thresholds and set_point branch, because those
                    // prefixes also match the _clr keywords. Only the first such line per section
                    // is kept.
                    if (clearThresholds == null) {
                        clearThresholds = new int[spl.length - 1];
                        for (int i = 0; i < clearThresholds.length; ++i) {
                            clearThresholds[i] = Integer.parseInt(spl[i + 1]);
                        }
                    }
                } else if (line.startsWith("thresholds") || line.startsWith("set_point")) {
                    if (thresholds == null) {
                        // "thresholds 450 500" gives [450, 500]; a non-numeric value throws and
                        // ends the whole parse through the outer catch.
                        thresholds = new int[spl.length - 1];
                        for (int i = 0; i < thresholds.length; ++i) {
                            thresholds[i] = Integer.parseInt(spl[i + 1]);
                        }
                    }
                } else if (line.startsWith("action_info") && actionValues == null) {
                    // Example: with the label "lcd+cpu" and the token "255+1190400", lcdIndex 0
                    // picks 255. Each column has at most one index set, so at most one of the four
                    // blocks below assigns. The value stays 0 when no index is set or the column
                    // lies beyond the actions count.
                    actionValues = new int[spl.length - 1];
                    for (int i = 0; i < actionValues.length; ++i) {
                        String[] parts = Formatter.split(spl[i + 1], '+');
                        actionValues[i] = 0;
                        if (cpuIndex != null && i < cpuIndex.length) {
                            if (cpuIndex[i] != -1) {
                                // This catch takes any exception, so a token with too few parts
                                // gives 0. The three blocks below catch only
                                // NumberFormatException, so a short token there reaches the outer
                                // catch.
                                try {
                                    actionValues[i] = Integer.parseInt(parts[cpuIndex[i]]);
                                } catch (Exception e) {
                                    actionValues[i] = 0;
                                }
                            }
                        }
                        if (lcdIndex != null && i < lcdIndex.length) {
                            if (lcdIndex[i] != -1) {
                                try {
                                    actionValues[i] = Integer.parseInt(parts[lcdIndex[i]]);
                                } catch (NumberFormatException ignored) {
                                }
                            }
                        }
                        if (batteryIndex != null && i < batteryIndex.length) {
                            if (batteryIndex[i] != -1) {
                                try {
                                    actionValues[i] = Integer.parseInt(parts[batteryIndex[i]]);
                                } catch (NumberFormatException ignored) {
                                }
                            }
                        }
                        if (hotplugIndex != null && i < hotplugIndex.length) {
                            if (hotplugIndex[i] != -1) {
                                try {
                                    actionValues[i] = Integer.parseInt(parts[hotplugIndex[i]]);
                                } catch (NumberFormatException ignored) {
                                }
                            }
                        }
                    }
                }
            }
            // The last section has no following header to trigger its storing, so it is stored
            // here after end of file.
            if (profilePath != null && thresholds != null && clearThresholds != null && actionValues != null && labels != null) {
                profiles.add(buildProfile(profilePath, pollMs, thresholds, clearThresholds, actionValues, labels));
            }
        } catch (Exception e) {
            // Any failure, such as an unreadable file, a header without ']' or a bad number, is
            // logged and marks the source unusable. The profiles stored before the failure are
            // still returned.
            Log.e("android_tuner", "Failed to read thermal configuration", e);
            configIndex = NONE;
        } finally {
            // Runs on success and on failure, so the reader is closed whenever it was opened.
            if (r != null) {
                try {
                    r.close();
                } catch (IOException ignored) {
                }
            }
        }

        return profiles.toArray(new Profile[profiles.size()]);
    }

    /**
     * Turns one parsed section into a profile, pairing thresholds[j] (high), clearThresholds[j]
     * (low), actionValues[j] (frequency) and labels[j] into band j.
     */
    private static Profile buildProfile(String profilePath, int pollMs, int[] thresholds, int[] clearThresholds, int[] actionValues, String[] labels) {
        Profile profile = new Profile();
        profile.path = profilePath;
        profile.pollMs = pollMs;
        ArrayList<Band> bands = new ArrayList<Band>();
        // Only as many bands as the shortest of the three number arrays. labels is indexed by
        // the same j.
        int count = Math.min(thresholds.length, Math.min(clearThresholds.length, actionValues.length));
        // Example: 3 thresholds, 3 clear thresholds and 2 action values give 2 bands.
        int j = 0;
        while (j < count) {
            Band b = new Band();
            b.frequency = actionValues[j];
            b.low = clearThresholds[j];
            b.high = thresholds[j];
            b.label = labels[j];
            // values above 150 are taken to be in tenths of a degree
            if (b.high > 150) {
                // Only high is tested, but low is divided too. Integer division truncates: high
                // 455 and low 420 become 45 and 42.
                b.scaled = true;
                b.high /= 10;
                b.low /= 10;
            }
            bands.add(b);
            ++j;
        }
        profile.bands = bands.toArray(new Band[bands.size()]);
        return profile;
    }

    /**
     * Finds the first configPaths entry that exists and whose loadProfiles call returns non-null,
     * and stores its index in configIndex.
     */
    private void detectConfig() {
        // Runs only while the index is UNSET, so the scan happens once and later calls reuse the
        // stored index.
        if (ThermalConfig.configIndex == UNSET) {
            int count = this.configPaths.length;
            int i = 0;
            while (i < count) {
                if (FileEntries.get(this.configPaths[i]).exists()) {
                    // Set before loadProfiles because that method reads configIndex and calls
                    // detectConfig again. Since the index is no longer UNSET, the nested call
                    // returns at once instead of recursing.
                    ThermalConfig.configIndex = i;
                    try {
                        Profile[] profiles = this.loadProfiles();
                        // Any file path returns non-null here, even after a parse failure that
                        // changed the index to NONE, so the scan stops at the first existing file.
                        if (profiles != null) {
                            return;
                        }
                    } catch (Exception e) {
                        Log.e("android_tuner", "Failed to read configuration from " + this.configPaths[i]);
                    }
                }
                ++i;
            }
            // Reached when no path exists or every sysfs candidate returned null.
            ThermalConfig.configIndex = NONE;
        }
    }

    /**
     * Detection runs on a fresh instance, but its result is kept in the static index, so only the
     * first call scans the paths.
     */
    public static boolean isSupported() {
        new ThermalConfig().detectConfig();
        return configIndex != NONE;
    }

    /**
     * Builds newline-separated echo commands that write bands back to sysfs. Three bands map to
     * the low, mid and max conf nodes, and one band maps to the parameter nodes. Any other count,
     * including 0, 2 or 4, gives an empty string.
     */
    public static String buildCommands(Band[] bands, int pollMs) {
        StringBuilder result = new StringBuilder();
        if (bands.length == 3) {
            Band band = bands[0];
            result.append("echo ").append(band.frequency).append(" > /sys/kernel/msm_thermal/conf/allowed_low_freq\n");
            result.append("echo ").append(band.high).append(" > /sys/kernel/msm_thermal/conf/allowed_low_high\n");
            result.append("echo ").append(band.low).append(" > /sys/kernel/msm_thermal/conf/allowed_low_low\n");
            band = bands[1];
            result.append("echo ").append(band.frequency).append(" > /sys/kernel/msm_thermal/conf/allowed_mid_freq\n");
            result.append("echo ").append(band.high).append(" > /sys/kernel/msm_thermal/conf/allowed_mid_high\n");
            result.append("echo ").append(band.low).append(" > /sys/kernel/msm_thermal/conf/allowed_mid_low\n");
            band = bands[2];
            result.append("echo ").append(band.frequency).append(" > /sys/kernel/msm_thermal/conf/allowed_max_freq\n");
            result.append("echo ").append(band.high).append(" > /sys/kernel/msm_thermal/conf/allowed_max_high\n");
            result.append("echo ").append(band.low).append(" > /sys/kernel/msm_thermal/conf/allowed_max_low\n");
            // -1 means no poll interval is known, so nothing is written for it.
            if (pollMs != -1) {
                result.append("echo ").append(pollMs).append(" > /sys/kernel/msm_thermal/conf/poll_ms\n");
            }
        } else if (bands.length == 1) {
            Band band = bands[0];
            int coreMask = band.frequency & '\uffff';
            int freqMask = band.frequency >> 16 & '\uffff';
            result.append("echo ").append(coreMask).append(" > /sys/module/msm_thermal/parameters/core_control_mask\n");
            result.append("echo ").append(freqMask).append(" > /sys/module/msm_thermal/parameters/freq_control_mask\n");
            result.append("echo ").append(band.high).append(" > /sys/module/msm_thermal/parameters/core_limit_temp_degC\n");
            result.append("echo ").append(band.low).append(" > /sys/module/msm_thermal/parameters/limit_temp_degC\n");
            // Unlike the three-band case, pollMs is written here even when it is -1.
            result.append("echo ").append(pollMs).append(" > /sys/module/msm_thermal/parameters/poll_ms\n");
        }

        return result.toString();
    }

    /**
     * One thermal step. frequency holds a frequency, an action value or packed masks depending on
     * the source; high is the trip temperature, low the clear temperature, and label the action
     * name from a config file.
     */
    public static final class Band {
        public int frequency;
        public int high;
        public String label;
        public int low;
        /**
         * Set when buildProfile divided high and low by 10.
         */
        boolean scaled;
    }

    /**
     * One profile per config file section, with path set to the section name, or a single profile
     * with no path for the sysfs sources.
     */
    public static final class Profile {
        public Band[] bands;
        /**
         * A Boolean rather than a boolean, so null can mean that no enabled node exists.
         */
        public Boolean enabled;
        public String path;
        public int pollMs;
    }

}
