/*
 * Changes installed Android packages through a root shell: it disables or enables packages and
 * components, uninstalls packages with their data and compiled files, and restores packages from
 * backup folders. Each shell command is first run through lib3c.runScript; when that returns null,
 * the same command is run again through a ShellRunner. Uninstall runs uninstall, then
 * uninstallPackage, then deleteApplication, which calls itself once more when an updated system
 * app falls back to its original APK. Restore runs restorePackage, which picks the newest backup
 * from getBackupFolders, copies or pm-installs the APK, merges widgets in restoreAppWidgets and
 * ends in finishRestore. finishRestore waits for the package manager, fills the result and unpacks
 * native libraries and expansion files.
 */
package ccc71.cpu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.util.Xml;

import ccc71.apps.AppCategory;
import ccc71.apps.AppResult;
import ccc71.apps.AppUtils;
import app.filesystem.FileEntries;
import app.filesystem.FileInfo;
import tuner.at.data.at_mount_info;
import ccc71.at.prefs.AppPrefs;
import app.support.StorageHelper;
import app.support.Formatter;
import ccc71.lib.lib3c;
import ccc71.pmw2.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

/**
 * Every member except getBackupFolders is static. An instance exists only to hold the backup
 * folder cache, and restorePackage creates a new one on each call.
 */
