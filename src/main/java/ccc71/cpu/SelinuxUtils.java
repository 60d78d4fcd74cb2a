package ccc71.cpu;

import android.os.Build;

import ccc71.archive2.FileFactory;
import ccc71.archive2.FileItem2;
import ccc71.at.at_application;
import app.billing.ShellReader;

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
			FileItem2 selinuxEnforcing = FileFactory.create("/sys/fs/selinux/enforce");
			if (selinuxEnforcing.isFile()) {
				enforcingCache = (0 != ShellReader.readInt(at_application.getAppContext(), selinuxEnforcing.getPath()));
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
		return isSelinuxEnforcing() && ShellRunner.suAvailable && Build.VERSION.SDK_INT >= 19;
	}

}
