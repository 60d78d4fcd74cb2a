/*
 * Static helpers for an Android app, covering notification channel setup, service starts with a
 * battery-optimization prompt, file Uris, lenient number parsing, screen size, locale and CPU ABI
 * detection, list scroll state, per-package sync toggling and a self-signature check. Most methods
 * stand alone and work only on the Context or view passed in. Several static fields hold state
 * across calls: uiProcess, appTheme and apkValid cache a first computed answer, and signature
 * carries a value between isApkValid and the AssetCopier.prepareBinaries call it makes. The
 * signature check runs through isApkValid, which compares three signature strings and then matches
 * them against a value rebuilt by joinDecoded and mapChars. getAppSignature supplies one of those
 * three strings.
 */
package app.billing;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.AppCompatButton;

import app.support.SettingsReader;
import app.support.StringReverser;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ccc71.at.AtConstants;
import ccc71.at.activities.at_request_doze_whitelist;
import ccc71.at.at_application;
import app.filesystem.FileEntries;
import ccc71.colorpicker.YesNoDialog;
import ccc71.cpu.AssetCopier;
import ccc71.database.PackageIconDatabase;
import android.support.v4.provider.DocumentFile;
import app.support.StorageHelper;
import ccc71.lib.lib3c;
import ccc71.pmw2.R;
import ccc71.utils.android.ThemedAlertDialogBuilder;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public final class AppUtils {
    /**
     * Chosen once at class load from the running SDK: "vdex" from API 26, "art" from API 24, and
     * "dex.art" on anything older.
     */
    public static final String runtimeName = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? "vdex" :
                                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? "art" : "dex.art";
    public static final String classesSuffix = "@classes." + runtimeName;
    

    /**
     * On API 26 and above, creates or refreshes five channels ("general", "hidden",
     * "installation", "progress", "alarms") and then points builder at default_id. Below API 26 it
     * returns at once and leaves builder untouched. default_id is not checked against the five
     * names.
     */
    @SuppressLint("InlinedApi")
    public static void setupNotificationChannels(Context context, NotificationCompat.Builder builder, final String default_id) {
        //update notifications for version 26+
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        NotificationManager notificationManager =
            (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Without a NotificationManager no channel can be registered, but the builder still gets
        // default_id so callers see the same builder state either way.
        if (notificationManager == null) {
            builder.setChannelId(default_id);
            return;
        }

        //setup the general channel
        NotificationChannel mChannel = notificationManager.getNotificationChannel("general");
        // An existing channel is reused so its name and description follow the current locale
        // strings. A missing channel is built with its starting importance.
        if (mChannel == null) {
            mChannel = new NotificationChannel("general", context.getString(R.string.notification_channel_general_title), NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription(context.getString(R.string.notification_channel_general));
        }
        else {
            mChannel.setName(context.getString(R.string.notification_channel_general_title));
            mChannel.setDescription(context.getString(R.string.notification_channel_general));
        }
        // Vibration is turned off on every channel this method touches, both new and reused ones.
        mChannel.enableVibration(false);
        mChannel.setVibrationPattern(null);
        // Only "general" and "hidden" have their importance set again here. "installation",
        // "progress" and "alarms" keep the importance they were created with or already had.
        mChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(mChannel);


        //setup the hidden channel
        mChannel = notificationManager.getNotificationChannel("hidden");
        if (mChannel == null) {
            mChannel = new NotificationChannel("hidden", context.getString(R.string.notification_channel_hidden_title), NotificationManager.IMPORTANCE_MIN);
            mChannel.setDescription(context.getString(R.string.notification_channel_general));
        }
        else {
            mChannel.setName(context.getString(R.string.notification_channel_hidden_title));
            mChannel.setDescription(context.getString(R.string.notification_channel_general));
        }
        mChannel.enableVibration(false);
        mChannel.setVibrationPattern(null);
        mChannel.setImportance(NotificationManager.IMPORTANCE_MIN);
        notificationManager.createNotificationChannel(mChannel);


        //setup the installation channel
        mChannel = notificationManager.getNotificationChannel("installation");
        if (mChannel == null) {
            mChannel = new NotificationChannel("installation", context.getString(R.string.notification_channel_installation_title), NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription(context.getString(R.string.notification_channel_installation));
        }
        else {
            mChannel.setName(context.getString(R.string.notification_channel_installation_title));
            mChannel.setDescription(context.getString(R.string.notification_channel_installation));
        }
        mChannel.enableVibration(false);
        mChannel.setVibrationPattern(null);
        notificationManager.createNotificationChannel(mChannel);
        
        //setup the progress channel
        mChannel = notificationManager.getNotificationChannel("progress");
        if (mChannel == null) {
            mChannel = new NotificationChannel("progress", context.getString(R.string.notification_channel_progress_title), NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription(context.getString(R.string.notification_channel_progress));
        }
        else {
            mChannel.setName(context.getString(R.string.notification_channel_progress_title));
            mChannel.setDescription(context.getString(R.string.notification_channel_progress));
        }
        mChannel.enableVibration(false);
        mChannel.setVibrationPattern(null);
        notificationManager.createNotificationChannel(mChannel);
        
        //setup the alarms channel
        mChannel = notificationManager.getNotificationChannel("alarms");
        if (mChannel == null) {
            mChannel = new NotificationChannel("alarms", context.getString(R.string.notification_channel_alarms_title), NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription(context.getString(R.string.notification_channel_alarms));
        }
        else {
            mChannel.setName(context.getString(R.string.notification_channel_alarms_title));
            mChannel.setDescription(context.getString(R.string.notification_channel_alarms));
        }
        mChannel.enableVibration(false);
        mChannel.setVibrationPattern(null);
        notificationManager.createNotificationChannel(mChannel);
        
        //use this channel for future notifications
        builder.setChannelId(default_id);
    }
    
    /**
     * Starts a service through the application context and returns its ComponentName, or null if
     * startService throws. Exceptions never reach the caller.
     */
    public static ComponentName startServiceSafe(Context context, Intent intent) {
        try {
            return context.getApplicationContext().startService(intent);
        }
        catch (Exception e) {
            // The log name comes from the intent's component when one is set; otherwise a name
            // taken from the intent object itself is used.
            ComponentName cn = intent.getComponent();
            if (cn != null) {
                Log.w("android_tuner", "Cannot start service " + cn.getShortClassName(), e);
            }
            else {
                Class<?> cls = intent.getClass();
                if (cls != null) {
                    Log.w("android_tuner", "Cannot start service " + cls.getSimpleName(), e);
                }
                else {
                    Log.w("android_tuner", "Cannot start service " + intent, e);
                }
            }
            // From API 26, starting a service while the app is in the background throws
            // IllegalStateException. In that case, if the app is still under battery optimization
            // and the ask preference is on, the whitelist request activity is launched.
            if ((e instanceof IllegalStateException) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // check whitelisting if necessary
                if (needsDozeWhitelist(context)) {
                    if (YesNoDialog.isAskEnabled(context, AtConstants.AppState.dozeAskId - 1)) {
                        Intent in2 = new Intent(context, at_request_doze_whitelist.class);
                        // NEW_TASK is needed because context may be a service or the application
                        // rather than an Activity.
                        in2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(in2);
                    }
                }
            }
            return null;
        }
    }

    /**
     * Returns true if the keyguard reports locked (API 16 and above) or restricted input mode.
     * Returns false when no KeyguardManager is available.
     */
    @SuppressWarnings("deprecation")
    public static boolean isDeviceLocked(Context context) {
        boolean isLocked = false;

        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        if (keyguardManager == null)
            return false;

        // isKeyguardLocked only exists from API 16. Older devices rely only on
        // inKeyguardRestrictedInputMode below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            isLocked = keyguardManager.isKeyguardLocked();

        if (isLocked)
            return true;

        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            isLocked = true;
        }

        return isLocked;
    }
    
    /**
     * True only on API 23 and above, when a PowerManager exists and the package is not ignoring
     * battery optimizations. A missing PowerManager yields false.
     */
    public static boolean needsDozeWhitelist(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;
        
        PowerManager powerManager =
                (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean needed = powerManager != null &&
                !powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
        Log.d("android_tuner", "Doze white-listed: " + !needed);
        return needed;
    }

    /**
     * Opens the system dialog asking to exempt this package from battery optimization. It does
     * nothing below API 23 or when the package is already exempt.
     */
    @SuppressLint("BatteryLife")
    public static void requestDozeWhitelist(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;
        
        PowerManager powerManager =
            (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        String package_name = context.getPackageName();
        if (powerManager != null && powerManager.isIgnoringBatteryOptimizations(package_name)) {
            Log.d("android_tuner", "Not requesting Doze white-listing because " + powerManager.isIgnoringBatteryOptimizations(package_name));
            return;
        }
        
        // if not white listed, request it
        Log.d("android_tuner", "Requesting Doze white-listing");
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // Non-Activity contexts must add NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The settings screen reads the target package from a "package:" Uri, e.g. "package:"
        // followed by the app's package name.
        intent.setData(Uri.parse("package:" + package_name));
        context.startActivity(intent);
    }

    /*
     * Create a URI for a file
     */
    public static Uri getUriForPath(Context context, String path)
    {
        // The path is wrapped in a File and goes through the same FileProvider / SAF / file-Uri
        // chain as getUriForFile.
        return getUriForFile(context, new File(path));
    }
    
    public static Uri getUriForFile(Context context, File file)
    {
        try {
            // FileProvider.getUriForFile throws when the file lies outside the paths the provider
            // is configured for, which sends control to the catch block.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            }
            return Uri.fromFile(file);
        }
        catch (Exception e) {
            // FileProvider failed, fall back to the Storage Access Framework, then to a plain file Uri
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // StorageHelper is asked for a DocumentFile for the same path. A non-null result
                // gives a Storage Access Framework Uri; otherwise the failure is logged and a file
                // Uri is returned.
                DocumentFile sfile = StorageHelper.getDocumentFile(context, FileEntries.get(file.getPath()));
                if (sfile != null) {
                    return sfile.getUri();
                }
                Log.w("android_tuner", "Failed to get Uri using FileProvider or SAF for " + file.getPath(), e);
            }
            return Uri.fromFile(file);
        }
    }
    
    /**
     * Expects freqs sorted ascending and returns a copy of the values v with min <= v <= max.
     * Example: {300,600,900,1200} with min 500 and max 1000 gives highIdx 2, lowIdx 1, count 2, so
     * {600,900}.
     */
    public static int [] getSubArray(int [] freqs, int min, int max) {
        int highIdx = freqs.length-1;
        // Walks down from the top past every value above max. If all values are above max, highIdx
        // ends at -1.
        while (highIdx >= 0 && max < freqs[highIdx])
            highIdx --;

        int lowIdx = 0;
        // Walks up from the bottom past every value below min. If all values are below min, lowIdx
        // ends at freqs.length.
        while (lowIdx < freqs.length && min > freqs[lowIdx])
            lowIdx++;

        // An empty range gives count 0 and an empty array. With min well above max, e.g. min 1000
        // and max 500 on the example, count is 0-3+1 = -2, and the array allocation throws
        // NegativeArraySizeException.
        int count = highIdx - lowIdx + 1;

        int [] result = new int[count];

        System.arraycopy(freqs, lowIdx, result, 0, count);

        return result;
    }

    /**
     * Resolves the theme attribute prefs_kill to a drawable id. It falls back to R.drawable.empty
     * when the current theme does not define it, because getResourceId then returns the default 0.
     */
    public static int getPrefsKillId(Context context) {
        int[] prefs_kill = new int[] {
                R.attr.prefs_kill
        };

        int prefs_kill_id = R.drawable.empty;
        TypedArray tempPrefsKill = context.obtainStyledAttributes(prefs_kill);
        int iResourceIdPrefsKill = tempPrefsKill.getResourceId(0, 0);
        // TypedArray instances are pooled by the framework and must be recycled once the value has
        // been read.
        tempPrefsKill.recycle();
        if (iResourceIdPrefsKill != 0)
            prefs_kill_id = iResourceIdPrefsKill;

        return prefs_kill_id;
    }
    
    /**
     * Registers the view only for this one call, so afterwards a long press on it does not keep
     * opening the Activity's context menu. Returns whether the menu was shown.
     */
    public static boolean showContextMenuFor(Activity ctx, View view) {
        ctx.registerForContextMenu(view);
        boolean ok = view.showContextMenu();
        ctx.unregisterForContextMenu(view);
        return ok;
    }

    public static void showSnackbar(View layout, int messageId) {
        Snackbar.make(layout, messageId, Snackbar.LENGTH_LONG).show();
    }
    
    private static void showSnackbarText(View layout, String message) {
        Snackbar.make(layout, message, Snackbar.LENGTH_LONG).show();
    }

    public static void showMessageRes(Context context, int messageId) {
        showMessage(context, context.getString(messageId));
    }

    /**
     * Shows the message as a long Snackbar anchored on the first of layoutMain, layoutMainNoAds or
     * action_bar found in a live Activity. In every other case it shows a short Toast on the
     * application context, including when context is not an Activity, the Activity is finishing,
     * or none of those views exist.
     */
    public static void showMessage(Context context, String message) {
        if (context instanceof Activity) {
            Activity activity = (Activity)context;
            if (!activity.isFinishing()) {
                View view = activity.findViewById(R.id.layoutMain);
                if (view == null) {
                    view = activity.findViewById(R.id.layoutMainNoAds);
                }
                if (view == null) {
                    view = activity.findViewById(R.id.action_bar);
                }
                if (view != null) {
                    showSnackbarText(view, message);
                    return;
                }
            }
        }
        Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * From API 23, getColor takes a theme, passed here as null. Older releases only have the
     * single-argument form.
     */
    public static int getColorCompat(Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getResources().getColor(id, null);
        }
        return context.getResources().getColor(id);
    }
    
    /**
     * Frees the bitmap unless it is already recycled or PackageIconDatabase.isDefaultIcon reports
     * it as the default icon, so that icon stays usable elsewhere. bmp must not be null.
     */
    public static void recycleBitmap(Context context, Bitmap bmp) {
        if (!bmp.isRecycled() && !PackageIconDatabase.isDefaultIcon(context, bmp)) {
            bmp.recycle();
        }
    }

    /**
     * Returns the fallback or when s is not a valid int. Integer.parseInt also throws
     * NumberFormatException for null, so null gives or too.
     */
    public static int parseIntOr(String s, int or) {
        try {
            return Integer.parseInt(s);
        }
        catch (NumberFormatException e) {
            Log.w("android_tuner", "Cannot parse int from " + s + ": " + e);
            return or;
        }
    }

    /**
     * Returns -1 for text that is not a float. Float.parseFloat throws NullPointerException rather
     * than NumberFormatException for null, and that is not caught here.
     */
    public static float parseFloatOr(String s) {
        try {
            return Float.parseFloat(s);
        }
        catch (NumberFormatException e) {
            Log.w("android_tuner", "Cannot parse int from " + s, e);
            return -1;
        }
    }

    /**
     * Returns -1 for text that is not a long. A null s also lands here, because Long.parseLong
     * throws NumberFormatException for null.
     */
    public static long parseLongOr(String s) {
        try {
            return Long.parseLong(s);
        }
        catch (NumberFormatException e) {
            Log.w("android_tuner", "Cannot parse long from " + s, e);
            return -1;
        }
    }

    /**
     * The masked size values rise from small through normal and large to xlarge, so >= XLARGE
     * matches only extra-large screens.
     */
    public static boolean isXLargeScreen(Context context) {
        @SuppressLint("InlinedApi") boolean isExtraLarge =
                ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE);
        return isExtraLarge;
    }
    
    /**
     * Cached answer of checkUiProcess. null means not yet determined; once set it is only replaced
     * by setUiState.
     */
    private static Boolean uiProcess = null;

    /**
     * Uses the same size ordering, so extra-large screens also count as large.
     */
    public static boolean isLargeScreen(Context context) {
        @SuppressLint("InlinedApi") boolean isLarge =
                ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
        return isLarge;
    }
    
    /**
     * Lets the caller declare the process role. If detection disagrees, an error with a stack
     * trace is logged, but the declared value wins. The check itself fills the cache first when it
     * is still null.
     */
    public static void setUiState(Context context, boolean ui) {
        if (AppUtils.checkUiProcess(context.getApplicationContext()) != ui)
            Log.e("android_tuner", "Error setting UI state", new Exception());
        
        uiProcess = ui;
    }
    
    /**
     * Decides whether this process's name contains ":ui", computing it at most once. It first
     * matches this pid in ActivityManager's running processes, then falls back to the process
     * command line.
     */
    public static boolean checkUiProcess(Context context) {
        if (uiProcess == null) {
            // first, try with AM
            int myPid = android.os.Process.myPid();
            ActivityManager am = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
            if (am != null) {
                List<ActivityManager.RunningAppProcessInfo> procinfos = am.getRunningAppProcesses();
                if (procinfos != null) {
                    for (ActivityManager.RunningAppProcessInfo procinfo : procinfos) {
                        if (procinfo.pid == myPid) {
                            // For example, a process named "pkg:ui" gives true, while the main
                            // process "pkg" gives false.
                            uiProcess = procinfo.processName.contains(":ui");
                            Log.i("android_tuner", "isUI (from AM):" + uiProcess + " - " + procinfo.processName);
                            return uiProcess;
                        }
                    }
                }
            }
            Log.e("android_tuner", "Failed to load isUI from AM!?");
            
            // second, try from /proc/<pid>/cmdline
            String procname = SettingsReader.getSetting(context, "/proc/" + myPid + "/cmdline");
            if (procname == null) procname = "";
            procname = procname.trim();
            int pos = procname.indexOf((char)0x00);
            if (pos != -1)
                procname = procname.substring(0, pos);
            uiProcess = procname.contains(":ui");
            Log.i("android_tuner", "isUI:" + uiProcess + " - " + procname);
        }
        
        return uiProcess;
    }
    
    /**
     * Reports whether the usage-stats app op is allowed for this uid and package. Before API 21 it
     * is always false.
     */
    public static boolean hasUsageStats(Context context) {
        boolean granted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // mode starts at 0, the value of AppOpsManager.MODE_ALLOWED, so a missing
            // AppOpsManager is reported as granted.
            int mode = 0;
            if (appOps != null) {
                mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(), context.getPackageName());
            }
            granted = (mode == AppOpsManager.MODE_ALLOWED);
            Log.d("android_tuner", "Stat granted: " + (granted));
        }

        return granted;
    }
    
    /**
     * Builds an explicit intent for cls. It carries the class's simple name under the "class"
     * extra and NEW_TASK, so it can be started from a non-Activity context.
     */
    @SuppressLint("InlinedApi")
    public static Intent createClassIntent(Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        intent.putExtra("class", cls.getSimpleName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
    
    /**
     * True only if ActivityManager lists a service with this app's uid and cls's full class name,
     * and FileEntries reports /proc/<pid> for that service as existing. This rules out records
     * whose process is gone.
     */
    public static boolean isServiceRunning(Context context, Class<?> cls) {
        // check if service is running
        ActivityManager am = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
        if (am != null) {
            // Integer.MAX_VALUE asks for every running service record rather than a capped number.
            List<ActivityManager.RunningServiceInfo> runningServices = am.getRunningServices(Integer.MAX_VALUE);
            if (runningServices != null) {
                for (ActivityManager.RunningServiceInfo service : runningServices) {
                    if (service != null &&
                            service.uid == android.os.Process.myUid() &&
                            cls.getName().equals(service.service.getClassName())) {
                        // check if service PID still exists
                        if (FileEntries.get("/proc/" + service.pid).exists()) {
                            Log.v("android_tuner", "Service " + cls.getSimpleName() + " uid " + service.uid + " running");
                            return true;
                        }
                    }
                }
            }
        }
        Log.v("android_tuner", "Service " + cls.getSimpleName() + " NOT running");
        return false;
    }

    /**
     * Returns the first absolute path on $PATH holding binaryName that is not under /sbin.
     * Otherwise it returns the last /sbin hit, or else the bare name. Example: with PATH
     * "/sbin:/system/bin" and the file in both, "/system/bin/<name>" wins; with the file only in
     * /sbin, "/sbin/<name>" is returned.
     */
    public static String findBinary(final String binaryName) {
        String sbinPath = null;
        String PATH = System.getenv("PATH");
        // Without a PATH variable, only /system/bin and then /system/xbin are searched.
        if (PATH == null)
            PATH = "/system/bin:/system/xbin";
        String[] PATHS = PATH.split(":");
        for (String path : PATHS) {
            Log.d("android_tuner", "Checking for " + binaryName + " in path " + path);
            File f = new File(path + "/" + binaryName);
            if (f.exists()) {
                if (!f.getAbsolutePath().startsWith("/sbin")) {
                    Log.d("android_tuner", binaryName + " binary found in " + path);
                    return f.getAbsolutePath();
                }
                sbinPath = f.getAbsolutePath();
            }
        }
        // fallback on what we found at the end of the loop
        if (sbinPath != null) {
            return sbinPath;
        }
        // fallback on the plain binary name
        return binaryName;
    }

    /**
     * Opens the system app-details screen for pkg. If startActivity throws, the failure is logged
     * and text_op_failed is shown through showMessageRes.
     */
    @SuppressLint("InlinedApi")
    public static void openAppSettings(Context context, final String pkg) {
        try {
            Intent infopackage = new Intent();
            infopackage.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            infopackage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            infopackage.setData(Uri.fromParts("package", pkg, null));
            context.startActivity(infopackage);
        }
        catch (Exception e) {
            Log.e("android_tuner", "Could not launch package " + pkg + " settings", e);
            showMessageRes(context, R.string.text_op_failed);
        }
    }
    
    public static boolean hasTelephony(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            manager.getPhoneType();
        }
        return true;
    }
    
    /**
     * Reverses each chunk with StringReverser and joins the results in table order. isApkValid
     * uses it to rebuild the value it compares against.
     */
    private static String joinDecoded(String[] table) {
        StringBuilder sb = new StringBuilder();
        for (String chunk : table) {
            sb.append(StringReverser.reverse(chunk));
        }
        return sb.toString();
    }
    
    // Resize the bitmap to a specific width and height
    public static Bitmap scaleBitmap(Bitmap bmp, int newHeight, int newWidth) {
 
        // Resizes bmp to newWidth x newHeight without keeping the aspect ratio; note that height
        // comes before width in the parameters. Example: 200x100 to width 100 and height 100 gives
        // scales 0.5 and 1.0.
        int width = bmp.getWidth();
        int height = bmp.getHeight();
 
        // calculate the scale
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
 
        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bitmap
        matrix.postScale(scaleWidth, scaleHeight);
 
        // create a bitmap copy with the scale set previously
        return Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, false);
    }

    /**
     * Scales the drawable's bitmap to 128x128 whatever its aspect ratio, with filtering off as in
     * scaleBitmap.
     */
    public static BitmapDrawable toThumbnail(BitmapDrawable d) {
        final int THUMBNAIL_SIZE = 128;

        Bitmap bmp = d.getBitmap();
        
        int imageWidth = bmp.getWidth();
        int imageHeight = bmp.getHeight();
        Matrix matrix = new Matrix();
        // Each axis gets its own factor. For example, a 256x64 image scales by 0.5 horizontally
        // and 2.0 vertically.
        matrix.postScale((float)THUMBNAIL_SIZE / (float)imageWidth, (float)THUMBNAIL_SIZE / (float)imageHeight);
        Bitmap result = Bitmap.createBitmap(bmp, 0, 0, imageWidth, imageHeight, matrix, false);

        return new BitmapDrawable(result);
    }

    /**
     * Subtracts step from each non-zero RGB channel and clamps the result to 0..255. Zero channels
     * stay 0 and alpha is unchanged. Example: 0xFF804000 with step 32 gives red 96, green 32 and
     * blue 0, i.e. 0xFF602000. A negative step brightens, capped at 255.
     */
    public static int adjustColor(int ucolor, int step) {
        int alpha, red, green, blue;

        red = (Color.red(ucolor) == 0) ? 0 : Color.red(ucolor) - step;
        if (red < 0) red = 0;
        else if (red > 255) red = 255;
        green = (Color.green(ucolor) == 0) ? 0 : Color.green(ucolor) - step;
        if (green < 0) green = 0;
        else if (green > 255) green = 255;
        blue = (Color.blue(ucolor) == 0) ? 0 : Color.blue(ucolor) - step;
        if (blue < 0) blue = 0;
        else if (blue > 255) blue = 255;
        alpha = Color.alpha(ucolor) - 0;

        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Switches the resources' locale to language, or back to the system locale when language is
     * null or empty. Nothing is done when the configuration's current language already equals it.
     * A null language never equals, so it always goes to the reset branch.
     */
    public static void setLanguage(Context context, String language) {
        // Change the system locale
        Resources SystemResources = context.getResources();
        Configuration SystemConfiguration = SystemResources.getConfiguration();

        if (!SystemConfiguration.locale.getLanguage().equals(language)) {
            Log.i("android_tuner", "Updating language from " + SystemConfiguration.locale.getLanguage() + " to " + language);

            if (language == null || language.length() == 0) {
                // reset to system language
                SystemConfiguration.locale = Locale.getDefault();
                // pre-fix some locales that always fail
                String systemLang = SystemConfiguration.locale.getLanguage();
                String countryCode = SystemConfiguration.locale.getCountry();
                if (systemLang != null) {
                    // Norwegian codes "no", "nb" and "nn" all map to Locale("nb"). Chinese maps HK
                    // to zh_TW, leaves TW alone, and sends any other country to zh_CN.
                    if (systemLang.equals("no") || systemLang.equals("nb") || systemLang.equals("nn"))
                        SystemConfiguration.locale = new Locale("nb");
                    else if (systemLang.equals("zh") && countryCode != null) {
                        if (countryCode.equals("HK"))
                            SystemConfiguration.locale = new Locale("zh", "TW");
                        else if (!countryCode.equals("TW"))
                            SystemConfiguration.locale = new Locale("zh", "CN");
                    }
                }
            } else {
                // The part after '-' loses its first character, which matches Android resource
                // region qualifiers. For example, "pt-rBR" becomes Locale("pt","BR"). The part
                // after the dash must be non-empty, or indexing langcountry[1] fails.
                if (language.indexOf('-') != -1) {
                    // country-based locale
                    String [] langcountry = language.split("-");
                    SystemConfiguration.locale = new Locale(langcountry[0], langcountry[1].substring(1));
                } else {
                    // without country
                    SystemConfiguration.locale = new Locale(language);
                }
                // force date format
                FormatUtils.dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, SystemConfiguration.locale);
                // force default locale
                Locale.setDefault(SystemConfiguration.locale);
            }
            Log.i("android_tuner", "Setting new language: " + SystemConfiguration.locale.getCountry() + " / " + SystemConfiguration.locale.getLanguage());
            // The locale written into the configuration object only takes effect for these
            // Resources once updateConfiguration is called.
            SystemResources.updateConfiguration(SystemConfiguration, null);
        } else {
            Log.i("android_tuner", "Language already set to " + language);
        }
    }

    /**
     * Get arch type
     */
    public static String getArch() {
        // Maps os.arch to a family name only: "x86" for x86 or i?86 values, "mips", and "arm" for
        // everything else, including 64-bit ARM.
        String arch = System.getProperty("os.arch");
        Log.v("android_tuner", "os.arch = " + arch);

        if (arch.contains("x86") || (arch.startsWith("i") && arch.contains("86"))) {
            return "x86";
        } else if (arch.contains("mips")) {
            return "mips";
        }
        return "arm";
    }

    private static String getDalvikCacheDir() {
        // From API 20 the cache has one subdirectory per ABI, e.g. "/data/dalvik-cache/arm64/";
        // earlier releases use the flat directory.
        return "/data/dalvik-cache/" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? getArchName() + "/" : "");
    }
    
    public static String getDexPath(final String path) {
        return getDalvikCacheDir() + path.replaceAll("/", "@").substring(1) + "@classes.dex";
    }
    
    public static String getOdexPath(final String path) {
        // Same file-name scheme as getDexPath, but it ends with classesSuffix, which depends on
        // the SDK level.
        return getDalvikCacheDir() + path.replaceAll("/", "@").substring(1) + classesSuffix;
    }

    /**
     * Get arch type
     */
    public static String getArchName() {
        // Like getArch, but it also detects 64-bit names: "x86_64" when "_64" appears, "mips64",
        // and "arm64" when os.arch contains "arch64", as in "aarch64".
        String arch = System.getProperty("os.arch");
        Log.v("android_tuner", "os.arch = " + arch);

        if (arch.contains("x86") || (arch.startsWith("i") && arch.contains("86"))) {
            return arch.contains("_64") ? "x86_64" : "x86";
        } else if (arch.contains("mips")) {
            return arch.contains("64") ? "mips64" : "mips";
        }
        return arch.contains("arch64") ? "arm64" : "arm";
    }

    /**
     * Get ABI for newer versions of Android
     */
    public static String getAbi() {
        // Returns the Android ABI string for os.arch. The x86 and mips checks come first, so
        // "x86_64" is caught before the later "x64" test. "armv7..." gives armeabi-v7a, "aarch64"
        // gives arm64-v8a, and any other value gives armeabi.
        String arch = System.getProperty("os.arch");
        Log.v("android_tuner", "os.arch = " + arch);

        if (arch.contains("x86") || (arch.startsWith("i") && arch.contains("86"))) {
            return arch.contains("_64") ? "x86_64" : "x86";
        } else if (arch.contains("mips")) {
            return arch.contains("64") ? "mips64" : "mips";
        }
        if (arch.contains("armv7")) return "armeabi-v7a";
        if (arch.contains("arch64")) return "arm64-v8a";
        if (arch.contains("x64")) return "x86_64";
        return "armeabi";
    }
    
    /**
     * Gives the 32-bit partner of a 64-bit ABI. x86 and mips map to themselves, and everything
     * else, including armeabi-v7a, falls back to armeabi.
     */
    public static String getFallbackAbi(String abi) {
        if (abi.equals("arm64-v8a")) return "armeabi-v7a";
        if (abi.equals("x86_64")) return "x86";
        if (abi.equals("mips64")) return "mips";
        if (abi.equals("x86") || abi.equals("mips")) return abi;
        return "armeabi";
    }
    
    @SuppressWarnings("unused") 
    public static ThemedAlertDialogBuilder createDeviceHelper(Context context)
    {
        // A plain ThemedAlertDialogBuilder for the given context, with nothing extra set.
        return new ThemedAlertDialogBuilder(context);
    }
    
    @SuppressLint("InlinedApi")
    public static int getDialogTheme() {
        // Picks the light or dark dialog style according to at_application.isLightTheme at the
        // time of each call.
        if (at_application.isLightTheme()) {
            return R.style.AT_Theme_Dialog_Light;
        }
        else {
            return R.style.AT_Theme_Dialog_Dark;
        }
    }

    @SuppressLint("InlinedApi")
    public static int getDialogThemeNoTitle() {
        // Same light/dark choice as getDialogTheme, for the title-less dialog styles.
        if (at_application.isLightTheme()) {
            return R.style.AT_Theme_Dialog_Light_NoTitle;
        }
        else {
            return R.style.AT_Theme_Dialog_Dark_NoTitle;
        }
    }
    
    /**
     * Cached app theme, set on the first getAppTheme call. Nothing in this class clears it, so a
     * later light/dark switch does not change what getAppTheme returns.
     */
    private static Integer appTheme = null;
    @SuppressLint("InlinedApi")
    public static int getAppTheme() {
        // default for theme
        if (appTheme == null) {
            if (at_application.isLightTheme()) {
                appTheme = R.style.AT_Theme_Light;
            }
            else {
                appTheme = R.style.AT_Theme_Dark;
            }
        }
        return appTheme;
    }
    
    /**
     * Italic is turned on by wrapping the current text in <i>...</i> and parsing it as HTML,
     * unless the text already begins with "<i>". Turning it off strips literal tags, or re-sets
     * the plain string. Because toString drops spans, that plain re-set also removes any existing
     * styling.
     */
    public static void setItalic(TextView tv, boolean italic) {
        final String prefix = "<i>";
        final String postfix = "</i>";
        
        String text = tv.getText().toString();
        if (italic) {
            if (!text.startsWith(prefix))
                tv.setText(Html.fromHtml(prefix + text + postfix));
        }
        else {
            if (text.startsWith(prefix))
                tv.setText(text.substring(prefix.length(), text.length()-postfix.length()));
            else
                tv.setText(text);
        }
    }

    /**
     * Character mapping used by the APK signature check
     */
    private static String mapChars(String input) {
        // Mirrors each digit around the middle ('0'<->'9', so '3' becomes '6'). Each lowercase
        // letter becomes 'z' - c + '\\', so 'a' (97) becomes 'u' (117) and 'z' becomes '\\'. Every
        // other character passes through unchanged.
        StringBuilder output = new StringBuilder(input.length());
        int len = input.length();
        for (int i=0; i<len; i++) {
            char c = input.charAt(i);
            if (c >= '0' && c <= '9') {
                c = (char)('9' - c + '0');
            }
            else if (c >= 'a' && c <= 'z') {
                c = (char)('z' - c + '\\');
            }
            output.append(c);
        }
        return output.toString();
    }
    
    /**
     * Captures the list's own saved state plus the first visible position and that row's offset
     * from the top padding under the keys "state", "index" and "top". Returns null for a null
     * list.
     */
    public static Bundle saveListState(AbsListView list) {
        if (list == null)
            return null;
        
        Parcelable state = list.onSaveInstanceState();
        Bundle bundle = new Bundle();
        bundle.putParcelable("state", state);
        bundle.putInt("index", list.getFirstVisiblePosition());
        View view = list.getChildAt(0);
        int top = 0;
        if (view != null) {
            // top is negative when the first row is partly scrolled off. For example, a row whose
            // top is at 4px with 10px padding gives -6.
            top = view.getTop() - list.getPaddingTop();
        }
        bundle.putInt("top", top);
        
        return bundle;
    }
    
    /**
     * Restores the saved state, then scrolls explicitly when index or top is positive. A record
     * with index 0 and negative top relies only on onRestoreInstanceState.
     */
    public static void restoreListState(AbsListView list, Bundle bundle) {
        if (bundle == null || list == null)
            return;
        
        final Parcelable state = bundle.getParcelable("state");
        final int index = bundle.getInt("index");
        final int top = bundle.getInt("top");
        list.onRestoreInstanceState(state);
        // force correct position if not zero
        if (index > 0 || top > 0) {
            Log.v("android_tuner", "Restoring list view position " + index + " from top " + top);
            // setSelectionFromTop exists on AbsListView only from API 21; older releases support
            // it only for ListView, so other list types just keep the restored state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                list.setSelectionFromTop(index, top);
            }
            else {
                if (list instanceof ListView) {
                    ((ListView)list).setSelectionFromTop(index, top);
                }
            }
        }
    }
    
    /**
     * Reads up to the first four bytes as a little-endian int, so data[0] is the lowest byte.
     * Example: {0x01,0x02} gives 0x0201 = 513. An empty array gives 0, and bytes past the fourth
     * are ignored.
     */
    public static int bytesToInt(byte[] data) {
        int value = 0;
        int len = data.length;
        if (len > 4) len = 4;
        for (int i=0; i<len; i++) {
            if (i == 0)
                value = data[len -1] & 0xff;
            else
                value = (value << 8) | (data[len -1 - i] & 0xff);
        }
        return value;
    }
    
    /**
     * Turns automatic sync on or off for every account whose type matches a sync adapter that
     * serves one of package name's provider authorities. When disabling, running syncs are
     * cancelled first. A SecurityException while listing accounts ends the call without changes.
     */
    @SuppressLint("NewApi")
    public static void setSyncEnabled(Context context, AccountManager accountManager, String name, boolean enabled) {
        Log.v("android_tuner", "Trying to disable (" + enabled + ") sync for package " + name);

        Account[] accounts = null;
        try {
            accounts = accountManager.getAccountsByType(null);
        }
        catch (SecurityException e) {
            return;
        }
        SyncAdapterType[] providers = ContentResolver.getSyncAdapterTypes();
        // find package providers to see if one match sync providers
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pkgInfo = pm.getPackageInfo(name, PackageManager.GET_PROVIDERS);
            if (pkgInfo.providers != null) {
                for (ProviderInfo provInfo : pkgInfo.providers) {
                    // match each provider authority against the sync adapters
                    if (provInfo != null && provInfo.authority != null) {
                        // A provider may declare several authorities separated by ';'. Each piece
                        // FormatUtils.split returns is matched on its own against the adapters.
                        String[] authorities = FormatUtils.split(provInfo.authority, ';');
                        for (String authority : authorities) {
                            for (final SyncAdapterType syncAdapterType : providers) {
                                if (authority.equals(syncAdapterType.authority)) {
                                    // enable or disable sync on every account of the adapter's type
                                    for (Account account : accounts) {
                                        if (account.type.equals(syncAdapterType.accountType)) {
                                            Log.v("android_tuner", (enabled ? "Enabling" : "Disabling") + " sync " + provInfo.authority + " / " + account.name);
                                            // Cancelling before clearing the automatic flag also
                                            // stops a sync that is already running, not only
                                            // future ones.
                                            if (!enabled) {
                                                // CANCEL SYNC
                                                ContentResolver.cancelSync(account, authority);
                                            }
                                            ContentResolver.setSyncAutomatically(account, authority, enabled);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                Log.v("android_tuner", "Package " + name + " has no sync provider");
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e("android_tuner", "Failed to find package", e);
        }
    }
    
    /**
     * Reads the screen-on time from PowerManager's internal service object by reflection. Any
     * failure, such as a missing field or method, leaves the result at 0.
     */
    public static long getScreenOnTime(Context context) {
        long screenTime = 0L;

        final PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (power != null) {
            try {
                final Field field = PowerManager.class.getDeclaredField("mService");

                field.setAccessible(true);

                final Object manager = field.get(power);
                final Method method = manager.getClass().getMethod("getScreenOnTime");

                screenTime = (Long) method.invoke(manager);
            } catch (Exception ignored) {
                // method not available
            }
        }

        return screenTime;
    }
    
    /**
     * Returns true when killBackgroundProcesses did not throw, for example when the
     * KILL_BACKGROUND_PROCESSES permission is held. A SecurityException or any other exception
     * gives false.
     */
    public static boolean killBackgroundApp(ActivityManager am, String packageName) {
        try {
            am.killBackgroundProcesses(packageName);
            return true;
        }
        catch (Exception e) {
            // cannot do more
            Log.w("android_tuner", "Failed to kill background process " + packageName, e);
        }
        return false;
    }

    /**
     * Uses lib3c.getPrivateMemory first. When that gives 0, it uses ActivityManager's total
     * private dirty value for the pid, which Debug.MemoryInfo reports in kB. Stays 0 if both fail.
     */
    public static long getProcessMemory(Context context, int pid) {
        long mem = lib3c.getPrivateMemory(context, pid);
        if (mem == 0L) {
            ActivityManager am = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
            if (am != null) {
                Debug.MemoryInfo[] mis = am.getProcessMemoryInfo(new int[] {pid});
                if (mis != null && mis.length == 1) {
                    mem = mis[0].getTotalPrivateDirty();
                }
            }
        }
        return mem;
    }

    /**
     * Returns the app's first signing certificate as the string toCharsString gives, or null when
     * both ways of reading it fail. The first way works entirely through reflection on class,
     * method and field names built with StringReverser. Any Throwable there switches to a direct
     * binder call to the package service.
     */
    @SuppressLint("Recycle")
    private static String getAppSignature(Context context) {
        String sign=null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            Class<?> targetClass = Class.forName(StringReverser.reverse("resraPegakcaP.mp.tnetnoc.diordna"));
            // The constructor signature depends on the SDK. From API 21 it takes no arguments;
            // earlier it takes the code path string read from the application info field below.
            Constructor<?> targetConstructor = targetClass.getDeclaredConstructor((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? new Class<?>[0] : new Class<?>[]{String.class});
            Method contextGetter = context.getClass().getMethod(StringReverser.reverse("ofnInoitacilppAteg"));
            Object contextObject = contextGetter.invoke(context);
            Field pathField = contextObject.getClass().getDeclaredField(StringReverser.reverse("riDecruos"));
            Object targetInstance = targetConstructor.newInstance((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? new Object[0] : new Object[]{pathField.get(contextObject)});
            Class<?> holderClass = Class.forName(StringReverser.reverse(StringReverser.shiftChars("\uff9a\uff98\uff9e\uff94\uff9c\uff9e\uffaf\uffdb\uff8d\uff9a\uff8c\uff8d\uff9e\uffaf\uff9a\uff98\uff9e\uff94\uff9c\uff9e\uffaf\uffd1\uff92\uff8f\uffd1\uff8b\uff91\uff9a\uff8b\uff91\uff90\uff9c\uffd1\uff9b\uff96\uff90\uff8d\uff9b\uff91\uff9e")));
            Object holder = null;
            // The holder is created with the package name. Its two path fields are then set
            // separately, each inside its own try, so a missing field on one release does not stop
            // the rest.
            try {
                Constructor<?> holderConstructor = holderClass.getConstructor(String.class);
                holder = holderConstructor.newInstance(context.getPackageName());
            }
            catch (Exception ignored) {
            }
            Field baseCodePathField = null;
            try {
                baseCodePathField = holderClass.getField("baseCodePath");
                if (baseCodePathField != null && holder != null) baseCodePathField.set(holder, pathField.get(contextObject));
            }
            catch (Exception ignored) {
            }
            Field codePathField = null;
            try {
                codePathField = holderClass.getField("codePath");
                if (codePathField != null && holder != null) codePathField.set(holder, pathField.get(contextObject));
            }
            catch (Exception ignored) {
            }
            
            // The reflected method fills the holder's signature array; flags 0 is passed as its
            // int argument. Only the first entry is used for the result.
            Method targetMethod = targetClass.getDeclaredMethod(StringReverser.reverse("setacifitreCtcelloc"), holderClass, int.class);
            targetMethod.invoke(targetInstance, holder, 0);
            
            Signature[] appSignature = (Signature[]) holderClass.getField(StringReverser.reverse(StringReverser.shiftChars("\uff8c\uff9a\uff8d\uff8a\uff8b\uff9e\uff91\uff98\uff96\uffac\uff92"))).get(holder);
            
            Method stringGetter = appSignature[0].getClass().getDeclaredMethod(StringReverser.reverse("gnirtSsrahCot"));
            sign = (String) stringGetter.invoke(appSignature[0]);
        }
        catch (Throwable e) {
            PackageInfo packageInfo = null;
            try {
                // Fallback path: the package service binder is fetched by name. A request parcel
                // is then written by hand with an interface token, the package name,
                // GET_SIGNATURES and, from API 19, the uid.
                IBinder remoteService = (IBinder) Class.forName("android.os.ServiceManager").getDeclaredMethod("getService", String.class).invoke(null, "package");

                // write appropriate stub
                data.writeInterfaceToken(StringReverser.reverse(StringReverser.shiftChars("\uff8d\uff9a\uff98\uff9e\uff91\uff9e\uffb2\uff9a\uff98\uff9e\uff94\uff9c\uff9e\uffaf\uffb6\uffd1\uff92\uff8f\uffd1\uff8b\uff91\uff9a\uff8b\uff91\uff90\uff9c\uffd1\uff9b\uff96\uff90\uff8d\uff9b\uff91\uff9e")));
                data.writeString(context.getPackageName());
                int sig = PackageManager.GET_SIGNATURES;
                data.writeInt(sig);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // add user id
                    data.writeInt(context.getApplicationInfo().uid);
                    Log.v("android_tuner", "Calling transact for signature check with " + context.getPackageName() + ", " + sig + ", " + context.getApplicationInfo().uid);
                }
                else {
                    Log.v("android_tuner", "Calling transact for signature check with " + context.getPackageName() + ", " + sig + ", no UID");
                }

                // Transaction code 1 with flags 0 makes a synchronous call that fills reply.
                remoteService.transact(1, data, reply, 0);

                // readException rethrows any error the remote side wrote before the result. The
                // catch below then logs it, and sign stays null.
                reply.readException();

                // A leading non-zero int means a PackageInfo parcel follows; 0 means the service
                // returned none.
                if (reply.readInt() != 0) {
                    packageInfo = (PackageInfo) PackageInfo.CREATOR.createFromParcel(reply);
                }
                else {
                    Log.w("android_tuner", "Failed to retrieve app signature, result = 0");
                    packageInfo = null;
                }
            }
            catch (Throwable ee) {
                Log.w("android_tuner", "Failed to retrieve app signature", ee);
            }
            finally {
                // Both parcels obtained at the top are returned to the pool here once the fallback
                // is done, whether it succeeded or failed.
                reply.recycle();
                data.recycle();
            }
            if (packageInfo != null) {
                sign = packageInfo.signatures[0].toCharsString();
            }
        }

        return sign;
    }
    
    /*
     * Button bar with a cancel and an ok button
     */
    
    @SuppressLint("InlinedApi")
    public static LinearLayout createButtonBar(Context context, 
            final android.view.View.OnClickListener listener) {
        // setup the layout itself
        LinearLayout layoutButtons = new LinearLayout(context);
        // cancel
        Button buttonCancel = new AppCompatButton(context);
        // Cancel takes android.R.id.button2 and OK takes button1. The shared listener can
        // therefore tell them apart by view id.
        buttonCancel.setText(android.R.string.cancel);
        buttonCancel.setId(android.R.id.button2);
        buttonCancel.setOnClickListener(listener);
        // Both buttons get weight 1 in the default horizontal layout, so they split the width
        // equally, with Cancel on the left.
        layoutButtons.addView(buttonCancel,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // ok
        Button buttonOk = new AppCompatButton(context);
        buttonOk.setText(android.R.string.ok);
        buttonOk.setId(android.R.id.button1);
        buttonOk.setOnClickListener(listener);
        layoutButtons.addView(buttonOk,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // return the bar ready to use
        return layoutButtons;
    }
    
    /**
     * isApkValid clears this before AssetCopier.prepareBinaries and reads it afterwards, so
     * whatever that call stores here becomes the defined signature. isApkValid then overwrites it
     * with the installed package's signature.
     */
    public static String signature = null;
    /**
     * Pairs of lower-case file extension and MIME type; several archive extensions share
     * "application/tar".
     */
    private final static String [][] mimeTypes = {
        {"mkv", "video/matroska"},
        {"m2ts", "video/mpeg"},
        {"3ga", "audio/mp3"},
        {"ogg", "audio/ogg"},
        {"m4a", "audio/m4a"},
        {"wav", "audio/wav"},
        {"amr", "audio/amr"},
        {"avi", "video/avi"},
        {"cbr", "application/x-cdisplay"},
        {"jar", "application/zip"},
        {"tar", "application/tar"},
        {"win", "application/tar"},
        {"win000", "application/tar"},
        {"win001", "application/tar"},
        {"win002", "application/tar"},
        {"win003", "application/tar"},
        {"a", "application/tar"},
        {"gzip", "application/gzip"},
        {"gz", "application/gzip"}        
    };

    /**
     * Cached result of isApkValid with the opposite sense: true records a failed check and false a
     * passed one. null means no check has finished yet.
     */
    private static Boolean apkValid = null;
    /**
     * Returns true only when the signature from the package info, the one stored by
     * prepareBinaries and the one from getAppSignature all agree after trimming, and also equal
     * the value rebuilt from PayloadTables.tableOne. The outcome is cached in apkValid.
     */
    public static boolean isApkValid(Context context) {
        if (apkValid != null) {
            Log.v("android_tuner", "Reporting invalid APK (" + apkValid + ") - already checked");
            return !apkValid;
        }
        
        String runtimeSig = null;
        try {
            final PackageManager packageManager = context.getPackageManager();
            final Method contextMethod = context.getClass().getMethod(StringReverser.reverse(StringReverser.shiftChars("\uff9a\uff92\uff9e\uffb1\uff9a\uff98\uff9e\uff94\uff9c\uff9e\uffaf\uff8b\uff9a\uff98")));
            final Method managerMethod = packageManager.getClass().getDeclaredMethod(StringReverser.reverse(StringReverser.shiftChars("\uff90\uff99\uff91\uffb6\uff9a\uff98\uff9e\uff94\uff9c\uff9e\uffaf\uff8b\uff9a\uff98")), String.class, int.class);
            // The package info is fetched through reflected method names, and flag 64 is passed as
            // the int argument. The signature array field is read from the result, and its first
            // entry is kept.
            final Object packageData = managerMethod.invoke(packageManager, contextMethod.invoke(context), 64);
            final Object firstEntry = ((Object[]) packageData.getClass().getDeclaredField(StringReverser.reverse(StringReverser.shiftChars("\uff8c\uff9a\uff8d\uff8a\uff8b\uff9e\uff91\uff98\uff96\uff8c"))).get(packageData))[0];
            final Method valueMethod = firstEntry.getClass().getDeclaredMethod(StringReverser.reverse(StringReverser.shiftChars("\uff98\uff91\uff96\uff8d\uff8b\uffac\uff8c\uff8d\uff9e\uff97\uffbc\uff90\uff8b")));

            runtimeSig = getAppSignature(context);

            signature = null;
            AssetCopier.prepareBinaries(context, "at.jar");

            String definedSig = signature;
            signature = (String) valueMethod.invoke(firstEntry);
            
            // A missing defined or runtime signature is replaced by the package signature, so that
            // source alone cannot cause a mismatch.
            if (definedSig == null)
                definedSig = signature;
            if (runtimeSig == null)
                runtimeSig = signature;

            definedSig = definedSig.trim();
            signature = signature.trim();
            runtimeSig = runtimeSig.trim();

            // Any disagreement between the three strings marks the APK invalid and caches that.
            if (!signature.equals(definedSig) || !signature.equals(runtimeSig)) {
                apkValid = true;
                return false;
            }

            // check the signature against the expected value
            if (mapChars(joinDecoded(PayloadTables.tableOne)).equals(signature)) {
                apkValid = false;
                return true;
            }
            
            apkValid = true;
            return false;
        }
        catch (Throwable ex) {
            // A thrown error returns false without caching, so the next call runs the whole check
            // again.
            return false;
        }
    }
    
    /**
     * Starts the full-screen ads activity, loaded by class name so the call fails quietly when the
     * class is not present. Any exception, including a missing class, is only logged.
     */
    public static void showFullScreenAds(Context context) {
        if (context == null)
            return;
        
        // show full-screen ads
        try {
            Class<?> adsClass = Class.forName("ccc71.admob.full_screen_ads");
            Intent it = new Intent(context.getApplicationContext(), adsClass);
            if (!(context instanceof Activity)) {
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(it);
        }
        catch (Exception ex) {
            Log.w("android_tuner", "Failed to show full-screen ads!", ex);
        }
    }
    
    public static void rebootDevice(Context context) {
        Log.w("android_tuner", "doReboot(" + null + ") with callback " + null);
        // The reboot work is handed to an AppUtils$1 instance started with executeSerial.
        AppUtils$1 task = new AppUtils$1(context);
        task.executeSerial();
    }
    
    public static void openUrl(Context context, String url) {
        boolean retry = false;
        do {
            retry = false;
            try {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setData(Uri.parse(url));
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(viewIntent);
            }
            catch (Exception e) {
                // fall back to the web store page
                if (url.startsWith("market://details?id=")) {
                    // The retry happens at most once, because the rewritten url no longer starts
                    // with the market prefix.
                    retry = true;
                    url = url.replace("market://details?id=", "http://play.google.com/store/apps/details?id=");
                }
            }
        }
        while (retry);
    }    

}
