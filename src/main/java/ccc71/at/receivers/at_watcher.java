/*
 * Registers one receiver for screen on and off broadcasts when any related preference or widget is
 * in use, and runs the work for each switch on a background task. startWatching snapshots
 * preferences into static flags that onReceive later reads, so preference changes apply only after
 * another startWatching call. Screen off reschedules or stops widget refresh, refreshes PhoneState
 * and optionally kills processes; screen on refreshes processes, optionally kills, pauses
 * PhoneState and restarts notifications and widget updates.
 */
package ccc71.at.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import ccc71.notify.NotificationUpdater;
import tuner.at.data.ProcessRule;
import ccc71.at.prefs.AppPrefs;
import ccc71.at.prefs.WidgetPrefs;
import ccc71.at.receivers.phone.PhoneState;
import ccc71.at.schedulers.at_widget_scheduler;
import ccc71.at.services.ServiceChecker;
import ccc71.at.services.at_auto_kill_service;
import ccc71.at.services.at_service;
import ccc71.at.widgets.at_widget_base;
import ccc71.at.widgets.at_widget_data_1x1;
import ccc71.utils.android.BackgroundTask;
import ccc71.utils.android.ProcessUtils;

public class at_watcher extends BroadcastReceiver {
	
    /**
     * Guards creation and unregistering of the single registered instance.
     */
    public static final Object lock = new Object();
	private static ProcessRule cachedData = null;
	private static at_watcher instance = null;
	public static boolean screenOn = true;
	static boolean killEnabled = false;
	static boolean widgetEnabled = false;
	/**
	 * Reset to 0 in startWatching; onPostExecute picks a notification reload over stop or start
	 * when it is positive.
	 */
	static int pendingCount = 0;
	static boolean phoneWatch = false;
	
	public static boolean startWatching(Context context) {
		screenOn = ProcessUtils.isScreenOn2(context);
		
		killEnabled = AppPrefs.isKillOnScreenOn(context);
		widgetEnabled = WidgetPrefs.getGfxRefreshStandby(context);
		pendingCount = 0;
		
		cachedData = null;
		
		// Reuses PhoneState.service when set; phone watching is on only if enabled and that
		// checker reports the service not running.
		ServiceChecker service = PhoneState.service != null ? PhoneState.service : new ServiceChecker();
		phoneWatch = AppPrefs.isPhoneWatchEnabled(context) && !service.isRunning(context);
		
		boolean use = AppPrefs.isKillOnScreenOff(context) || killEnabled || AppPrefs.isScreenWatchEnabled(context)
				|| AppPrefs.isPhoneWatchEnabled(context) || at_widget_data_1x1.isInUse(context) || cachedData != null;
		
		if (use) {
			synchronized (lock) {
				// Registers only once, so repeated calls keep the existing receiver; both filters
				// register the same instance, so one unregisterReceiver call removes both.
				if (instance == null) {
			    	IntentFilter filterOn = new IntentFilter(Intent.ACTION_SCREEN_ON);
			    	IntentFilter filterOff = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			    	
			    	instance = new at_watcher();
			    	screenOn = ProcessUtils.isScreenOn2(context);
			    	context.registerReceiver(instance, filterOn);
			    	context.registerReceiver(instance, filterOff);
				}
			}
		}
		return use;
	}
	
	public static void stopWatching(Context context) {
		synchronized (lock) {
			if (instance != null) {
				try {
					// instance is cleared only when unregistering succeeds; after a failure it
					// stays set and startWatching will not register again.
					context.unregisterReceiver(instance);
					instance = null;
				} catch (Throwable e) {
					Log.e("android_tuner", "Could not unregister at_watcher", e);
				}
			}
		}

	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		String action = intent.getAction();
		// On KitKat and later every screen broadcast restarts the at_service alarm.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			at_service.restartAlarm(context);
		if(Intent.ACTION_SCREEN_OFF.equals(action)) {
			screenOn = false;
			new BackgroundTask() {

				@Override
				protected Object doInBackground(Object[] params) {
					// update widgets
					if (widgetEnabled && at_widget_base.needsStandbyRefresh(context))
						at_widget_scheduler.restart(context, true);
					else
						at_widget_scheduler.stop();
					
					if (phoneWatch) {
						PhoneState.refresh();
					}
						
					
					if (AppPrefs.isKillOnScreenOff(context)) {
						at_auto_kill_service.killProcesses(context, AppPrefs.getKillLevel(context));
					}	
					return null;
				}

				@Override
				protected void onPostExecute(Object result) {
					// Pending items reload notifications; otherwise notifications stop while the
					// screen is off.
					if (pendingCount > 0) {
						NotificationUpdater.reload(context);
					} else {
						NotificationUpdater.stop();
					}
				}
				
			}.execute2();
			
			// Runs on the receiving thread without waiting for the background task; PhoneState
			// resumes only when its state is 0 or below.
			if (PhoneState.instance != null) {
				 if (PhoneState.state <= 0) {
					    PhoneState.resume();
				 }
			}
			
		}else if(Intent.ACTION_SCREEN_ON.equals(action)) {
			screenOn = true;
			new BackgroundTask(-1) {

				@Override
				protected Object doInBackground(Object[] params) {
					// The screen-on refresh and kill work runs at maximum thread priority.
					Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
					
					
					//refresh widget after refreshing the processes
					at_widget_base.refreshProcesses(context);
				
					//run a cycle of process check
					if (killEnabled) {
						at_auto_kill_service.killProcesses(context, AppPrefs.getKillLevel(context));
					}	
					
					// PhoneState is paused on every screen-on, but reset only when phone watching
					// is on.
					PhoneState.pause();
					if (phoneWatch)
						PhoneState.reset();

					return null;
				}

				@Override
				protected void onPostExecute(Object result) {
					if (pendingCount > 0) {
						NotificationUpdater.reload(context);
					} else {
						NotificationUpdater.start(context);
					}
					
					// Both calls can run: a standby restart when allowed and needed, then a start
					// when any widget is active.
					if (widgetEnabled && at_widget_base.needsStandbyRefresh(context))
						at_widget_scheduler.restart(context, true);
					if (at_widget_base.hasActiveWidgets(context))
						at_widget_scheduler.start(context);

					//update refresh interval
					at_widget_base.updateWidgets(context, null, false, false);

					// reset widgets to on
					at_widget_base.resetWidgets(context);
					at_widget_base.paused = false;
					
				}
			}.executePool();
			
			if (PhoneState.instance != null) {
				 if (PhoneState.state <= 0) {
					    PhoneState.resume();
				 }
			}
			
		}
	}
	
}
