/*
 * Background check and setup step behind at_widget_scheduler.start. doInBackground cancels the
 * task when no widget is active, and otherwise resets PhoneState if the data widget needs an
 * update. onPostExecute then builds the single scheduler instance under the shared lock, loads its
 * intervals and creates the PendingIntent that broadcasts to at_widget_scheduler. It then arms
 * either a Handler runnable for intervals under a minute or an AlarmManager alarm, and later ticks
 * arrive in at_widget_scheduler.onReceive.
 */
package ccc71.at.schedulers;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import app.billing.AppUtils;
import ccc71.at.receivers.at_watcher;
import ccc71.at.receivers.phone.PhoneState;
import ccc71.at.widgets.at_widget_base;
import ccc71.at.widgets.at_widget_data_1x1;
import ccc71.utils.android.BackgroundTask;

final class at_widget_scheduler$1 extends BackgroundTask {
	final Context context;
	
	at_widget_scheduler$1(Context context) {
		this.context = context;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		if (!at_widget_base.isActive(context)) {
			cancel(false);
		}
		else {
			if (at_widget_data_1x1.instance.needsUpdate)
				PhoneState.reset();
		}
		return null;
	}
	
	@SuppressLint("InlinedApi")
	@Override
	protected final void onPostExecute(Object result) {
		synchronized(at_widget_scheduler.lock) {
			// A scheduler already exists, so a second start returns without arming a second alarm.
			if (at_widget_scheduler.instance != null)
				return;
			at_widget_scheduler.instance = new at_widget_scheduler();
		    at_widget_scheduler.instance.context = context.getApplicationContext();
		    at_widget_scheduler.instance.refreshInterval(at_widget_scheduler.instance.context);
			
		    Intent it = AppUtils.createClassIntent(at_widget_scheduler.instance.context, at_widget_scheduler.class);
			
			// Request code 1 matches the one onReceive uses when it rebuilds a PendingIntent from
			// the delivered intent in order to cancel the alarm.
			at_widget_scheduler.instance.pendingIntent = PendingIntent.getBroadcast(at_widget_scheduler.instance.context, 1, it, 0);
			
    		at_widget_scheduler.instance.intervalMs = 60;
    		boolean screenOn = at_watcher.screenOn;
    		at_widget_scheduler.instance.intervalMs *= 1000;
    		// intervalMs ends up at 60 * 1000 = 60000, and refreshInterval set widgetIntervalMs to
    		// 600000, so screen on picks 60000 and screen off picks 600000; both take the alarm
    		// branch.
    		int theInterval;
    		if (screenOn)
    			theInterval = at_widget_scheduler.instance.intervalMs;
    		else
    			theInterval = at_widget_scheduler.instance.widgetIntervalMs;
    		
    		
			// short intervals use a handler, longer ones an alarm
			if (theInterval < 60000) {
				Context cxt = context.getApplicationContext();

				at_widget_scheduler.instance.handler = new Handler();
				at_widget_scheduler.instance.runnable = new at_widget_scheduler$1$1(this, cxt, theInterval);
				at_widget_scheduler.instance.handler.postDelayed(at_widget_scheduler.instance.runnable, theInterval);
			}
			else {
				at_widget_scheduler.instance.alarmManager = (AlarmManager) at_widget_scheduler.instance.context.getSystemService(Context.ALARM_SERVICE);

				
				// The first run fires at once. Later runs aim intervalMs after lastTick with the
				// screen on, or remainingMs after it with the screen off; for example, lastTick
				// 100000 and remainingMs 600000 give 700000.
				long nextTick;
				if (at_widget_scheduler.lastTick != 0) {
					if (at_watcher.screenOn) {
						nextTick = at_widget_scheduler.lastTick + at_widget_scheduler.instance.intervalMs;
					}
					else {
						nextTick = at_widget_scheduler.lastTick + at_widget_scheduler.remainingMs;
					}
				}
				else
					nextTick = SystemClock.elapsedRealtime();
				
				// remainingMs loses the time since lastTick only after nextTick was computed from
				// it; for example, now at 130000 with lastTick 100000 takes 30000 off.
				if (at_widget_scheduler.lastTick != 0) {
					at_widget_scheduler.remainingMs -= (int) (SystemClock.elapsedRealtime() - at_widget_scheduler.lastTick);
				}
				
				// From KitKat on the alarm is one-shot and exact, so onReceive re-arms it at each
				// delivery; older versions get a repeating alarm.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						at_widget_scheduler.instance.alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextTick, at_widget_scheduler.instance.pendingIntent);
					}
					else {
						at_widget_scheduler.instance.alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextTick, at_widget_scheduler.instance.pendingIntent);
					}
				}
				else {
				
					at_widget_scheduler.instance.alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
							nextTick,
							// interval, in milliseconds
			    			at_watcher.screenOn ? at_widget_scheduler.instance.intervalMs : at_widget_scheduler.instance.widgetIntervalMs,
			    		at_widget_scheduler.instance.pendingIntent);
				}
			}
		}
	}
}
