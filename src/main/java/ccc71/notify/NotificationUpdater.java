/*
 * Keeps one shared updater that, while notifications are enabled and the screen is on, regularly
 * pushes status values to each configured shortcut package by broadcast. start creates the
 * instance and posts it to a Handler. run refreshes the notifications, creates an auto-kill
 * PriorityThread when auto-kill is enabled, and reposts itself after interval. stop removes the
 * callback and clears the instance, and all access to instance goes through lock. Each refresh
 * runs a BackgroundTask that builds one intent per shortcut and broadcasts it to that package's
 * pmw_notification component.
 */
package ccc71.notify;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import app.support.Formatter;
import ccc71.at.activities.at_create_shortcut;
import tuner.at.data.DeviceStats;
import tuner.at.data.FileSystemStats;
import tuner.at.data.PowerStats;
import ccc71.at.prefs.AppPrefs;
import ccc71.at.receivers.at_watcher;
import ccc71.at.receivers.phone.PhoneState;
import ccc71.at.services.at_auto_kill_service;
import ccc71.at.services.at_recorder_service;
import ccc71.cpu.CpuTuner;
import ccc71.pmw2.R;
import ccc71.utils.android.BackgroundTask;
import ccc71.utils.android.PriorityThread;

import java.util.ArrayList;

public final class NotificationUpdater implements Runnable {
	private final static Object lock = new Object();
	@SuppressLint("StaticFieldLeak")
	private static NotificationUpdater instance = null;
	
	private Context context;
	private Handler handler;
	private PowerStats network;
	private DeviceStats memory;
	private FileSystemStats storage;
	/**
	 * Null makes every update pass do nothing.
	 */
	private ArrayList<AppPrefs.IconPackEntry> shortcuts=null;
	/**
	 * Milliseconds between passes; it is also sent to shortcuts in seconds.
	 */
	private int interval = 0;
	private boolean autoKill = false;
	private boolean recording = true;

	public static void start(Context context) {
		// If we shouldn't be notifying, stop
		if (!AppPrefs.isNotifyEnabled(context))
			return;

		// Only run while the screen is on
		if(!at_watcher.screenOn)
			return;

		// Initialize the Class safely
		synchronized (lock) {
			// The no-argument Handler binds to the calling thread's Looper, so start must run on a
			// thread that has one, and every pass then runs there. Later calls do nothing while an
			// instance exists.
			if (instance == null) {
				instance = new NotificationUpdater();
				instance.context = context.getApplicationContext();
				instance.handler = new Handler();
				instance.autoKill = AppPrefs.isAutoKillEnabled(instance.context);
				instance.interval = getInterval();
				instance.shortcuts = AppPrefs.getShortcuts(instance.context);
				instance.recording = !AppPrefs.isRecordingPaused(instance.context);
				
				// Start the update loop
				instance.handler.post(instance);
			}
		}
	}

	/**
	 * @return Interval to use for notification update based on the
	 * 			Screen being on or not
	 */
	private static int getInterval() {
		return (at_watcher.screenOn?30000:0);
	}

	public static void stop() {
		synchronized (lock) {
			if (instance != null && instance.handler != null) {
				// Nulling handler on the old instance stops a pass that is already running from
				// reposting itself (see run).
				instance.handler.removeCallbacks(instance);
				instance.handler = null;
				instance = null;
			}
		}
	}

