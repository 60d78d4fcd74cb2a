/*
 * Keeps the app's long-lived background service running while any feature needs it and routes
 * change requests to the right subsystem. Static helpers start, stop or poke the service with an
 * Intent whose extras carry a numeric code; onStartCommand decodes that code. After an update
 * code, the service stops itself if shouldRun finds nothing left to do. On creation, and on a
 * plain start of an instance that was not just created, runStartupCheck starts watching, sets up
 * the shortcut notification and starts widget refreshes. notificationId and the last foreground
 * and minimized flags record the notification on screen, so updateForeground and code 10 can
 * replace it consistently.
 */
package ccc71.at.services;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import app.billing.AppUtils;
import ccc71.at.activities.at_create_shortcut;
import tuner.at.data.ProcessManager;
import ccc71.at.prefs.AppPrefs;
import ccc71.at.prefs.WidgetPrefs;
import ccc71.at.prefs.at_settings;
import ccc71.at.receivers.TunerServiceClient;
import ccc71.at.receivers.at_watcher;
import ccc71.at.receivers.phone.PhoneState;
import ccc71.at.schedulers.at_widget_scheduler;
import ccc71.at.widgets.at_widget_base;
import ccc71.at.widgets.at_widget_data_1x1;
import ccc71.notify.NotificationUpdater;
import ccc71.pmw2.R;
import ccc71.utils.android.BackgroundTask;
import ccc71.utils.android.PriorityThread;

public class at_service extends Service {

	public final int serviceVersion = 1;

	/**
	 * Codes under extraKey are checked before those under updateKey, and the same number means
	 * different things under each. For example, 4 under extraKey resets PhoneState, while 4 under
	 * updateKey schedules a widget data update.
	 */
	private static String extraKey = "ccc71.at.service.extra";
	private static String updateKey = "ccc71.at.service.update";
	private static String registerBatteryKey = "ccc71.at.battery.register";
	private static String unregisterBatteryKey = "ccc71.at.battery.unregister";
	private static String widgetUpdateKey = "ccc71.at.update.widget";

	public Context appContext = null;
	public Intent selfIntent = null;

	/**
	 * Set by onCreate and cleared at the end of every onStartCommand, so the start that follows
	 * creation does not run the startup checks a second time.
	 */
	private boolean initialized = false;
	public static int notificationId = -1; //id of the shown notification, -1 if none
	private boolean lastForegroundFlag = false;
	private boolean lastMinimizedFlag = false;

	/**
	 * Set in onTaskRemoved and consumed by restartAlarm.
	 */
	private static boolean alarmPending = false;
	/**
	 * True from onBind or onRebind until onUnbind.
	 */
	public static boolean connected = false;

	public static boolean shouldRun(Context context) {
		// A null context counts as needing to run. Otherwise the service is needed when a
		// notification shortcut is chosen, the service is required by prefs, monitoring is on, or
		// data widgets exist.
		return (context == null || (AppPrefs.getNotificationShortcut(context) != -1 || AppPrefs.isServiceRequired(context)
				|| hasMonitoring(context) || at_widget_data_1x1.hasDataWidgets(context)));
	}

	public static boolean hasMonitoring(Context context) {
		return (AppPrefs.isStatusMonitoring(context) || AppPrefs.isHistoryMonitoring(context));
	}

	public static boolean isStopped(Context context) {
		// True only when the service is not running although shouldRun says it should be.
		return !(AppUtils.isServiceRunning(context, at_service.class) || shouldRun(context) == false);
	}

	public static void start(Context context) {
		Context appContext = context.getApplicationContext();
		Intent intent = new Intent(appContext, at_service.class);
		// A SecurityException from startService is logged and the request is dropped.
		try {
			appContext.startService(intent);
		} catch (SecurityException e) {
			Log.w("android_tuner", "Cannot run at_service", e);
		}
	}

	public static void stop(Context context) {
		Context appContext = context.getApplicationContext();
		appContext.stopService(new Intent(appContext, at_service.class));
	}

