/*
 * Copies bundled assets into app or system locations and unpacks the command binary archive from
 * them. Extraction runs on a low-priority thread when called from the main thread, otherwise on
 * the caller's thread. prepareBinaries chains extractAsset with cacheCommandId, which runs the
 * extracted helper to fill AppUtils.signature. installSystemApk stages an asset with installBinary
 * and then copies it as root into a system or Magisk-managed APK folder. extractAsset is
 * synchronized, so archive unpacking from different threads never overlaps.
 */
package ccc71.cpu;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import app.filesystem.FileEntries;
import app.filesystem.FileInfo;
import ccc71.at.prefs.AppPrefs;
import ccc71.at.prefs.UiPrefs;
import ccc71.lib.lib3c;
import app.billing.AppUtils;
import app.support.StorageHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Helper class to copy binary files from assets and extract command
 * binaries on a thread
 */
public final class AssetCopier {
	private static boolean extracting = false;
	public static boolean installing = false;
	
	/**
	 * Extract support binaries in background
	 */
	public static void installBinariesAsync(final Context context, final String assetName) {
		// Disk work is moved off the main thread so the UI is not blocked; on any other thread the
		// extraction runs synchronously before returning.
		if (Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
			// start a thread to extract the asset
			Thread extract = new Thread() {
				@Override
				public void run() {
					super.run();
					extractAsset(context, assetName, false, true);
				}
			};
			extract.setPriority(Thread.MIN_PRIORITY);
			extract.start();
		} else
			extractAsset(context, assetName, false, true);
	}


	/**
	 * Picks the root-managed /data/local/binaries folder when SELinux can be managed, otherwise a
	 * binaries folder under the app's data dir.
	 */
	private static String getBinaryPath(Context context, String assetName) {
        String binaryPath;

        // use /data/local/binaries when possible, else the app's data folder
        if (SelinuxUtils.isSelinuxManageable())
            binaryPath = "/data/local/binaries/" + assetName;
        else
            binaryPath = context.getApplicationInfo().dataDir + "/binaries/" + assetName;

        //let's remove trailing "/" from the path (if present)
        if (binaryPath.endsWith("/"))
            binaryPath = binaryPath.substring(0, binaryPath.length()-1);

        // With an empty asset name the path first ends in "/binaries/" and is trimmed to
        // ".../binaries", which extractAsset uses as the extraction folder.
        return binaryPath;
    }

	/**
	 * Returns the helper path at once, even if extraction is still running on the background
	 * thread.
	 */
	public static String prepareBinaries(final Context context, String assetName) {
		final String path = getBinaryPath(context, assetName);
		// Once a signature is cached, later calls skip extraction and the helper run entirely.
		if (AppUtils.signature == null) // so we do not have a signature in memory yet
		{
			if (Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
				// start a thread to extract cmds.zip
				Thread extract = new Thread() {
					@Override
					public void run() {
						// The helper has to be extracted before it can be run to read the
						// signature, so these two calls stay in this order.
						extractAsset(context, "cmds.zip", false, false);
						cacheCommandId(context, path);
					}
				};
				extract.setPriority(Thread.MIN_PRIORITY);
				extract.start();
			} else {
				// On a worker thread extraction is forced when the helper file is missing, even if
				// the archive looks newer than the APK.
				extractAsset(context, "cmds.zip", !new File(path).exists(), false);
				cacheCommandId(context, path);
			}
		}
		return path;
	}

    /**
     * Runs the extracted helper through app_process with the package name, trying the root script
     * runner first and then the fallback shell with a 1000 timeout.
     */
    private static void cacheCommandId(Context context, String path) {
        final String cmdGetAppId = "export CLASSPATH=" + path + "\n" +
                "app_process /system/bin com.android.commands.at.at " + context.getPackageName() + " dummy";
        ArrayList<String> ret = lib3c.runScript(context, ShellRunner.suAvailable, cmdGetAppId);
        if ((ret == null) || (ret.size() == 0)) {
            ret = new ShellRunner(context, cmdGetAppId + "\n").useFallback().runCommand(1000).getOutput();
        }
        if (ret.size() != 0) {
            AppUtils.signature = ret.get(0);
            // Only a first output line starting with ":" is accepted, e.g. ":abc" caches "abc";
            // any other first line clears the signature so a later call retries.
            if (AppUtils.signature.startsWith(":")) {
                AppUtils.signature = AppUtils.signature.substring(1);
            } else
                AppUtils.signature = null;
        }
    }