	public static void reload(Context context) {
		synchronized (lock) {
			if (instance != null) {
				// When the shortcut list differs, each old shortcut package first gets a broadcast
				// without extras on its pmw_notification component.
				boolean changedShortcuts = ! instance.shortcuts.equals(AppPrefs.getShortcuts(context));

				if(changedShortcuts && instance.shortcuts!=null && instance.shortcuts.size() != 0) {
					for(int i=0,j=instance.shortcuts.size();i<j;i++)
					{
						AppPrefs.IconPackEntry shortcutPackage = instance.shortcuts.get(i);
						Intent deleteIntent = new Intent();
						deleteIntent.setClassName(shortcutPackage.packageName, shortcutPackage.packageName+".pmw_notification");
						context.sendBroadcast(deleteIntent);
					}
				}

				// Java locks are reentrant, so stop and start can take lock again here. A changed
				// interval, a changed shortcut list or disabled notifications forces a rebuild;
				// otherwise the running instance just picks up the new settings.
				if(instance.interval != getInterval() || changedShortcuts || ! AppPrefs.isNotifyEnabled(context)){
					stop(); // otherwise the start will be considered redundant
				}
				else
				{
					instance.autoKill = AppPrefs.isAutoKillEnabled(context);
					instance.shortcuts = AppPrefs.getShortcuts(context);
				}
			}
			start(context);
		}
	}

	public static void updateNow() {
		NotificationUpdater _instance=null;
		synchronized (lock) {
			// Only the reference is read under the lock; the update itself runs outside it.
			_instance = instance;
		}
		if (_instance!=null)
			_instance.updateNotifications();
	}

	@Override
	public final void run() {
		updateNotifications();
		if (autoKill) {
			// The auto-kill work lives in a PriorityThread subclass rather than in the handler
			// callback.
			new PriorityThread() {

				@Override
				public void run() {
					at_auto_kill_service.runAutoKill(context, AppPrefs.getAutoKillMode(context));
				}

			};
		}

		// Reset run loop for follow up call
		synchronized (lock) {
			// Skipped after stop, which clears handler and instance.
			if(handler != null && instance!=null)
			{
				handler.postDelayed(this, interval);
			}
		}
	}

