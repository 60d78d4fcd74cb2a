/*
 * Reads and writes the app's settings in the shared at_settings store, with one typed accessor per
 * key. Every getter makes sure the store is loaded and then reads it, so the watcher flag is the
 * only state this class keeps. Setters open an editor and commit it straight away. Numbers are
 * kept as text and fall back to the given default when they don't parse, and several methods are
 * aliases that return another getter's value. Storage paths come from the folder setting or from
 * the app's own files folder, and icon-pack entries are packed into one ';'-separated string and
 * parsed back.
 */
package ccc71.at.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

import ccc71.at.at_application;

/**
 * Typed getters and setters over the settings store (at_settings.prefs). Values the settings
 * screen edits are stored as text (list and edit-text preferences) or "true"/"false"; numbers are
 * parsed on read, and a value that does not parse gives the default.
 */
public final class AppPrefs {

    /** Folder of the app's files on the external storage, e.g. "/Android/tuner/". */
    public static final String FOLDER_PREF = "prefKeyAppFolder";

    // Plain access

    private static boolean getBoolean(Context ctx, String key, boolean defaultValue) {
        // Loading on each read lets any getter be the first access in the process; once the store
        // exists, load does nothing.
        at_settings.load(ctx);
        return at_settings.prefs.getBoolean(key, defaultValue);
    }

    /**
     * Booleans are stored as booleans, unlike numbers, and go through the at_settings editor so
     * they land in the store the getters read; the result of commit is not checked here.
     */
    private static void setBoolean(Context ctx, String key, boolean value) {
        SharedPreferences.Editor editor = at_settings.getEditor(ctx);
        editor.putBoolean(key, value);
        at_settings.commit(editor);
    }