	/**
	 * Stages the asset under the app's data dir and installs it as a system APK only when the user
	 * preference allows it; failures are logged and not rethrown.
	 */
	static void installJar(Context context, String assetName) {
		String binaryPath = context.getApplicationInfo().dataDir + "/" + assetName;
		File binaryFile = new File(binaryPath);
		if (UiPrefs.getAllowSystemApk(context)) {
			try {
				installSystemApk(context, binaryFile, assetName, false);
			} catch (Exception ex) {
				Log.e("android_tuner", "Failed to install jar file", ex);
			}
		}
	}

	/**
	 * Copy a command binaries ZIP from assets and extract it
	 * 
	 * @param assetName the name of the asset to extract
	 * @param force - if true, copy even if the existing file is newer than the APK
	 * @param toSdCard - if true, extract to the SD path, otherwise to the binaries folder
	 */
	synchronized static boolean extractAsset(Context context, String assetName, boolean force, boolean toSdCard) {
		// The archive copy lives in the data dir under the asset's name; its timestamp against the
		// APK's decides whether a reinstall of the app needs a fresh copy.
		File cmdFile = new File(context.getApplicationInfo().dataDir + "/" + assetName);
		long cmdModified = cmdFile.lastModified();
		long apkModified = new File(context.getApplicationInfo().sourceDir).lastModified();
		Log.d("android_tuner", "Checking cmd file " + assetName + " tosd " + toSdCard + " cmdbin " + assetName.equals("cmds.zip"));
		boolean newer = cmdModified > apkModified;
		if ((!newer) || force) {
			Log.v("android_tuner", "Need to copy asset file " + assetName + " zip older (" + cmdModified + ") than apk (" + apkModified + ") forced (" + force + ") & (" + newer + ")");

			// The packaged asset carries an .mp3 extension, e.g. "cmds.zip" is read from asset
			// "cmds.mp3" and written to dataDir/cmds.zip.
			if (installBinary(context, assetName.replace(".zip", ".mp3"), cmdFile.getAbsolutePath())) {

				String arch = AppUtils.getArch();
				// Any previously extracted folder for this CPU architecture is removed first, so
				// files from an older archive do not remain.
				if (FileEntries.get(context.getApplicationInfo().dataDir + "/" + arch).exists())
					lib3c.remove(context, true, context.getApplicationInfo().dataDir + "/" + arch);
				// extract support binaries from resources
				StorageHelper.extractZipFiltered(context, cmdFile.getAbsolutePath(), (toSdCard ? AppPrefs.getSdPath(context) : getBinaryPath(context, "")), (toSdCard ? null : "755"), (toSdCard ? null : StorageHelper.getSystemFileContext()), new FilenameFilter() {
					// To SD every entry is kept; otherwise only top-level entries and entries
					// whose path starts with the current architecture, with mode 755 and the
					// system file SELinux context.
					String arch = AppUtils.getArch();

					@Override
					public boolean accept(File dir, String name) {
						return (toSdCard) || (name.startsWith(arch)) || (!name.contains("/"));
					}
				});
				return true;
			}
			// Returning false means the asset could not be copied, so nothing was extracted.
			return false;
		}
		Log.v("android_tuner", "No need to copy asset file " + assetName + " zip newer (" + cmdModified + ") than apk (" + apkModified + ") not forced & (" + newer + ")");
		return true;
	}

