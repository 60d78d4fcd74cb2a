/*
 * Dispatches the shortcut broadcasts by action string. The recorder toggle and widget refresh run
 * at once, while the six kill actions are decoded from their prefix and suffix and run on a new
 * thread. goAsync keeps the broadcast open until that thread finishes.
 */
package ccc71.at.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ccc71.at.activities.at_create_shortcut;
import ccc71.at.services.at_auto_kill_service;
import ccc71.at.services.at_recorder_service;
import ccc71.at.widgets.at_widget_base;

/**
 * Runs the shortcut actions relayed by at_tweaker_activity: kill or force-stop all (or only the
 * app last in the foreground), kill-or-start (opens the task manager when nothing was killed),
 * start/stop the recorder and refresh the widgets.
 */
public class at_tweaker extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		final String action = intent.getAction();
		if (action == null)
			return;
		// The application context, not the receiver's, is handed to the background thread.
		final Context appContext = context.getApplicationContext();
		if (action.equals("ccc71.at.RECORDER")) {
			if (at_recorder_service.isRunning(appContext))
				at_recorder_service.stop(appContext);
			else
				at_recorder_service.start(appContext);
		} else if (action.equals("ccc71.at.UPDATE_WIDGET")) {
			at_widget_base.updateAllWidgets(appContext);
		} else if (action.equals("ccc71.at.KILLALL") || action.equals("ccc71.at.STOPALL")
				|| action.equals("ccc71.at.KILLORSTART") || action.equals("ccc71.at.STOPORSTART")
				|| action.equals("ccc71.at.KILLFG") || action.equals("ccc71.at.STOPFG")) {
			// For example, STOPORSTART gives forceStop true, foreground false and orStart true.
			final boolean forceStop = action.startsWith("ccc71.at.STOP");
			final boolean foreground = action.endsWith("FG");
			final boolean orStart = action.endsWith("ORSTART");
			// The finally block below calls finish, so the broadcast is released even when the
			// kill throws.
			final PendingResult result = goAsync();
			new Thread() {
				@Override
				public void run() {
					try {
						String only = null;
						if (foreground)
							only = at_auto_kill_service.getForegroundPackage(appContext);
						// A foreground action with no app found kills nothing and counts 0.
						int count = (foreground && only == null) ? 0 : at_auto_kill_service.kill(appContext, 0, forceStop, only);
						// Only the ORSTART actions open the main activity, and only when nothing
						// was stopped.
						if (orStart && count == 0)
							at_create_shortcut.startMainActivity(appContext);
					} catch (Exception e) {
						Log.w("android_tuner", "Failed to run " + action, e);
					} finally {
						if (result != null)
							result.finish();
					}
				}
			}.start();
		}
	}
}
