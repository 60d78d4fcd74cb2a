/*
 * Drives periodic widget refreshes through one static scheduler instance guarded by lock, with
 * lastTick and remainingMs shared with the setup task. start hands setup to at_widget_scheduler$1,
 * which creates instance and arms the first alarm. Every alarm broadcast then reaches onReceive,
 * which re-arms a one-shot exact alarm on KitKat and later, picks a full or light widget data
 * refresh, and launches the auto-kill thread when keepAlive is set. stop cancels the alarm or
 * handler, and restart tears down and starts again.
 */
package ccc71.at.schedulers;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import ccc71.at.at_application;
import ccc71.at.prefs.AppPrefs;
import ccc71.at.receivers.at_watcher;
import ccc71.at.receivers.phone.PhoneState;
import ccc71.at.services.at_service;
import ccc71.at.widgets.at_widget_base;
import ccc71.at.widgets.at_widget_data_1x1;
import ccc71.at.widgets.at_widget_graph_2x1;
import ccc71.widget.WidgetEntry;

import java.util.ArrayList;

public class at_widget_scheduler extends BroadcastReceiver {
	
	Context context = null;
	AlarmManager alarmManager = null;
	PendingIntent pendingIntent = null;
	Handler handler = null;
	Runnable runnable = null;
	
	boolean keepAlive = false;
	
	int intervalMs = 0;
	
	int widgetIntervalMs = 0;
	
	static final Object lock = new Object();
	static at_widget_scheduler instance = null;
	static long lastTick = 0;
	static int remainingMs = 0;
	
	public static void start(Context context) {
		//the scheduler itself is set up once the background check has completed
		new at_widget_scheduler$1(context).execute2(new Void[0]);
	}
	
	public static void stop() {
		synchronized(lock) {
			if (instance != null) {
				if (instance.alarmManager != null) {
					instance.alarmManager.cancel(instance.pendingIntent);
					instance.pendingIntent = null;
					instance.alarmManager = null;
				}
				if (instance.handler != null) {
					instance.handler.removeCallbacks(instance.runnable);
					instance.runnable = null;
					instance.handler = null;
				}
				instance = null;
			}
		}
		// Called after the lock is released; unlike restart, stop leaves lastTick and remainingMs
		// as they were.
		PhoneState.refresh();
	}

	public static void restart(Context context, boolean forceRestart) {
		if (instance != null) {
			instance.refreshInterval(context);
			if (!at_widget_base.isActive(context)) {
				// no active widgets, stop timer
				stop();
			}
			else {
				// With intervalMs at the 60000 that setup assigns, a restart without forceRestart
				// only reloads the intervals and keeps the running alarm.
				if (forceRestart || instance.intervalMs != 60000) {
					if (instance.alarmManager != null && instance.pendingIntent != null) {
						instance.alarmManager.cancel(instance.pendingIntent);
					}
					if (instance.handler != null) {
						instance.handler.removeCallbacks(instance.runnable);
						instance.runnable = null;
						instance.handler = null;
					}
					// Zeroing lastTick makes the next setup fire at once, and zero remainingMs
					// makes the first screen-on tick a full refresh.
					remainingMs = 0;
					lastTick = 0;
					instance.pendingIntent = null;
					instance.alarmManager = null;
					instance = null;
					start(context);
				}
			}
		}
		else {
			if (at_widget_base.isActive(context)) {
				start(context);
			}
		}
	}
	
	final void refreshInterval(final Context context) {
		keepAlive = AppPrefs.getKeepAlive(context);
				
		// The loop runs only when widgetIntervalMs already held a value other than 0 and 600000,
		// and it sets updateInterval to 600 on each 2x1 graph widget found in widgetEntries.
		if (widgetIntervalMs != 0 && widgetIntervalMs != 600000) {
    		ArrayList<Integer> widgetIds = at_widget_base.getWidgetIds(context);
	    	int cnt = widgetIds.size();
	    	for (int i = 0; i < cnt; i++) {
	    		int currentId = widgetIds.get(i);
		    	WidgetEntry entry = at_widget_base.widgetEntries.get(currentId);
		    	if (entry !=  null) {
		    		at_widget_base widget = entry.widget;
		    		if (widget instanceof at_widget_graph_2x1) {
		    			at_widget_graph_2x1 graph = (at_widget_graph_2x1) widget; 
		    			graph.updateInterval = 600;
		    			graph.enabled = entry.enabled & false;
		    		}
		    	}
	    	}
		}
		widgetIntervalMs = 600000;
		// For example, intervalMs 60000 leaves widgetIntervalMs at 600000; only an intervalMs
		// above 600000 would raise it.
		if (widgetIntervalMs < this.intervalMs)
			widgetIntervalMs = this.intervalMs;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		//no scheduler running: start the service if widgets are active, otherwise cancel the pending alarm
		if (instance == null) {
			// When widgets are inactive, a throwaway instance rebuilds the PendingIntent from the
			// delivered intent with request code 1, cancels that alarm and is dropped, so instance
			// stays null.
			if (at_widget_base.isActive(context)) {
				at_service.start(context);
			}
			else {
				instance = new at_widget_scheduler();
				instance.context = context.getApplicationContext();
				
				instance.pendingIntent = PendingIntent.getBroadcast(instance.context, 1, intent, 0);
				
				instance.alarmManager = (AlarmManager) instance.context.getSystemService(Context.ALARM_SERVICE);
				instance.alarmManager.cancel(instance.pendingIntent);
				
				instance.pendingIntent = null;
				instance.alarmManager = null;
				instance = null;
			}
			return;
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// One-shot exact alarms do not repeat, so each delivery arms the next one intervalMs
			// ahead with the screen on or widgetIntervalMs ahead with it off.
			if ((at_watcher.screenOn ? instance.intervalMs : instance.widgetIntervalMs) >= 60000) {
				//set an exact alarm
				
		    	if (instance.context == null)
		    		instance.context = at_application.getInstance();
				AlarmManager alarm = (AlarmManager) instance.context.getSystemService(Context.ALARM_SERVICE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					alarm.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
							SystemClock.elapsedRealtime() + (at_watcher.screenOn ? instance.intervalMs : instance.widgetIntervalMs),
							instance.pendingIntent);
				}
				else {
					alarm.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
							SystemClock.elapsedRealtime() + (at_watcher.screenOn ? instance.intervalMs : instance.widgetIntervalMs),
							instance.pendingIntent);
				}
			}
		}

		boolean screenOn = at_watcher.screenOn;
		// With the screen off, the short-circuit skips the subtraction and every tick is a full
		// refresh. With it on, each tick takes intervalMs off remainingMs: from 600000 in steps of
		// 60000, the tenth tick reaches 0 and does the full refresh that reloads remainingMs, and
		// the other ticks do a light one.
		if (!screenOn || (remainingMs -= instance.intervalMs) <= 0) {
			lastTick = SystemClock.elapsedRealtime();
			remainingMs = instance.widgetIntervalMs;
			at_widget_data_1x1.refreshWidgetData(instance.context, true);
		}
		else {
			at_widget_data_1x1.refreshWidgetData(instance.context, false);
		}
		
		if (instance.keepAlive) {
			// No start call follows here; the auto-kill work happens on that thread.
			new at_widget_scheduler$2(instance);
		}
	}
}
