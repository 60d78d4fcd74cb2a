/*
 * Background poll that looks for the running process whose name equals the owner dialog's package.
 * It writes that process's pid into the owner and reports success or failure to a callback.
 */
package ccc71.colorpicker;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;

import ccc71.ui.Callback;
import ccc71.utils.android.BackgroundTask;

import java.util.List;

final class ProcessWaitTask extends BackgroundTask {
	final boolean repeat;
	final Callback callback;
	final AppActionsDialog owner;

	ProcessWaitTask(AppActionsDialog dialog, Callback c) {
		super();
		owner = dialog;
		repeat = true;
		callback = c;
	}

	@Override
	public void onProgressUpdate(Object[] params) {
		Integer[] progress = (Integer[]) params;
		super.onProgressUpdate(progress);
		// The found pid is written straight into the dialog, which is why the dialog's callbacks
		// read its field afterward.
		owner.pid = progress[0].intValue();
		if (callback != null)
			callback.onResult(true);
	}

	@Override
	public void onPostExecute(Object result) {
		// A pid still 0 at the end means no matching process appeared during polling, so the
		// callback gets false.
		if (owner.pid == 0) {
			if (callback != null)
				callback.onResult(false);
		}
	}

	@Override
	public Object doInBackground(Object[] params) {
		ActivityManager activityManager = (ActivityManager) owner.context.getSystemService(Context.ACTIVITY_SERVICE);
		// Polls the running processes up to 10 times for the package's process
		int counter = 10; 
		// Ten passes with a 500 ms sleep after each gives about five seconds of waiting. A match
		// sets counter to 0, so the loop ends after that pass's sleep.
		while (counter-- > 0) {
			List<ActivityManager.RunningAppProcessInfo> apps = activityManager.getRunningAppProcesses();
			int napps = apps.size();
			for (int i = 0; i < napps; i++) {
				ActivityManager.RunningAppProcessInfo appInfo = apps.get(i);
				if (appInfo.processName.equals(owner.packageName)) {
					publishProgress(new Integer[] {appInfo.pid});
					counter = 0;
					break;
				}
			}
			if (repeat == false) break;
			SystemClock.sleep(500);
		}
		return null;
	}
}
