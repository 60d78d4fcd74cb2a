/*
 * Detects a change of the app's version name by comparing the package's versionName with the one
 * stored under InstalledVersion in at_settings. checkVersionChanged stores the new name as soon as
 * it differs, so the next call compares against it. It returns true only for a change while
 * KeepInformed is on, which defaults to true.
 */
package app.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import ccc71.at.prefs.at_settings;

@SuppressLint("CommitPrefEdits")
public final class VersionChecker {
    public static boolean checkVersionChanged(Context context) {
        try {
            String currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // Before anything is stored this is "", which differs from any real version name and
            // so counts as a change.
            String version = getInstalledVersion(context);
            if(!version.equals(currentVersion)) {
                setInstalledVersion(context, currentVersion);
            }
            if(!version.equals(currentVersion) && isKeepInformed(context)) {
                return true;
            }
        }
        catch(Exception ignored) {}
        return false;
    }

    public static String getInstalledVersion(Context context) {
        at_settings.load(context);
        return at_settings.prefs.getString("InstalledVersion", "");
    }

    public static void setInstalledVersion(Context context, String version) {
        SharedPreferences.Editor saveSettings = at_settings.getEditor(context);
        saveSettings.putString("InstalledVersion", version);
        at_settings.commit(saveSettings);
    }

    public static boolean isKeepInformed(Context context) {
        at_settings.load(context);
        return at_settings.prefs.getBoolean("KeepInformed", true);
    }
}
