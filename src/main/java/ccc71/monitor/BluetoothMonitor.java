/*
 * Tracks Bluetooth state through at_bt_receiver: register reads the current state from it and
 * installs this monitor as its listener, and unregister clears the listener again. The first read
 * after a change is offset by 3, and getColor accepts either form. For example, a fresh state 1
 * reads as 4, which picks 0xAF0000FF instead of blue.
 */
package ccc71.monitor;

import android.content.Context;
import android.graphics.Color;

import ccc71.at.receivers.phone.at_bt_receiver;

public final class BluetoothMonitor extends Monitor {
	@Override
	public int convert(int state) {
		return state+3;
	}

	public BluetoothMonitor(Context ctx, String name) {
		super(ctx, -130, name);
	}

	private static int[] colors = {0, Color.BLUE, 0xFF8080FF, 0x7F0000FF, 0xAF0000FF, 0xAF8080FF};
	
	public static int getColor(int state) {
		return colors[state];
	}

	@Override
	public void register(Context ctx) {
		state = at_bt_receiver.getBluetoothState();
		at_bt_receiver.register(ctx);
		at_bt_receiver.listener = this;
	}

	@Override
	public void unregister(Context ctx) {
		at_bt_receiver.unregister(ctx);
		at_bt_receiver.listener = null;
	}

}