	@SuppressLint("ApplySharedPref")
	public static void update(Context context, int action) {
		Context appContext = context.getApplicationContext();
		at_settings.load(appContext);
		// The empty commit writes pending preference changes synchronously before the service
		// reloads them.
		at_settings.prefs.edit().commit();
		Intent intent = new Intent(appContext, at_service.class);
		intent.putExtra(updateKey, action);
		try {
			appContext.startService(intent);
		} catch (SecurityException e) {
			Log.w("android_tuner", "Cannot update at_service", e);
		}
	}

	public static void updateWidget(Context context, int widgetId) {
		Context appContext = context.getApplicationContext();
		//save widget pref in case
		at_settings.getEditor(appContext).commit();
		Intent intent = new Intent(appContext, at_service.class);
		// Code 5 asks onStartCommand to reload settings and update the single widget given by
		// widgetId.
		intent.putExtra(updateKey, 5);
		intent.putExtra(widgetUpdateKey, widgetId);
		try {
			appContext.startService(intent);
		} catch (SecurityException e) {
			Log.w("android_tuner", "Cannot update widget", e);
		}
	}

	public static void registerReceivers(Context context) {
		Context appContext = context.getApplicationContext();
		Intent intent = new Intent(appContext, at_service.class);
		// Sent under extraKey, where code 4 resets PhoneState.
		intent.putExtra(extraKey, 4);
		try {
			appContext.startService(intent);
		} catch (SecurityException e) {
			Log.w("android_tuner", "Cannot register receivers from at_service", e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this.getApplicationContext();
		if (selfIntent == null) {
			//we've been newly created
			selfIntent = new Intent(appContext, at_service.class);
			//makes sure we don't do startup checks again
			initialized = true;
			//run startup checks in the background
			runStartupCheck();
		}
	}

	@Override
	public void onTaskRemoved(final Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		alarmPending = true;
		// On KitKat and later, and only while the service is needed, a wakeup alarm starts it
		// again 1000 ms after the task is removed. alarmPending is set either way.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && shouldRun(this)) {
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			PendingIntent alarmIntent = PendingIntent.getService(this, 1,
					new Intent(appContext, at_service.class), 0);
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, alarmIntent);
		}
	}

