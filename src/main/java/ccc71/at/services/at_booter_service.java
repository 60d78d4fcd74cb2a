package ccc71.at.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import app.billing.AppUtils;
import ccc71.at.schedulers.at_widget_scheduler;
import ccc71.at.widgets.at_widget_base;

/**
 * Started at boot (at_boot_receiver) and when the boot-time configuration changes (refresh): starts
 * at_service when something needs it, or has it reload everything when it already runs, then
 * stops itself.
 */
public class at_booter_service extends Service {
	private static final String bootKey = "ccc71.at.booter.boot";

	public static void start(Context context) {
		refresh(context, true);
	}

	/** The configuration changed: boot = true repeats the boot start, else services reload it. */
	public static void refresh(Context context, boolean boot) {
		Context appContext = context.getApplicationContext();
		Intent intent = new Intent(appContext, at_booter_service.class);
		intent.putExtra(bootKey, boot);
		// refused in the background from API 26: the app then asks to be left out of doze
		AppUtils.startServiceSafe(appContext, intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Context context = getApplicationContext();
		boolean boot = intent != null && intent.getBooleanExtra(bootKey, false);
		if (boot) {
			if (at_service.shouldRun(context))
				at_service.start(context);
			if (at_widget_base.hasWidgets(context))
				at_widget_scheduler.start(context);
		} else if (AppUtils.isServiceRunning(context, at_service.class)) {
			at_service.update(context, 99);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