	/**
	 * Returns the resolved system path of the APK even when the copy fails; without root it
	 * returns null before touching anything.
	 */
	public synchronized static String installSystemApk(Context context, File apkFile, String assetName, boolean force) {
		MagiskHelper magiskHelper = new MagiskHelper(context);

		final String apkName = apkFile.getName();
		String systemPath = magiskHelper.getApkPathForSdk(null, apkName);

		if (!ShellRunner.suAvailable) {
			Log.w("android_tuner", "App has no root and will not be able to install system APK!");
			return null;
		}

		// An existing staged file plus an installed system copy means no work unless forced.
		if ((apkFile.exists()) && (!force) && (magiskHelper.isInstalled(null, apkFile.getName()))) {
			Log.d("android_tuner", "System APK already installed!");
			return magiskHelper.resolvePath(systemPath);
		}

		if (installBinary(context, assetName, apkFile.getAbsolutePath())) {
			// copy from local binaries to system APK folder
			String stagedApkPath = apkFile.getPath();
			String targetName = FileEntries.get(stagedApkPath).getName();
			String targetPath = magiskHelper.getApkPathForSdk(apkFile.getName(), targetName);
			// The staged file is set to root ownership and 644 before copying, matching the
			// target's final attributes.
			lib3c.chown(magiskHelper.context, true, false, 0, 0, stagedApkPath);
			lib3c.chmod(magiskHelper.context, true, false, "644", stagedApkPath);
			boolean isInMagisk = magiskHelper.isModuleInstalled();
			// A Magisk module path is written through its resolved location, so no remount is
			// needed; otherwise the system partition is remounted writable and later restored
			// read-only.
			if (isInMagisk) {
				targetPath = magiskHelper.resolvePath(targetPath);
			}
			else {
				lib3c.remount(magiskHelper.context, targetPath, true);
			}
			// The remove result seeds ret, and each later step is AND-ed in, so ret is true only
			// if every step succeeded.
			boolean ret = lib3c.remove(magiskHelper.context, false, targetPath);
			// create the parent folder if missing
            FileInfo base = FileEntries.get(targetPath).getParentFile();
            if (!base.exists())
                base.createFile(true);
            ret &= lib3c.copy(magiskHelper.context, false, stagedApkPath, targetPath);
            ret &= lib3c.chmod(magiskHelper.context, true, false, "755", base.getPath());
            ret &= lib3c.chmod(magiskHelper.context, true, false, "644", targetPath);
            ret &= lib3c.chown(magiskHelper.context, true, false, 0, 0, base.getPath());
            ret &= lib3c.chown(magiskHelper.context, true, false, 0, 0, targetPath);

            // SELinux labels are applied only on KitKat or later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    lib3c.setContext(magiskHelper.context, "u:object_r:system_file:s0", targetPath);
            // restore the mount state
           if (!isInMagisk)
                    lib3c.remount(magiskHelper.context, targetPath, false);

			// Without Magisk, polls the package manager for the system package up to 21 times,
			// sleeping 100 ms only after a lookup throws.
			if (ret && !MagiskHelper.isMagiskPresent()) {
			    int retries = 20; // about 2s
			    ApplicationInfo infoAPK = null;
			    while (true) {
			        try {
			            infoAPK = context.getPackageManager().getApplicationInfo("ccc71.at.system", 0);
			        } catch (Exception e) {
			            SystemClock.sleep(100);
			        }
			        if (infoAPK != null)
			            break;
			        if (retries <= 0)
			            break;
			        retries -= 1;
                }
            }
		}
		return magiskHelper.resolvePath(systemPath);
	}

	/**
	 * Copies an asset byte for byte into filePath, returning true only when the whole stream was
	 * written.
	 */
	public static boolean installBinary(Context context, String assetName, String filePath) {
		InputStream in = null;
		OutputStream out = null;
		// An existing target is made writable first, trying without root, then with root, then a
		// plain shell chmod.
		if (FileEntries.get(filePath).exists()) {
			if (!lib3c.chmod(context, false, false, "666", filePath)) {
				if (!lib3c.chmod(context, true, false, "666", filePath))
					new ShellRunner(context, "chmod 666 " + filePath, false).runCommand(ShellRunner.defaultTimeout);
			}
		}
		try {
			in = context.getAssets().open(assetName);
			out = new FileOutputStream(filePath);

			// Copies in 20 KiB chunks until read returns -1.
			byte[] buffer = new byte[20 * 1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}

			// The finally block still closes both streams after this return.
			return true;
		} catch (FileNotFoundException ex) {
			// A missing asset or an unopenable output file is logged only as a warning; both paths
			// return false.
			Log.w("android_tuner", "Not installing " + assetName + " binary to system folders", ex);

		} catch (Exception ex) {
			Log.e("android_tuner", "Failed to install " + assetName + " binary to system folders", ex);
		} finally {
			// Close errors are ignored so they cannot replace the result already chosen.
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {
				}
			}
		}

		return false;
	}
}
