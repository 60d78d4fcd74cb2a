/*
 * Periodically collects CPU, network, memory and storage readings and broadcasts them to a
 * receiver class named "<package>.pmw_notification" in each configured external package. A single
 * static instance, guarded by LOCK, is built by start, cancelled by stop, and rebuilt by
 * reschedule when the interval, the package list or the notification setting changes. run posts
 * itself on a Handler every interval milliseconds. Each tick calls updateNotifications, which
 * gathers the readings in a BackgroundTask and sends one broadcast per entry from
 * onProgressUpdate. refresh forces an extra pass without touching the schedule.
 */
package ccc71.notify;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import ccc71.at.activities.at_create_shortcut;
import ccc71.at.data.CpuData;
import ccc71.at.data.NetworkStats;
import ccc71.at.data.StatsCache;
import ccc71.at.prefs.AppPrefs;
import ccc71.at.receivers.at_watcher;
import ccc71.at.receivers.phone.TunerState;
import ccc71.at.services.at_auto_kill_service;
import ccc71.at.services.at_recorder_service;
import app.billing.FormatUtils;
import ccc71.cpu.CpuTuner;
import ccc71.pmw2.R;
import ccc71.utils.android.BackgroundTask;
import ccc71.utils.android.PriorityThread;

import java.util.ArrayList;

public final class NotificationTimer implements Runnable {
	
	/**
	 * Guards instance and its handler. Also held while run decides whether to re-post, and while
	 * the background pass reads recordingEnabled, so a concurrent stop is seen.
	 */
	private static final Object LOCK = new Object();
	@SuppressLint("StaticFieldLeak")
	private static NotificationTimer instance = null;
			
	/**
	 * Created lazily by the first ".net." entry. Its speeds are updated and recomputed at the
	 * start of each later pass.
	 */
	private NetworkStats netStats;
	
	/**
	 * Created by the first memory entry, then refreshed on each later one.
	 */
	private CpuData memStats;
	
	/**
	 * Shared by the ".sd." and ".internal." branches, whichever needs it first creates it.
	 */
	private StatsCache storageStats;
	
	/**
	 * Application context, so the static instance does not hold on to the caller's Activity or
	 * Service.
	 */
	private Context context;
		
	/**
	 * Set to null by stop; run checks it under LOCK before posting the next tick.
	 */
	private Handler handler;
	
	/**
	 * When null, updateNotifications returns at once and no broadcasts are sent.
	 */
	private ArrayList<AppPrefs.NotificationEntry> shortcutList = null;
	
	/**
	 * Delay between ticks in milliseconds; it is also sent to receivers as "rate" in seconds.
	 */
	private int interval = 0;
	
	private boolean autoKillEnabled = false;

	private boolean recordingEnabled = true;
	
	/**
	 * Builds and schedules the instance only when notifications and the watcher are both enabled
	 * and no instance exists, so repeated calls do nothing. When notifications are on but the
	 * watcher is off, it only resets state.
	 */
	public static void start(Context ctx) {
		if (AppPrefs.isNotificationEnabled(ctx)) {
			if (at_watcher.watcherEnabled) {
				synchronized(LOCK) {
					if (instance == null) {
						Log.w("android_tuner", "Registering at_notification_timer");
						instance = new NotificationTimer();
						instance.context = ctx.getApplicationContext();
						// new Handler() binds to the calling thread's Looper, so start must run on
						// a thread that has one; every tick then runs on that thread.
						instance.handler = new Handler();
						instance.autoKillEnabled = AppPrefs.isAutoKillEnabled(instance.context);
						instance.interval = resolveInterval();
						instance.shortcutList = AppPrefs.getShortcutList(instance.context);
						instance.recordingEnabled = !AppPrefs.isRecordingDisabled(instance.context);
						Log.d("android_tuner","Scheduling notifications every " + instance.interval + " milli-seconds");
						// post, not postDelayed, so the first tick happens right away instead of
						// after a full interval.
						instance.handler.post(instance);
					}
				}
			} else {
				AppPrefs.resetState();
			}
		}
	}
	
	// returns the refresh interval in milliseconds, 0 when the watcher is off
	private static int resolveInterval() {
		int result;
		if (at_watcher.watcherEnabled) {
			// this will generate 2 ticks every 60 seconds
			result = 30000;
			// Each call has this side effect, including the calls reschedule makes just to compare
			// intervals.
			AppPrefs.markActive();
		} else {
			result = 0;
			AppPrefs.resetState();
		}
		return result;
	}
		
	public static void stop() {
		synchronized(LOCK) {
			if (instance != null && instance.handler != null) {
				instance.handler.removeCallbacks(instance);
				// A run already in progress sees the null handler under LOCK and does not re-post
				// itself.
				instance.handler = null;
				instance = null;
				Log.w("android_tuner", "UNregistered at_notification_timer");
			}
		}
	}
	