public final class PackageTools {
    @SuppressLint("SdCardPath")
    public static String localAppStateDb = "/data/data/com.android.vending/databases/localappstate.db";
    @SuppressLint("SdCardPath")
    private static String libraryDb = "/data/data/com.android.vending/databases/library.db";
    /**
     * Extra flags added to each pm install command in restorePackage. The static block below sets
     * them once: empty before API 17, "-d " from API 17, and "-d --user -1 " from API 21. The -d
     * flag lets pm accept a lower version code than the installed one.
     */
    private static String userFlags = "";
    private int userId = -1;
    /**
     * Entries found directly under the backup root. getBackupFolders lists them on first use and
     * then reuses them for every package looked up through this instance. Null means the root has
     * not been listed yet.
     */
    private ArrayList<FileInfo> backupFolders = null;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            userFlags = "-d ";
            // The check is nested, so --user -1 is only added after -d. On API 21 the string is
            // "-d --user -1 ", with the trailing space that pm install commands rely on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                userFlags += "--user -1 ";
            }
        }
    }

    /**
     * Tells whether a package is disabled, or whether every entry in a space-separated list of
     * component class names is disabled. Both the plain disabled state and the user-set disabled
     * state count. Any exception, such as an unknown package name, is logged and reported as not
     * disabled (false).
     */
    @SuppressLint("InlinedApi")
    public static boolean isComponentDisabled(Context ctx, String pkg, String component) {
        try {
            if (component != null) {
                String[] components = component.split(" ");
                // Starts true and is ANDed once per component, so a single enabled or
                // default-state component makes the result false. For example, with "A B", A
                // disabled and B in the default state, the result is false.
                boolean disabled = true;
                for (String c : components) {
                    int enabled = ctx.getPackageManager().getComponentEnabledSetting(new ComponentName(pkg, c));
                    disabled &= enabled == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || enabled == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
                }
                return disabled;
            } else {
                int enabled = ctx.getPackageManager().getApplicationEnabledSetting(pkg);
                return enabled == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || enabled == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
            }
        } catch (Exception e) {
            Log.w("android_tuner", "Failed to get component state: " + pkg + "/" + component);
            return false;
        }
    }

    /**
     * A whole package (null component) is disabled with pm disable-user, while components use pm
     * disable. Each class in the space-separated component list gets its own command. A null
     * result from lib3c.runScript counts as failure, and the same text is run again through a
     * ShellRunner with its fallback enabled and the default timeout.
     */
    public static void disablePackage(Context ctx, String pkg, String component) {
        String commandSuffix;
        if (component == null)
            commandSuffix = "disable-user";
        else
            commandSuffix = "disable";

        StringBuilder command = new StringBuilder();
        String commandPrefix = AtCommandRunner.pmCommandPrefix;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21, for this one package name, pm is replaced by app_process running the
            // jar that AssetCopier.prepareBinaries returns. The CLASSPATH export is put at the
            // front of the builder, so it starts every command built below.
            if (pkg.equals("com.google.android.gms")) {
                command.append("export CLASSPATH=").append(AssetCopier.prepareBinaries(ctx, "at.jar")).append("\n");
                commandPrefix = "app_process /system/bin com.android.commands.at.at pm ";
            }
        }

        if (component != null) {
            // Runs the builder's contents alone first. That is the export line when it was added,
            // and an empty script otherwise. It runs before the per-component commands, and each
            // of those repeats the export.
            lib3c.runScript(ctx, true, command.toString());
            for (String c : component.split(" ")) {
                ComponentName componentName = new ComponentName(pkg, c);
                // flattenToString gives pkg/class. Each $ of a nested class name is escaped so the
                // shell keeps it literal. For example, pkg/pkg.A$B becomes pkg/pkg.A\$B.
                if (lib3c.runScript(ctx, true, command.toString() + commandPrefix + commandSuffix + " " + componentName.flattenToString().replace("$", "\\$")) == null) {
                    new ShellRunner(ctx, command.toString() + commandPrefix + commandSuffix + " " + componentName.flattenToString().replace("$", "\\$"), true).useFallback().runCommand(ShellRunner.defaultTimeout);
                }
            }
        } else {
            // For a whole package, the optional export line and the pm line form one two-line
            // script ending in a newline.
            command.append(commandPrefix).append(commandSuffix).append(" ").append(pkg).append("\n");
            if (lib3c.runScript(ctx, true, command.toString()) == null) {
                new ShellRunner(ctx, command.toString(), true).useFallback().runCommand(ShellRunner.defaultTimeout);
            }
        }
    }

    /**
     * Uses the same steps as disablePackage, with pm enable for both packages and components and
     * no app_process swap. Component names get the same $ escaping and the same
     * runScript-then-ShellRunner retry.
     */
    public static void enablePackage(Context ctx, String pkg, String component) {
        StringBuilder command = new StringBuilder();
        String commandPrefix = AtCommandRunner.pmCommandPrefix;

        if (component != null) {
            lib3c.runScript(ctx, true, command.toString());
            for (String c : component.split(" ")) {
                ComponentName componentName = new ComponentName(pkg, c);
                if (lib3c.runScript(ctx, true, commandPrefix + "enable " + " " + componentName.flattenToString().replace("$", "\\$")) == null) {
                    new ShellRunner(ctx, commandPrefix + "enable " + " " + componentName.flattenToString().replace("$", "\\$"), true).useFallback().runCommand(ShellRunner.defaultTimeout);
                }
            }
        } else {
            command.append(commandPrefix).append("enable ").append(pkg).append("\n");
            if (lib3c.runScript(ctx, true, command.toString()) == null) {
                new ShellRunner(ctx, command.toString(), true).useFallback().runCommand(ShellRunner.defaultTimeout);
            }
        }
    }

    /**
     * Works out where an APK's odex file is expected. Before API 21 it sits beside the APK with
     * the extension swapped. From API 23 it is under <folder>/oat/<arch name>/, and on API 21 and
     * 22 under <folder>/<arch name>/. For example, if getArchName returns arm64 on API 23,
     * /system/priv-app/Foo/Foo.apk gives /system/priv-app/Foo/oat/arm64/Foo.odex.
     */
    private static String getOdexPath(String apk) {
        String odex = null;
        // get odex file
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            int dotIdx = apk.lastIndexOf('.');
            if (dotIdx != -1) {
                odex = apk.substring(0, dotIdx) + ".odex";
                Log.w("android_tuner", "Pre-LOLLIPOP APK " + apk + " expected odex file: " + odex);
            }
        } else {
            // L and up: <apk folder>[/oat]/<arch>/<apk name>.odex
            File apkf = new File(apk);
            String odexBase;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                odexBase = apkf.getParent() + "/oat/" + app.billing.AppUtils.getArchName() + "/" + apkf.getName();
            else
                odexBase = apkf.getParent() + "/" + app.billing.AppUtils.getArchName() + "/" + apkf.getName();

            int dotIdx = odexBase.lastIndexOf('.');
            if (dotIdx != -1) {
                odex = odexBase.substring(0, dotIdx) + ".odex";
                Log.w("android_tuner", "Post-LOLLIPOP APK " + apk + " expected odex file: " + odex);
            }
        }
        // Null comes back only when the path has no dot at all. restorePackage passes that null on
        // as its odex target.
        if (odex == null) {
            Log.e("android_tuner", "Cannot determine odex file for APK " + apk);
            return null;
        }
        return odex;
    }

    /**
     * Each candidate APK is matched by the package name parsed from its own manifest, and null is
     * returned when none matches. Places are tried in order: /system/app, /vendor/app, /system/priv-app
     * then from API 21 the subfolders of /system/app and /system/priv-app.
     */
    private static String findSystemApk(Context ctx, ApplicationInfo appInfo) {
        Log.v("android_tuner", "Searching system APK for package " + appInfo.packageName);
        FileInfo target = null;
        // first check APK files directly in /system/app
        FileInfo[] files = FileEntries.get("/system/app/").listFiles();
        PackageManager pm = ctx.getPackageManager();

        if (files != null) {
            for (FileInfo file : files) {
                if (file.getPath().toLowerCase(Locale.getDefault()).endsWith(".apk")) {
                    // The APK's manifest is parsed to compare package names, so the file name need
                    // not match the package. An archive that cannot be parsed gives null and is
                    // skipped.
                    PackageInfo pi = pm.getPackageArchiveInfo(file.getPath(), 0);
                    if (pi != null && pi.packageName.equals(appInfo.packageName)) {
                        target = file;
                        break;
                    }
                }
            }
        }

        // check APK files directly in /vendor/app
        if (target == null) {
            FileInfo f = FileEntries.get("/vendor/app/");
            if (f.exists()) {
                files = f.listFiles();
                if (files != null) {
                    for (FileInfo file : files) {
                        if (file.getPath().toLowerCase(Locale.getDefault()).endsWith(".apk")) {
                            PackageInfo pi = pm.getPackageArchiveInfo(file.getPath(), 0);
                            if (pi != null && pi.packageName.equals(appInfo.packageName)) {
                                target = file;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // check APK files directly in /system/priv-app, if it exists
        if (target == null) {
            FileInfo f = FileEntries.get("/system/priv-app/");
            if (f.exists()) {
                files = f.listFiles();
                if (files != null) {
                    for (FileInfo file : files) {
                        if (file.getPath().toLowerCase(Locale.getDefault()).endsWith(".apk")) {
                            PackageInfo pi = pm.getPackageArchiveInfo(file.getPath(), 0);
                            if (pi != null && pi.packageName.equals(appInfo.packageName)) {
                                target = file;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // on L and up, look for the APK inside the sub-folders
        if (target == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            FileInfo f = FileEntries.get("/system/app/");
            if (f.exists()) {
                files = f.listFiles();
                if (files != null) {
                    for (FileInfo alias : files) {
                        if (!alias.isDirectory())
                            continue;
                        FileInfo[] files2 = alias.listFiles();
                        for (FileInfo file : files2) {
                            if (file.getPath().toLowerCase(Locale.getDefault()).endsWith(".apk")) {
                                PackageInfo pi = pm.getPackageArchiveInfo(file.getPath(), 0);
                                if (pi != null && pi.packageName.equals(appInfo.packageName)) {
                                    target = file;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // try the sub-folders of /system/priv-app
            if (target == null) {
                f = FileEntries.get("/system/priv-app/");
                if (f.exists()) {
                    files = f.listFiles();
                    if (files != null) {
                        for (FileInfo alias : files) {
                            if (!alias.isDirectory())
                                continue;
                            FileInfo[] files2 = alias.listFiles();
                            for (FileInfo file : files2) {
                                if (file.getPath().toLowerCase(Locale.getDefault()).endsWith(".apk")) {
                                    PackageInfo pi = pm.getPackageArchiveInfo(file.getPath(), 0);
                                    if (pi != null && pi.packageName.equals(appInfo.packageName)) {
                                        target = file;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if (target != null) {
            Log.v("android_tuner", "Found system APK for package " + appInfo.packageName + " in " + target.getPath());
            return target.getPath();
        }

        return null;
    }

    /**
     * Deletes the package's line from /data/system/packages.list. The list is copied into the
     * cache folder, filtered line by line into a second cache file, copied back, and then both
     * temporary files are removed. An exception before the copy back leaves the system file
     * unchanged and the temporary files in the cache folder.
     */
    private static void removeFromPackagesList(Context ctx, String pkgName) {
        // now remove from /data/system/packages.list
        String oldList = ctx.getCacheDir() + "/" + pkgName + "-packages.list.backup";
        String newList = ctx.getCacheDir() + "/" + pkgName + "-packages.list";
        lib3c.copy(ctx, false, "/data/system/packages.list", oldList);
        // The copy is read below with plain java.io readers, so it is opened up with mode 777
        // first.
        lib3c.chmod(ctx, true, false, "777", oldList);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From API 19, restorecon resets the SELinux context of the copied list through a root
            // shell before it is read.
            lib3c.isAvailable();
            new ShellRunner(ctx, "restorecon " + StorageHelper.shellEscape(oldList), true).runCommand(ShellRunner.defaultTimeout);
        }
        BufferedReader br = null;
        BufferedWriter bw = null;
        try {
            br = new BufferedReader(new FileReader(oldList), 8096);
            bw = new BufferedWriter(new FileWriter(newList), 8096);
            String current;
            while ((current = br.readLine()) != null) {
                // A line matches only on the package name followed by a space, so removing com.a
                // keeps com.ab. For example, "com.a 10123 ..." is dropped while "com.ab 10124 ..."
                // is written back.
                if (current.startsWith(pkgName + " ")) {
                    // skip the removed package's entry
                } else {
                    bw.write(current + "\n");
                }
            }
            // Both streams are closed and set to null before the copy back. Closing flushes the
            // new list to disk, and the null values stop the finally block from closing them
            // again.
            br.close();
            br = null;
            bw.close();
            bw = null;
            lib3c.copy(ctx, false, newList, "/data/system/packages.list");
            lib3c.remove(ctx, false, newList);
            lib3c.remove(ctx, false, oldList);
        } catch (Exception e) {
            Log.e("android_tuner", "Failed to update /data/system/packages.list", e);
        } finally {
            if (br != null)
                try {
                    br.close();
                } catch (IOException ignored) {
                }
            if (bw != null)
                try {
                    bw.close();
                } catch (IOException ignored) {
                }
        }
    }

    /**
     * Returns the installed package's versionCode and versionName as two strings, using
     * "undefined" when there is no name. Returns null for a null argument or an unknown package.
     * finishRestore joins the pair into the code_name form it compares with the backup folder
     * name.
     */
    private static String[] getPackageVersion(Context ctx, ApplicationInfo appInfo) {
        if (ctx == null || appInfo == null)
            return null;

        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(appInfo.packageName, 0);
            if (pInfo != null) {
                if (pInfo.versionName != null)
                    return new String[]{String.valueOf(pInfo.versionCode), pInfo.versionName};
                return new String[]{String.valueOf(pInfo.versionCode), "undefined"};
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("android_tuner", "Cannot find package info: " + appInfo.packageName);
        }
        return null;
    }

    /**
     * Lists a package's backup subfolders, highest version first. Each root entry whose name
     * equals the package is searched. A subdirectory is kept only if its name holds an underscore
     * and is not extra_data. A name already taken from an earlier matching entry is not added a
     * second time.
     */
    private FileInfo[] getBackupFolders(Context ctx, String packageName) {
        // get a list of all backup folders
        synchronized (this) {
            // The one-time listing is inside the lock on this instance, so two threads cannot both
            // fill the cache.
            if (backupFolders == null) {
                backupFolders = new ArrayList<>();
                FileInfo backupRoot = FileEntries.get(AppPrefs.getBackupPath(ctx));
                FileInfo[] roots = backupRoot.listFiles();
                if (roots != null) backupFolders.addAll(Arrays.asList(roots));
            }
        }

        // collect the backup sub-folders of the package

        ArrayList<FileInfo> subFolders = new ArrayList<>();
        for (FileInfo it : backupFolders) {
            if (!it.getName().equals(packageName))
                continue;
            FileInfo[] subs = it.listFiles();
            if (subs == null)
                continue;
            for (FileInfo sub : subs) {
                String subName = sub.getName();
                // For example, 120_1.2.3 is kept, while a plain file, a folder named latest, and
                // extra_data are skipped even though extra_data contains an underscore.
                if (!sub.isDirectory() || subName.indexOf('_') == -1 || subName.equals("extra_data"))
                    continue;
                boolean found = false;
                for (FileInfo otherSub : subFolders) {
                    if (otherSub.getName().equals(sub.getName())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    Log.d("android_tuner", "Added " + sub.getTitle() + " backup folders to package " + packageName);
                    subFolders.add(sub);
                }
            }
        }

        // sort the list, most recent first
        Collections.sort(subFolders, new Comparator() {
            @Override
            @SuppressWarnings({"rawtypes", "unchecked"})
            public int compare(Object o1, Object o2) {
                return compareFolders((FileInfo) o1, (FileInfo) o2);
            }

            private int compareFolders(FileInfo f1, FileInfo f2) {
                // check version numbers
                int n1 = f1.getName().indexOf('_');
                int n2 = f2.getName().indexOf('_');
                if (n1 != -1 && n2 != -1) {
                    try {
                        // v1 is read from f2 and v2 from f1, so higher numeric prefixes sort
                        // first. For example, f1 = 120_2.0 and f2 = 95_1.9 gives 95 - 120 = -25,
                        // so 120_2.0 stays ahead.
                        int v1 = Integer.parseInt(f2.getName().substring(0, n2));
                        int v2 = Integer.parseInt(f1.getName().substring(0, n1));
                        return v1 - v2;
                    } catch (Exception e) {
                        // A prefix that is not a number is logged and falls through to the
                        // collator. Its arguments are also swapped, so those names sort in
                        // descending collation order.
                        Log.w("android_tuner", "Failed to compare backups " + f1 + " vs " + f2);
                    }
                }
                // sort lexicographically
                return Formatter.collator.compare(f2.getName(), f1.getName());
            }
        });

        // Returns an empty array, not null, when nothing matches. restorePackage then uses the
        // package string itself as the folder.
        return subFolders.toArray(new FileInfo[0]);
    }

    /**
     * Looks the package up first. A package that is not installed gives a failed UNINSTALL result
     * and runs no shell command.
     */
    public static AppResult uninstall(Activity ctx, String pkg) {
        ApplicationInfo appInfo = AppUtils.getAppInfo(ctx, pkg);
        if (appInfo != null) {
            return uninstallPackage(ctx, appInfo);
        } else {
            Log.w("android_tuner", "Cannot uninstall package " + pkg + " - already uninstalled");
            return new AppResult(false, AppResult.ResultCode.UNINSTALL, null, pkg + " NOT installed");
        }
    }

    /**
     * Checks for null again and then hands the work to deleteApplication. restorePackage calls
     * this only with info it has already found.
     */
    private static AppResult uninstallPackage(Context ctx, ApplicationInfo appInfo) {
        if (appInfo == null) {
            Log.w("android_tuner", "Cannot uninstall an already uninstalled application");
            return new AppResult(false, AppResult.ResultCode.UNINSTALL, null, "Application already uninstalled");
        }

        return deleteApplication(ctx, appInfo);
    }

    /**
     * Writes the widget registry as XML: one p element per provider (package and class), one h
     * element per host (package and id), and one g element per widget. A g holds the widget id,
     * host index and provider index in hex, and the two indexes point into the p and h lists, so
     * those lists must stay aligned. For example, the group {26, 1, 3} is written as id="1a" h="1"
     * p="3". Returns false after any write error.
     */
    private static boolean saveAppWidgets(File widgetFile, ArrayList<String> providerPackages, ArrayList<String> providerClasses, ArrayList<String> hostPackages, ArrayList<String> hostIds, ArrayList<Integer[]> widgetGroups) {
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(widgetFile), 8096);
            bw.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\" ?>\n");
            bw.write("<gs>\n");

            int count = providerPackages.size();
            for (int idx = 0; idx < count; idx++) {
                bw.write("<p pkg=\"" + providerPackages.get(idx) + "\" cl=\"" + providerClasses.get(idx) + "\"/>\n");
            }
            count = hostPackages.size();
            for (int idx = 0; idx < count; idx++) {
                bw.write("<h pkg=\"" + hostPackages.get(idx) + "\" id=\"" + hostIds.get(idx) + "\"/>\n");
            }
            count = widgetGroups.size();
            for (int idx = 0; idx < count; idx++) {
                Integer[] group = widgetGroups.get(idx);
                bw.write("<g id=\"" + Integer.toHexString(group[0]) + "\" h=\"" + Integer.toHexString(group[1]) + "\" p=\"" + Integer.toHexString(group[2]) + "\"/>\n");
            }
            bw.write("</gs>\n");
            bw.close();
        } catch (Exception e) {
            Log.e("android_tuner", "Failed to save new appwidgets.xml: " + e);
            if (bw != null)
                try {
                    bw.close();
                } catch (IOException ignored) {
                }
            return false;
        }
        return true;
    }

    /**
     * Reads the layout written by saveAppWidgets back into the caller's lists, adding entries in
     * document order so the g indexes still point at the right p and h entries. Element names
     * match without regard to case. A g with a missing or non-hex value is logged and skipped. Any
     * other error stops the read and keeps what was already added.
     */
    private static void loadAppWidgets(File widgetFile, ArrayList<String> providerPackages, ArrayList<String> providerClasses, ArrayList<String> hostPackages, ArrayList<String> hostIds, ArrayList<Integer[]> widgetGroups) {
        InputStreamReader reader = null;
        try {
            int eventType;
            XmlPullParser parser = Xml.newPullParser();
            reader = new InputStreamReader(new FileInputStream(widgetFile));
            parser.setInput(reader);
            eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        String name = parser.getName();
                        if (name.equalsIgnoreCase("p")) {
                            providerPackages.add(parser.getAttributeValue(null, "pkg"));
                            providerClasses.add(parser.getAttributeValue(null, "cl"));
                        } else if (name.equalsIgnoreCase("h")) {
                            hostPackages.add(parser.getAttributeValue(null, "pkg"));
                            hostIds.add(parser.getAttributeValue(null, "id"));
                        } else if (name.equalsIgnoreCase("g")) {
                            try {
                                // All three values are read in base 16 to match saveAppWidgets.
                                // For example, id="1a" h="0" p="2" becomes {26, 0, 2}.
                                int widgetId = Integer.parseInt(parser.getAttributeValue(null, "id"), 16);
                                int hostIndex = Integer.parseInt(parser.getAttributeValue(null, "h"), 16);
                                int providerIndex = Integer.parseInt(parser.getAttributeValue(null, "p"), 16);
                                widgetGroups.add(new Integer[]{widgetId, hostIndex, providerIndex});
                            } catch (Exception e) {
                                Log.e("android_tuner", "Failed to parse widget input at line " + parser.getLineNumber());
                            }
                        }
                        break;
                    }
                }
                eventType = parser.next();
            }
            reader.close();
        } catch (Exception e) {
            Log.e("android_tuner", "Failed to load appwidgets.xml: " + e);
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
        }
    }

    /**
     * Merges the restored package's widgets from its backup appwidgets.xml into a copy of the
     * system registry, then copies the result over /data/system/appwidgets.xml with dd in a root
     * shell. The backup must declare exactly one host. Providers are matched by class and added
     * when new, and each widget gets a new id from the widget service. An exception anywhere stops
     * the merge before the system file is replaced.
     */
    @SuppressWarnings("unchecked")
    private static void restoreAppWidgets(Context ctx, String pkgName, String systemWidgetsCopy, String backupWidgets) {
        // try to update widgets as well
        try {
            File systemWidgetFile = new File(systemWidgetsCopy);
            File backupWidgetFile = new File(backupWidgets);
            if (!systemWidgetFile.exists()) {
                return;
            }
            if (!backupWidgetFile.exists()) {
                return;
            }
            ArrayList<String> systemProviderPackages = new ArrayList<String>();
            ArrayList<String> systemProviderClasses = new ArrayList<String>();
            ArrayList<String> systemHostPackages = new ArrayList<String>();
            ArrayList<String> systemHostIds = new ArrayList<String>();
            ArrayList<Integer[]> systemWidgetGroups = new ArrayList<Integer[]>();
            Log.i("android_tuner", "Parsing appwidgets.xml for package " + pkgName);
            loadAppWidgets(systemWidgetFile, systemProviderPackages, systemProviderClasses, systemHostPackages, systemHostIds, systemWidgetGroups);
            // The system copy is deleted once parsed. saveAppWidgets later recreates it at the
            // same path, and dd copies that file.
            systemWidgetFile.delete();
            ArrayList<String> backupProviderPackages = new ArrayList<String>();
            ArrayList<String> backupProviderClasses = new ArrayList<String>();
            ArrayList<String> backupHostPackages = new ArrayList<String>();
            ArrayList<String> backupHostIds = new ArrayList<String>();
            ArrayList<Integer[]> backupWidgetGroups = new ArrayList<Integer[]>();
            Log.i("android_tuner", "Loading appwidgets.xml of package " + pkgName);
            loadAppWidgets(backupWidgetFile, backupProviderPackages, backupProviderClasses, backupHostPackages, backupHostIds, backupWidgetGroups);
            AppWidgetHost host;
            if (backupHostPackages.size() != 1 || backupHostIds.size() != 1) {
                // the package's appwidgets.xml must hold exactly one host
                return;
            }
            // The package's existing host entry is reused if there is one; otherwise a new one is
            // added. Either way, hostIndex is the entry's position in the system host list. For
            // example, with hosts [a, b] and package c, hostIndex becomes 2 and c is added with
            // the backup's host id.
            int hostIndex = systemHostPackages.indexOf(pkgName);
            if (hostIndex == -1) {
                hostIndex = systemHostPackages.size();
                systemHostPackages.add(pkgName);
                systemHostIds.add(backupHostIds.get(0));
            }
            // The host id is parsed as decimal because it is stored as written. Only the g values
            // are hex.
            int hostId = Integer.parseInt(backupHostIds.get(0));
            host = new AppWidgetHost(ctx, hostId);
            // The private sService field of AppWidgetHost is read by reflection to reach the
            // widget service. Its allocateAppWidgetId method is then looked up by name, and the
            // first public method with that name is used.
            Field serviceField = host.getClass().getDeclaredField("sService");
            serviceField.setAccessible(true);
            Object service = serviceField.get(host);
            Method allocateId = null;
            for (Method m : service.getClass().getMethods()) {
                if (m.getName().equals("allocateAppWidgetId")) {
                    allocateId = m;
                    break;
                }
            }
            allocateId.setAccessible(true);
            // Each backup widget group is changed in place and then added to the system groups:
            // the provider index is remapped to the system list, the host index is set to
            // hostIndex, and the id is replaced by a new one. For example, {5, 0, 1}, whose
            // provider class is third in the system list, becomes {newId, hostIndex, 2}.
            for (int idx = 0, count = backupWidgetGroups.size(); idx < count; ++idx) {
                Integer[] group = backupWidgetGroups.get(idx);
                String provPackage = backupProviderPackages.get(group[2]);
                String provClass = backupProviderClasses.get(group[2]);
                // Providers match on class name only. The package of the matched system entry is
                // not compared, and an unmatched provider is added with both its package and
                // class.
                int providerId = systemProviderClasses.indexOf(provClass);
                if (providerId != -1) {
                    backupWidgetGroups.get(idx)[2] = providerId;
                } else {
                    providerId = systemProviderPackages.size();
                    backupWidgetGroups.get(idx)[2] = providerId;
                    systemProviderPackages.add(provPackage);
                    systemProviderClasses.add(provClass);
                }
                backupWidgetGroups.get(idx)[1] = Integer.valueOf(hostIndex);
                try {
                    // The method is called with the package name and the decimal host id. The int
                    // it returns becomes the widget's new id.
                    int val = (int) allocateId.invoke(service, pkgName, hostId);
                    backupWidgetGroups.get(idx)[0] = Integer.valueOf(val);
                    Log.i("android_tuner", "Created new Widget ID: " + val);
                } catch (InvocationTargetException e1) {
                    Log.i("android_tuner", "invocation target exception: " + e1.getTargetException());
                    // An error inside the service call is unwrapped and rethrown into the outer
                    // catch. That ends the whole merge before anything is saved, so ids already
                    // allocated are not written anywhere.
                    throw (Exception) e1.getTargetException();
                }
                systemWidgetGroups.add(backupWidgetGroups.get(idx));
            }
            // save appwidgets.xml file
            saveAppWidgets(systemWidgetFile, systemProviderPackages, systemProviderClasses, systemHostPackages, systemHostIds, systemWidgetGroups);
            // and replace the old one
            new ShellRunner(ctx, "dd if=" + StorageHelper.shellEscape(systemWidgetFile.getAbsolutePath()) + " of=/data/system/appwidgets.xml\nrm " + StorageHelper.shellEscape(systemWidgetFile.getAbsolutePath()) + "\n", true).runCommand(ShellRunner.defaultTimeout);
        } catch (Exception e) {
            Log.e("android_tuner", "Failed to update appwidgets.xml: " + e);
        }
    }

    /**
     * Extracts an APK's native libraries for the device ABI into outputPath and returns the folder
     * written last. When the arch name ends in 64, the path is first moved to a 64/ or _64/ form.
     * After that extraction, the fallback ABI goes into the matching 32-bit folder. For example,
     * with arch arm64, /system/lib/ becomes /system/lib64/ and then /system/lib/ gets the fallback
     * ABI.
     */
    static String restoreLibraries(Context ctx, String apkFile, String outputPath, String owner) {
        String suffix = app.billing.AppUtils.getAbi();
        // Skipped when the path already ends in 64/. For example, .../lib/arm64/ from
        // finishRestore keeps its name.
        if (app.billing.AppUtils.getArchName().endsWith("64") && !outputPath.endsWith("64/")) {
            if (outputPath.endsWith("/"))
                outputPath = outputPath.substring(0, outputPath.length() - 1);
            if (app.billing.AppUtils.getArchName().endsWith("_64"))
                outputPath = outputPath + "_64/";
            else
                outputPath = outputPath + "64/";
            Log.w("android_tuner", "Actually restoring system libraries to " + outputPath + " for " + apkFile + " / " + suffix);
        }
        FileInfo outputFolder = FileEntries.get(outputPath);
        // A missing folder is created with mode 755. Its parent is set to 755 too, but only when
        // the parent's path ends in /lib.
        if (!outputFolder.exists()) {
            lib3c.makeDir(ctx, outputPath);
            String parentFolder = outputFolder.getParent();
            if (parentFolder.endsWith("/lib"))
                lib3c.chmod(ctx, true, false, "755", parentFolder);
            lib3c.chmod(ctx, true, false, "755", outputPath);
        }
        // The zip entries under "lib/<abi>" are extracted with mode 644. Any result but -1
        // counts as success, and each later step runs only while the earlier ones succeeded.
        boolean success = StorageHelper.extractZipEntries(ctx, apkFile, "lib/" + suffix, owner, "644", StorageHelper.getSystemFileContext(), outputPath, null) != -1;
        if (success) {
            if (outputPath.endsWith("64/")) {
                suffix = app.billing.AppUtils.getFallbackAbi(suffix);
                // Both replacements turn the 64-bit folder into its 32-bit sibling. For example,
                // /system/lib64/ becomes /system/lib/, .../lib_64/ becomes .../lib/, and
                // .../lib/arm64/ becomes .../lib/arm/.
                outputPath = outputPath.replace("_64/", "/").replace("64/", "/");
                outputFolder = FileEntries.get(outputPath);
                if (!outputFolder.exists()) {
                    lib3c.makeDir(ctx, outputPath);
                    lib3c.chmod(ctx, true, false, "755", outputPath);
                }
                Log.w("android_tuner", "Now restoring system libraries to " + outputPath + " for " + apkFile + " / " + suffix);
                success = StorageHelper.extractZipEntries(ctx, apkFile, "lib/" + suffix, owner, "644", StorageHelper.getSystemFileContext(), outputPath, null) != -1;
            }
        }
        if (success) {
            // Runs a third extraction into the same folder only when the fallback of the current
            // ABI differs from it. Otherwise one or two extractions is the total.
            String nsuffix = app.billing.AppUtils.getFallbackAbi(suffix);
            if (!nsuffix.equals(suffix)) {
                Log.w("android_tuner", "Now restoring system libraries to " + outputPath + " for " + apkFile + " / " + nsuffix);
                success = StorageHelper.extractZipEntries(ctx, apkFile, "lib/" + nsuffix, owner, "644", StorageHelper.getSystemFileContext(), outputPath, null) != -1;
            }
        }
        // Any failed extraction leaves the folder at mode 755. The returned path may be the 32-bit
        // folder, not the one passed in.
        if (!success)
            lib3c.chmod(ctx, true, false, "755", outputPath);
        return outputPath;
    }

    /**
     * Finishes a restore: it waits until the package manager knows the package, fills the result's
     * success, message and reboot flag, and on success restores native libraries and the
     * expansions.zip. As restorePackage calls it, src is the backup folder path, pkgVersion is
     * that folder's name, and backupName is the target APK path.
     */
    @SuppressLint("SdCardPath")
    private static AppResult finishRestore(Context ctx, String src, AppResult result, String pkgName, String pkgVersion, String backupName, AppCategory oldLocation) {
        // now refresh application info
        int timeout;
        String nativeDir = null;
        String targetLib;
        // Polls up to timeout + 1 times, sleeping 100 ms after each failed lookup. That gives 101
        // tries (about 10 s) up to API 19 and 51 tries (about 5 s) after it.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
            timeout = 100;
        else
            timeout = 50;
        Log.d("android_tuner", "Waiting for app " + pkgName + " to be installed");
        ApplicationInfo ai = null;
        while (true) {
            try {
                ai = ctx.getPackageManager().getApplicationInfo(pkgName, 0);
                Log.d("android_tuner", "App installed, restoring settings...");
            } catch (Exception e) {
                // try again to see if the app is installed
                SystemClock.sleep(100);
            }
            if (ai != null)
                break;
            if (timeout <= 0)
                break;
            --timeout;
        }
        if (ai != null) {
            Log.d("android_tuner", "App " + pkgName + " installed OK!");
            // A System restore keeps backupName, the target APK path, as the library source. Any
            // other restore uses the APK path of the installed package.
            if (backupName != null && oldLocation == AppCategory.System)
                targetLib = backupName;
            else
                targetLib = AppUtils.getApkPath(ai);
            result.success = true;
            if (result.code == AppResult.ResultCode.RESTORE_PACKAGE) {
                result.message = pkgName + " restored successfully";
                // A reboot is flagged when the package manager reports a different kind than
                // oldLocation. Examples are a User restore that shows as an updated system app, or
                // a System restore that does not show as a system app.
                if (oldLocation == AppCategory.User && AppUtils.isUpdatedSystemApp(ai)) {
                    result.rebootRequired = true;
                }
                if (oldLocation == AppCategory.System && !AppUtils.isSystemApp(ai)) {
                    result.rebootRequired = true;
                }
                // compare with the backed up package version
                String[] sver = getPackageVersion(ctx, ai);
                String version;
                if (sver != null)
                    version = sver[0] + "_" + sver[1].replace(' ', '_').replace('/', '_');
                else
                    version = null;
                if (version != null && !version.equals(pkgVersion)) {
                    result.rebootRequired = true;
                }
            } else
                result.message = pkgName + " settings restored successfully";
        } else {
            Log.d("android_tuner", "Checking app file " + " " + backupName);
            if (backupName != null) {
                // When the package manager never reports the package, a file still present at
                // result.path counts as success that needs a reboot. A missing file is a failure,
                // and its message depends on the result code.
                if (new File(result.path).exists()) {
                    result.success = true;
                    result.rebootRequired = true;
                    result.message = pkgName + " restored, requires a reboot";
                    if (ShellRunner.suAvailable) {
                        // no automatic reboot
                    }
                } else {
                    Log.w("android_tuner", "Failed to restore package " + pkgName + " - File " + result.path + " missing");
                    result.success = false;
                    if (result.code == AppResult.ResultCode.RESTORE_PACKAGE)
                        result.message = ctx.getString(R.string.text_restore_ko);
                    else
                        result.message = ctx.getString(R.string.text_restore_settings_ko_install);
                }
            } else {
                Log.w("android_tuner", "Failed to restore package " + pkgName + " - No actual path");
                result.success = false;
                if (result.code == AppResult.ResultCode.RESTORE_PACKAGE)
                    result.message = ctx.getString(R.string.text_restore_ko);
                else
                    result.message = ctx.getString(R.string.text_restore_settings_ko);
            }
            targetLib = backupName;
        }
        if (result.success) {
            {
                // For System, libraries go to the installed nativeLibraryDir if it lies under
                // /system/app/. Otherwise, from API 21 they go to lib/<arch name>/ beside
                // targetLib, and before API 21 always to /system/lib/. For example, targetLib
                // /system/priv-app/Foo/Foo.apk gives /system/priv-app/Foo/lib/<arch name>/.
                if (oldLocation == AppCategory.System) {
                    String outputPath = null;
                    if (ai != null)
                        outputPath = ai.nativeLibraryDir;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (outputPath == null || !outputPath.contains("/system/app/")) {
                            Log.i("android_tuner", "Determining system libraries from " + targetLib + " instead of " + outputPath);
                            outputPath = targetLib.substring(0, targetLib.lastIndexOf("/")) + "/lib/" + app.billing.AppUtils.getArchName();
                        }
                    } else
                        outputPath = "/system/lib";
                    outputPath += "/";
                    Log.i("android_tuner", "Restoring system libraries to " + outputPath + " for " + targetLib);
                    final String target = targetLib;
                    final String output = outputPath;
                    // The extraction runs as the callback of ShellRunner.runWithSystemRw with a
                    // null owner. The final locals exist because the anonymous class needs them.
                    new ShellRunner(ctx, null, true).runWithSystemRw(new ShellCallback() {
                        @Override
                        public void execute() {
                            restoreLibraries(ctx, target, output, null);
                        }
                    }, ShellRunner.defaultTimeout);
                } else {
                    if (ai != null)
                        nativeDir = ai.nativeLibraryDir;
                    String outputPath;
                    // Where /data/app-lib exists, the folder is nativeLibraryDir, or
                    // /data/app-lib/<APK name without .apk> when that is unknown. For example,
                    // /data/app/com.x-1.apk gives /data/app-lib/com.x-1. The folder is owned by
                    // system and linked as /data/data/<pkg>/lib. Without /data/app-lib, libraries
                    // go to /data/data/<pkg>/lib/<arch name>.
                    if (FileEntries.get("/data/app-lib").exists()) {
                        File f = new File(targetLib);
                        if (nativeDir == null) {
                            // an external application
                            String extDirectory = "/data/app-lib/" + f.getName();
                            if (extDirectory.toLowerCase(Locale.US).endsWith(".apk"))
                                extDirectory = extDirectory.substring(0, extDirectory.length() - 4);
                            outputPath = extDirectory;
                        } else
                            outputPath = nativeDir;
                        Log.w("android_tuner", "Restoring libraries for " + pkgName + " into " + nativeDir);
                        // create target lib folder
                        lib3c.makeDir(ctx, outputPath);
                        lib3c.chown(ctx, true, false, "system", "system", outputPath);
                        // link the lib folder into the app data folder
                        lib3c.link(ctx, outputPath, "/data/data/" + pkgName + "/lib");

                    } else {
                        Log.w("android_tuner", "Restoring libraries for " + pkgName + " into non app-lib /data/app/" + pkgName + "/lib");
                        outputPath = "/data/data/" + pkgName + "/lib/" + app.billing.AppUtils.getArchName();
                        lib3c.makeDir(ctx, outputPath);
                    }
                    // Whichever folder was chosen gets uid and gid 1000 and mode 755, and the
                    // files are extracted with owner system.system.
                    lib3c.chown(ctx, true, false, 1000, 1000, outputPath);
                    lib3c.chmod(ctx, true, false, "755", outputPath);
                    restoreLibraries(ctx, targetLib, outputPath, "system.system");
                }
            }
            // expansions.zip from the backup folder is handed to StorageHelper.extractZip with the
            // external Android/obb folder as destination, and then touched.
            FileInfo expansions = FileEntries.get(src + "/expansions.zip");
            if (expansions.exists()) {
                Log.d("android_tuner", "Extracting expansion files from " + expansions.getPath());
                String obbDestination = at_mount_info.getExternalStorageDir(ctx).getPath() + "/Android/obb/";
                StorageHelper.extractZip(ctx, src + "/expansions.zip", obbDestination);
                expansions.touch();
            }
        }
        return result;
    }

    /**
     * Removes an APK's compiled files: first the .odex beside it, made by swapping the last three
     * characters. For example, /system/app/Foo.apk gives /system/app/Foo.odex. From API 21 the
     * whole APK folder is deleted when it holds nothing else. Otherwise only its arch-named
     * folders and its lib folder are removed.
     */
    private static void deleteOdexFiles(Context ctx, String apkFile) {
        // delete the odex file next to the APK
        String odexFile = apkFile.substring(0, apkFile.length() - 3) + "odex";
        if (FileEntries.get(odexFile).exists()) {
            lib3c.chmod(ctx, true, false, "777", odexFile);
            lib3c.remove(ctx, false, odexFile);
        }
        // also L+ runtime files
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            File apkfile = new File(apkFile);
            File apkpath = apkfile.getParentFile();
            FileInfo[] files = FileEntries.get(apkpath.getPath()).listFiles();
            boolean empty = true;
            if (files != null) {
                for (FileInfo file : files) {
                    // Only the APK itself, lib and the folders named by getArch and getArchName
                    // are allowed. Any other entry, such as a second APK, keeps the folder, and
                    // the loop stops at the first such entry.
                    if (!file.getName().equals(apkfile.getName()) && !file.getName().equals("lib") && !file.getName().equals(app.billing.AppUtils.getArch()) && !file.getName().equals(app.billing.AppUtils.getArchName())) {
                        Log.w("android_tuner", "Cannot delete folder " + apkpath.getPath() + " because of " + file.getPath());
                        empty = false;
                        break;
                    }
                }
            }
            if (empty) {
                lib3c.chmod(ctx, true, true, "777", apkpath.getPath());
                lib3c.remove(ctx, true, apkpath.getPath());
            } else {
                File archFolder = new File(apkpath.getPath() + "/" + app.billing.AppUtils.getArchName());
                if (archFolder.exists()) {
                    lib3c.chmod(ctx, true, true, "777", archFolder.getPath());
                    lib3c.remove(ctx, true, archFolder.getPath());
                }
                File altArchFolder = new File(apkpath.getPath() + "/" + app.billing.AppUtils.getArch());
                // getArch and getArchName may name the same folder. File.equals catches that, so
                // the folder is not removed twice.
                if (altArchFolder.exists() && !archFolder.equals(altArchFolder)) {
                    lib3c.chmod(ctx, true, true, "777", altArchFolder.getPath());
                    lib3c.remove(ctx, true, altArchFolder.getPath());
                }
                File libfolder = new File(apkpath.getPath() + "/lib");
                if (libfolder.exists()) {
                    lib3c.chmod(ctx, true, true, "777", libfolder.getPath());
                    lib3c.remove(ctx, true, libfolder.getPath());
                }
            }

        }
    }

    /**
     * With root, it gathers the APK, the data folder, the external data and expansion folders, and
     * any compiled files. It then removes the package, deletes those paths and app-lib leftovers,
     * and checks what the package manager still reports. Without root, it only opens the system
     * uninstall screen and reports a pending success.
     */
    private static AppResult deleteApplication(Context ctx, ApplicationInfo appInfo) {
        if (ShellRunner.suAvailable) {
            ArrayList<String> paths = new ArrayList<>(5);
            // remove main file
            String apkFile = AppUtils.getApkPath(appInfo);
            // delete data file
            String dataFolder = "/data/data/" + appInfo.packageName;
            // delete external data folder
            String cacheFolder = at_mount_info.getExternalDataPath(ctx) + "/" + appInfo.packageName;
            // delete expansion files
            String expansionFolder = at_mount_info.getExternalStorageDir(ctx).getPath() + "/Android/obb/" + appInfo.packageName;
            // L runtime files
            String odexFile = null, dexFile = null, artFile = null;
            if (apkFile != null) {
                //  get odex file
                int dotIdx = apkFile.lastIndexOf('.');
                if (dotIdx != -1) {
                    odexFile = apkFile.substring(0, dotIdx) + ".odex";
                    if (!new File(odexFile).exists()) {
                        odexFile = null;
                    }
                }
                // get L+ artifacts
                dexFile = app.billing.AppUtils.getDexPath(apkFile);
                if (!FileEntries.get(dexFile).exists())
                    dexFile = null;
                // This path comes from app.billing.AppUtils.getOdexPath, not from the private
                // getOdexPath of this class, and is kept only if the file exists.
                artFile = app.billing.AppUtils.getOdexPath(apkFile);
                if (!FileEntries.get(artFile).exists())
                    artFile = null;
                // add all files for deletion
                paths.add(apkFile);
                paths.add(dataFolder);
                paths.add(cacheFolder);
                paths.add(expansionFolder);
                // delete folder where the APK is located only if the APK name is the same as the folder name
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    File apkfile = new File(apkFile);
                    String apkpath = apkfile.getParent();
                    String apkdir = apkfile.getParentFile().getName();
                    String baseapk = apkpath + "/" + apkdir + ".apk";
                    String baseodex1 = apkpath + "/" + app.billing.AppUtils.getArchName() + "/" + apkdir + ".odex";
                    String baseodex2 = apkpath + "/" + app.billing.AppUtils.getArch() + "/" + apkdir + ".odex";
                    if (FileEntries.get(baseapk).exists()) {
                        if (FileEntries.get(baseodex1).exists()) {
                            paths.add(baseodex1);
                        } else if (FileEntries.get(baseodex2).exists()) {
                            paths.add(baseodex2);
                        }
                        paths.add(apkpath);
                    }
                }
            }
            if (odexFile != null)
                paths.add(odexFile);
            if (dexFile != null)
                paths.add(dexFile);
            if (artFile != null)
                paths.add(artFile);
            String[] paths2 = paths.toArray(new String[paths.size()]);

            // These two flags choose the route. A system app with no update has its APK deleted
            // directly. Anything else goes through pm uninstall, for all users from API 21. An
            // updated system app also loses its original APK under /system.
            boolean isSystem = AppUtils.isSystemApp(appInfo);
            boolean isUpdate = AppUtils.isUpdatedSystemApp(appInfo);
            String orig_apk = AppUtils.getApkPath(appInfo);
            if (isUpdate) {
                AppPrefs.resetAppCache();
                AppPrefs.resetAppList();
            }

            // remount the APK location writable
            lib3c.remount(ctx, orig_apk, true);

            if (isSystem && !isUpdate) {
                lib3c.chmod(ctx, true, false, "777", orig_apk);
                lib3c.remove(ctx, false, orig_apk);
            } else {
                // uninstall through the package manager
                String command = AtCommandRunner.pmCommandPrefix + "uninstall ";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    command = command + "--user -1 ";
                command = command + appInfo.packageName;
                // The pm uninstall gets the same runScript-then-ShellRunner retry, here with a
                // timeout value of 1500 instead of the default.
                if (lib3c.runScript(ctx, true, command) == null)
                    new ShellRunner(ctx, command, true).useFallback().runCommand(1500);
            }

            if (isSystem && isUpdate) {
                // also remove the original APK at /system/app or /system/priv-app
                String apk = findSystemApk(ctx, appInfo);
                if (apk != null) {
                    lib3c.chmod(ctx, true, false, "777", apk);
                    lib3c.remove(ctx, false, apk);
                    deleteOdexFiles(ctx, apk);
                }
            }
            // The installed APK's compiled files are removed on every route. The gathered paths
            // are then removed recursively, except a path ending in /pkg.apk when the app is on
            // the SD card.
            deleteOdexFiles(ctx, orig_apk);
            for (String path : paths2) {
                if (!path.endsWith("/pkg.apk") || !AppUtils.isOnSdCard(appInfo))
                    lib3c.remove(ctx, true, path);
            }

            // delete app-lib artifacts
            if (FileEntries.get("/data/app-lib").exists()) {
                File apk = new File(orig_apk);
                String alternate = "/data/app-lib/" + apk.getName();
                if (alternate.toLowerCase(Locale.US).endsWith(".apk"))
                    alternate = alternate.substring(0, alternate.length() - 4);
                if (alternate.endsWith("/base")) {
                    String apkDir = apk.getParent();
                    if (apkDir.startsWith("/data/app/") && apkDir.length() > 10) {
                        lib3c.chmod(ctx, true, true, "777", apkDir);
                        lib3c.remove(ctx, true, apkDir);
                    }
                } else {
                    lib3c.chmod(ctx, true, true, "777", alternate);
                    lib3c.remove(ctx, true, alternate);
                }
            }

            // undo the remount
            lib3c.remount(ctx, orig_apk, false);
            AppResult ar = new AppResult(AppResult.ResultCode.UNINSTALL, appInfo, appInfo.sourceDir);
            // Success is judged by whether the original APK file still exists. Once it is gone,
            // the packages.list entry is removed and the package manager is asked again.
            if (FileEntries.get(orig_apk).exists()) {
                Log.w("android_tuner", "Failed to uninstall package " + appInfo.packageName + " - APK not deleted");
                ar.success = false;
                ar.message = ar.packageName + " failed to uninstall";
            } else {
                // now remove from /data/system/packages.list so it disappears
                removeFromPackagesList(ctx, ar.packageName);
                // get new appInfo
                try {
                    // If the package still resolves as a former update now pointing at another
                    // APK, deleteApplication runs again on that info to remove the original too. A
                    // resolved package whose APK is missing means success with a reboot, and an
                    // APK still present means failure. A lookup exception means the package is
                    // gone, which counts as success.
                    ApplicationInfo newAppInfo = ctx.getPackageManager().getApplicationInfo(ar.packageName, 0);
                    // an uninstalled update may leave the original system APK installed
                    if (isUpdate && (newAppInfo.sourceDir != null) && (!newAppInfo.sourceDir.equals(orig_apk))) {
                        // that case, uninstall once again
                        Log.w("android_tuner", "Updated APK uninstalled, need to uninstall original file: " + newAppInfo.sourceDir);
                        ar = deleteApplication(ctx, newAppInfo);
                    } else {
                        String apk = AppUtils.getApkPath(newAppInfo);
                        if ((apk == null) || !FileEntries.get(apk).exists()) {
                            // apk deleted
                            Log.w("android_tuner", "Uninstalled package " + newAppInfo.packageName + " - need reboot");
                            ar.success = true;
                            ar.rebootRequired = true;
                            ar.message = ar.packageName + " uninstalled - need reboot";
                        } else {
                            Log.w("android_tuner", "Failed to uninstall package " + newAppInfo.packageName + " - APK not deleted " + newAppInfo.sourceDir);
                            ar.success = false;
                            ar.message = ar.packageName + " fail to uninstall";
                        }
                    }
                } catch (Exception e) {
                    ar.success = true;
                    ar.message = ar.packageName + " uninstalled";
                }
            }
            return ar;
        } else {
            // no root; use traditional Android APK uninstall process
            Intent uninstall = new Intent(Intent.ACTION_DELETE);
            uninstall.setData(Uri.parse("package:" + appInfo.packageName));
            uninstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(uninstall);
            // Success only means the confirmation screen was started. The user decides whether the
            // removal happens, and the result carries no reboot flag.
            return new AppResult(true, AppResult.ResultCode.UNINSTALL, appInfo, "pending confirmation");
        }
    }

    /*
     * Restores a package from its most recent backup folder to the given destination:
     * for system destinations the APK is copied in place, otherwise 'pm install' is used.
     */
    public static AppResult restorePackage(Context ctx, String pkg, AppCategory destination) {
        String backup, prefix = "";
        AppResult result;
        String targetAPK = null;
        AppCategory dest = destination;
        Log.v("android_tuner", "Restoring package " + pkg + " version null destination null dest " + destination + " settings false relinking false");

        // A new instance is made so each restore lists the backup root again instead of reusing an
        // older cache.
        PackageTools tools = new PackageTools();
        FileInfo[] files = tools.getBackupFolders(ctx, pkg);
        FileInfo backupDir;
        // The first folder, the highest version in getBackupFolders order, is used. With no match,
        // the package string itself is used as the folder path.
        if (files != null && files.length > 0) {
            backupDir = files[0]; // the most recent one
        } else {
            backupDir = FileEntries.get(pkg);
        }
        ApplicationInfo appInfo = AppUtils.getAppInfo(ctx, pkg);
        // remove if already installed elsewhere than the destination
        if (appInfo != null && destination != AppCategory.None) {
            // An existing install is removed when its kind does not fit the destination. System
            // removes non-system apps and otherwise picks the system APK to overwrite. User
            // removes system or external apps, SD removes apps not on SD or external ones, and
            // Link removes apps that are not external.
            switch (destination) {
                case System:
                case System_Magisk: {
                    if (!AppUtils.isSystemApp(appInfo))
                        uninstallPackage(ctx, appInfo);
                    else if (appInfo.sourceDir != null && appInfo.sourceDir.startsWith("/system/"))
                        targetAPK = appInfo.sourceDir;
                    else {
                        // on dual system apks, make sure to overwrite the appropriate apk file
                        targetAPK = findSystemApk(ctx, appInfo);
                    }
                    break;
                }
                case User: {
                    if (AppUtils.isSystemApp(appInfo) || AppUtils.isExternalApp(appInfo))
                        uninstallPackage(ctx, appInfo);
                    break;
                }
                case SD: {
                    if (!AppUtils.isOnSdCard(appInfo) || AppUtils.isExternalApp(appInfo))
                        uninstallPackage(ctx, appInfo);
                    break;
                }
                case Link: {
                    if (!AppUtils.isExternalApp(appInfo))
                        uninstallPackage(ctx, appInfo);
                    break;
                }
                case None:
                    break;
            }
        }

        // None restores settings only. No APK is copied or installed, targetAPK stays null, and
        // the result code becomes RESTORE_SETTINGS.
        if (destination == AppCategory.None)
            backup = pkg;
        else {
            MagiskHelper magiskHelper = new MagiskHelper(ctx);
            // Only for System_Magisk with the module installed, every system target path is
            // prefixed with MagiskHelper.magiskPath.
            if (destination == AppCategory.System_Magisk && magiskHelper.isModuleInstalled()) {
                MagiskHelper.isMagiskPresent();
                prefix = MagiskHelper.magiskPath + "/";
            }
            String source = pkg;
            String odexSource;
            // A pkg that is itself an APK path uses that file as the source and its base name as
            // the backup name, with no odex. For example, /sdcard/Foo.apk gives backup Foo.
            // Otherwise <pkg>.apk and <pkg>.odex are taken from the backup folder.
            if (pkg.endsWith(".apk") && pkg.contains("/")) {
                String apkName = pkg.substring(pkg.lastIndexOf("/") + 1);
                backup = apkName.substring(0, apkName.length() - 4);
                if (targetAPK != null && targetAPK.endsWith("/"))
                    targetAPK = targetAPK + backup + ".apk";
                odexSource = null;
            } else {
                backup = pkg;
                source = backupDir.getPath() + "/" + pkg + ".apk";
                odexSource = backupDir.getPath() + "/" + pkg + ".odex";
            }

            // Only a System destination remounts /system/app/. The remount back further down
            // checks dest, which equals destination for System.
            if (destination == AppCategory.System) {
                lib3c.remount(ctx, "/system/app/", true);
            }

            String odexTarget = null;
            if (targetAPK != null)
                targetAPK = prefix + targetAPK;
            else if (destination == AppCategory.System || destination == AppCategory.System_Magisk) {
                // From API 21, a new system APK goes to /system/priv-app/<backup>/<backup>.apk.
                // For example, com.x gives /system/priv-app/com.x/com.x.apk. A missing folder is
                // created together with the odex folder, lib and lib/<arch name>, all with mode
                // 755. An existing folder only gets whichever of those subfolders are missing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    targetAPK = prefix + "/system/priv-app/" + backup + "/" + backup + ".apk";
                    odexTarget = getOdexPath(targetAPK);
                    Log.i("android_tuner", "Mapping installation path to new L structure " + targetAPK);
                    File targetFolder = new File(targetAPK).getParentFile();
                    if (!targetFolder.exists()) {
                        odexTarget = getOdexPath(targetAPK);
                        File optFolder = new File(odexTarget).getParentFile();
                        lib3c.makeDir(ctx, targetFolder.getPath());
                        lib3c.makeDir(ctx, optFolder.getPath());
                        lib3c.makeDir(ctx, targetFolder.getPath() + "/lib");
                        lib3c.makeDir(ctx, targetFolder.getPath() + "/lib/" + app.billing.AppUtils.getArchName());
                        lib3c.chmod(ctx, true, false, "755", targetFolder.getPath());
                        lib3c.chmod(ctx, true, false, "755", optFolder.getPath());
                        lib3c.chmod(ctx, true, false, "755", targetFolder.getPath() + "/lib");
                        lib3c.chmod(ctx, true, false, "755", targetFolder.getPath() + "/lib/" + app.billing.AppUtils.getArchName());
                    } else {
                        lib3c.chmod(ctx, true, false, "755", targetFolder.getPath());
                        // make sure the lib folders exist
                        String libFolder = targetFolder + "/lib/";
                        if (!FileEntries.get(libFolder).exists()) {
                            lib3c.makeDir(ctx, libFolder);
                            lib3c.chmod(ctx, true, false, "755", libFolder);
                        }
                        libFolder = targetFolder + "/lib/" + app.billing.AppUtils.getArchName();
                        if (!FileEntries.get(libFolder).exists()) {
                            lib3c.makeDir(ctx, libFolder);
                            lib3c.chmod(ctx, true, false, "755", libFolder);
                        }
                        libFolder = targetFolder + "/" + app.billing.AppUtils.getArchName();
                        if (!FileEntries.get(libFolder).exists()) {
                            lib3c.makeDir(ctx, libFolder);
                            lib3c.chmod(ctx, true, false, "755", libFolder);
                        }
                    }
                    // install under the package name instead of base.apk
                    if (targetAPK.endsWith("/base.apk")) {
                        targetAPK = targetAPK.replace("/base.apk", "/" + backup + ".apk");
                        Log.i("android_tuner", "Renaming installation path out of base.apk " + targetAPK);
                        if (odexTarget != null)
                            odexTarget = odexTarget.replace("/base.odex", "/" + backup + ".odex");
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    targetAPK = prefix + "/system/priv-app/" + backup + ".apk";
                    odexTarget = prefix + "/system/priv-app/" + backup + ".odex";
                } else {
                    targetAPK = prefix + "/system/app/" + backup + ".apk";
                    odexTarget = prefix + "/system/app/" + backup + ".odex";
                }
            } else
                targetAPK = prefix + "/data/app/" + backup + ".apk";
            // Non-system destinations only get a nominal /data/app/<backup>.apk path, because pm
            // install picks the real location. The User branch below sets this path again.
            Log.i("android_tuner", "Installing apk from " + source + " to " + targetAPK);
            // An SD restore switches to User when no external mount is listed. From here on, dest
            // rather than destination decides the install step.
            if (destination == AppCategory.SD) {
                // destination may not be there anymore
                at_mount_info mount_info = new at_mount_info(ctx);
                if (mount_info.getExternalMounts().length == 0)
                    dest = AppCategory.User;
            }

            FileEntries.get(source);
            // System copies the APK straight into place with mode 644, and does the same for the
            // odex when the backup holds one. A target not ending in .apk is treated as a folder,
            // and <backup>.apk is added to it.
            if (dest == AppCategory.System || dest == AppCategory.System_Magisk) {
                if (targetAPK.endsWith(".apk")) {
                    lib3c.copy(ctx, false, source, targetAPK);
                    lib3c.chmod(ctx, true, false, "644", targetAPK);
                } else {
                    lib3c.copy(ctx, false, source, targetAPK + backup + ".apk");
                    lib3c.chmod(ctx, true, false, "644", targetAPK + backup + ".apk");
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    File targetFolder = new File(targetAPK).getParentFile();
                    if (!targetFolder.exists()) {
                        lib3c.makeDir(ctx, targetFolder.getPath());
                        lib3c.chmod(ctx, true, false, "755", targetFolder.getPath());
                    }
                }
                if (odexSource != null && odexTarget != null && FileEntries.get(odexSource).exists()) {
                    lib3c.copy(ctx, false, odexSource, odexTarget);
                    lib3c.chmod(ctx, true, false, "644", odexTarget);
                }
            } else if (dest == AppCategory.SD) {
                at_mount_info mount_info = new at_mount_info(ctx);
                // Uses pm install -r -s when an external SD exists or more than one external mount
                // is listed, and a plain -r install otherwise. Both add userFlags and escape the
                // source path for the shell.
                if (mount_info.hasExternalSd || mount_info.getExternalMounts().length > 1) {
                    if (lib3c.runScript(ctx, true, AtCommandRunner.pmCommandPrefix + "install -r -s " + userFlags + StorageHelper.shellEscape(source)) == null)
                        new ShellRunner(ctx, AtCommandRunner.pmCommandPrefix + "install -r -s " + userFlags + StorageHelper.shellEscape(source), true).runCommand(ShellRunner.defaultTimeout);
                } else {
                    if (lib3c.runScript(ctx, true, AtCommandRunner.pmCommandPrefix + "install -r " + userFlags + StorageHelper.shellEscape(source)) == null)
                        new ShellRunner(ctx, AtCommandRunner.pmCommandPrefix + "install -r " + userFlags + StorageHelper.shellEscape(source), true).runCommand(ShellRunner.defaultTimeout);
                }
            } else {
                // When a system app is moved to user space, its system APK is remembered. For an
                // updated app that is the original found by findSystemApk. It is deleted after the
                // install unless it equals the /data/app target.
                String oldApk;
                if (appInfo != null && AppUtils.isSystemApp(appInfo)) {
                    if (AppUtils.isUpdatedSystemApp(appInfo)) {
                        // keep old app file so we can remove it
                        oldApk = findSystemApk(ctx, appInfo);
                    } else {
                        oldApk = appInfo.sourceDir;
                    }
                } else
                    oldApk = null;
                targetAPK = "/data/app/" + backup + ".apk";
                if (lib3c.runScript(ctx, true, AtCommandRunner.pmCommandPrefix + "install -r " + userFlags + StorageHelper.shellEscape(source)) == null)
                    new ShellRunner(ctx, AtCommandRunner.pmCommandPrefix + "install -r " + userFlags + StorageHelper.shellEscape(source), true).runCommand(ShellRunner.defaultTimeout);
                if (oldApk != null && !oldApk.equals(targetAPK)) {
                    lib3c.chmod(ctx, true, false, "777", oldApk);
                    lib3c.remove(ctx, false, oldApk);
                }
            }
        }

        // If the backup holds its own appwidgets.xml, the current system registry is copied beside
        // it as appwidgets_backup.xml. restoreAppWidgets merges into that copy and writes it back.
        File backupWidgetFile = null;
        if (backupDir != null) {
            backupWidgetFile = new File(backupDir.getPath() + "/appwidgets.xml");
            if (backupWidgetFile.exists()) {
                // backup current appwidgets.xml
                lib3c.copy(ctx, false, "/data/system/appwidgets.xml", backupDir.getPath() + "/appwidgets_backup.xml");
            }
        }

        AppPrefs.resetAppCache();
        AppPrefs.resetAppList();
        AppPrefs.resetBackupList();

        if (dest == AppCategory.System)
            lib3c.remount(ctx, "/system/app/", false);

        // Widgets are merged after the remount back, using the backup name as the host package
        // name.
        if (backupWidgetFile != null && backupWidgetFile.exists()) {
            // try to update widgets with new data
            restoreAppWidgets(ctx, backup, backupDir.getPath() + "/appwidgets_backup.xml", backupDir.getPath() + "/appwidgets.xml");
        }

        // create result
        AppCategory newDestination;
        // The category comes from the app info read before the restore, except that a System
        // restore is always reported as System. Only a package that was
        // not installed takes the requested destination.
        if (appInfo != null) {
            if (AppUtils.isSystemApp(appInfo) || dest == AppCategory.System)
                newDestination = AppCategory.System;
            else
                newDestination = AppCategory.User;
        } else
            newDestination = dest;
        // A null targetAPK, as with destination None, gives RESTORE_SETTINGS, so finishRestore
        // reports settings messages and does not compare versions.
        if (targetAPK == null)
            result = new AppResult(AppResult.ResultCode.RESTORE_SETTINGS, backup, null);
        else
            result = new AppResult(AppResult.ResultCode.RESTORE_PACKAGE, backup, targetAPK);

        // The backup folder's name is passed as pkgVersion, so the installed version is compared
        // with names like 42_1.0. targetAPK is passed as backupName, the file checked when the
        // package manager does not see the package.
        return finishRestore(ctx, backupDir.getPath(), result, backup, backupDir.getName(), targetAPK, newDestination);
    }
}
