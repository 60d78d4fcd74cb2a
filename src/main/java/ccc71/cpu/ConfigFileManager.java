/*
 * Keeps a line-based list of entries, each a bare name or name:value, in a config file whose path
 * comes from at_xposed_helpers.getXposedConfig, and mirrors it to copies under the android package
 * and under each named package. updateEntries and removeEntries merge changes into the current
 * lines and hand the result to writeEntries. writeEntries writes and copies the file, sets modes
 * and owners through lib3c, runs restorecon through RootShell on KitKat and later, and checks the
 * write by re-reading the line count. A successful write, or a removal with no file present, ends
 * with at_booter_service.refresh.
 */
package ccc71.cpu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import ccc71.appinfo.PackageUtils;
import ccc71.at.services.at_activity_service;
import ccc71.at.services.at_booter_service;
import ccc71.at.xposed.at_xposed_helpers;
import ccc71.base3.PermissionCallback;
import ccc71.colorpicker.YesNoDialog;
import app.filesystem.FileEntries;
import app.filesystem.FileInfo;
import ccc71.lib.lib3c;
import ccc71.pmw2.R;
import app.support.SettingsReader;
import app.support.StorageHelper;

import java.io.File;
import java.util.ArrayList;

public final class ConfigFileManager
{
    private Context context;
    private String header = null;
    public String configPath;
    private String fileName;
    private static boolean enabled = false;
    
	/**
	 * Calls back only when the static enabled flag is set; otherwise the caller hears nothing.
	 */
	public static void notifyEnabled(PermissionCallback caller)
	{
		if (enabled)
			caller.onResult(enabled);
	}
	
    /**
     * Returns true when isXposedEnabled reports 7 or more, or 0 (after creating an
     * at_activity_service); 1 shows the enable warning and any other value below 7 the reboot
     * warning, both returning false.
     */
    @SuppressLint("StringFormatInvalid")
	public static boolean checkXposed(Activity activity) {
    	if (at_xposed_helpers.isXposedEnabled() < 7) {
    		if (at_xposed_helpers.isXposedEnabled() == 0) {
				new at_activity_service();
				return true;
    		}
    		else {
    			int resId = -1;
    			if (at_xposed_helpers.isXposedEnabled() == 1)
    				resId = R.string.text_enable_xposed_warning;
    			else
    				resId = R.string.text_reboot_xposed_warning;
    			new YesNoDialog(activity, -1, activity.getString(resId, activity.getString(R.string.app_name)), null, false, false);
    		}
    		return false;
    	}
		return true;
    }
    
    /**
     * True if either of two package names resolves through getApplicationInfo2.
     */
    public final boolean isInstallerInstalled() {
    	return PackageUtils.getApplicationInfo2(context, "de.robv.android.xposed.installer") != null ||
    			PackageUtils.getApplicationInfo2(context, "pro.burgerz.wsm.manager") != null;
    }

    /**
     * Stores the application context so the manager keeps no reference to the caller's Activity;
     * fileName, the last path part of configPath, names the copies placed in other packages'
     * config locations.
     */
    public ConfigFileManager(Context context, String name) {
    	this.context = context.getApplicationContext();
    	configPath = at_xposed_helpers.getXposedConfig(context, null, name);
    	fileName = new File(configPath).getName();
    }
    
	/**
	 * Null and empty entries are skipped and not counted, e.g. a, null, empty, b:1 writes two
	 * lines and expects count 2; with nothing to write the file is deleted instead. Returns
	 * whether re-reading configPath gives exactly count lines, plus one for a header.
	 */
	private boolean writeEntries(String[] entries) {
    	boolean ret = true;
		
		StringBuilder sb = new StringBuilder();
		int count = 0;
		for (String entry : entries) {
			if (entry != null && entry.length() != 0) {
				sb.append(entry).append("\n");
				count++;
			}
		}
		if (header != null)
			sb.insert(0, header + "\n");
		if (sb.length() != 0) {
			int uid = context.getApplicationInfo().uid;
			//write our config file
			lib3c.writeTextFile(context, sb.toString(), configPath);
			// The main file gets mode 666 and this app's uid; the copy below is owned by uid 1000
			// instead.
			lib3c.chmod(context, true, false, "666", configPath);
			lib3c.chown(context, true, false, uid, uid, configPath);
			
			
			String xposedConfig = at_xposed_helpers.getXposedConfig(context, "android", fileName);
			//copy to the android package's config location
			lib3c.copyFile(context, false, configPath, xposedConfig);
			lib3c.chmod(context, true, false, "666", xposedConfig);
			lib3c.chown(context, true, false, 1000, 1000, xposedConfig);
			
			// restorecon reapplies the SELinux file context to each path; prepareRoot is called
			// before every RootShell.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				lib3c.prepareRoot();
				new RootShell(context, "restorecon " + configPath, true).setListener(RootShell.defaultListener);
				lib3c.prepareRoot();
				new RootShell(context, "restorecon " + xposedConfig, true).setListener(RootShell.defaultListener);
			}
		}
		else {
			lib3c.deleteFile(context, false, configPath);
		}
			
		
		//test written entries
		String[] lines = SettingsReader.readLines(configPath);
		ret = (lines.length == count + (header != null?1:0));
		