	/**
	 * Re-reads the shortcut list. If it differs from the current one, each old package's receiver
	 * gets an extra-less broadcast. The instance is then stopped if the interval, the list or the
	 * notification setting changed; otherwise its settings are refreshed in place. It always ends
	 * with start, which rebuilds a stopped instance or creates one if none existed.
	 */
	public static void reschedule(Context ctx) {
		synchronized(LOCK) {
			if (instance != null) {
				ArrayList<AppPrefs.NotificationEntry> newList = AppPrefs.getShortcutList(ctx);
				// Null-safe comparison: an old null list and a new non-null list count as changed,
				// and two nulls do not.
				boolean pkgListChanged = instance.shortcutList != null ? !instance.shortcutList.equals(newList) : newList != null;
				if (pkgListChanged) {
					// if package list has changed, cancel previous notifiers
					if (instance.shortcutList != null && instance.shortcutList.size() != 0) {
						Log.i("android_tuner","Cancelling external CPU notifications");
						int len = instance.shortcutList.size();
						for (int i = 0; i < len; i++) {
							AppPrefs.NotificationEntry entry = instance.shortcutList.get(i);
							Intent intent = new Intent();
							intent.setClassName(entry.packageName, entry.packageName+".pmw_notification");
							// The intent carries no extras, unlike the update intents built in
							// updateNotifications.
							ctx.sendBroadcast(intent);
						}
					}
				}
				
				if (instance.interval != resolveInterval() ||
					pkgListChanged ||
					!AppPrefs.isNotificationEnabled(ctx)) {
				
					// LOCK is already held here; Java monitors are reentrant, so stop and the
					// start below can lock it again without deadlock.
					stop();
				
				} else {
					instance.autoKillEnabled = AppPrefs.isAutoKillEnabled(ctx);
					instance.shortcutList = AppPrefs.getShortcutList(ctx);
				}
			}
			// If the instance survived, start sees it is non-null and leaves it as is.
			start(ctx);
		}
	}
	
	public static void refresh() {
		NotificationTimer instance_copy;
		synchronized(LOCK) {
			// Only the reference is read under LOCK; the update itself runs outside the lock.
			instance_copy = instance;
		}
		if (instance_copy != null) {
			instance_copy.updateNotifications();
		}
	}
	
	@Override
	public final void run() {
		updateNotifications();
		if (autoKillEnabled) {
			new PriorityThread() {
				@Override
				public final void run() {
					at_auto_kill_service.applyTimeout(context, AppPrefs.getAutoKillTimeout(context));
				}
			}; 
			
		}
		synchronized(LOCK) {
			// Re-posts only while stop has not cleared handler and instance; otherwise the tick
			// chain ends here.
			if (handler != null && instance != null) handler.postDelayed(this, interval);
		}
	}
		