    /**
     * The default is passed as text so that a missing key parses back to it. Trimming lets " 12 "
     * from an edit box read as 12, while "12a" or an empty string reaches the catch and gives the
     * default.
     */
    private static int getInt(Context ctx, String key, int defaultValue) {
        at_settings.load(ctx);
        try {
            return Integer.parseInt(at_settings.prefs.getString(key, String.valueOf(defaultValue)).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Stored as text, the form that list and edit-text rows hold, so getInt and the settings
     * screen read the same value; setInt(ctx, k, 3) writes "3".
     */
    private static void setInt(Context ctx, String key, int value) {
        SharedPreferences.Editor editor = at_settings.getEditor(ctx);
        editor.putString(key, String.valueOf(value));
        at_settings.commit(editor);
    }

    /**
     * Gives null only when defaultValue is null and the key is missing or empty; getColor and
     * getStoragePath rely on that null to tell that a key is unset.
     */
    private static String getString(Context ctx, String key, String defaultValue) {
        at_settings.load(ctx);
        String value = at_settings.prefs.getString(key, defaultValue);
        // An edit-text setting left empty stands for its default.
        return value == null || value.length() == 0 ? defaultValue : value;
    }

    /**
     * Accepts three forms. "#RRGGBB" gets full alpha OR-ed in, so "#FF8800" gives 0xFFFF8800;
     * "#AARRGGBB" is taken as written, so "#80FF8800" gives 0x80FF8800; anything else is read as a
     * decimal such as "-16777216". Parsing as a long lets eight hex digits above 0x7FFFFFFF
     * through, and the cast to int keeps the low 32 bits.
     */
    public static int getColor(Context ctx, String key, int defaultValue) {
        // Null here means unset or empty, so the caller's default is returned.
        String value = getString(ctx, key, null);
        if (value == null)
            return defaultValue;
        try {
            if (value.startsWith("#"))
                return (int) (Long.parseLong(value.substring(1), 16) | (value.length() == 7 ? 0xff000000L : 0L));
            return (int) Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    // Language and look

    /** Empty for the system's language. */
    public static String getLanguage(Context ctx) {
        return getString(ctx, "prefKeyLanguage", "");
    }

    /** 0 tab strip on top, 1 at the bottom, 2 none. */
    public static int getTabStripPosition(Context ctx) {
        return getInt(ctx, "prefKeyTabStrip", 0);
    }

    /** -1 keeps the theme's buttons, 0 flat, n the n-th button background. */
    public static int getButtonStyle(Context ctx) {
        return getInt(ctx, "prefKeyButtonStyle", -1);
    }

    /**
     * Same value as getButtonStyle; both names read one key.
     */
    public static int getButtonTheme(Context ctx) {
        return getButtonStyle(ctx);
    }

    public static boolean isIconsHidden(Context ctx) {
        return getBoolean(ctx, "prefKeyHideButtonIcons", false);
    }

    /**
     * Same value as isIconsHidden.
     */
    public static boolean hideButtonIcons(Context ctx) {
        return isIconsHidden(ctx);
    }

    /** Text size (sp) of lists, 70% of the app's font scale. */
    public static int getFontSize(Context ctx) {
        // The stored scale is multiplied by 0.7 and truncated: the default 20 gives 14, and a
        // stored 23 gives 16 (from 16.1).
        return (int) (getInt(ctx, "prefKeyFontSize", 20) * 0.7f);
    }

    /**
     * Reads the application's current text size rather than the stored setting, and truncates any
     * fraction.
     */
    public static int getFontSize() {
        return (int) at_application.getTextSize();
    }

    public static int getTextSize(Context ctx) {
        return getFontSize(ctx);
    }

    public static float getDefaultTextSize() {
        return at_application.getTextSize();
    }

    /** Size (dp) of the padding around list icons. */
    public static int getIconSize(Context ctx) {
        return getInt(ctx, "prefKeyIconSize", 4);
    }

    /** Padding (dp) of list rows. */
    public static int getPadding(Context ctx) {
        return getInt(ctx, "prefKeyPadding", 2);
    }

    public static int getNormalColor(Context ctx) {
        // With no colour stored, the default follows the theme at the time of the call: black on a
        // light theme, white otherwise.
        return getColor(ctx, "prefKeyNormalColor", at_application.isLightTheme() ? Color.BLACK : Color.WHITE);
    }

    public static int getHighlightColor(Context ctx) {
        return getColor(ctx, "prefKeyHighlightColor", 0xffffbb33);
    }

    public static int getSystemColor(Context ctx) {
        return getColor(ctx, "prefKeySystemColor", 0xffff6060);
    }

    public static int getKernelColor(Context ctx) {
        return getColor(ctx, "prefKeyKernelColor", 0xff9090ff);
    }

    // Temperatures: 0 Celsius, 1 Fahrenheit

    public static int getTemperatureUnit(Context ctx) {
        return getInt(ctx, "prefKeyTemperatureUnit", 0);
    }

    /**
     * Any unit other than 1 is treated as Celsius. Unit 1 converts to Fahrenheit, so 25 gives 77
     * and 37 gives 98.6.
     */
    public static float convertTemperature(int unit, float celsius) {
        if (unit == 1)
            return celsius * 9f / 5f + 32f;
        return celsius;
    }

    public static String formatTemperature(Context ctx, int celsius) {
        int unit = getTemperatureUnit(ctx);
        // Rounds to a whole degree after converting, so 37 °C shown in Fahrenheit reads "99°F".
        return Math.round(convertTemperature(unit, celsius)) + (unit == 1 ? "°F" : "°C");
    }

    public static String formatTemperature(int celsius) {
        // Uses the application's context, for callers that have none of their own.
        return formatTemperature(at_application.getContext(), celsius);
    }

    /** Step values are rounded to in graphs; 0 for none. */
    public static int getRoundingStep(Context ctx) {
        return getInt(ctx, "prefKeyRoundingStep", 0);
    }

    /**
     * Rounds to the nearest multiple of step. With step 5, 12.4 / 5 = 2.48 rounds to 2, giving 10,
     * and 12.5 / 5 = 2.5 rounds to 3, giving 15. A step of 0 returns the value unchanged.
     */
    public static float scaleValue(int step, float value) {
        if (step == 0)
            return value;
        return Math.round(value / step) * (float) step;
    }

    // Task manager

    public static int getSortMode(Context ctx) {
        return getInt(ctx, "prefKeySortMode", 0);
    }

    public static void setSortMode(Context ctx, int mode) {
        // Written as text, so getSortMode parses it back.
        setInt(ctx, "prefKeySortMode", mode);
    }

    public static boolean isExcludeEnabled(Context ctx) {
        return getBoolean(ctx, "prefKeyExcludeEnabled", false);
    }

    public static void setExcludeEnabled(Context ctx, boolean enabled) {
        setBoolean(ctx, "prefKeyExcludeEnabled", enabled);
    }

    public static boolean isKernelEnabled(Context ctx) {
        return getBoolean(ctx, "prefKeyKernelEnabled", false);
    }

    public static void setKernelEnabled(Context ctx, boolean enabled) {
        setBoolean(ctx, "prefKeyKernelEnabled", enabled);
    }

    public static boolean isSystemEnabled(Context ctx) {
        return getBoolean(ctx, "prefKeySystemEnabled", true);
    }

    public static void setSystemEnabled(Context ctx, boolean enabled) {
        setBoolean(ctx, "prefKeySystemEnabled", enabled);
    }

    public static boolean isCpuFreqShown(Context ctx) {
        return getBoolean(ctx, "prefKeyShowCpuFreq", true);
    }

    public static boolean isCpuShown(Context ctx) {
        return getBoolean(ctx, "prefKeyShowCpu", true);
    }

    public static boolean isMemoryShown(Context ctx) {
        return getBoolean(ctx, "prefKeyShowMemory", true);
    }

    public static boolean isSdShown(Context ctx) {
        return getBoolean(ctx, "prefKeyShowSd", true);
    }

    public static boolean isInternalShown(Context ctx) {
        return getBoolean(ctx, "prefKeyShowInternal", true);
    }

    /** Kills are force-stops. */
    public static boolean isForceStop(Context ctx) {
        return getBoolean(ctx, "prefKeyForceStop", false);
    }

    /** Processes on the kill list (kept out of kills, hidden unless the exclude filter is on). */
    public static ArrayList<String> getKillList(Context ctx) {
        // Read through UiPrefs rather than from a key of this class; the same holds for
        // getForceStopList.
        return UiPrefs.getExcludedProcesses(ctx);
    }

    public static ArrayList<String> getForceStopList(Context ctx) {
        return UiPrefs.getKnownProcesses(ctx);
    }

    // Auto-kill

    public static boolean isAutoKillEnabled(Context ctx) {
        return getBoolean(ctx, "prefKeyAutoKill", false);
    }

    /** 0 kills, 1 force-stops. */
    public static int getAutoKillMode(Context ctx) {
        return getInt(ctx, "prefKeyAutoKillMode", 0);
    }

    public static int getAutoKillTimeout(Context ctx) {
        return getInt(ctx, "prefKeyAutoKillTimeout", 0);
    }

    public static int getAutoKillLevel(Context ctx) {
        return getInt(ctx, "prefKeyAutoKillLevel", 0);
    }

    public static int getKillLevel(Context ctx) {
        return getInt(ctx, "prefKeyKillLevel", 0);
    }

    public static boolean isKillOnScreenOff(Context ctx) {
        return getBoolean(ctx, "prefKeyKillScreenOff", false);
    }

    public static boolean isKillOnScreenOn(Context ctx) {
        return getBoolean(ctx, "prefKeyKillScreenOn", false);
    }

    public static boolean isLowMemoryKill(Context ctx) {
        return getBoolean(ctx, "prefKeyLowMemoryKill", false);
    }

    public static int getLowMemoryKillLevel(Context ctx) {
        return getInt(ctx, "prefKeyLowMemoryKillLevel", 0);
    }

    // Watchers, service and notification

    public static boolean isScreenWatchEnabled(Context ctx) {
        return getBoolean(ctx, "prefKeyScreenWatch", false);
    }

    public static boolean isPhoneWatchEnabled(Context ctx) {
        return getBoolean(ctx, "prefKeyPhoneWatch", false);
    }

    public static boolean isScreenOnRefresh(Context ctx) {
        return getBoolean(ctx, "prefKeyScreenOnRefresh", true);
    }

    public static boolean isServiceRequired(Context ctx) {
        return getBoolean(ctx, "prefKeyServiceRequired", false);
    }

    public static boolean isStatusMonitoring(Context ctx) {
        return getBoolean(ctx, "prefKeyStatusMonitoring", false);
    }

    public static boolean isHistoryMonitoring(Context ctx) {
        return getBoolean(ctx, "prefKeyHistoryMonitoring", false);
    }

    /** Shortcut shown in the notification; -1 for none. */
    public static int getNotificationShortcut(Context ctx) {
        return getInt(ctx, "prefKeyNotificationShortcut", -1);
    }

    public static boolean isForegroundNotification(Context ctx) {
        return getBoolean(ctx, "prefKeyForegroundNotification", false);
    }

    public static boolean isNotificationMinimized(Context ctx) {
        return getBoolean(ctx, "prefKeyNotificationMinimized", false);
    }

    public static boolean isRecorderNotification(Context ctx) {
        return getBoolean(ctx, "prefKeyRecorderNotification", true);
    }

    /** Notification plug-ins (icon packs) are updated. */
    public static boolean isNotifyEnabled(Context ctx) {
        return getBoolean(ctx, "prefKeyNotify", true);
    }

    public static boolean isNotificationEnabled(Context ctx) {
        return isNotifyEnabled(ctx);
    }

    /**
     * Process-wide and not stored: markActive sets it, resetState clears it, and each new process
     * starts with false.
     */
    private static boolean watcherActive = false;

    /** The notification timer runs. */
    public static void markActive() {
        watcherActive = true;
    }

    public static void resetState() {
        watcherActive = false;
    }

    // Widgets

    public static boolean getKeepAlive(Context ctx) {
        return getBoolean(ctx, "prefKeyKeepAlive", false);
    }

    public static int getDisplayOption(Context ctx) {
        return getInt(ctx, "prefKeyDisplayOption", 0);
    }

    public static int getUpdateCounter(Context ctx) {
        return getInt(ctx, "prefKeyUpdateCounter", 0);
    }

    // Recorder

    public static boolean isRecordingDisabled(Context ctx) {
        return getBoolean(ctx, "prefKeyRecordingDisabled", false);
    }

    /**
     * Alias of isRecordingDisabled, so paused and disabled read one key.
     */
    public static boolean isRecordingPaused(Context ctx) {
        return isRecordingDisabled(ctx);
    }

    public static boolean isStreamRecording(Context ctx) {
        return getBoolean(ctx, "prefKeyStreamRecording", false);
    }

    public static boolean isRecordFrequency(Context ctx) {
        return getBoolean(ctx, "prefKeyRecordFrequency", true);
    }

    public static boolean isRecordTemperature(Context ctx) {
        return getBoolean(ctx, "prefKeyRecordTemperature", true);
    }

    public static boolean isRecordScreen(Context ctx) {
        return getBoolean(ctx, "prefKeyRecordScreen", true);
    }

    public static boolean isRecordWifi(Context ctx) {
        return getBoolean(ctx, "prefKeyRecordWifi", false);
    }

    public static boolean isRecordBluetooth(Context ctx) {
        return getBoolean(ctx, "prefKeyRecordBluetooth", false);
    }

    public static boolean isRecordData(Context ctx) {
        return getBoolean(ctx, "prefKeyRecordData", false);
    }

    public static boolean isRecordSignal(Context ctx) {
        return getBoolean(ctx, "prefKeyRecordSignal", false);
    }

    public static boolean isRecordUsage(Context ctx) {
        return getBoolean(ctx, "prefKeyRecordUsage", true);
    }

    public static boolean isRecordCall(Context ctx) {
        return getBoolean(ctx, "prefKeyRecordCall", false);
    }

    public static boolean isRecordGps(Context ctx) {
        return getBoolean(ctx, "prefKeyRecordGps", false);
    }

    /**
     * Writes false, which is also the value used when the key is absent.
     */
    public static void disableRecordGps(Context ctx) {
        setBoolean(ctx, "prefKeyRecordGps", false);
    }

    public static boolean isRecordProcesses(Context ctx) {
        return getBoolean(ctx, "prefKeyRecordProcesses", true);
    }

    public static String getRecordingPath(Context ctx) {
        // The default is built on every call, so getStoragePath runs even when a path is stored.
        // An empty stored path also falls back to <storage>/recordings.
        return getString(ctx, "prefKeyRecordingPath", getStoragePath(ctx) + "/recordings");
    }

    // Storage

    /** The app's folder on the external storage, without a trailing '/'. */
    public static String getStoragePath(Context ctx) {
        String folder = getString(ctx, FOLDER_PREF, null);
        String path;
        if (folder == null) {
            // getExternalFilesDir can return null when external storage is not available, and the
            // internal files folder is used in that case.
            File dir = ctx.getExternalFilesDir(null);
            path = (dir != null ? dir : ctx.getFilesDir()).getPath();
        } else {
            // A folder given with or without a leading '/' gets exactly one separator: "tuner" and
            // "/tuner" both give <external storage>/tuner.
            path = Environment.getExternalStorageDirectory().getPath() + (folder.startsWith("/") ? "" : "/") + folder;
        }
        // Strips every trailing '/' but keeps a lone "/", so the root never becomes an empty
        // string; "/Android/tuner//" loses both trailing slashes.
        while (path.length() > 1 && path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        return path;
    }

    /**
     * Alias of getStoragePath, as is getSdPath.
     */
    public static String getAppFolder(Context ctx) {
        return getStoragePath(ctx);
    }

    public static String getSdPath(Context ctx) {
        return getStoragePath(ctx);
    }

    public static String getBackupPath(Context ctx) {
        // As with the recording path, the default under the storage folder is computed on each
        // call and also stands in for an empty stored value.
        return getString(ctx, "prefKeyBackupPath", getStoragePath(ctx) + "/backups");
    }

    /** Folder binaries go to when they are installed to the system. */
    public static String getSystemBinPath(Context ctx) {
        return getString(ctx, "prefKeySystemBinPath", "/system/xbin");
    }

    // Called after a package install so that lists of apps and backups are read again. These
    // settings keep no such list in memory (every getter reads the store), so nothing is held
    // here to drop.

    public static void resetAppCache() {
    }

    public static void resetAppList() {
    }

    public static void resetBackupList() {
    }

    // Icon packs / notification plug-ins: stored as "package:shortcutId;..."

    public static final class IconPackEntry {
        public String packageName;
        public int shortcutId;
        /**
         * loadIconPacks never sets this field and saveIconPacks never writes it, so it does not
         * survive a save followed by a load.
         */
        public String intentUri;

        @Override
        public boolean equals(Object o) {
            // Equality uses the package and the shortcut id and ignores intentUri. hashCode
            // combines the same two fields, so equal entries hash alike in sets and maps.
            if (!(o instanceof IconPackEntry))
                return false;
            IconPackEntry other = (IconPackEntry) o;
            return shortcutId == other.shortcutId
                    && (packageName == null ? other.packageName == null : packageName.equals(other.packageName));
        }

        @Override
        public int hashCode() {
            return (packageName == null ? 0 : packageName.hashCode()) * 31 + shortcutId;
        }
    }

    public static final class NotificationEntry {
        public String packageName;
        /**
         * Filled from IconPackEntry.shortcutId by getShortcutList.
         */
        public int target;
        public String intentUri;
    }

    public static ArrayList<IconPackEntry> loadIconPacks(Context ctx) {
        ArrayList<IconPackEntry> list = new ArrayList<IconPackEntry>();
        String stored = getString(ctx, "prefKeyIconPacks", "");
        // An empty store still splits into one empty item, and "a;;b" gives an empty middle item;
        // the check below skips both.
        for (String item : stored.split(";")) {
            if (item.length() == 0)
                continue;
            IconPackEntry entry = new IconPackEntry();
            // The last ':' separates the id, so "com.a:3;com.b" gives (com.a, 3) and (com.b, 0).
            // An item with no ':' keeps the default id 0, and so does an id that does not parse.
            int sep = item.lastIndexOf(':');
            if (sep == -1) {
                entry.packageName = item;
            } else {
                entry.packageName = item.substring(0, sep);
                try {
                    entry.shortcutId = Integer.parseInt(item.substring(sep + 1));
                } catch (NumberFormatException e) {
                    entry.shortcutId = 0;
                }
            }
            list.add(entry);
        }
        return list;
    }

    public static void saveIconPacks(Context ctx, ArrayList<IconPackEntry> list) {
        StringBuilder sb = new StringBuilder();
        // Items are joined with ';' and no trailing separator, the form loadIconPacks splits. An
        // empty list writes an empty string, which loads back as no entries.
        for (IconPackEntry entry : list) {
            if (sb.length() != 0)
                sb.append(';');
            sb.append(entry.packageName).append(':').append(entry.shortcutId);
        }
        SharedPreferences.Editor editor = at_settings.getEditor(ctx);
        editor.putString("prefKeyIconPacks", sb.toString());
        at_settings.commit(editor);
    }

    public static ArrayList<IconPackEntry> getShortcuts(Context ctx) {
        return loadIconPacks(ctx);
    }

    public static ArrayList<NotificationEntry> getShortcutList(Context ctx) {
        ArrayList<NotificationEntry> list = new ArrayList<NotificationEntry>();
        // Each pack is copied into a new NotificationEntry, with its shortcut id as target;
        // intentUri stays null.
        for (IconPackEntry pack : loadIconPacks(ctx)) {
            NotificationEntry entry = new NotificationEntry();
            entry.packageName = pack.packageName;
            entry.target = pack.shortcutId;
            list.add(entry);
        }
        return list;
    }
}
