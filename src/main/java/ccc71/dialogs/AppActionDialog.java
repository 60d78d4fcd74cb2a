/*
 * Shows a menu of actions for one package, and each button press dismisses the menu and then
 * starts the matching intent or follow-up screen. The constructor inflates the layout, wires
 * buttons to onClick and hides several of them, including open when the package has no launch
 * intent. onClick dispatches on the view id. The log buttons need a process id, so when pid is 0
 * they call killProcessThen, which polls running processes in the background, stores the found pid
 * in the shared field and reports through a PermissionCallback before openLogActivity runs.
 */
package ccc71.dialogs;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import app.billing.AppUtils;
import ccc71.base3.PermissionCallback;
import ccc71.at.activities.PlainActivity;
import ccc71.at.activities.tm.at_process_tabs;
import ccc71.pmw2.R;
import ccc71.utils.android.BackgroundTask;
import ccc71.cpu.ShellRunner;
import ccc71.dialog.ThemedDialog;
import ccc71.dialogs2.BaseDialog;

import java.io.File;
import java.util.List;

@SuppressLint("InlinedApi")
public final class AppActionDialog extends ThemedDialog implements android.view.View.OnClickListener {
	final Context context;
	final String packageName;
	/**
	 * Process id for the log actions, where 0 means unknown and makes them look it up first; the
	 * background lookup overwrites it once the process is found.
	 */
	int pid = 0;
	
	public AppActionDialog(final Activity activity, int pid, String packageName) {
		super(activity);
		this.packageName = packageName;
		this.context = activity;
		this.pid = pid;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.at_open_app);

