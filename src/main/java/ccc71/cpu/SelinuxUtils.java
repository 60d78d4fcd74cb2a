package ccc71.cpu;

import android.os.Build;

import app.filesystem.FileEntries;
import app.filesystem.FileInfo;
import ccc71.at.at_application;
import app.support.SettingsReader;

/**
 * SELinux helpers.
 */
public final class SelinuxUtils  {
	/**
	 * Cached result of the SELinux enforcing check.
	 */
	static Boolean enforcingCache = null;

	/**
	 * Check whether SELinux is in enforcing mode.
	 * @return true when it is enforcing.
	 */
	public static boolean isSelinuxEnforcing() {
		// Cached for the process lifetime. A missing enforce file counts as not enforcing, and any
		// non-zero value as enforcing.
		if (enforcingCache == null) {
			FileInfo selinuxEnforcing = FileEntries.get("/sys/fs/selinux/enforce");
			if (selinuxEnforcing.exists()) {
				enforcingCache = (0 != SettingsReader.getIntSetting(at_application.getContext(), selinuxEnforcing.getPath()));
			} else {
				enforcingCache = Boolean.valueOf(false);
			}
		}
		return enforcingCache;
	}

	/**
	 * Check whether SELinux is enforcing and can be handled with root access.
	 * @return true if SELinux needs to be handled.
	 */
	public static boolean isSelinuxManageable() {
		// Handling also needs su and API 19 or later.
		return isSelinuxEnforcing() && ShellRunner.suAvailable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

}
