package ccc71.apps;

import android.content.pm.ApplicationInfo;

/**
 * Outcome of a package operation (uninstall, restore): whether it worked, a message for the user,
 * whether a reboot is needed, and the package and file it concerns.
 */
public final class AppResult {
	public enum ResultCode {
		UNINSTALL, RESTORE_PACKAGE, RESTORE_SETTINGS
	}

	public boolean success;
	public String message;
	public boolean rebootRequired;
	public ResultCode code;
	public String path;
	public String packageName;

	public AppResult(boolean success, ResultCode code, ApplicationInfo appInfo, String message) {
		this.success = success;
		this.code = code;
		this.packageName = appInfo != null ? appInfo.packageName : null;
		this.message = message;
	}

	/** A started operation on an installed package, successful until told otherwise. */
	public AppResult(ResultCode code, ApplicationInfo appInfo, String path) {
		this(true, code, appInfo, null);
		this.path = path;
	}

	/** A started restore of a package from its backup, successful until told otherwise. */
	public AppResult(ResultCode code, String packageName, String path) {
		this.success = true;
		this.code = code;
		this.packageName = packageName;
		this.path = path;
	}
}
