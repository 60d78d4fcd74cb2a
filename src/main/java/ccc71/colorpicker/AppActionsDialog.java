/*
 * Shows a menu of actions for one package: launch it, open its store page, search the web for it,
 * open its system settings, or open a log view for its process. The constructor wires each button
 * to this listener and hides those that are unavailable. onClick closes the dialog first and then
 * acts on the view id. The log actions need a process id. When pid is 0, startWatching runs a
 * ProcessWaitTask. That task polls for the process, writes the id it finds into this dialog's pid
 * field, and then calls back so openLog can use it.
 */
package ccc71.colorpicker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import ccc71.at.activities.BaseActivity;
import ccc71.at.activities.tm.at_process_tabs;
import ccc71.cpu.ShellRunner;
import ccc71.dialog.ThemedDialog;
import ccc71.dialogs.BaseDialog;
import app.billing.AppUtils;
import ccc71.pmw2.R;
import ccc71.ui.Callback;

import java.io.File;

@SuppressLint("InlinedApi")
public final class AppActionsDialog extends ThemedDialog implements View.OnClickListener {
    /**
     * Package every action applies to; it may be null, which only the launch button's visibility
     * check guards against.
     */
    final String packageName;
    final Context context;
    /**
     * Process id for the log actions; 0 means not yet known, and ProcessWaitTask overwrites it
     * from another class.
     */
    int pid = 0;
    
    public AppActionsDialog(Activity activity, int pid, String packageName) {
        super(activity);
        this.packageName = packageName;
        context = activity;
        this.pid = pid;
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.at_open_app);

		View button = findViewById(R.id.button_open);
		button.setOnClickListener(this);

		// The launch button stays only when a launch intent exists, so a null package or one
		// without a launcher entry hides it.
		if ((packageName != null ? context.getPackageManager().getLaunchIntentForPackage(packageName) : null) == null) {
			button.setVisibility(View.GONE);
		}
		
		button = findViewById(R.id.button_market);
		button.setOnClickListener(this);
		
		button = findViewById(R.id.button_logcat);
		button.setOnClickListener(this);
		
		button = findViewById(R.id.button_open_log);
		button.setOnClickListener(this);
		button.setVisibility(View.GONE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			if (ShellRunner.suAvailable == false)
				button.setVisibility(View.GONE);
		}
		
		button = findViewById(R.id.button_settings);
		button.setOnClickListener(this);
		
		button = findViewById(R.id.button_search);
		button.setOnClickListener(this);
		
		button = findViewById(R.id.button_open_data);
		button.setVisibility(View.GONE);
		
		button = findViewById(R.id.button_open_backup);
		button.setVisibility(View.GONE);
		
