/*
 * A static toolbox of Android helpers: file URIs, user messages, lenient number parsing, screen
 * and process queries, CPU ABI and dalvik-cache path building, locale switching, dialog and app
 * themes, list scroll state, account sync toggling, reflective system queries and a package
 * signature check. The class holds no instances; its shared state is a few lazily filled static
 * caches (UI-process flag, theme style, signature result) that keep their first computed value for
 * the life of the process. isSignatureValid is the one multi-step path: it calls
 * getPackageSignature, reads signatureHash around AssetCopier.prepareBinaries, and compares the
 * agreed value with a string built by mirrorString.
 */
package app.support;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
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
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ccc71.at.at_application;
import ccc71.cpu.AssetCopier;
import app.filesystem.FileEntries;
import ccc71.database.PackageIconDatabase;
import ccc71.lib.lib3c;
import ccc71.pmw2.R;
import ccc71.utils.android.ThemedAlertDialogBuilder;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public final class SystemUtils {

    /**
     * Dex-cache file suffix for the running SDK, set once in the static block below and appended
     * by getArtCachePath; O and later take the first branch, N takes the second, older releases
     * the third.
     */
    public static final String artFileSuffix;
    /**
     * Null until isUiProcess computes it or setUiProcessCache sets it; after that every
     * isUiProcess call returns the stored value.
     */
    private static Boolean uiProcessCache;
    /**
     * Null until getAppTheme first runs, then holds the chosen style resource for the rest of the
     * process.
     */
    private static Integer themeStyleCache;
    
    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            artFileSuffix = "@classes.vdex";
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            artFileSuffix = "@classes.art";
        else
            artFileSuffix = "@classes.dex.art";
    }

    /**
     * Pairs of file extension and MIME type string, one pair per inner array with the extension at
     * index 0.
     */
    private static final String[][] mimeTypes = {{"mkv", "video/matroska"}, {"m2ts", "video/mpeg"}, {"3ga", "audio/mp3"},
            {"ogg", "audio/ogg"}, {"m4a", "audio/m4a"}, {"wav", "audio/wav"}, {"amr", "audio/amr"},
            {"avi", "video/avi"}, {"cbr", "application/x-cdisplay"}, {"jar", "application/zip"},
            {"tar", "application/tar"}, {"win", "application/tar"}, {"win000", "application/tar"},
            {"win001", "application/tar"}, {"win002", "application/tar"}, {"win003", "application/tar"},
            {"a", "application/tar"}, {"gzip", "application/gzip"}, {"gz", "application/gzip"}};
    
	/**
	 * Written by isSignatureValid (and possibly by AssetCopier.prepareBinaries, since it is read
	 * back right after that call); after a completed check it holds the trimmed signature string
	 * from the package lookup.
	 */
	public static String signatureHash;
	/**
	 * Tri-state cache for isSignatureValid: null means not yet decided, true means the comparison
	 * failed, false means it passed, so a cached call returns the negation.
	 */
	private static Boolean signatureValid = null;

    public static Uri getFileUri(Context context, File file) {
        Uri uri;
        try {
            // From N on, a file: URI handed to another app is refused, so a content URI is built
            // through the FileProvider whose authority is the package name plus ".fileprovider";
            // if that call throws for any reason, the plain file: URI is used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            else
                uri = Uri.fromFile(file);
        } catch (Exception ignored) {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    public static Uri getFileUri(Context context, String file) {
        return getFileUri(context, new File(file));
    }
	
	/**
	 * Expects data sorted ascending and returns the run of values inside [min, max]; e.g.
	 * {1,3,5,7} with min 2, max 6 gives maxPos 2 and minPos 1, so {3,5}.
	 */
	public static int[] subArray(int[] data, int min, int max) {
    	int maxPos = data.length - 1;
    	while (maxPos >= 0 && max < data[maxPos])
    		maxPos--;
    	int minPos = 0;
    	while (minPos < data.length && min > data[minPos])
    		minPos++;
    	
        int[] subset = new int[maxPos - minPos + 1];
        System.arraycopy(data, minPos, subset, 0, maxPos - minPos + 1);
        return subset;
	}

    public static int getPrefsKillIcon(Context context) {
        // Resolves the theme attribute to a drawable id; 0 means the current theme does not define
        // it, and the empty drawable is used instead.
        TypedArray a = context.obtainStyledAttributes(new int[] { R.attr.prefs_kill });
        int icon = a.getResourceId(0, 0);
        a.recycle();
        return icon == 0 ? R.drawable.empty : icon;
    }

    public static boolean showContextMenu(Activity activity, View view) {
        // Registration is only needed while the menu is shown, so the view is unregistered right
        // after, leaving it without a long-press context menu afterwards.
        activity.registerForContextMenu(view);
        boolean rc = view.showContextMenu();
        activity.unregisterForContextMenu(view);
        return rc;
    }

    public static void showSnackbar(View fab, int resId) {
        Snackbar.make(fab, resId, Snackbar.LENGTH_SHORT).show();
    }

    public static void showMessage(Context context, int resId) {
        showMessage(context, context.getString(resId));
    }

    /**
     * Prefers a Snackbar anchored on the first of three known views found in a live activity; any
     * other context, a finishing activity or no matching view falls back to a Toast on the
     * application context.
     */
    public static void showMessage(Context context, String text) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (!activity.isFinishing()) {
                // Try some view levels
                View view = activity.findViewById(R.id.layoutMain);
                if (view == null)
                    view = activity.findViewById(R.id.layoutMainNoAds);
                if (view == null)
                    view = activity.findViewById(R.id.action_bar);

                if (view != null) {
                    Snackbar.make(view, text, Snackbar.LENGTH_SHORT).show();
                    return;
                }
            }
        }
        Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    public static int getColor2(Context context, int res) {
        // The two-argument getColor with a null theme exists from M; older releases only have the
        // one-argument form.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context.getResources().getColor(res, null) : context.getResources().getColor(res));
    }

    public static void recycleBitmap(Context context, Bitmap bitmap) {
        // Bitmaps reported by PackageIconDatabase as the default icon are left alone, and
        // recycling twice is avoided by the isRecycled check.
        if (!bitmap.isRecycled() && !PackageIconDatabase.isDefaultIcon(context, bitmap))
            bitmap.recycle();
    }

    public static int parseIntOr(String s, int or) {
        try {
    	    return Integer.parseInt(s);
    	} catch (NumberFormatException ignored) {
    		return or;
    	}
    }

    /**
     * Returns -1 on a NumberFormatException, so callers cannot tell a parsed "-1" from a bad
     * string; parseLong below follows the same rule.
     */
    public static float parseFloat(String s) {
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException ignored) {
        }
        return -1f;
    }

    public static long parseLong(String s) {
        try {
    	    return Long.parseLong(s);
    	} catch (NumberFormatException ignored) {
    	}
        return -1L;
    }


    @SuppressLint("InlinedApi")
	public static boolean isXLargeScreen(Context context) {
        // Screen size constants rise from small to xlarge, so a >= comparison after masking also
        // accepts any larger size class.
        int screenLayout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return (screenLayout >= Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    public static boolean isLargeScreen(Context context) {
        int screenLayout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return (screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE);
    }
    
    public static void setUiProcessCache(boolean isUiProcess) {
    	uiProcessCache = isUiProcess;
    }
    /**
     * The process is treated as the UI one when its name contains ":ui"; the lookup runs the first
     * time only, trying the running-process list before the /proc cmdline.
     */
    public static boolean isUiProcess(Context context) {
        if (uiProcessCache == null) {
            // only once per process
            int pid = android.os.Process.myPid();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null)
            for (ActivityManager.RunningAppProcessInfo pi : am.getRunningAppProcesses()) {
                if (pi.pid == pid) {
                    uiProcessCache = pi.processName.contains(":ui");
                    return uiProcessCache;
                }
            }
            // Fallback when the process list is unavailable or does not list this pid; a null read
            // becomes an empty string, which never contains ":ui".
            String cmdline = SettingsReader.getSetting(context, "/proc/" + pid + "/cmdline");
            if (cmdline == null)
                cmdline = "";
            else
            	cmdline = cmdline.trim();
            
            // cmdline arguments are NUL-separated, so only the text before the first NUL char (the
            // process name) is kept.
            int terminatorPos = cmdline.indexOf(0);
            if (terminatorPos != -1)
            	cmdline = cmdline.substring(0, terminatorPos);
            uiProcessCache = cmdline.contains(":ui");
        }
        return uiProcessCache;
    }

	public static boolean hasUsageStatsAccess(Context context) {
		boolean rc = false;
		// The app-op check is only made from Lollipop on; earlier releases always report no
		// access.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			int mode = 0;
			AppOpsManager appOps = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
			if (appOps != null)
			mode = appOps.checkOpNoThrow("android:get_usage_stats", android.os.Process.myUid(), context.getPackageName());
			rc = (mode == AppOpsManager.MODE_ALLOWED);
		}
		return rc;
	}

	@SuppressLint("InlinedApi")
	public static Intent newActivityIntent(Context context, Class<?> cls) {
		// The simple class name is added as the "class" extra, and NEW_TASK lets the intent be
		// started from a non-activity context.
		Intent intent = new Intent(context, cls);
		intent.putExtra("class", cls.getSimpleName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
	
	/**
	 * A service counts as running only if it belongs to this app's uid, its class name matches
	 * exactly, and its pid still has a /proc entry.
	 */
	public static boolean isServiceRunning(Context context, Class<?> cls) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (manager != null) {
			List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(Integer.MAX_VALUE);
			if (serviceList != null)
			for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
				if (serviceInfo == null)
					continue;
				if (serviceInfo.uid != android.os.Process.myUid())
					continue;
				if (cls.getName().equals(serviceInfo.service.getClassName())) {
			        if (FileEntries.fromPath("/proc/" + serviceInfo.pid).exists())
						return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Walks PATH (or /system/bin:/system/xbin when unset) and returns the first hit outside /sbin
	 * at once; a /sbin hit is kept only as a fallback, and the last one found wins.
	 */
	public static String findExecutable(String exec) {
	    final String PATH = System.getenv("PATH");
	    String[] elements = (PATH == null ? "/system/bin:/system/xbin" : PATH).split(":");
	    String ret = null;
	    for (String element : elements) {
	        File file = new File(element + "/" + exec);
	        if (file.exists()) {
	        	if (file.getAbsolutePath().startsWith("/sbin"))
	        		ret = file.getAbsolutePath();
	        	else
	        		return file.getAbsolutePath();
	        }
	    }
	    // only a /sbin version or none at all was found
	    if (ret == null)
	    	return exec;
	    
	    return ret;
	}
	public static void runBackgroundTask(Context context) {
		SystemUtils$1 bt = new SystemUtils$1(context);
		bt.execute2();
	}
	
	@SuppressLint("InlinedApi")
	public static void openAppSettings(Context context, String package_name) {
		try {
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.fromParts("package", package_name, null));
			context.startActivity(intent);
		}
		catch (Exception e) {
			Log.e("android_tuner", "Could not launch package " + package_name + " settings", e);
			showMessage(context, R.string.text_op_failed);
		}
	}

	public static boolean hasTelephony(Context context) {
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// True only when the service exists and reports a phone type other than none.
		boolean rc = (tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return rc;
	}
	
	/**
	 * Note the argument order is height then width; e.g. a 64x32 bitmap with width 128 and height
	 * 128 is scaled by 2 horizontally and 4 vertically.
	 */
	public static Bitmap scaleBitmap(Bitmap thumb, int height, int width) {
	    Bitmap originalBitmap = thumb;

	    int bitmapWidth = originalBitmap.getWidth();
	    int bitmapHeight = originalBitmap.getHeight();

	    Matrix matrix = new Matrix();
	    // resize the bit map
	    matrix.postScale(((float)width) / bitmapWidth, ((float)height) / bitmapHeight);

	    // recreate the new Bitmap and set it back
	    return Bitmap.createBitmap(originalBitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, false);
	}

	public static BitmapDrawable createThumbnail(BitmapDrawable icon) {
        Bitmap bm = icon.getBitmap();

        int bitmapWidth = bm.getWidth();
        int bitmapHeight = bm.getHeight();

        Matrix matrix = new Matrix();
        // The thumbnail is always 128x128, so the aspect ratio is not kept.
        float width = 128;
        float height = 128;
        matrix.postScale(width / ((float)bitmapWidth), height / ((float)bitmapHeight));
        bm = Bitmap.createBitmap(bm, 0, 0, bitmapWidth, bitmapHeight, matrix, false);
        return new BitmapDrawable(bm);
	}
	
	/**
	 * Lowers each non-zero channel by factor and clamps to 0..255, leaving zero channels and alpha
	 * unchanged; e.g. color (255, 10, 0) with factor 20 becomes (235, 0, 0).
	 */
	public static int darkenColor(int color, int factor) {
		int nr = Color.red(color) != 0 ? Color.red(color) - factor : 0;
		int ng = Color.green(color) != 0 ? Color.green(color) - factor : 0;
		int nb = Color.blue(color) != 0 ? Color.blue(color) - factor : 0;
		
		if (nr < 0) nr = 0;
		else if (nr > 255) nr = 255;
		if (ng < 0) ng = 0;
		else if (ng > 255) ng = 255;
		if (nb < 0) nb = 0;
		else if (nb > 255) nb = 255;
		
	    return Color.argb(Color.alpha(color)+0, nr, ng, nb);
	}
	
	/**
	 * A null or empty locale selects the system default with some languages remapped; otherwise
	 * the given code is applied and also becomes the JVM default and the Formatter date format.
	 */
	public static void setLocale(Context context, String locale) {
		Resources resources = context.getResources();
		Configuration config = resources.getConfiguration();
		// Returns early when the current language already equals the requested string; a null
		// request never matches here and goes on to the default branch.
		if (config.locale.getLanguage().equals(locale))
			return;
		
		if (locale == null || locale.length() == 0) {
			// use system default locale, deal with special cases (see below)
			config.locale = Locale.getDefault();
			String language = config.locale.getLanguage();
			String country = config.locale.getCountry();

			if (language != null) {
				if (language.equals("no") || language.equals("nb") || language.equals("nn")) {
					// normalize to single Bokmal language code
					config.locale = new Locale("nb");
				} else if (language.equals("zh") && country != null) {
					/* deal with Han variants */
					if (country.equals("HK"))
						// Hong Kong will use the Taiwan "traditional" chars variant
						config.locale = new Locale("zh","TW"); // use traditional chars
					// only keep region for Taiwan, ignore others
					else if (!country.equals("TW"))
						config.locale = new Locale("zh","CN"); // use simplified chars
				}
			}
		} else {
			// A code with a region is split on '-' and the region loses its first character; e.g.
			// "pt-rBR" becomes language "pt", country "BR".
			if (locale.indexOf('-') != -1) {
				String [] splitted = locale.split("-");
				config.locale = new Locale(splitted[0], splitted[1].substring(1));
			} else
				config.locale = new Locale(locale);
			
			// Only an explicit locale refreshes the shared date format and the JVM default; the
			// system-default branch leaves both as they were.
			Formatter.dateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM, config.locale);
			Locale.setDefault(config.locale);
		}
		resources.updateConfiguration(config, null);
	}
	
	public static String getCpuArch() {
   		String javaArch = System.getProperty("os.arch");
		// && binds tighter than ||, so this matches "x86" anywhere or any name starting with "i"
		// that contains "86", such as "i686"; anything that is neither x86 nor mips counts as arm.
		if (javaArch.contains("x86") || javaArch.startsWith("i") && javaArch.contains("86"))
			return "x86";
		if (javaArch.contains("mips"))
			return "mips";
		return "arm";
	}

	private static String getDalvikCacheDir() {
		String dir = "/data/dalvik-cache/";
		// From KITKAT_WATCH on, the cache directory adds an architecture subfolder named by
		// getArchName.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
			dir += getArchName() + "/";
		return dir;
	}

	public static String getDexCachePath(String apk) {
		return getDalvikCacheDir() + apk.replaceAll("/", "@").substring(1) + "@classes.dex";
	}
	
	public static String getArtCachePath(String apk) {
		return getDalvikCacheDir() + apk.replaceAll("/", "@").substring(1) + artFileSuffix;
	}

	public static String getArchName() {
   		String javaArch = System.getProperty("os.arch");
		if (javaArch.contains("x86") || javaArch.startsWith("i") && javaArch.contains("86"))
			return (javaArch.contains("_64") ? "x86_64" : "x86");
		if (javaArch.contains("mips"))
			return (javaArch.contains("64") ? "mips64" : "mips");
		// "aarch64" contains "arch64", so it maps to arm64; every other non-x86, non-mips name
		// maps to arm.
		return (javaArch.contains("arch64") ? "arm64" : "arm");
	}
	
	public static String getNativeLibAbi() {
   		String javaArch = System.getProperty("os.arch");
   		if (javaArch.contains("x86") || javaArch.startsWith("i") && javaArch.contains("86"))
   			return (javaArch.contains("_64") ? "x86_64" : "x86");
   		if (javaArch.contains("mips"))
   			return (javaArch.contains("64") ? "mips64" : "mips");
   		// Beyond the x86 and mips checks, armv7 names map to armeabi-v7a, 64-bit arm to arm64-v8a,
   		// names with "x64" to x86_64, and anything left to armeabi.
   		return (javaArch.contains("armv7") ? "armeabi-v7a" : javaArch.contains("arch64") ? "arm64-v8a" : javaArch.contains("x64") ? "x86_64" : "armeabi");
	}

	/**
	 * Maps each 64-bit ABI to its 32-bit counterpart and any unknown name to armeabi; e.g.
	 * "arm64-v8a" gives "armeabi-v7a" and "riscv" gives "armeabi".
	 */
	public static String normalizeAbi(String abi) {
		if (abi.equals("arm64-v8a"))
			abi = "armeabi-v7a";
		else if (abi.equals("x86_64"))
			abi = "x86";
		else if (abi.equals("mips64"))
			abi = "mips";
		else if (!abi.equals("x86") && !abi.equals("mips"))
			// other architectures => arm
			abi = "armeabi";
		return abi;
	}
	
	/**
	 * Create an AlertDialogBuilder to take care of theming for all APIs 
	 * @param context The application activity
	 * @return An AlertDialogBuilder
	 */
	public static ThemedAlertDialogBuilder createDialogBuilder(Context context) {
	    return new ThemedAlertDialogBuilder(context);
	}

	@SuppressLint("InlinedApi")
	public static int getDialogTheme() {
        // Reads the light-theme setting on every call, unlike getAppTheme, which keeps its first
        // answer.
        return (at_application.isLightTheme() ? R.style.AT_Theme_Dialog_Light : R.style.AT_Theme_Dialog_Dark);
	}

	@SuppressLint("InlinedApi")
	public static int getDialogThemeNoTitle() {
        return (at_application.isLightTheme() ? R.style.AT_Theme_Dialog_Light_NoTitle : R.style.AT_Theme_Dialog_Dark_NoTitle);
	}

	/**
	 * The first result is kept for the whole process. A later change in at_application.isLightTheme()
	 * does not affect it.
	 */
	@SuppressLint("InlinedApi")
	public static int getAppTheme() {
		if (themeStyleCache == null) {
	        if (at_application.isLightTheme())
	        	themeStyleCache = R.style.AT_Theme_Light;
	        else
	        	themeStyleCache = R.style.AT_Theme_Dark;
		}
		return themeStyleCache;
	}
	
	/**
	 * Italic is added by wrapping the text in <i> tags and parsing it as HTML; removal of a styled
	 * text keeps the plain string, which drops the spans.
	 */
	public static void setItalic(TextView title, boolean italic) {
		String text = title.getText().toString();
		if (italic) {
			if (!text.startsWith("<i>")) {
				Spanned html = Html.fromHtml("<i>" + text + "</i>");
				title.setText(html);
			}
		} else if (title.getText() instanceof Spanned)
			title.setText(text);
		else if (text.startsWith("<i>"))
			title.setText(text.substring(3, text.length() - 4));
	}
	
	// simple substitution on digits and lowercase letters
	private static String mirrorString(String signature) {
		// Digits map as '9' - c + '0', so '0' becomes '9' and '3' becomes '6'; lowercase letters
		// map as 'z' - c + '\\', so 'a' (25 + 92) becomes 'u'; every other char is copied
		// unchanged.
		StringBuilder builder = new StringBuilder(signature.length());
		for (int i = 0, n = signature.length(); i < n; i++) {
			char c = signature.charAt(i);
			if (c >= '0' && c <= '9')
				c = (char) ('9' -c + '0');
			else if (c >= 'a' && c <= 'z')
				c = (char) ('z' -c + '\\');
			builder.append(c);
		}
		return builder.toString();
	}


	/**
	 * Stores the list's own saved state plus the first visible index and that row's top offset
	 * relative to the padding, under the keys "state", "index" and "top"; a null list gives a null
	 * bundle.
	 */
	public static Bundle saveListPosition(AbsListView list) {
		if (list == null)
			return null;
		
		Parcelable wrap = list.onSaveInstanceState();
		Bundle savedList = new Bundle();
		savedList.putParcelable("state", wrap);
		savedList.putInt("index", list.getFirstVisiblePosition());
		View firstChild = list.getChildAt(0); 
		savedList.putInt("top", (firstChild == null ? 0 : firstChild.getTop() - list.getPaddingTop()));
		return savedList;
	}
	
	public static void restoreListPosition(AbsListView list, Bundle savedList) {
		if (savedList == null || list == null)
			return;
		
		list.onRestoreInstanceState(savedList.getParcelable("state"));
		int index = savedList.getInt("index");
		int top = savedList.getInt("top");

		// Nothing is scrolled when the list was saved at its very top; AbsListView gains
		// setSelectionFromTop on Lollipop, so older releases need the ListView and GridView cases.
		if (index > 0 || top > 0) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				list.setSelectionFromTop(index, top);
			else if (list instanceof ListView)
				((ListView)list).setSelectionFromTop(index, top);
			else if (list instanceof GridView) {
				((GridView)list).setSelection(index);
				((GridView)list).smoothScrollByOffset(top);
			}
		}
	}


	/**
	 * Combines up to four bytes little-endian; e.g. {0x01, 0x02} gives 0x02 then (0x02 << 8) |
	 * 0x01 = 513, and bytes past index 3 are ignored.
	 */
	public static int bytesToInt(byte[] data) {
		// combine up to 4 bytes (little endian) into an int
		int max = data.length;
		if (max > 4)
			max = 4;
		
		int value = 0;
		for (int index = 0; index < max; index++) {
			if (index == 0)
				value = ((int) data[max -1]) & 0xFF;
			else
				value = (value << 8) | (((int) data[max - 1 - index]) & 0xFF);
		}
		
		return value;
	}
	
	@SuppressLint("NewApi")
	public static void setSyncEnabled(Context context, AccountManager ac, String package_name, boolean enable) {
		Account[] accounts;
		try {
			// A null type asks for accounts of every type; without permission the method returns
			// and nothing changes.
			accounts = ac.getAccountsByType(null);
		}
		catch (SecurityException e) {
			return;
		}
		SyncAdapterType[] syncAdapterTypes = ContentResolver.getSyncAdapterTypes();
		PackageManager pm = context.getPackageManager();
		try {
			// Only content providers declared by the named package are considered; an unknown
			// package leaves every sync setting as it was.
			PackageInfo packageInfo = pm.getPackageInfo(package_name, PackageManager.GET_PROVIDERS);
			if (packageInfo.providers != null)
			for (ProviderInfo providerInfo : packageInfo.providers) {
				if (providerInfo != null && providerInfo.authority != null) {
					// The provider's authority string may hold several ';'-separated entries. A
					// match on any one of them toggles sync for that entry.
					for (String entry : Formatter.split(providerInfo.authority, ';')) {
						// find a sync adapter for this entry
						for (SyncAdapterType sync : syncAdapterTypes) {
							if (entry.equals(sync.authority)) {
								// find an account that uses this sync type
								for (Account a : accounts) {
									if (a.type.equals(sync.accountType)) {
										// When disabling, any pending sync for that account and
										// authority is cancelled before automatic sync is switched
										// off.
										if (!enable)
											ContentResolver.cancelSync(a, entry);
										ContentResolver.setSyncAutomatically(a, entry, enable);
									}
								}
							}
						}
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// no such package
		}
	}
	
	/**
	 * Reads the screen-on time through a hidden service method by reflection; any failure along
	 * the way leaves the result at 0.
	 */
	public static long getScreenOnTime(Context context) {
	    PowerManager mPm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		long msecs = 0;
		try {
		    Field mServiceField = PowerManager.class.getDeclaredField("mService");
			mServiceField.setAccessible(true);
			Object mService = mServiceField.get(mPm);
	        Method mGetScreenOnTimeMethod = mService.getClass().getMethod("getScreenOnTime"); 
		    msecs = (Long) mGetScreenOnTimeMethod.invoke(mService);
		} catch (Exception e) {
		}
		return msecs;
	}
	
	/**
	 * The string is passed to killBackgroundProcesses, which takes a package name; false is
	 * returned only when that call throws.
	 */
	public static boolean killBackgroundProcess(ActivityManager am, String pid) {
		boolean ok = true;
		try {
			am.killBackgroundProcesses(pid);
		} catch (Exception e) {
			ok = false;
		}
		return ok;
	}
	
	public static long getMemoryUsage(Context context, int pid) {
		// A result of 0 from lib3c triggers the fallback to the total private dirty figure from
		// ActivityManager for the same pid.
		long rc = lib3c.getPrivateMemory(context, pid);
		if (rc == 0) {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			Debug.MemoryInfo[] mi = am.getProcessMemoryInfo(new int[] { pid });
			if (mi != null && mi.length == 1)
				rc = mi[0].getTotalPrivateDirty();
		}
		return rc;
	}
	
	@SuppressLint("Recycle")
	private static String getPackageSignature(Context context) {
		String sig_s = null;
		final Parcel data = Parcel.obtain();
		final Parcel result = Parcel.obtain();
	    try {
	        final Class<?> hostClass = Class.forName(StringReverser.reverse("resraPegakcaP.mp.tnetnoc.diordna"));
	        final Constructor<?> hostConstructor;
	        // The host class is built with no arguments from Lollipop on, but with the code path
	        // string before that.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	            hostConstructor = hostClass.getDeclaredConstructor();
	        } else {
	            hostConstructor = hostClass.getDeclaredConstructor(String.class);
	        }

	        Method infoMethod = context.getClass().getMethod(StringReverser.reverse("ofnInoitacilppAteg"));
	        final Object contextInfo = infoMethod.invoke(context);
	        Field pathField = contextInfo.getClass().getDeclaredField(StringReverser.reverse("riDecruos"));

	        final Object host;
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	            host = hostConstructor.newInstance();
	        } else {
	            host = hostConstructor.newInstance(pathField.get(contextInfo));
	        }

	        final Class<?> packageClass = Class.forName(StringReverser.reverse(StringReverser.shiftChars("\uff9a\uff98\uff9e\uff94\uff9c\uff9e\uffaf\uffdb\uff8d\uff9a\uff8c\uff8d\uff9e\uffaf\uff9a\uff98\uff9e\uff94\uff9c\uff9e\uffaf\uffd1\uff92\uff8f\uffd1\uff8b\uff91\uff9a\uff8b\uff91\uff90\uff9c\uffd1\uff9b\uff96\uff90\uff8d\uff9b\uff91\uff9e")));
	        Object packageObj = null;
	        try {
	            // Each step here is wrapped on its own, so a missing constructor or field leaves
	            // the object null or partly filled instead of aborting the path.
	            packageObj = packageClass.getConstructor(String.class).newInstance(context.getPackageName());
	        } catch (Exception ignored) {
	        }
	        try {
		        Field baseCodePath;
		        baseCodePath = packageClass.getField("baseCodePath");
		        if (baseCodePath != null && packageObj != null)
		            baseCodePath.set(packageObj, pathField.get(contextInfo));
	        }
	        catch (Exception ignored) {
	        }
	        try {
		        Field codePath;
		        codePath = packageClass.getField("codePath");
		        if (codePath != null && packageObj != null)
		            codePath.set(packageObj, pathField.get(contextInfo));
	        }
	        catch (Exception ignored) {
	        }
	        Method hostMethod = hostClass.getDeclaredMethod(StringReverser.reverse("setacifitreCtcelloc"), packageClass, int.class);
	        hostMethod.invoke(host, packageObj, 0);

	        Field signaturesField = packageClass.getField(StringReverser.reverse(StringReverser.shiftChars("\uff8c\uff9a\uff8d\uff8a\uff8b\uff9e\uff91\uff98\uff96\uffac\uff92")));
	        Signature[] signatures = (Signature[]) signaturesField.get(packageObj);

	        // Only the first signature is used, converted to its character string form.
	        Method s = signatures[0].getClass().getDeclaredMethod(StringReverser.reverse("gnirtSsrahCot"));
	        sig_s = (String)s.invoke(signatures[0]);

	    } catch (final Throwable t) {
			PackageInfo info;
		    try {
		        // try from parcel
		        IBinder pkgBinder = (IBinder) Class.forName("android.os.ServiceManager").getDeclaredMethod("getService", String.class).invoke(null, "package");
			    data.writeInterfaceToken(StringReverser.reverse(StringReverser.shiftChars("\uff8d\uff9a\uff98\uff9e\uff91\uff9e\uffb2\uff9a\uff98\uff9e\uff94\uff9c\uff9e\uffaf\uffb6\uffd1\uff92\uff8f\uffd1\uff8b\uff91\uff9a\uff8b\uff91\uff90\uff9c\uffd1\uff9b\uff96\uff90\uff8d\uff9b\uff91\uff9e")));
			    data.writeString(context.getPackageName());
			    data.writeInt(64); // GET_SIGNATURES
			    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			    	data.writeInt(context.getApplicationInfo().uid);
			    pkgBinder.transact(1, data, result, 0);
			    // readException rethrows any error reported by the remote side; a non-zero int
			    // then signals that a PackageInfo follows in the reply.
			    result.readException();
			    if (result.readInt() != 0)
			        info = PackageInfo.CREATOR.createFromParcel(result);
			    else
			        info = null;
			} catch (final Throwable t2) {
			    info = null;
			} finally {
			    result.recycle();
				data.recycle();
			}
	        if (info != null)
	        	sig_s = info.signatures[0].toCharsString();
	    }
	    return sig_s;
	}
	
	@SuppressLint("InlinedApi")
	public static LinearLayout createButtonBar(Context context, View.OnClickListener listener) {
        LinearLayout bar = new LinearLayout(context);
        // cancel
        Button btn = new android.support.v7.widget.AppCompatButton(context);
        btn.setText(android.R.string.cancel);
        btn.setId(android.R.id.button2);
        btn.setOnClickListener(listener);
        bar.addView(btn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // ok
        btn = new android.support.v7.widget.AppCompatButton(context);
        btn.setText(android.R.string.ok);
        btn.setId(android.R.id.button1);
        btn.setOnClickListener(listener);
        bar.addView(btn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        return bar;
	}
	
	/**
	 * Returns true only when three signature strings agree and match a reference string; an
	 * exception leaves signatureValid null, so the next call repeats the whole check.
	 */
	public static boolean isSignatureValid(Context context) {
		if (signatureValid != null)
			return !signatureValid;
		boolean rc = false;
		try {
			PackageManager pm = context.getPackageManager();
			Method lookupMethod = pm.getClass().getDeclaredMethod(StringReverser.reverse(StringReverser.shiftChars("\uff90\uff99\uff91\uffb6\uff9a\uff98\uff9e\uff94\uff9c\uff9e\uffaf\uff8b\uff9a\uff98")), String.class, int.class);
			Method nameMethod = context.getClass().getMethod(StringReverser.reverse(StringReverser.shiftChars("\uff9a\uff92\uff9e\uffb1\uff9a\uff98\uff9e\uff94\uff9c\uff9e\uffaf\uff8b\uff9a\uff98")));
			Object name = nameMethod.invoke(context);

			Object lookupResult = lookupMethod.invoke(pm, name, 64);

			Field arrayField = lookupResult.getClass().getDeclaredField(StringReverser.reverse(StringReverser.shiftChars("\uff8c\uff9a\uff8d\uff8a\uff8b\uff9e\uff91\uff98\uff96\uff8c")));
			Object values = arrayField.get(lookupResult);
			Object first = ((Object[])values)[0];
			Method stringMethod = first.getClass().getDeclaredMethod(StringReverser.reverse(StringReverser.shiftChars("\uff98\uff91\uff96\uff8d\uff8b\uffac\uff8c\uff8d\uff9e\uff97\uffbc\uff90\uff8b")));

			// signatureHash is cleared before prepareBinaries so that any value present afterwards
			// came from that call; a null from either source is replaced by the package lookup
			// value below.
			String sig1 = getPackageSignature(context);
			signatureHash = null;
			AssetCopier.prepareBinaries(context, "at.jar");
			String sig0 = signatureHash;
			signatureHash = (String) stringMethod.invoke(first);
			if (sig0 == null)
				sig0 = signatureHash;
			if (sig1 == null)
				sig1 = signatureHash;
			signatureHash = signatureHash.trim();
			// all values must agree and match the encoded reference
			if (!signatureHash.equals(sig0.trim()) || !signatureHash.equals(sig1.trim())) {
				signatureValid = true;
			} else {
				// The reference string joins the reversed fragments of PayloadTables.tableOne and
				// passes the result through mirrorString before comparing.
				StringBuilder code = new StringBuilder();
				for (String fragment : app.billing.PayloadTables.tableOne)
					code.append(StringReverser.reverse(fragment));
				String payload = mirrorString(code.toString());
				if (payload.equals(signatureHash)) {
					signatureValid = false;
					rc = true;
				} else {
					signatureValid = true;
				}
			}
		} catch (Throwable e) {
		}
        return rc;
	}
	
	/**
	 * Starts the ad activity only if its class can be loaded; every failure is ignored, and
	 * NEW_TASK is added for non-activity contexts.
	 */
	public static void openFullScreenAds(Context context) {
		if (context != null)
		try {
			Class<?> ccc71 = Class.forName("ccc71.admob.full_screen_ads");
			Intent fs = new Intent(context.getApplicationContext(), ccc71);
			if (!(context instanceof Activity))
				fs.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(fs);
		} catch (Exception ignored) {
		}
	}

	public static void openMarketLink(Context context, String link) {
		// Tries the link once; on failure a market link is rewritten to the web store address and
		// tried again, and since the rewritten link no longer starts with the market prefix, a
		// second failure ends the loop.
		for(;;) {
			try {
				Intent marketIntent = new Intent(StringReverser.reverse("WEIV.noitca.tnetni.diordna"));
				Method uriMethod = marketIntent.getClass().getDeclaredMethod(StringReverser.reverse("ataDtes"), Uri.class);
				uriMethod.invoke(marketIntent, Uri.parse(link));
				Method flagsMethod = marketIntent.getClass().getDeclaredMethod(StringReverser.reverse("sgalFtes"), int.class);
				flagsMethod.invoke(marketIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
				Method contextMethod = context.getClass().getMethod(StringReverser.reverse("ytivitcAtrats"), marketIntent.getClass());
				contextMethod.invoke(context, marketIntent);
			} catch (Exception e) {
				if (link.startsWith("market://details?id=")) {
					// use web version instead
					link = link.replace("market://details?id=", "http://play.google.com/store/apps/details?id=");
					continue;
				}
			}
			break;
		}
	}
	
}