	private void updateNotifications() {
		if(shortcuts == null)
			return;

		String title = context.getString(R.string.app_name);
		
		// Collect the values in the background and broadcast them to each shortcut
		@SuppressLint("StaticFieldLeak")
		BackgroundTask task = new BackgroundTask() {
			String cpuText = null;
			String memText = null;
			String sdText = null;
			String intText = null;
			int cpuLoad;
			int cpuFreq;
			int cpuMaxFreq;
			int cpuTemp;
			int cpuCore;

			@SuppressLint("InlinedApi")
			@Override
			protected Object doInBackground(Object... params) {
				// Only an existing PowerStats is refreshed, so the pass that creates it sends its
				// values without an updateSpeed call.
				if (network != null) {
					network.updateSpeed();
					network.updateCounters();
				}
				Intent intent;
				for (AppPrefs.IconPackEntry entry : shortcuts) {
					// The shortcut intent URI is built once and stored on the entry for later
					// passes.
					if (entry.intentUri == null)
						entry.intentUri = at_create_shortcut.createShortcutIntent(context, entry.shortcutId).toUri(Intent.URI_INTENT_SCHEME);
					intent = new Intent();
					// recording is true only while an instance exists, recording is not paused and
					// the recorder service runs.
					synchronized (lock) {
						if (instance != null)
							intent.putExtra("recording", recording && at_recorder_service.isRunning(context));
						else
							intent.putExtra("recording", false);
					}
					intent.putExtra("title", title);
					intent.putExtra("text", "");
					intent.putExtra("intent", entry.intentUri);
					// Seconds between updates; for example, 30000 ms gives 30.
					intent.putExtra("rate", interval / 1000);
					// The package name decides which values are added. The first match in this
					// order wins, and other packages get only the common extras.
					if (entry.packageName.contains(".cpu.")) {
						// CPU readings are taken once per pass; later cpu shortcuts in the same
						// pass reuse them.
						if (cpuText == null) {
							CpuTuner cpuTuner = new CpuTuner(context);
							cpuLoad = cpuTuner.getCpuLoad();
							cpuFreq = cpuTuner.getCurFreq(0);
							cpuMaxFreq = cpuTuner.getMaxFreq();
							cpuTemp = cpuTuner.getTemperature();
							cpuCore = cpuTuner.getCoreCount();
							// Parts whose reading is 0 are left out. For example, a frequency and
							// a temperature with zero load give "CPU @ freq - temp", and all zeros
							// give just "CPU".
							if (cpuFreq != 0)
								if (cpuLoad != 0)
									if (cpuTemp != 0)
										cpuText = "CPU @ " + Formatter.formatFrequency(cpuFreq) + " - " + Formatter.formatPlainPercent(cpuLoad) + " - "
												+ AppPrefs.formatTemperature(context, cpuTemp);
									else
										cpuText = "CPU @ " + Formatter.formatFrequency(cpuFreq) + " - " + Formatter.formatPlainPercent(cpuLoad);
								else if (cpuTemp != 0)
									cpuText = "CPU @ " + Formatter.formatFrequency(cpuFreq) + " - " + AppPrefs.formatTemperature(context, cpuTemp);
								else
									cpuText = "CPU @ " + Formatter.formatFrequency(cpuFreq);
							else if (cpuLoad != 0)
								if (cpuTemp != 0)
									cpuText = "CPU " + Formatter.formatPlainPercent(cpuLoad) + " - " + AppPrefs.formatTemperature(context, cpuTemp);
								else
									cpuText = "CPU " + Formatter.formatPlainPercent(cpuLoad);
							else if (cpuTemp != 0)
								cpuText = "CPU " + AppPrefs.formatTemperature(context, cpuTemp);
							else
								cpuText = "CPU";
						}
						intent.putExtra("text", cpuText);
						intent.putExtra("cpu_load", cpuLoad);
						intent.putExtra("cpu_freq", cpuFreq);
						intent.putExtra("cpu_max_freq", cpuMaxFreq);
						intent.putExtra("cpu_temp", cpuTemp);
						intent.putExtra("cpu_core", cpuCore);
					} else if (entry.packageName.contains(".net.")) {
						if (network == null) {
							network = new PowerStats(context);
						}
						intent.putExtra("speed_send", network.sendSpeed);
						intent.putExtra("speed_receive", network.receiveSpeed);
					} else if (entry.packageName.contains(".memory.")) {
						if (memText == null) {
							// A new DeviceStats is used as created; only later passes call update.
							if (memory == null) {
								memory = new DeviceStats(context);
							} else {
								memory.update();
							}
							int free = memory.getFreeMemory();
							int total = (int) (memory.totalMemory / 1024);
							intent.putExtra("text", "");
							intent.putExtra("mem_free", free);
							intent.putExtra("mem_total", total);
						}
					} else if (entry.packageName.contains(".sd.")) {
						if (sdText == null) {
							// Sd and internal shortcuts share one FileSystemStats.
							if (storage == null)
								storage = new FileSystemStats(context);
							storage.updateSd();
							intent.putExtra("sd_free", storage.sdFree);
							intent.putExtra("sd_total", storage.sdTotal);
						}
					} else if (entry.packageName.contains(".internal.")) {
						if (intText == null) {
							if (storage==null)
								storage = new FileSystemStats(context);
							storage.updateInternal();
							intent.putExtra("int_free", storage.internalFree);
							intent.putExtra("int_total", storage.internalTotal);
						}
					}

					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// onProgressUpdate receives the entry and the intent in this order and sends
					// the broadcast.
					publishProgress(entry, intent);
				}

				return null;
			}

			/**
			 * Sends the prepared intent to the shortcut's package.
			 */
			@Override
			protected void onProgressUpdate(Object... values)
			{
				String shortcutPackage = ((AppPrefs.IconPackEntry)values[0]).packageName;
				Intent intent = (Intent)values[1];
				// Targets the same pmw_notification component that reload uses for its removal
				// broadcasts.
				intent.setClassName(shortcutPackage, shortcutPackage + ".pmw_notification");
				context.sendBroadcast(intent);
			}

			@Override
			protected void onPostExecute(Object result)
			{
				// PhoneState is paused when the screen is off as the pass ends.
				if(!at_watcher.screenOn)
				{
					PhoneState.pause();
				}
			}
		};

		task.execute2(new Void[0]);
	}
}
