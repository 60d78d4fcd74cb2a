package ccc71.cpu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import ccc71.apps.AppUtils;
import app.filesystem.FileEntries;
import app.filesystem.FileInfo;
import ccc71.at.services.at_activity_service;
import ccc71.at.services.at_booter_service;
import ccc71.at.xposed.at_xposed_helpers;
import ccc71.colorpicker.YesNoDialog;
import ccc71.lib.lib3c;
import ccc71.pmw2.R;
import ccc71.ui.Callback;
import app.support.StorageHelper;
import app.support.SettingsReader;

import java.io.File;
import java.util.ArrayList;

/**
 * Manage Xposed configuration files.
 */
public final class XposedConfig  {
	private static boolean xposedReady;
	/**
	 * Context.
	 */
	private Context context; //NOSONAR
	/**
	 * Config path.
	 */
	public String configPath; //NOSONAR
	/**
	 * Current line prefix or null if none.
	 */
	private String prefixLine = null;
	/**
	 * Configuration file name.
	 */
	private String configName;

	/**
	 * Calls back only if already ready; otherwise nothing happens.
	 */
	public static void notifyXposedReady(Callback ready)
	{
		if(xposedReady) {
			ready.onResult(true);
			return;
		}
	}
	@SuppressLint("StringFormatInvalid")
	public static boolean checkXposedEnabled(Activity activity)
	{
		// Result 0 constructs the activity service and returns true. Results 1-6 show a dialog and
		// return false. Results of 7 or more return true.
		if(at_xposed_helpers.isXposedEnabled() < 7){
			if(at_xposed_helpers.isXposedEnabled() == 0){
				new at_activity_service();
				return true;
			}else {
					new YesNoDialog(activity, -1, activity.getString(at_xposed_helpers.isXposedEnabled()==1?
							R.string.text_enable_xposed_warning:R.string.text_reboot_xposed_warning,  activity.getString(R.string.app_name)),
							null, false, false);
				return false;
			}
		}
		return true;
	}
	public final boolean isXposedInstallerPresent() {
		return AppUtils.getAppInfo(context, "de.robv.android.xposed.installer") != null ||
				AppUtils.getAppInfo(context, "pro.burgerz.wsm.manager") != null;
	}
	/**
	 * Build a new Xposed configuration.
	 * @param context current context
	 * @param name configuration name
	 */
	public XposedConfig(Context context, String name) {
		this.context = context.getApplicationContext();
		this.configPath = at_xposed_helpers.getXposedConfig(context, null, name);
		this.configName = new File(this.configPath).getName();
		Log.v("android_tuner", "Xposed control on path: " + this.configPath);
	}

