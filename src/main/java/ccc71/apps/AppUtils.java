/*
 * Static helpers that classify installed apps from their ApplicationInfo. getApkPath resolves the
 * package file path, and isExternalApp and isOnSdCard build on it to decide whether that file sits
 * outside the internal /data, /system and /vendor trees. isSystemApp combines the system flags
 * with the install location. The nested comparators order ServiceInfo, ProviderInfo and
 * ActivityInfo entries by component name.
 */
package ccc71.apps;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;

import app.filesystem.FileEntries;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;

public final class AppUtils
{
    /**
     * Returns null instead of throwing when the package manager does not know the package.
     */
    public static ApplicationInfo getAppInfo(Context context, String packageName)
    {
    	try {
    		return context.getPackageManager().getApplicationInfo(packageName, 0);
    	} catch (PackageManager.NameNotFoundException e) {
    		return null;
    	}
    }
    
	/**
	 * Prefers publicSourceDir over sourceDir, and a null appInfo yields null.
	 */
	public static String getApkPath(ApplicationInfo appInfo) {
    	if (appInfo == null) return null;
    	
    	String apkFilePath = appInfo.publicSourceDir != null ? appInfo.publicSourceDir : appInfo.sourceDir;
    	if (apkFilePath.endsWith(".zip")) {
    		// Prefer an .apk source dir, else a pkg.apk next to the zip if that file exists
    		if (appInfo.sourceDir != null && appInfo.sourceDir.endsWith(".apk"))
    			return appInfo.sourceDir;
    		// For example /data/app/x/res.zip becomes /data/app/x/pkg.apk, and foo.zip becomes
    		// foo.apk. The new path is returned only if that file exists; otherwise the zip path
    		// is kept.
    		String pkgPath = apkFilePath.replace("res.zip", "pkg.apk").replace(".zip", ".apk");
    		if (FileEntries.get(pkgPath).exists())
    			return pkgPath;
    	}
    	return apkFilePath;
    }
	
    /**
     * Canonicalizes the path so a symbolic link is judged by its target; if that fails, the path
     * is checked as given. Anything not under /data, /system, /vendor or /mnt/asec/ counts as
     * external.
     */
    private static boolean isExternalPath(String path)
    {
    	final File file = new File(path);
    	File resolved = file;
    	try {
    		resolved = file.getCanonicalFile();
    	} catch (IOException e) {}
    	String resolvedPath = resolved.getPath();
    	return !resolvedPath.startsWith("/data") && !resolvedPath.startsWith("/system") && !resolvedPath.startsWith("/vendor") && !resolvedPath.startsWith("/mnt/asec/");
    }
    
    public static boolean isExternalApp(ApplicationInfo appInfo) {
    	String apkFilePath = getApkPath(appInfo);
    	if (apkFilePath == null) return false;
    	
    	return isExternalPath(apkFilePath);
    }
    
    public static boolean isOnSdCard(ApplicationInfo appInfo) {
    	String apkFilePath = getApkPath(appInfo);
    	if (apkFilePath == null) return false;

    	// Paths under /mnt/asec/ count here but not in isExternalApp, so an app stored there is on
    	// the SD card without being external.
    	if (apkFilePath.startsWith("/mnt/asec/"))
    		return true;
    	return isExternalPath(apkFilePath);
    }
    
    private static boolean isVendorApp(ApplicationInfo appInfo)
    {
    	return (appInfo.sourceDir != null) && (appInfo.sourceDir.startsWith("/vendor/app/"));
    }
    
    // Apps flagged as system count as system unless they live under /data or /mnt
    // without being updated system apps; vendor apps always count as system.
    public static boolean isSystemApp(ApplicationInfo appInfo) {
    	// Each flag is tested as a bit mask over appInfo.flags.
    	boolean isSystemApp = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM;
    	boolean isUpdatedApp = (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
    	
    	if (isSystemApp) {
    		// System or updated system app
    		if (isUpdatedApp)
    			return true;
    		if (appInfo.sourceDir != null && appInfo.sourceDir.startsWith("/data")) {
    			if (!isVendorApp(appInfo)) 
    				return false;
    		} else if (appInfo.sourceDir != null && appInfo.sourceDir.startsWith("/mnt")) {
    			if (!isVendorApp(appInfo))
      				return false;
    		}
    		return true;
    	} else if (isVendorApp(appInfo)) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Returns false for a null appInfo.
     */
    public static boolean isUpdatedSystemApp(ApplicationInfo appInfo) {
    	return appInfo != null && (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
    }
    
	/**
	 * Null entries sort before any non-null one, and the rest sort by name with the case-sensitive
	 * String.compareTo. An argument of another type makes the cast throw ClassCastException.
	 */
	public final static class ServiceComparator implements Comparator<Object> {
        @Override
        public final int compare(Object a, Object b) {
        	ServiceInfo service1 = (ServiceInfo)a;
        	ServiceInfo service2 = (ServiceInfo)b;
        	if (service1 == null && service2 == null)
        		return 0;
        	if (service1 == null)
        		return -1;
        	if (service2 == null)
        		return 1;
            return service1.name.compareTo(service2.name);
        }
    }

	/**
	 * Same ordering as ServiceComparator, applied to ProviderInfo entries.
	 */
	public final static class ProviderComparator implements Comparator<Object> {
        @Override
        public final int compare(Object a, Object b) {
        	ProviderInfo provider1 = (ProviderInfo)a;
        	ProviderInfo provider2 = (ProviderInfo)b;
        	if (provider1 == null && provider2 == null)
        		return 0;
        	if (provider1 == null)
        		return -1;
        	if (provider2 == null)
        		return 1;
            return provider1.name.compareTo(provider2.name);
        }
    }

    /**
     * Same ordering as ServiceComparator, applied to ActivityInfo entries.
     */
    public final static class ActivityComparator implements Comparator<Object> {
        @Override
        public final int compare(Object a, Object b) {
        	ActivityInfo activity1 = (ActivityInfo)a;
        	ActivityInfo activity2 = (ActivityInfo)b;
        	if (activity1 == null && activity2 == null)
        		return 0;
        	if (activity1 == null)
        		return -1;
        	if (activity2 == null)
        		return 1;
            return activity1.name.compareTo(activity2.name);
        }
    }
}