	/**
	 * Schedules the same 1000 ms restart if onTaskRemoved flagged one, then clears the flag.
	 * Request code 1 with the same intent matches the earlier PendingIntent, so AlarmManager
	 * replaces that alarm instead of adding one.
	 */
	public static void restartAlarm(Context context) {
		if (alarmPending) {
			Context appContext = context.getApplicationContext();
			AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(ALARM_SERVICE);
			PendingIntent alarmIntent = PendingIntent.getService(appContext, 1,
					new Intent(appContext, at_service.class), 0);
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, alarmIntent);
			alarmPending = false;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppUtils.setUiState(this, false);
		// An intent carrying both keys is handled only by this extraKey branch.
		if (intent != null && intent.getIntExtra(extraKey, 0) != 0) {
			switch (intent.getIntExtra(extraKey, 0)) {
				case 4: //update phone state receiver
					PhoneState.reset();
					break;
			}
		} else if (intent != null && intent.getIntExtra(updateKey, 0) != 0) {
			switch (intent.getIntExtra(updateKey, 0)) {
				case 2:
					at_settings.reload(appContext); //reload settings in case something's changed
					// When startWatching returns false, the watcher is explicitly stopped.
					if (at_watcher.startWatching(appContext) == false)
						at_watcher.stopWatching(appContext);
					break;
				case 7: //reload notifications
					at_settings.reload(appContext); //reload settings in case something's changed
					NotificationUpdater.reload(appContext);
					break;
				case 9:
					at_settings.reload(appContext); //reload settings in case something's changed
					updateForeground();
					break;
				case 3:
					// Refreshes data widgets if enabled and pauses the phone state handling;
					// settings are not reloaded for this code.
					at_widget_data_1x1.updateIfEnabled(appContext);
					PhoneState.pause();
					break;
				case 6: //phone state receiver
					at_settings.reload(appContext); //reload settings in case something's changed
					PhoneState.getMode();
					break;
				case 12: //process manager
					at_settings.reload(appContext); //reload settings in case something's changed
					ProcessManager.reloadLists(appContext); //reload process list
					break;
				case 4: //widget data update
					at_widget_data_1x1.updateDelayed(appContext);
					break;
				case 5: //update widgets
					at_settings.reload(appContext); //reload settings in case something's changed
					at_widget_base.updateWidget(appContext, intent.getIntExtra(widgetUpdateKey, -1));
					break;
				case 8: //refresh widget stats
					at_settings.reload(appContext); //reload settings in case something's changed
					at_widget_scheduler.restart(appContext, false); //restart widget stats refresh
					break;
				case 1:
					at_settings.reload(appContext); //reload settings in case something's changed
					PhoneState.sync();
					PhoneState.isSupported();
					PhoneState.refresh();
					break;
				case 10: //change notification message
					String title = intent.getStringExtra("title");
					String message = intent.getStringExtra("text");
					if (notificationId != -1) {
						//a notification is shown, update its title and text
						at_create_shortcut.ShortcutItem item = at_create_shortcut.findShortcut(AppPrefs.getNotificationShortcut(appContext));
						boolean minimized = AppPrefs.isNotificationMinimized(appContext);
						int icon;
						NotificationManager notificationManager = (NotificationManager) appContext
								.getSystemService(Context.NOTIFICATION_SERVICE);
						// The sign follows lastMinimizedFlag, as in updateForeground, so the
						// replacement matches the notification already shown.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && item.iconThemed != 0) {
							if (lastMinimizedFlag)
								icon = -item.iconThemed;
							else
								icon = item.iconThemed;
						} else {
							if (lastMinimizedFlag)
								icon = -item.iconDefault;
							else
								icon = item.iconDefault;
						}
						// Reusing notificationId replaces the notification already on screen
						// instead of adding a new one.
						notificationManager.notify(notificationId, at_create_shortcut.buildNotification(appContext, title,
										message, icon, item.id, minimized ? NotificationCompat.PRIORITY_MIN : NotificationCompat.PRIORITY_DEFAULT)
								);
					}
					break;
				case 99: //generic update everything
					at_settings.reload(appContext); //reload settings in case something's changed
					if (at_watcher.startWatching(appContext) == false)
						at_watcher.stopWatching(appContext);
					PhoneState.sync();
					PhoneState.isSupported();
					PhoneState.refresh();
					NotificationUpdater.reload(appContext); //reload notifications
					break;
			}
			// Only this update branch and the unregister branch re-check shouldRun; the other
			// branches leave the service running.
			if (shouldRun(appContext) == false)
				//stop if we're not running anything
				stopSelf();
		} else if (intent != null && intent.getSerializableExtra(registerBatteryKey) != null) {
			PhoneState.reset();
		} else if (intent != null && intent.getSerializableExtra(unregisterBatteryKey) != null) {
			PhoneState.refresh();
			if (shouldRun(appContext) == false)
				//stop if we're not running anything
				stopSelf();
		} else if (initialized == false)
			//we've been started via startService
			runStartupCheck();
		// Cleared on every start, so later plain starts run the startup checks again.
		initialized = false;
		return START_STICKY;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Tears down each subsystem that runStartupCheck and the update codes start, then cancels
		// the recorded notification.
		super.onDestroy();
		PhoneState.refresh();
		NotificationUpdater.stop();
		at_widget_scheduler.stop();
		at_watcher.stopWatching(appContext);
		at_create_shortcut.cancelNotification(appContext, notificationId);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onLowMemory()
	 */
	@Override
	public void onLowMemory() {
		Context context = this.getApplicationContext();
		new PriorityThread() {
			@Override
			public void run() {
				// The thread body starts the auto-kill service at the configured level only when
				// the low-memory pref is on.
				if (AppPrefs.isLowMemoryKill(context))
					at_auto_kill_service.start(context, AppPrefs.getLowMemoryKillLevel(context));
			}
		};
		super.onLowMemory();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new TunerServiceClient.
		IBinder result = new TunerServiceClient(getApplicationContext());
		connected = true;
		return result;
	}


	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onUnbind(android.content.Intent)
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		if (shouldRun(this) == false)
			stopSelf(); //stop if we're not running anything
		connected = false;
		// Returning true makes the system call onRebind on the next bind, which sets connected
		// again.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onRebind(android.content.Intent)
	 */
	@Override
	public void onRebind(Intent intent) {
		connected = true;
	}