	/**
	 * Write the configuration lines to the config file.
	 * @param atApps configuration lines, null or empty entries are skipped
	 * @return true if the written file has the expected number of lines.
	 */
	private boolean writeConfig(String [] atApps) {
		// Skips null and empty entries and puts the prefix line first. For example, a prefix plus
		// two apps must read back as three lines.
		StringBuilder prefs = new StringBuilder();
		int atCount = 0;
		for (String app : atApps) {
			if (app != null && app.length() != 0) {
				prefs.append(app).append("\n");
				atCount++;
			}
		}
		if (this.prefixLine != null)
			prefs.insert(0, this.prefixLine + "\n");
		// With no prefix and no entries the file is removed, and the read-back must then return
		// zero lines.
		if (prefs.length() != 0) {
			int uid = context.getApplicationInfo().uid;
			// Recreated rather than overwritten, then made 666 and owned by this app's uid.
			if (lib3c.exists(context, this.configPath)) {
				lib3c.remove(context, false, this.configPath);
			}
			lib3c.writeText(context, prefs.toString(), configPath);
			lib3c.chmod(context, true, false, "666", configPath);
			lib3c.chown(context, true, false, uid, uid, configPath);
			// restorecon resets the SELinux label of the rewritten file. It needs su and API 19 or
			// later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && ShellRunner.suAvailable) {
				lib3c.isAvailable();
				new ShellRunner(context, "restorecon " + configPath, true).runCommand(ShellRunner.defaultTimeout);
			}
			if (ShellRunner.suAvailable) {
				// Copy the configuration for the "android" package as well
				String legacyConfigPath = at_xposed_helpers.getXposedConfig(context, "android", configName);

				lib3c.copy(context, false, configPath, legacyConfigPath);
				lib3c.chmod(context, true, false, "666", legacyConfigPath);
				// The "android" copy is owned by uid 1000, not the app uid.
				lib3c.chown(context, true, false, 1000, 1000, legacyConfigPath);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					lib3c.isAvailable();
					new ShellRunner(context, "restorecon " + legacyConfigPath, true).runCommand(ShellRunner.defaultTimeout);
				}
			}
		} else {
			lib3c.remove(context, false, this.configPath);
		}
		String [] verify = SettingsReader.readLines(configPath);

		boolean equal = true;
		// Only the line count is verified, not the content.
		if (verify.length != atCount + (this.prefixLine != null ? 1 : 0))
			equal = false;
		Log.d("android_tuner", "writeConfig - " + equal + " / " + atCount + " vs " + verify.length);
		
		// Services are notified only when verification passes.
		if (equal) {
			/*
			 * And notify services
			 */
			at_booter_service.update(context, false);
			at_activity_service.reloadSettings();
			at_activity_service.resetActivityManager();
		}
		return equal;
	}
	/**
	 * Add these packages to the profile file.
	 * @param atApps Java package names to add.
	 * @param subProfile Sub-profile name
	 * @return true if the new configuration was written successfully
	 */
	@SuppressLint("SdCardPath")
	public final boolean addPackages(String [] atApps, String subProfile) {
		int numApps;
		// Per-package config files are written only with su.
		if (ShellRunner.suAvailable) {
			for (String at : atApps) {
				int uid = 0;
				ApplicationInfo atApp = AppUtils.getAppInfo(context, at);
				if (atApp != null)
					uid = atApp.uid;
				
				/*
				 * Create profile directory if it doesn't exist
				 */
				FileInfo profileDir = FileEntries.get(at_xposed_helpers.getXposedConfig(context, at, null));
				if (!profileDir.exists()) {
					lib3c.makeDir(context, profileDir.getPath());
					lib3c.chmod(context, true, false, "777", profileDir.getPath());
					// uid 0 means the package was not found, so ownership is left unchanged.
					if (uid != 0)
						lib3c.chown(context, true, false, uid, uid, profileDir.getPath());
				}
				
				/*
				 * Create profile file
				 */
				String xposedConfig = at_xposed_helpers.getXposedConfig(context, at, configName);
				// File content is the optional prefix line, then "pkg" or "pkg:sub". For example,
				// "p" with sub-profile "s" gives "p:s".
				lib3c.writeText(context,
						(this.prefixLine != null ? this.prefixLine + "\n" : "") + (subProfile == null ? at : at + ":" + subProfile),
						xposedConfig
						);
	
				lib3c.chmod(context, true, false, "666", xposedConfig);
				if (uid != 0)
					lib3c.chown(context, true, false, uid, uid, xposedConfig);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					lib3c.isAvailable();
					new ShellRunner(context, "restorecon " + StorageHelper.shellEscape(xposedConfig), true).runCommand(ShellRunner.defaultTimeout);
	
				}
			}
		}
		String[] packages = SettingsReader.readLines(configPath);
		
		int startLine = this.prefixLine != null ? 1 : 0;
		numApps = atApps.length;

		// New entries come first, followed by the surviving old lines.
		ArrayList<String> newProfileContents = new ArrayList<String>(packages.length + 1 + numApps);
		
		/*
		 * Check which packages are already in profile; with a sub-profile the first existing entry is replaced
		 */
		for (String app : atApps) {
			boolean add = true;
			String at = app;
			// With a sub-profile, the first line starting with "pkg:" or equal to "pkg" is dropped
			// and a fresh entry is always added. Without one, an exact match means no new entry is
			// added.
			if (subProfile != null)
				at = at + ":";
			for (int i = startLine; i < packages.length; i++) {
				String pkg = packages[i];
				if (pkg == null) continue;
				if (subProfile == null) {
					if (pkg.equals(at)) {
						add = false;
						break;
					}
				}
				else if (pkg.startsWith(at) || pkg.equals(app)) {
					packages[i] = null; // replaced by the new entry
					break;
				}
			}
			if (add) {
				Log.d("android_tuner", "Adding package " + at);
				if (subProfile != null)
					newProfileContents.add(at + subProfile);
				else newProfileContents.add(at);
			}
		}
		/*
		 * Append other lines to new configuration
		 */
		for (int i = startLine; i < packages.length; i++) {
			String pkg = packages[i];
			if (pkg != null)
				newProfileContents.add(pkg);
		}
		
		return writeConfig(newProfileContents.toArray(new String[newProfileContents.size()]));
	}
	
	/**
	 * Remove Java packages from the profile.
	 * @param atApps Java package names to remove.
	 * @return true if the new configuration was written successfully
	 */
	@SuppressLint("SdCardPath")
	public boolean removePackages(String [] atApps) {
		/*
		 * Delete sub-profiles
		 */
		for (String at : atApps) {
			// Per-package files are deleted whether or not su is available.
			String xposedConfig = at_xposed_helpers.getXposedConfig(context, at, configName);
			lib3c.remove(context, false, xposedConfig);
		}

		boolean equal = true;
	
		/*
		 * Delete from main profile
		 */
		FileInfo profileFile = FileEntries.get(this.configPath);
		if (profileFile.exists()) {
			String [] packages = SettingsReader.readLines(profileFile.getPath());
			
			// Assumes the file has at least one line when prefixLine is set.
			int endLine = packages.length;
			
			/*
			 * Drop the prefix line
			 */
			if (this.prefixLine != null)
				packages[0] = null;
			/*
			 * Check all packages to be removed
			 */
			for (String at : atApps) {
				String prefix = at + ":"; 
				for (int i = this.prefixLine != null ? 1 : 0; i < endLine; i++) {
					String pkg = packages[i];
					if (pkg == null) continue;
					// Removes every line equal to "pkg" or starting with "pkg:".
					if (pkg.startsWith(prefix) || pkg.equals(at)) {
						Log.d("android_tuner", "Removing package " + pkg + " / " + at);
						packages[i] = null; // mark for removal if successful
					}
				}
			}
			
			equal = writeConfig(packages);
		}
		else {
			/*
			 * And notify services
			 */
			at_booter_service.update(context, false);
			at_activity_service.reloadSettings();
			at_activity_service.resetActivityManager();
		}

		return equal;
	}
}
