/*
 * Reports the screen as 1 for on and 0 for off to the static ScreenMonitor screenListener.
 * register attaches one shared receiver for screen-off and screen-on broadcasts on the application
 * context, and unregister detaches it; both run under lock, so repeated calls are harmless.
 * isScreenOn instead polls ProcessUtils on demand.
 */
package ccc71.at.receivers.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import ccc71.monitor.ScreenMonitor;
import ccc71.utils.android.ProcessUtils;

public class at_screen_receiver extends BroadcastReceiver {

	private static final Object lock = new Object();
	
	private static at_screen_receiver instance = null;
	public static ScreenMonitor screenListener = null;
	
	//0: off, 1: on
    public static int isScreenOn(Context context) {
        // Polls directly rather than relying on broadcasts, so it works whether or not register
        // has been called.
        return ProcessUtils.isScreenOn2(context) ? 1 : 0;
    }
	
	public static void register(Context context) {
		synchronized(lock) {
			if (instance == null) {
				IntentFilter intentOFFFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
				IntentFilter intentONFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
				instance = new at_screen_receiver();
				context = context.getApplicationContext();
				context.registerReceiver(instance, intentOFFFilter);
				context.registerReceiver(instance, intentONFilter);
			}
		}
	}

	public static void unregister(Context context) {
		synchronized(lock) {
			if (instance != null) {
				try {
					context = context.getApplicationContext();
					context.unregisterReceiver(instance);
				} catch (Throwable e) {
					Log.e("android_tuner", "Could not unregister at_screen_receiver " + e.getMessage());
				}
				// Cleared even if unregistering failed, so the next register attaches a new
				// receiver.
				instance = null;
			}
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Other actions are ignored, and while no listener is set the events are dropped.
		if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			if (screenListener != null)
				screenListener.setState(0);
		}
		else if (Intent.ACTION_SCREEN_ON.equals(action)) {
			if (screenListener != null)
				screenListener.setState(1);
		}
	}
}
