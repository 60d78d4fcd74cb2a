package ccc71.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import ccc71.at.prefs.AppPrefs;
import ccc71.at.prefs.UiPrefs;
import ccc71.at.prefs.at_settings;
import ccc71.at.at_application;
import ccc71.cpu.ShellRunner;
import ccc71.lib.lib3c;

import java.io.File;

/*
 * This class is a helper class for SQLITE database creation/upgrade.
 */
final class DatabaseOpenHelper extends SQLiteOpenHelper {
	private Context context;
	
	DatabaseOpenHelper(Context context) {
		// Version 93. Raising it makes SQLiteOpenHelper call onUpgrade on existing installs, so
		// onCreate must always build the full current schema.
		super(context.getApplicationContext(), "android_tuner.db", null, 93);
		this.context = context;
	}
	
	@Override
	public final void onCreate(SQLiteDatabase db) {
		
	    // All tables are created in one try block. An exception skips the remaining statements, is
	    // logged and rethrown, so SQLiteOpenHelper rolls back and does not record the version.
	    try {
	    	//create batteries structure
	    	db.execSQL( "create table batteries (id integer primary key autoincrement, "+
	    			"name text not null, original_mAh integer, min_percent integer, max_percent integer, min_percent2 integer, max_percent2 integer"+", min_voltage integer, max_voltage integer, min_voltage_ref integer, max_voltage_ref integer, "+
	    			"measured_mAh integer, in_use_mAh integer, measured_mAh2 integer, in_use_mAh2 integer, aging integer, precision integer, estimate_data text, "+
	    			"use_start long, last_use_start long, "+
					"last_use_end long, color integer, "+
	    			"chg_on integer, dis_on integer, chg_off integer, dis_off integer, "+
	    			"chg_on2 integer, dis_on2 integer, chg_off2 integer, dis_off2 integer "+
	    			");");
	    	// Runs between the batteries and markers tables; a failure here skips every later
	    	// table.
	    	if (ConfigDatabase.extraSchema != null) {
	    		db.execSQL( ConfigDatabase.extraSchema );
	    	}
	    	//create markers table
	    	db.execSQL( "create table markers (id integer primary key autoincrement, "+
	    			"name text not null, position date not null, color integer, type integer, "+
	    			"chg_on integer, dis_on integer, chg_off integer, dis_off integer, "+
	    			"chg_mA_on integer, dis_mA_on integer, chg_mA_off integer, dis_mA_off integer, "+
	    			"chg_on_time long, chg_off_time long, dis_on_time long, dis_off_time long,"+
					" percent_start integer, percent_end integer, volt_start integer, volt_end integer, total_time long);");
	    	//create cached icons
	    	db.execSQL( "create table icons (package text primary key not null, icon blob not null);");
	    	//create cached names
	    	db.execSQL( "create table names (package text primary key not null, name text not null);");
	    	//create SYSCTL table
	    	db.execSQL( "create table sysctl (name text primary key not null, value text not null, original text not null, boot text);");
	    	//create backups cached summary table
	    	db.execSQL( "create table backups (package text primary key not null, name text not null, version text not null, dest text, "+
	    			"code integer, backup_size long, last_mod long);");
	    	//create deleted widgets table
	    	db.execSQL( "create table deleted_widgets (id integer primary key);");
	    	//create explorer favorite folders
	    	db.execSQL( "create table explorer_favs (name text primary key, path text);");
	    	//create explorer network folders
	    	db.execSQL( "create table explorer_net_folders (name name primary key, domain text, user text, password text, server text, path text);");
	    	//create app settings
	    	db.execSQL( "create table app_settings (package text, type int, name text);");
	    	//create boot scripts
	    	db.execSQL("create table boot_scripts (script text primary key);");
	    	//create schedule
	    	db.execSQL("create table schedule (id integer primary key autoincrement, schedule text);");
	    	//create wi-fi off
			db.execSQL("create table wifi_off (id integer primary key);");
			//create SD links
			db.execSQL("create table sd_links (path text primary key, destination text);");
	    	//create profile
	    	db.execSQL("create table profile (id integer primary key autoincrement, type long, profile text);");
	    	//create watch
	    	db.execSQL("create table watch (id integer primary key autoincrement, priority integer, flags integer, watch text);");
	    	//create marker stats
	    	db.execSQL( "create table marker_stats (id integer primary key autoincrement, "+
	    			"name text not null, duration long not null, count long, color integer, type integer, "+
	    			"chg_on_flt float, dis_on_flt float, chg_off_flt float, dis_off_flt float, "+
	    			"chg_mA_on_flt float, dis_mA_on_flt float, chg_mA_off_flt float, dis_mA_off_flt float, "+
	    			"chg_on_time long, chg_off_time long, dis_on_time long, dis_off_time long,"+
	    			" total_time long);");
	    	//sizes
			db.execSQL( "create table sizes (package text primary key not null, size1 long, size2 long, last_mod long);");
			//boot apps
	    	db.execSQL( "create table boot_apps (package text primary key, class text);");
			//search history
			db.execSQL( "create table search_history (_id integer primary key autoincrement, group_id text, search_string text);");
			//backup settings
			db.execSQL( "create table backup_settings (package text, max_backups int, backup_data int, max_data_backups int, backup_extra int, "+
			"max_extra_size int, do_not_ask int, extra_folder text, destination int);");
			//overlay lines
			db.execSQL( "create table overlay_lines (data_id int, color int, color2 int, style int, padding int, thickness int, priority int);");
			
	    }
	    catch (Exception e) {
	    	Log.e("android_tuner","Failed to create database",e);
	    	throw new RuntimeException(e);
	    }
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("android_tuner", "Upgrading database from version " + oldVersion + " to "
				+ newVersion);
		
		// Each block runs when the installed version predates that change, so a jump across
		// several versions applies every step in order. A failure aborts the later steps, is
		// logged and rethrown, so newVersion is not recorded.
		try {
			if (oldVersion < 3) {
		    	// Same definition as in onCreate; keep the two in step.
		    	db.execSQL("create table boot_scripts (script text primary key);");
			}
			//move widgets and sysctl from the data folder to the storage path
			if (oldVersion < 20) {
				String oldDir, newDir;

				//move widgets
				oldDir = context.getApplicationInfo().dataDir+"/widgets";
				// Copied with root when su is available. The source is then renamed to .old
				// instead of deleted, so the old files remain on disk.
				if (new File(oldDir).exists()) {
					newDir = AppPrefs.getStoragePath(context) + "/widgets";
					new File(newDir).mkdirs();
					lib3c.copy(context, ShellRunner.suAvailable, oldDir+"/*", newDir);
					lib3c.move(context, oldDir, oldDir + ".old");
				}
				
				//move sysctl
				oldDir = context.getApplicationInfo().dataDir+"/sysctl";
				if (new File(oldDir).exists()) {
					newDir = AppPrefs.getStoragePath(context) + "/sysctl";
					new File(newDir).mkdirs();
					lib3c.copy(context, ShellRunner.suAvailable, oldDir+"/*", newDir);
					lib3c.move(context, oldDir, oldDir + ".old");
				}
				
				//restore apps tab
				UiPrefs.removeValueThree(context, "ui.hidden.tabs.apps");
			}
			//normalize the stored folder path
			if (oldVersion < 21) {
				// Loads settings first because the stored folder is read from at_settings.prefs.
				at_settings.load(context);
				String folder = at_settings.prefs.getString(AppPrefs.FOLDER_PREF, null);
				if (folder != null) {
					// For example "Android/tuner" becomes "/Android/tuner/". A path that already
					// holds "/Android/" only gets the trailing slash.
					if (folder.contains("Android/") && !folder.contains("/Android/")) {
						folder = folder.replace("Android/", "/Android/");
					}
					if (!folder.endsWith("/")) {
						folder = folder + "/";
					}
					SharedPreferences.Editor editor = at_settings.getEditor(context);
					editor.putString(AppPrefs.FOLDER_PREF, folder);
					at_settings.commit(editor);
				}
			}
			//search history
			if (oldVersion < 63) {
				// Same definition as in onCreate, which also makes this table for new installs.
				db.execSQL( "create table search_history (_id integer primary key autoincrement, group_id text, search_string text);");
			}
		}
		catch (Exception e) {
			Log.e("android_tuner", "Error upgrading database from version " + oldVersion + " to " + newVersion, e);
			at_application.logException(e);
			throw new RuntimeException(e);
		}
		Log.w("android_tuner", "Done upgrading database from version " + oldVersion + " to " + newVersion);
	}
}