	private void updateNotifications() {
		// The list is read on this thread here but iterated later in the background task.
		if (shortcutList == null) {
			return;
		}
		// The string is read here and captured as final for use inside the background task.
		final String app_name = context.getString(R.string.app_name);
		// The fields below cache one CPU reading per pass, so several ".cpu." entries share a
		// single CpuTuner query. memText, sdText and internalText stay null in this method, so
		// their blocks run for every matching entry.
		new BackgroundTask() {
			int cpuLoad = 0;
			int cpuFreq = 0;
			int cpuMaxFreq = 0;
			int cpuTemp = 0;
			int cpuCores = 0;
			String cpuText = null;
			String memText = null;
			String sdText = null;
			String internalText = null;
						
			@Override
			@SuppressLint("InlinedApi")
			public final Object doInBackground(Object[] params) {
				//we first make sure we update all information
				if (netStats != null) {
					// Skipped on the very first pass, because netStats is only created later
					// inside the ".net." branch.
					netStats.update();
					netStats.computeSpeeds();
				}
				for (AppPrefs.NotificationEntry entry:shortcutList) {
					// The shortcut URI is built once per entry and stored on the entry, so later
					// passes reuse it.
					if (entry.intentUri == null)
						entry.intentUri = at_create_shortcut.buildShortcut(context, entry.target).toUri(Intent.URI_INTENT_SCHEME);
					Intent intent = new Intent();
					boolean is_rec;
					// After stop has cleared instance, recording is reported as false even if the
					// recorder is active.
					synchronized(LOCK) {
						if (instance != null)
							is_rec = recordingEnabled && at_recorder_service.isRecording(context);
						else
							is_rec = false;
					}
					intent.putExtra("recording", is_rec);
					intent.putExtra("title", app_name);
					// Default text; only the CPU branch replaces it.
					intent.putExtra("text", "");
					intent.putExtra("intent", entry.intentUri);
					// Integer division to seconds, for example 30000 becomes 30.
					intent.putExtra("rate", interval / 1000);
										
					// Each entry is routed by a substring of its package name, and the first match
					// wins. A name containing both ".cpu." and ".net." therefore gets CPU data
					// only; a name matching none gets just the common extras.
					if (entry.packageName.contains(".cpu.")) {
						if (cpuText == null) {
							CpuTuner cpu = new CpuTuner(context);
							cpuLoad = cpu.getCpuLoad();
							cpuFreq = cpu.getCpuFrequency(0); 
							cpuMaxFreq = cpu.getMaxFrequency();
							cpuTemp = cpu.getCpuTemperature();
							cpuCores = cpu.getCoreCount();
							
							// Frequency, load and temperature each appear only when non-zero. For
							// example, a non-zero frequency, zero load and non-zero temperature
							// give "CPU @ <freq> - <temp>"; all three zero give just "CPU".
							if (cpuFreq != 0) {
								if (cpuLoad != 0) {
									if (cpuTemp != 0) {
										cpuText = "CPU @ " + FormatUtils.formatFrequency(cpuFreq) + " - " + FormatUtils.formatPercentInt(cpuLoad) + " - " + AppPrefs.formatTemperature(context, cpuTemp);
									} else {
										cpuText = "CPU @ " + FormatUtils.formatFrequency(cpuFreq) + " - " + FormatUtils.formatPercentInt(cpuLoad);
									}
								} else if (cpuTemp != 0) {
									cpuText = "CPU @ " + FormatUtils.formatFrequency(cpuFreq) + " - " + AppPrefs.formatTemperature(context, cpuTemp);
								} else {
									cpuText = "CPU @ " + FormatUtils.formatFrequency(cpuFreq);
								}
							} else {
								if (cpuLoad != 0) {
									if (cpuTemp != 0) {
										cpuText = "CPU " + FormatUtils.formatPercentInt(cpuLoad) + " - " + AppPrefs.formatTemperature(context, cpuTemp);
									} else {
										cpuText = "CPU " + FormatUtils.formatPercentInt(cpuLoad);
									}
								} else if (cpuTemp != 0) {
									cpuText = "CPU " + AppPrefs.formatTemperature(context, cpuTemp);
								} else {
									cpuText = "CPU";
								}
							}
						}
						intent.putExtra("text", cpuText);
						intent.putExtra("cpu_load", cpuLoad);
						intent.putExtra("cpu_freq", cpuFreq);
						intent.putExtra("cpu_max_freq", cpuMaxFreq);
						intent.putExtra("cpu_temp", cpuTemp);
						intent.putExtra("cpu_core", cpuCores);
					} else if (entry.packageName.contains(".net.")) {
						//update intent for network widget
						if (netStats == null) {
							// On the first network entry the object is created here, after the
							// update at the top of the pass was skipped. This pass therefore sends
							// the speeds a new NetworkStats starts with.
							netStats = new NetworkStats(context);
						} 
						long speedSend = netStats.sendSpeed;
						long speedRec = netStats.receiveSpeed;
						intent.putExtra("speed_send", speedSend);
						intent.putExtra("speed_receive", speedRec);
					} else if (entry.packageName.contains(".memory.")) {
						if (memText == null) {
							if (memStats == null) {
								memStats = new CpuData(context);
							} else {
								memStats.refresh();
							}
							int free = memStats.getFreeMemory();
							// totalMemory is divided by 1024 and narrowed to int before sending,
							// so mem_total is not in the same unit as the raw field.
							int total = (int) (memStats.totalMemory / 1024L);
							intent.putExtra("text", "");
							intent.putExtra("mem_free", free);
							intent.putExtra("mem_total", total);
						}
					} else if (entry.packageName.contains(".sd.")) {
						if (sdText == null) {
							if (storageStats == null) {
								storageStats = new StatsCache(context);
							}
							storageStats.refreshSdCard();
							intent.putExtra("sd_free", storageStats.sdFree);
							intent.putExtra("sd_total", storageStats.sdTotal);
						}
					} else if (entry.packageName.contains(".internal.")) {
						if (internalText == null) {
							if (storageStats == null) {
								storageStats = new StatsCache(context);
							}
							storageStats.refreshInternal();
							intent.putExtra("int_free", storageStats.internalFree);
							intent.putExtra("int_total", storageStats.internalTotal);
						}
					}
					// Lets the broadcast be delivered to the receiver at foreground priority.
					intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
					publishProgress(entry, intent); //let onProgressUpdate send it to the receiver
				}
				return null; //no result
			}
			
			@Override
			public final void onProgressUpdate(Object... params) {
				// The parameters arrive in the order passed to publishProgress: the entry first,
				// then the intent.
				String packageName = ((AppPrefs.NotificationEntry)params[0]).packageName;
				Intent intent = (Intent) params[1];
				//update the receiver for that package
				Log.i("android_tuner","Notifying system package: " + packageName);
				// Explicit component target, so only that package's receiver class gets the
				// broadcast.
				intent.setClassName(packageName, packageName + ".pmw_notification");
				context.sendBroadcast(intent);
			}
			
			@Override
			public final void onPostExecute(Object result) {
				// Once a pass ends with the watcher disabled, TunerState is released.
				if (!at_watcher.watcherEnabled) TunerState.release();
			}
		}.execute2(new Void[0]);
	}
			
}