		if (ret) {
			at_booter_service.refresh(context, false);
		}
		
		return ret;
    }

    
	/**
	 * First writes each package's own file, holding only the optional header and the entry or
	 * entry:value, creating its directory with mode 777 when missing; ownership is set only when
	 * the package is installed, since uid stays 0 otherwise. Then merges into the main file
	 * through writeEntries.
	 */
	@SuppressLint("SdCardPath")
	public final boolean updateEntries(String[] entries, String value) {
		for (String entry : entries) {
			ApplicationInfo appInfo = PackageUtils.getApplicationInfo2(context, entry);
			int uid = 0;
			if (appInfo != null) {
				uid = appInfo.uid;
			}
			FileInfo finfo = FileEntries.fromPath(at_xposed_helpers.getXposedConfig(context, entry, null));
			if (!finfo.exists()) {
				lib3c.makeDirectory(context, finfo.getPath());
				lib3c.chmod(context, true, false, "777", finfo.getPath());
				if (uid != 0) {
					lib3c.chown(context, true, false, uid, uid, finfo.getPath());
				}
			}
			String xposedConfig = at_xposed_helpers.getXposedConfig(context, entry, fileName);
			lib3c.writeTextFile(context, (header != null?header + "\n":"") + (value != null?entry + ":" + value:entry), xposedConfig);
			lib3c.chmod(context, true, false, "666", xposedConfig);
			if (uid != 0) {
				lib3c.chown(context, true, false, uid, uid, xposedConfig);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				lib3c.prepareRoot();
				new RootShell(context, "restorecon " + StorageHelper.shellEscape(xposedConfig), true).setListener(RootShell.defaultListener);
			}
		}
		
		String[] lines = SettingsReader.readLines(configPath);
		int lineCount = lines.length;
		int newCount = entries.length;
		
		ArrayList<String> newEntries = new ArrayList<String>(lineCount + newCount + 1);
		for (String entry : entries) {
			// Matching on the entry plus a colon keeps pkg.a from matching a line such as
			// pkg.ab:1.
			String match = (value != null?entry + ":":entry);
			boolean found = false;
			int start = (header != null?1:0);
			for (int i = start; i < lineCount; i++) {
				if (lines[i] != null) {
					// With a value only the first old line for the entry is dropped and found
					// stays false, so entry:value is always re-added; e.g. lines pkg.a:1 and pkg.b
					// updated with pkg.a and value 2 give pkg.a:2 then pkg.b.
					if (value != null) {
						//old line is dropped, the new value is added below
						if (lines[i].startsWith(match) || lines[i].equals(entry)) {
							lines[i] = null;
							break;
						}
					}
					else if (lines[i].equals(match)) {
						// Without a value an exact existing line is kept in place, so the entry is
						// not added twice.
						found = true;
						break;
					}
				}
			}
			if (!found) {
				if (value != null)
					newEntries.add(match + value);
				else
					newEntries.add(match);
			}
		}
		// New entries come first, then the surviving old lines in their original order.
		int start = (header != null?1:0); //skip header
		for (int i = start; i < lineCount; i++)
			if (lines[i] != null)
				newEntries.add(lines[i]);
		
		return writeEntries(newEntries.toArray(new String[newEntries.size()]));
    }
    
    /**
     * Deletes each package's own copy first. Unlike updateEntries, every matching line is cleared,
     * not just the first. If the main file is missing there is nothing to rewrite, so it only
     * refreshes and returns true.
     */
    @SuppressLint("SdCardPath")
    public final boolean removeEntries(String[] entries) {
    	//remove per-package config files
    	for (String entry : entries) {
    		lib3c.deleteFile(context, false, at_xposed_helpers.getXposedConfig(context, entry, fileName));
    	}
    	FileInfo finfo = FileEntries.fromPath(configPath);
    	if (finfo.exists()) {
    		String[] lines = SettingsReader.readLines(finfo.getPath());
    		int lineCount = lines.length;
    		int start = (header != null?1:0);
    		if (header != null)
    			lines[0] = null; //we will add this back in
    		for (String entry : entries) {
    			String match = entry + ":";
    			for (int i = start; i < lineCount; i++)
    				if (lines[i] != null && (lines[i].startsWith(match) || lines[i].equals(entry)))
    					lines[i] = null;
    		}
            return writeEntries(lines);
    	}
    	at_booter_service.refresh(context, false);
    	return true;
    }
}
