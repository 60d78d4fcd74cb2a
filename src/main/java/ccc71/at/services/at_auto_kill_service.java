package ccc71.at.services;

import android.app.Activity;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;

import app.billing.AppUtils;
import ccc71.at.data.BatteryInfo;
import ccc71.base3.PermissionCallback;
import ccc71.cpu.ShellRunner;
import ccc71.utils.android.BackgroundTask;
import tuner.at.data.DataRecord;
import tuner.at.data.ProcessManager;

/**
 * Kill-all and the automatic kills. Every running app process is killed (or force-stopped) except
 * kernel threads, this app, the processes on ProcessManager's kill list (the ones kept, shown
 * dimmed in at_monitor) and the apps excluded in the auto-kill list (BatteryInfo). A level above
 * 0 spares the processes whose oom_adj is below it (the more important ones).
 * Kills go through ProcessManager.killProcess (su, else ActivityManager / at_force_stop_service).
 */
public class at_auto_kill_service extends Service {
	private static final String levelKey = "ccc71.at.auto_kill.level";

	/** Runs the low-memory kill in this service, off the caller's thread. */
	public static void start(Context context, int level) {
		Context appContext = context.getApplicationContext();
		Intent intent = new Intent(appContext, at_auto_kill_service.class);
		intent.putExtra(levelKey, level);
		try {
			appContext.startService(intent);
		} catch (Exception e) {
			Log.w("android_tuner", "Cannot run at_auto_kill_service", e);
		}
	}

	/** Screen-on / screen-off kill, called from a background thread. */
	public static int killProcesses(Context context, int level) {
		return kill(context, level, false, null);
	}

	/** Keep-alive kill of the widget scheduler, called from a background thread. */
	public static int autoKill(Context context, int level) {
		return kill(context, level, false, null);
	}

	/** Periodic kill of the notification updater: mode 1 force-stops, else kills. */
	public static int runAutoKill(Context context, int mode) {
		return kill(context, 0, mode == 1, null);
	}

	/**
	 * Kill-all from an activity (at_monitor's menu, the KILLALL/STOPALL/KILLFG/STOPFG shortcuts):
	 * asks for what is needed first (usage access on API 24+ without root, the force-stop service
	 * when force-stopping without root); foreground limits it to the app last in the foreground.
	 */
	public static void runAutoKill(final Activity activity, final PermissionCallback callback, final boolean forceStop, final boolean foreground) {
		final Context context = activity.getApplicationContext();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !ShellRunner.suAvailable && !AppUtils.hasUsageStats(context)) {
			try {
				activity.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
			} catch (Exception e) {
				Log.w("android_tuner", "Cannot open usage access settings", e);
			}
			if (callback != null)
				callback.onResult(false);
			return;
		}
		if (forceStop && !ShellRunner.suAvailable && !at_force_stop_service.isServiceEnabled(context)) {
			try {
				activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
			} catch (Exception e) {
				Log.w("android_tuner", "Cannot open accessibility settings", e);
			}
			if (callback != null)
				callback.onResult(false);
			return;
		}
		new BackgroundTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				String only = null;
				if (foreground) {
					only = getForegroundPackage(context);
					if (only == null)
						return 0;
				}
				return kill(context, 0, forceStop, only);
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (callback != null)
					callback.onResult(true);
			}
		}.executePool();
	}

	/** The app last moved to the foreground other than this one, from the usage events. */
	public static String getForegroundPackage(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1)
			return null;
		UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
		if (usm == null)
			return null;
		long now = System.currentTimeMillis();
		UsageEvents events = usm.queryEvents(now - 3600000L, now);
		if (events == null)
			return null;
		String own = context.getPackageName();
		String last = null;
		UsageEvents.Event event = new UsageEvents.Event();
		while (events.hasNextEvent()) {
			events.getNextEvent(event);
			if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND && !own.equals(event.getPackageName()))
				last = event.getPackageName();
		}
		return last;
	}

	public static int kill(Context context, int level, boolean forceStop, String onlyPackage) {
		Context appContext = context.getApplicationContext();
		ProcessManager processes = new ProcessManager(appContext);
		processes.refresh(false, false, false, false);
		if (level > 0)
			processes.updateOomAdj();
		BatteryInfo battery = new BatteryInfo(appContext);
		String own = appContext.getPackageName();
		ArrayList<DataRecord> targets = new ArrayList<DataRecord>();
		synchronized (processes) {
			for (DataRecord dr : processes) {
				if (dr.isKernel || dr.processName == null)
					continue;
				String packageName = dr.packageName != null ? dr.packageName : dr.processName;
				if (packageName.equals(own) || packageName.startsWith(own + ":"))
					continue;
				if (onlyPackage != null) {
					if (!onlyPackage.equals(packageName))
						continue;
				} else {
					if (ProcessManager.isKillListed(dr.processName) || BatteryInfo.isExcluded(packageName))
						continue;
					if (level > 0 && dr.oomAdj < level)
						continue;
				}
				targets.add(dr);
			}
		}
		int count = 0;
		for (DataRecord dr : targets) {
			if (processes.killProcess(appContext, dr, forceStop))
				count++;
		}
		battery.close();
		processes.releaseHelper();
		Log.i("android_tuner", "Auto-kill stopped " + count + " of " + targets.size() + " processes");
		return count;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final int level = intent != null ? intent.getIntExtra(levelKey, 0) : 0;
		final Context context = getApplicationContext();
		new BackgroundTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				return kill(context, level, false, null);
			}

			@Override
			protected void onPostExecute(Integer result) {
				stopSelf(startId);
			}
		}.executePool();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