	/**
	 * Wakeup checks are split: doInBackground starts watching, updates the notification and fills
	 * the three fields. onPostExecute then reads those fields to choose which refreshes to start.
	 */
	private void runStartupCheck() {
		new BackgroundTask() {
			private boolean useScheduler;
			private boolean widgetRefresh;
			private boolean hasWidgets;

			@Override
			protected Object doInBackground(Object... params) {
				//start watching
				at_watcher.startWatching(appContext);
				updateForeground();
				ServiceChecker tsc;
				// Reuses the PhoneState checker when one exists, otherwise builds a fresh one just
				// for the isActive test.
				if (PhoneState.service != null)
					tsc = PhoneState.service;
				else
					tsc = new ServiceChecker();
				boolean refresh = false;
				hasWidgets = at_widget_base.hasWidgets(appContext);
				useScheduler = at_widget_base.hasScheduledWidgets(appContext);
				widgetRefresh = WidgetPrefs.getGfxRefreshStandby(appContext)
						&& at_widget_base.hasGraphicWidgets(appContext);
				// PhoneState is reset when screen-on refresh is enabled and the screen is on, or
				// when the checker reports itself active.
				if (((AppPrefs.isScreenOnRefresh(appContext) && at_watcher.screenOn)
						|| tsc.isActive(appContext)))
					refresh = true;
				if (refresh)
					PhoneState.reset();
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				// With the screen on, the scheduler starts for scheduled widgets and the
				// notification updater always starts. With the screen off, only standby graphic
				// refresh starts the scheduler. Widgets without a scheduler are updated once
				// directly.
				if (at_watcher.screenOn) {
					if (useScheduler)
						at_widget_scheduler.start(appContext);
					NotificationUpdater.start(appContext);
				} else if (widgetRefresh)
					at_widget_scheduler.start(appContext);
				if (hasWidgets && !useScheduler)
					at_widget_base.updateAllWidgets(appContext);
			}

		}.executePool(new Void[]{});
	}

	private void updateForeground() {
		//show the selected shortcut notification, in the foreground if so set
		int shortcutId = AppPrefs.getNotificationShortcut(appContext);
		// Shortcut id -1 means no notification is wanted, so the foreground state and the shown
		// notification are both removed.
		if (shortcutId == -1) {
			//stop being foreground
			stopForeground(true);
			at_create_shortcut.cancelNotification(appContext, notificationId);
			notificationId = -1;
		} else {
			at_create_shortcut.loadShortcuts(appContext);
			at_create_shortcut.ShortcutItem item = at_create_shortcut.findShortcut(shortcutId);
			boolean foreground = AppPrefs.isForegroundNotification(appContext);
			boolean minimized = AppPrefs.isNotificationMinimized(appContext);
			if (notificationId != -1) {
				// The old notification is torn down only when the foreground or minimized setting
				// changed; otherwise the new one replaces it under the same id.
				if (foreground != lastForegroundFlag || minimized != lastMinimizedFlag) {
					stopForeground(true);
					at_create_shortcut.cancelNotification(appContext, notificationId);
				}
			}
			int icon;
			// The themed icon is used only on Lollipop and later when the item has one, and the id
			// is negated when minimized. Example: iconDefault 5 minimized gives -5.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && item.iconThemed != 0) {
				if (minimized)
					icon = -item.iconThemed;
				else
					icon = item.iconThemed;
			} else {
				if (minimized)
					icon = -item.iconDefault;
				else
					icon = item.iconDefault;
			}
			lastForegroundFlag = foreground;
			lastMinimizedFlag = minimized;
			if (lastForegroundFlag) {
				// Foreground mode always uses id 1; otherwise the id comes from showNotification.
				notificationId = 1;
				startForeground(notificationId, at_create_shortcut.buildNotification(this, item.label, getString(R.string.app_name)
						, icon, item.id, lastMinimizedFlag ? NotificationCompat.PRIORITY_MIN : NotificationCompat.PRIORITY_DEFAULT));
			} else notificationId = at_create_shortcut.showNotification(this, item.label, getString(R.string.app_name)
					, icon, item.id, lastMinimizedFlag ? NotificationCompat.PRIORITY_MIN : NotificationCompat.PRIORITY_DEFAULT);
		}
	}
}