        View openButton = findViewById(R.id.button_open);
		openButton.setOnClickListener(this);
		// A null package name skips the package manager and is treated like a package with no
		// launcher entry, so the open button is removed.
		Intent intent = packageName != null ? context.getPackageManager().getLaunchIntentForPackage(packageName) : null;
		if (intent == null) {
			openButton.setVisibility(View.GONE);
		}
		findViewById(R.id.button_market).setOnClickListener(this);
		View removeButton = findViewById(R.id.button_open_log);
		removeButton.setOnClickListener(this);
		removeButton.setVisibility(View.GONE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !ShellRunner.suAvailable)
			removeButton.setVisibility(View.GONE);
		findViewById(R.id.button_settings).setOnClickListener(this);
		findViewById(R.id.button_search).setOnClickListener(this);
		findViewById(R.id.button_open_data).setVisibility(View.GONE);
		findViewById(R.id.button_open_backup).setVisibility(View.GONE);
		View detailsButton = findViewById(R.id.button_details);
		detailsButton.setOnClickListener(this);
		detailsButton.setVisibility(View.GONE);
	}

	/**
	 * Each row pairs a button id with two drawables, one for each theme variant.
	 */
	@Override
    public int[][] getButtonIcons() {
    	return new int[][]{
    			{R.id.button_details, R.drawable.action_search, R.drawable.action_search_light},
    			{R.id.button_open, R.drawable.ic_action_share_black, R.drawable.ic_action_share_light},
    			{R.id.button_logcat, R.drawable.collections_view_as_list, R.drawable.collections_view_as_list_light},
    			{R.id.button_open_log, R.drawable.content_paste, R.drawable.content_paste_light},
    			{R.id.button_market, R.drawable.ic_db, R.drawable.ic_db_light},
    			{R.id.button_search, R.drawable.action_search, R.drawable.action_search_light},
    			{R.id.button_open_data, R.drawable.collections_collection, R.drawable.collections_collection_light},
    			{R.id.button_open_backup, R.drawable.collections_collection, R.drawable.collections_collection_light},
    			{R.id.button_settings, R.drawable.ic_action_settings, R.drawable.ic_action_settings_light},
    	};
	}

	@Override
	@SuppressLint("SdCardPath")
	public void onClick(View view) {
		// The dialog closes before any action runs, so failures are reported by toast or log
		// instead of in the dialog.
		dismiss();
		int id = view.getId();
		if (id == R.id.button_open) {
			try {
				Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		        context.startActivity(intent);
			}
			catch(Throwable e) {
				Log.e("android_tuner", "Could not launch package " + packageName);
				Toast.makeText(context, R.string.text_op_failed, Toast.LENGTH_SHORT).show();
			}
		}
		else if (id == R.id.button_market) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
			    // The store scheme is tried first; if no activity handles it, startActivity throws
			    // and the web address below is tried instead.
			    intent.setData(Uri.parse("market://details?id=" + packageName));
			    context.startActivity(intent);
			}
			catch(Exception marketException) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
				    intent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + packageName));
				    context.startActivity(intent);
				}
				catch(Exception e) {
					Log.e("android_tuner", "Failed to start market activity for " + packageName + ": " + e.getMessage());
					Toast.makeText(context, R.string.text_op_failed, Toast.LENGTH_SHORT).show();
				}
			}
		}
		else if (id == R.id.button_search) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
			    intent.setData(Uri.parse("http://www.google.com/search?q=" + packageName));
			    context.startActivity(intent);
			}
			catch(Exception e) {
				Log.e("android_tuner", "Failed to start Internet activity for " + packageName + ": " + e.getMessage());
				Toast.makeText(context, R.string.text_op_failed, Toast.LENGTH_SHORT).show();
			}
		}
		else if (id == R.id.button_open_backup) {
			BackupDialog dialog = new BackupDialog(activity, packageName);
			DialogInterface.OnDismissListener dl = new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
				}
				
			};
			dialog.show();
		}
		else if (id == R.id.button_open_data) {
			// Browsing the package data directory is offered only when ShellRunner.suAvailable is
			// set. Otherwise the root-required message is shown.
			if (ShellRunner.suAvailable) {
				try {
					Intent i = new Intent(context, BaseDialog.class);
					i.setAction(Intent.ACTION_VIEW);
					// The explorer is pointed at the package's private directory under /data/data,
					// which normally needs root to read, hence the check above.
					Uri uri = Uri.fromFile(new File("/data/data/" + packageName));
					i.setData(uri);
					context.startActivity(i);
				} catch (Exception ex) {
					Log.e("android_tuner", "Failed to start explorer activity", ex);
				}
			} else {
				Toast.makeText(context, R.string.text_root_required, Toast.LENGTH_SHORT).show();
			}
			
		}
		else if (id == R.id.button_open_log) {
			// The app is launched first, and if that fails the method returns before looking for a
			// process.
			try {
				Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		        context.startActivity(intent);
			}
			catch(Exception e) {
				Log.e("android_tuner", "Could not launch package " + packageName, e);
				Toast.makeText(context, R.string.text_op_failed, Toast.LENGTH_SHORT).show();
				return;
			}
			// With no pid known, the lookup runs in the background and the log opens from the
			// callback. openLogActivity then reads the pid field, which onProgressUpdate set just
			// before calling back. A false result opens nothing.
			if (pid == 0) killProcessThen(new PermissionCallback() {
				
				@Override
				public void onResult(boolean result) {
					if (result) openLogActivity(pid);
				}
			});
			else openLogActivity(pid);
		}
		else if (id == R.id.button_logcat) {
			// Same as above but without launching the app, so the process must already be running
			// or appear within the polling window.
			if (pid == 0) killProcessThen(new PermissionCallback() {
				
				@Override
				public void onResult(boolean result) {
					if (result) openLogActivity(pid);
				}
			});
			else openLogActivity(pid);
		}
		else if (id == R.id.button_settings) {
			AppUtils.openAppSettings(context, packageName);
		}
		else if (id == R.id.button_details) {
			try {
				Intent intent = null;
				// Failures here are only logged, with no toast.
				intent = new Intent(context.getApplicationContext(), at_process_tabs.class);
				intent.putExtra("ccc71.at.packagename", packageName);
				context.startActivity(intent);
			}
			catch(Exception e) {
				Log.e("android_tuner", "Could not launch package process details for " + packageName, e);
			}
		}
	}

	// Polls the running processes until the package shows up and reports its pid
	private void killProcessThen(final PermissionCallback callback) {
		final boolean keepWaiting = true;
		new BackgroundTask() {
			@Override
			protected Object doInBackground(Object... params) {
				ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				// Up to 10 polls 500 ms apart, about 5 seconds in all; a process first listed on
				// the third poll is found after roughly 1 second. After a match the loop still
				// sleeps once before it exits.
				int tries = 10;
				while (tries-- > 0) {
					List<ActivityManager.RunningAppProcessInfo> pids = mActivityManager.getRunningAppProcesses();
					int size = pids.size();
					for (int i2=0; i2 < size; i2++)
					{
						ActivityManager.RunningAppProcessInfo f = pids.get(i2);
						// Matches only a process name exactly equal to the package name, so
						// processes whose names add a suffix after a colon are not matched.
						if (f.processName.equals(packageName)) {
							publishProgress(new Integer[]{f.pid});
							tries = 0; break;
						}
					}
					if (!keepWaiting) {
						break;
					}
					SystemClock.sleep(500);
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Object result) {
				// pid is still 0 only when nothing was found, so the callback gets false; after a
				// match it was already told true and is not called again.
				if (pid == 0 && callback != null) {
					callback.onResult(false);
				}				
			}

			@Override
			protected void onProgressUpdate(Object[] values) {
				super.onProgressUpdate(values);
				pid = (Integer) values[0];
				if (callback != null) callback.onResult(true);
			}
		}.execute(new Void[0]);
	}

	/**
	 * The pid is passed as a string extra, and launch failures are only logged.
	 */
	private void openLogActivity(int pid) {
		try {
			Intent intent = null;
			intent = new Intent(context.getApplicationContext(), PlainActivity.class);
			intent.putExtra("ccc71.at.pid", String.valueOf(pid));
			context.startActivity(intent);
	    }
	    catch(Exception e) {
	    	Log.e("android_tuner", "Failed to start log activity: ", e);
	    }
	}
}