		button = findViewById(R.id.button_details);
		button.setOnClickListener(this);
		button.setVisibility(View.GONE);

	}
  
    @Override
    public int[][] getButtonIcons() {
    	return new int [][] { 
    	  { R.id.button_details, R.drawable.action_search, R.drawable.action_search_light },
    	  { R.id.button_open, R.drawable.ic_action_share_black, R.drawable.ic_action_share_light },
    	  { R.id.button_logcat, R.drawable.collections_view_as_list, R.drawable.collections_view_as_list_light },
    	  { R.id.button_open_log, R.drawable.content_paste, R.drawable.content_paste_light },
    	  { R.id.button_market, R.drawable.ic_db, R.drawable.ic_db_light },
    	  { R.id.button_search, R.drawable.action_search, R.drawable.action_search_light },
    	  { R.id.button_open_data, R.drawable.collections_collection, R.drawable.collections_collection_light },
    	  { R.id.button_open_backup, R.drawable.collections_collection, R.drawable.collections_collection_light },
    	  { R.id.button_settings, R.drawable.ic_action_settings, R.drawable.ic_action_settings_light }
    	};
    }
    
	@SuppressLint("SdCardPath")
    @Override
    public void onClick(View v) {
    	// Dismissing before dispatch means the dialog closes whatever the chosen action does,
    	// including when that action fails.
    	dismiss();
		int id = v.getId();
		if (id == R.id.button_open) {
			Intent intent;
			try {
				intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
				// A null launch intent makes startActivity throw; the catch turns that into a
				// toast instead of a crash.
				context.startActivity(intent);
			} catch(Throwable e) {
				Log.e("android_tuner", "Could not launch package "+packageName);
				Toast.makeText(context, R.string.text_op_failed, Toast.LENGTH_SHORT).show();
			}
		} else if (id == R.id.button_market) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// A market: URI works only when a store app handles that scheme; otherwise
				// startActivity throws and the web fallback below is tried.
				intent.setData(Uri.parse("market://details?id="+packageName));
				context.startActivity(intent);
			} catch(Exception e) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p="+packageName));
					context.startActivity(intent);
				} catch(Exception ee) {
					Log.e("android_tuner", "Failed to start market activity for "+packageName + ": "+ee.getMessage());
					Toast.makeText(context, R.string.text_op_failed, Toast.LENGTH_SHORT).show();
				}
			}
		} else if (id == R.id.button_search) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://www.google.com/search?q="+packageName));
				context.startActivity(intent);
			} catch(Exception e) {
				Log.e("android_tuner", "Failed to start Internet activity for "+packageName + ": "+e.getMessage());
				Toast.makeText(context, R.string.text_op_failed, Toast.LENGTH_SHORT).show();
			}
		} else if (id == R.id.button_open_backup) {
			BackupDialog dlg = new BackupDialog(activity, packageName);
			new Object() {};
			dlg.show();
		} else if (id == R.id.button_open_data) {
			// Reading another app's data directory needs root, so without su the user gets a toast
			// and nothing is launched.
			if (ShellRunner.suAvailable == false) {
				Toast.makeText(context, R.string.text_root_required, Toast.LENGTH_SHORT).show();
				return;
			}

			try {
				Intent intent = new Intent(context, BaseDialog.class);
				intent.setAction(Intent.ACTION_VIEW);
				// The directory path is built from the package name, e.g. package a.b gives
				// /data/data/a.b.
				intent.setData(Uri.fromFile(new File("/data/data/"+packageName)));
				context.startActivity(intent);
			} catch (Exception e) {
				Log.e("android_tuner", "Failed to start explorer activity", e);
			}
		} else if (id == R.id.button_open_log) {
			Intent intent;
			try {
				intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
				// The app is launched before the log is opened, and a failed launch returns early
				// so no log view opens.
				context.startActivity(intent);
			} catch(Exception e) {
				Log.e("android_tuner", "Could not launch package "+packageName, e);
				Toast.makeText(context, R.string.text_op_failed, Toast.LENGTH_SHORT).show();
				return;
			}
			if (pid == 0) {
				startWatching(new Callback() {
					@Override
					public void onResult(boolean result) {
						// This pid is the dialog's field, which ProcessWaitTask has just set, not
						// a value captured when the callback was made.
						if (result) openLog(pid);
					}
				});
			}
			else openLog(pid);
		} else if (id == R.id.button_logcat) {
			// Unlike the branch above, this branch does not launch the app; it only waits for an
			// already running process when the pid is unknown.
			if (pid == 0) {
				startWatching(new Callback() {
					@Override
					public void onResult(boolean result) {
						if (result) openLog(pid);
					}
				});
			}
			else openLog(pid);
		} else if (id == R.id.button_settings) {
			AppUtils.openAppSettings(context, packageName);
		} else if (id == R.id.button_details) {
			Intent i;
			try {
				i = new Intent(context.getApplicationContext(), at_process_tabs.class);
				i.putExtra("ccc71.at.packagename", packageName);
				context.startActivity(i);
			}
			catch(Exception e) {
				Log.e("android_tuner", "Could not launch package process details for "+packageName, e);
			}
		}
    }
	
	private void startWatching(Callback c) {
		// Polling runs in the task so the dialog's thread is not blocked; the callback receives
		// true once a pid is found and false otherwise.
		new ProcessWaitTask(this, c).execute2(new Void[0]);
	}
	
	private void openLog(int pid) {
		try {
			Intent i = new Intent(context.getApplicationContext(), BaseActivity.class);
			// The pid travels as a String extra, so the receiving activity must read it as a
			// string and not as an int.
			i.putExtra("ccc71.at.pid", String.valueOf(pid));
			context.startActivity(i);
		} catch (Exception e) {
			Log.e("android_tuner", "Failed to start log activity: ", e);
		}
	}

}
