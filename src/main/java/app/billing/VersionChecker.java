/*
 * Decides whether to show update information by comparing the running app's versionName with the
 * one stored under InstalledVersion in the at_settings preferences. A changed version is stored
 * before KeepInformed is checked, so the answer is true at most once per version change, and only
 * while KeepInformed is on (it defaults to true). On a first run the stored version is empty,
 * which counts as a change.
 */
package app.billing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import ccc71.at.prefs.at_settings;

@SuppressLint("CommitPrefEdits")
public final class VersionChecker
{
	public static boolean shouldShowUpdate(Context context)
	{
		// Any exception, such as the package lookup failing, leads to false, so no update is
		// shown.
		try
		{
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			String appVersion = packageInfo.versionName;
			String prevVersion = getInstalledVersion(context);
			Log.d("android_tuner", "Found version:" + appVersion + " previous:" + prevVersion);
			if (!prevVersion.equals(appVersion))
				setInstalledVersion(context, appVersion);
			if (prevVersion.equals(appVersion)) {
				Log.d("android_tuner", "Same version, not showing update");
				return false;
			}
			if (!isKeepInformed(context)) {
				Log.d("android_tuner", "User do not wish to see version information");
				return false;
			}
			return true;
		} catch (Exception ee) {
		}
		return false;
	}

	public static String getInstalledVersion(Context context)
	{
		at_settings.load(context);
		return at_settings.prefs.getString("InstalledVersion", "");
	}

	public static void setInstalledVersion(Context context, String versionName) {
		SharedPreferences.Editor e = at_settings.getEditor(context);
		e.putString("InstalledVersion", versionName);
		at_settings.commit(e);
	}

	public static boolean isKeepInformed(Context context) {
		at_settings.load(context);
		return at_settings.prefs.getBoolean("KeepInformed", true);
	}
}
