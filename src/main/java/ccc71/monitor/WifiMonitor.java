/*
 * Tracks Wi-Fi state through at_wifi_receiver: register reads the current value from it and
 * installs this monitor as its listener, and unregister clears the listener. The first read after
 * a change adds 3; for example, a fresh state 2 reads as 5 and getColor gives 0xAF8080FF.
 */
package ccc71.monitor;

import android.content.Context;
import android.graphics.Color;

import ccc71.at.receivers.phone.at_wifi_receiver;

final public class WifiMonitor extends Monitor {

	public WifiMonitor(Context ctx, String name) {
		super(ctx, -129, name);
	}

	@Override
	public int convert(int state) {
		return state + 3;
	}
	private static int[] colors = {0, Color.BLUE, 0xFF8080FF, 0x7F0000FF, 0xAF0000FF, 0xAF8080FF};
	public static int getColor(int state) {
		return colors[state];
	}

	@Override
	public void register(Context ctx) {
		state = at_wifi_receiver.getWifiState(ctx);
		at_wifi_receiver.register(ctx);
		at_wifi_receiver.listener = this;
	}

	@Override
	public void unregister(Context ctx) {
		at_wifi_receiver.unregister(ctx);
		at_wifi_receiver.listener = null;
	}

}
