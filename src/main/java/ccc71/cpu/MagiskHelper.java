/*
 * Maps file paths into this app's Magisk module folder when Magisk is present, creating the
 * module's files on first need. resolvePath and resolveExisting redirect a path into the module
 * and fall back to the plain path. isInstalled looks for an APK at its expected system locations,
 * checking the module copy first when the module is ready. Magisk presence is checked once and
 * cached in a static field shared by all instances.
 */
package ccc71.cpu;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import app.filesystem.FileEntries;
import ccc71.apps.AppUtils;
import ccc71.lib.lib3c;

public final class MagiskHelper {
	public Context context;
	private static Boolean magiskCache;
	/** Folder of this app's Magisk module. */
	public static final String magiskPath = "/magisk/3c";

	public MagiskHelper(Context aContext) {
		this.context = aContext.getApplicationContext();
	}

	public static boolean isMagiskPresent() {
		if (magiskCache == null) {
			magiskCache = FileEntries.get("/magisk").exists();
		}
		return magiskCache;
	}

	public final String resolvePath(String path) {
		// isModuleInstalled may create the module during this call, so even a plain lookup can
		// write files.
		return isModuleInstalled() ? toMagiskMountPath(path) : path;
	}

	public final String resolveExisting(String path) {
		String resolved = resolvePath(path);
		// Falls back to the given path when the module copy is missing; for example,
		// /system/build.prop stays as it is unless /magisk/3c/system/build.prop exists.
		return FileEntries.get(resolved).exists() ? resolved : path;
	}

	public final String getApkPath(String packageName, String apkName) {
		if (packageName != null) {
			ApplicationInfo info = AppUtils.getAppInfo(this.context, packageName);
			if (info != null) {
				return info.sourceDir;
			}
		}
		return "/system/" + (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? "app" : "priv-app") + "/" + apkName;
	}

	public final String getApkPathForSdk(String packageName, String apkName) {
		if (packageName != null) {
			ApplicationInfo info = AppUtils.getAppInfo(this.context, packageName);
			if (info != null) {
				return info.sourceDir;
			}
		}
		// From SDK 21 the APK sits in a folder named after the file minus its extension.
		// Example: "Helper.apk" gives "/system/priv-app/Helper/Helper.apk".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Only the last path segment, minus its extension, names the folder, yet the full
			// apkName is appended; for example, sub/Helper.apk gives
			// /system/priv-app/Helper/sub/Helper.apk.
			int sep = apkName.lastIndexOf('/');
			String fileName = sep != -1 ? apkName.substring(sep + 1) : apkName;
			int dot = fileName.lastIndexOf('.');
			String appName = dot != -1 ? fileName.substring(0, dot) : fileName;
			return "/system/" + (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? "app" : "priv-app") + "/" + appName + "/" + apkName;
		}
		return "/system/" + (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? "app" : "priv-app") + "/" + apkName;
	}

	public final boolean installToSystem(String sourcePath) {
		String resolved = resolveExisting(sourcePath);
		// A path left under /system is removed with /system remounted writable around the removal
		// and read-only after it; otherwise the resolved path is removed directly.
		if (resolved.startsWith("/system")) {
			lib3c.remount(this.context, sourcePath, true);
			boolean result = lib3c.remove(this.context, false, sourcePath);
			lib3c.remount(this.context, sourcePath, false);
			return result;
		}
		return lib3c.remove(this.context, false, resolved);
	}

	// Creates the helper module under /magisk/3c if it is not ready yet; every step runs regardless of earlier results
	final boolean isModuleInstalled() {
		// Returns true at once when isModuleReady holds; otherwise it is true only if all seven
		// creation steps (folder, auto_mount, module.prop, config.sh and three chmods) report
		// success.
		return isMagiskPresent() && (isModuleReady() || (((((lib3c.makeDir(this.context, magiskPath) & lib3c.touch(this.context, magiskPath + "/auto_mount")) & lib3c.writeTextFile(this.context, "id:3c-magisk\nname:Acme Magisk Helper\nversion=1.0\nversionCode=1\nauthor=acme\ndescription=Acme Magisk Module, used to systemlessly install system helper APK, boot animation, custom fonts, modify build.prop, thermal.conf, disable MP deamon, disable system apps and on older Android versions, remove external SD protection.  - WARNING: If module is disabled, the app will not complain and changes will not actually apply!\nsupport=https://forum.acme.example/helper\ndonate=https://www.paypal.com/donate/?token=DONATE_TOKEN_PLACEHOLDER&country.x=US&locale.x=US\ntemplate:1400", magiskPath + "/module.prop", false) & lib3c.writeTextFile(this.context, "AUTOMOUNT=true\nPROPFILE=false\n", magiskPath + "/config.sh", false)) & lib3c.chmod(this.context, true, false, "755", magiskPath)) & lib3c.chmod(this.context, true, false, "644", magiskPath + "/auto_mount")) & lib3c.chmod(this.context, true, false, "644", magiskPath + "/module.prop")));
	}

	public final boolean isInstalled(String packageName, String apkName) {
		// Tries the per-folder layout of getApkPathForSdk first, then the flat layout of
		// getApkPath.
		return existsAnywhere(getApkPathForSdk(packageName, apkName)) || existsAnywhere(getApkPath(packageName, apkName));
	}

	private static boolean existsAnywhere(String path) {
		// Unlike resolvePath, this only reads: it consults the module copy when the module is
		// already ready and never creates it.
		if (isModuleReady() && FileEntries.get(toMagiskMountPath(path)).exists()) {
			return true;
		}
		return FileEntries.get(path).exists();
	}

	public static boolean isModuleReady() {
		return isMagiskPresent() && FileEntries.get(magiskPath).exists() && FileEntries.get(magiskPath + "/module.prop").exists() && FileEntries.get(magiskPath + "/auto_mount").exists();
	}

	private static String toMagiskMountPath(String path) {
		// Paths under /system/media/ go under /cache/magisk_mount and others under the module
		// folder: /system/media/x.zip gives /cache/magisk_mount/system/media/x.zip, and
		// /system/build.prop gives /magisk/3c/system/build.prop.
		return path.startsWith("/system/media/") ? "/cache/magisk_mount" + path : magiskPath + path;
	}
}
