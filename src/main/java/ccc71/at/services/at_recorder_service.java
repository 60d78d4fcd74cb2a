/*
 * Runs the recorder as a started, sticky service. The start and stop helpers use the application
 * context to start and stop it. Each onStartCommand reloads settings, optionally puts the service
 * in the foreground with a notification showing when recording began, and then calls
 * at_recorder.start2. onDestroy removes the notification and stops the recorder, and binding is
 * refused because onBind returns null.
 */
package ccc71.at.services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import app.billing.AppUtils;
import ccc71.at.activities.at_create_shortcut;
import ccc71.at.prefs.AppPrefs;
import ccc71.at.prefs.at_settings;
import ccc71.at.schedulers.at_recorder;
import ccc71.pmw2.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class at_recorder_service extends Service {

	/**
	 * Fixed pattern with Locale.US, used only from onStartCommand.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.US);

	public static void start(Context context) {
		Intent intent = new Intent(context.getApplicationContext(), at_recorder_service.class);
		context.getApplicationContext().startService(intent);
	}

	public static void stop(Context context) {
		Intent intent = new Intent(context.getApplicationContext(), at_recorder_service.class);
		context.getApplicationContext().stopService(intent);
	}

	public static boolean isRunning(Context context) {
		return AppUtils.isServiceRunning(context, at_recorder_service.class);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Context context = getApplicationContext();
		// Reloaded before the prefs are read so changes made since the last start apply.
		at_settings.reload(context);
		// Without the notification pref the service runs without startForeground, using id 2
		// otherwise.
		if (AppPrefs.isRecorderNotification(context)) {
			// Set the icon and text
			boolean minimized = AppPrefs.isNotificationMinimized(this);
			Date startDate = at_recorder.getStartTime();
			String dateText = dateFormat.format(startDate);
			int icon;
			// Lollipop and later use the location icon, older versions the record shortcut. The id
			// is negated when the notification is minimized, the same sign convention at_service
			// uses.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (minimized)
					icon = -R.drawable.device_access_location_found;
				else
					icon = R.drawable.device_access_location_found;
			} else {
				if (minimized)
					icon = -R.drawable.shortcut_record;
				else
					icon = R.drawable.shortcut_record;
			}
			String titleText = getString(R.string.app_name);
			String contentText = getText(R.string.text_recorder_started) + " " + dateText;
			// Set the info for the views that show in the notification panel.
			Notification notification = at_create_shortcut.buildNotification(this, titleText, contentText, icon, 3, minimized ? NotificationCompat.PRIORITY_MIN : NotificationCompat.PRIORITY_DEFAULT);
			// Send the notification
			startForeground(2, notification);
		}
		// Called on every start, whether or not a notification was posted.
		at_recorder.start2(context);
		// We want this service to continue running until it is explicitly stopped, so return sticky.
		return START_STICKY;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopForeground(true);
		at_recorder.stop();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
