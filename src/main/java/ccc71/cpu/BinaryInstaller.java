/*
 * Unpacks command archives shipped as app assets and installs asset files into system locations,
 * using root for the privileged steps. extract and prepareCommands hand the work to a
 * minimum-priority thread when called on the main thread, and otherwise call extractZip directly;
 * extractZip is synchronized, so concurrent callers unpack one at a time. prepareCommands also
 * runs a probe command whose output fills AppUtils.signatureHash, and does so only while that
 * field is null. extractZip and installFile both rely on copyAsset to write the asset into the
 * app's data directory first.
 */
package ccc71.cpu;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import ccc71.at.prefs.AppPrefs;
import ccc71.at.prefs.Prefs;
import app.filesystem.FileEntries;
import app.filesystem.FileInfo;
import ccc71.lib.lib3c;
import app.support.StorageHelper;
import app.billing.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public final class BinaryInstaller {

    public static boolean installed = false;
    private static boolean extracting = false;

    /**
     * Unpacks the archive into the system binary path with copy false, so an archive already
     * extracted after the APK's last change is not unpacked again.
     */
    public static void extract(Context context, String apkName) {
        // extract off the main thread
        if (Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
            Thread t = new Thread() {
                @Override
                public void run() {
                    super.run();
                    extractZip(context, apkName, false, true);
                }
            };
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        } else {
            extractZip(context, apkName, false, true);
        }
    }

    /**
     * The binaries folder is /data/local/binaries when SELinux is enforcing, root is available and
     * the device runs KitKat or later; otherwise it is the app's own data directory. One trailing
     * slash is cut, so an empty result gives "/data/local/binaries" rather than
     * "/data/local/binaries/".
     */
    static String getBinaryPath(Context context, @SuppressWarnings("SameParameterValue") String result) {
        String binariesPath;
        if (SelinuxState.isSelinuxUsable()) {
            binariesPath = "/data/local/binaries/" + result;
        } else
        {
            binariesPath = context.getApplicationInfo().dataDir + "/binaries/" + result;
        }
        if (binariesPath.endsWith("/"))
            binariesPath = binariesPath.substring(0, binariesPath.length()-1);
        return binariesPath;
    }

    /**
     * Returns the path right away. cmds.zip is unpacked and the probe is run only while
     * AppUtils.signatureHash is null. On the main thread that work runs in the background and may
     * still be going on when the caller gets the path.
     */
    public static String prepareCommands(Context context, String result) {
        String binariesPath = getBinaryPath(context, result);

        if (AppUtils.signatureHash == null) {
            if (Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        extractZip(context, "cmds.zip", false, false);
                        detectClassPath(context, binariesPath);
                    }
                };
                t.setPriority(Thread.MIN_PRIORITY);
                t.start();
            } else {
                File apk = new File(binariesPath);
                // Off the main thread, a missing jar sets copy to true, which makes extractZip
                // skip its timestamp check and unpack again.
                boolean forceCopy = !apk.exists();
                extractZip(context, "cmds.zip", forceCopy, false);
                detectClassPath(context, binariesPath);
            }
        }
        return binariesPath;
    }

    private static void detectClassPath(Context context, String binariesPath) {
        // the first output line of the dummy command, prefixed with ':', is kept in AppUtils.signatureHash
        ArrayList<String> al = lib3c.execute(context, RootShell.defaultSu,
                new StringBuilder().append("export CLASSPATH=").append(binariesPath).append("\n").
                        append(ShellCommands.AT_COMMAND_PREFIX).append(context.getPackageName()).append(" dummy").toString());

        // If the lib3c route gives no lines, the same command is run through a new RootShell with
        // disabled set. That makes runCommand skip lib3c and use the pooled session with a 1000 ms
        // limit. A time-out there ends with the line "Failed to run command".
        if (al == null || al.size() == 0) {
            StringBuilder command = new StringBuilder();
            command.append("export CLASSPATH=").append(binariesPath).append("\n")
                    .append(ShellCommands.AT_COMMAND_PREFIX).append(context.getPackageName()).append(" dummy\n");
            RootShell shell = new RootShell(context, command.toString());
            shell.disabled = true;
            al = shell.runCommand(1000).getOutput();
        }
        // Only a first line starting with ':' is accepted, so ":abc" stores "abc". Any other first
        // line, such as "Failed to run command", sets the field back to null, so the next
        // prepareCommands call probes again.
        if (al.size() != 0) {
            AppUtils.signatureHash = al.get(0);
            if (AppUtils.signatureHash.startsWith(":")) {
                AppUtils.signatureHash = AppUtils.signatureHash.substring(1);
            } else
                AppUtils.signatureHash = null;
        }
    }

    /**
     * Installs only when system install is enabled in the preferences. Failures are logged and
     * never reach the caller.
     */
    static void installJar(Context context, String jarFile) {
        String jarPath = context.getApplicationInfo().dataDir + "/" +jarFile;
        File f = new File(jarPath);
        if (Prefs.isSystemInstallEnabled(context)) {
            try {
                installFile(context, f, jarFile, false);
            } catch (Exception e) {
                Log.e("android_tuner", "Failed to install jar file", e);
            }
        }
    }
    /**
     * Returns true without doing any work when the unpacked archive copy in the data directory is
     * newer than the APK and copy is false. Otherwise it copies the asset stored under the same
     * name with .mp3 in place of .zip to that file, then unpacks it. The result is false only when
     * that copy fails, for example when the asset is missing.
     */
    static synchronized boolean extractZip(final Context context, String apkName, final boolean copy, final boolean forSystem) {
        String version = null;
        File f = new File(context.getApplicationInfo().dataDir + "/" + apkName);

        long ftime = f.lastModified();
        long atime = new File(context.getApplicationInfo().sourceDir).lastModified();
        apkName.equals("cmds.zip");
        boolean result;
        if (ftime > atime && !copy) {
            // already extracted after the APK was installed
            result = true;
        } else if (copyAsset(context, apkName.replace(".zip", ".mp3"), f.getAbsolutePath())) {
            String arch = AppUtils.getArch();
            // A folder in the data directory named after the device architecture is deleted
            // through root before unpacking.
            if (FileEntries.get(context.getApplicationInfo().dataDir + "/" + arch).exists()) {
                lib3c.delete(context, true, context.getApplicationInfo().dataDir + "/" + arch);
            }
            // System archives go to the system binary path, and every entry is taken. Other
            // archives go to the binaries folder with mode 755 and StorageHelper's system file
            // context. The filter keeps entries that start with the architecture name or contain
            // no '/'. With arch "arm", "arm/x" and "x" are kept and "x86/x" is skipped.
            StorageHelper.extractZipFiltered(context, f.getAbsolutePath(),
                    forSystem ? AppPrefs.getSystemBinPath(context) : getBinaryPath(context, ""),
                    forSystem ? null : "755",
                    !forSystem ? StorageHelper.getSystemFileContext() : version, new FilenameFilter() {
                        String filter = AppUtils.getArch();
                        String path = getBinaryPath(context, "");

                        @Override
                        public boolean accept(File dir, String name) {
                            return forSystem || name.startsWith(filter) || !name.contains("/");
                        }
                    });
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Copies the asset name to dst and installs it to its target location with root.
     * Returns null without root access.
     */
    public synchronized static String installFile(Context context, File dst, String name, boolean force) {
        InstallHelper helper = new InstallHelper(context);
        String dstName = helper.getTargetName(null, dst.getName());
        if (!RootShell.defaultSu) {
            return null;
        }
        // An existing target is kept unless force is set or the helper reports that it is out of
        // date.
        if (dst.exists() && !force && helper.isUpToDate(null, dst.getName())) {
            return helper.getResult(dstName);
        }
        if (copyAsset(context, name, dst.getAbsolutePath())) {
            name = dst.getPath();
            String targetName = helper.getTargetName(dst.getName(), FileEntries.get(name).getName());

            // give the copied file to root with mode 644
            lib3c.chown(helper.context, true, false, 0000, 0000, name);
            lib3c.chmod(helper.context, true, false, "644", name);
            // do install
            boolean ok;
            // When needsMove is true, the helper's result path becomes the target and no remount
            // is done. Otherwise the target's file system is mounted read-write around the copy
            // and read-only again afterwards.
            boolean required = helper.needsMove();
            if (required) {
                targetName = helper.getResult(targetName);
            } else {
                // mount the target file system read-write
                lib3c.remount(helper.context, targetName, true);
            }
            // ok starts from the delete result, and the later steps use the non-short-circuit &.
            // Every step therefore still runs after an earlier one fails, and ok is true only if
            // all of them succeeded.
            ok = lib3c.delete(helper.context, false, targetName);
            FileInfo fi = FileEntries.get(targetName).getParentFile();
            if (!fi.exists())
                fi.mkdirs();
            ok = ok & lib3c.copy(helper.context, false, name, targetName);
            // fix file permissions
            ok = ok & lib3c.chmod(helper.context, true, false, "644", targetName);
            ok = ok & lib3c.chown(helper.context, true, false, 0, 0, targetName);
            // fix file SELinux context
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                lib3c.chcon(helper.context, "u:object_r:system_file:s0", targetName);
            // mount the target file system read-only again
            if (!required)
                lib3c.remount(helper.context, targetName, false);

            // After a successful install that is not a system install, the companion package is
            // polled in the package manager. The loop makes 21 tries in all (count 20 down to 0),
            // sleeping 100 ms after each miss, so it gives up after about 2.1 s.
            if (ok && !InstallHelper.isSystemInstall()) {
                // wait for the installed package to become visible
                int count = 20;
                ApplicationInfo ai = null;
                while (true) {
                    try {
                        ai = context.getPackageManager().getApplicationInfo("ccc71.at.system", 0);
                    } catch (Exception e) {
                        // not yet
                        SystemClock.sleep(100);
                    }
                    if (ai != null) break;
                    if (count-- <= 0) break;
                }
            }
        }

        // return destination name
        return helper.getResult(dstName);
    }

    /**
     * Copies an asset to dstName, making an existing target writable first.
     */
    public static boolean copyAsset(Context context, String name, String dstName) {
        InputStream in = null;
        OutputStream out = null;
        boolean done = false;
        boolean ok = true;
        FileInfo check = FileEntries.get(dstName);
        // An existing target is made writable with mode 666 first. The code tries two lib3c.chmod
        // calls with different flags, then a plain sh RootShell chmod, and each is tried only if
        // the one before it failed.
        if (check.exists() && !lib3c.chmod(context, false, false, "666", dstName) &&
                !lib3c.chmod(context, true, false, "666", dstName)) {
            RootShell rs = new RootShell(context, "chmod 666 " + dstName, false);
            rs.runCommand(RootShell.timeoutMs);
        }

        try {
            in = context.getAssets().open(name);
            out = new FileOutputStream(dstName);

            // The asset is streamed in 20 KB chunks until read returns -1.
            byte[] buffer = new byte[20*1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0 , read);
            }
            // done is set only after the whole stream is written. A missing asset returns false
            // without logging, and other errors are logged.
            done = true;
        } catch (FileNotFoundException ignored) {
        } catch (Exception e) {
            Log.e("android_tuner", "Failed to install " + name + " binary to system folders", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        return done && ok;
    }
}
