/*
 * Maps a sensor code and state to a display color, and reads the mobile data connection state.
 * Codes -128 to -133 go to each monitor's own table, where state must lie within that table. Codes
 * -135, -260 and -134 use local tables with a fallback for out-of-range states, and any other code
 * gives transparent.
 */
package ccc71.monitor;

import android.content.Context;
import android.graphics.Color;
import android.telephony.TelephonyManager;

final public class MonitorTable {
	private static int[] colors = {Color.TRANSPARENT, 0xFF00AA00, 0x7F00AA00, 0xFF0000AA, 0x7F0000AA, 0xFFAA0000, 0x7FAA0000};
	public static int lookup(int code, int state) {
		switch(code) {
		case -260:
		case -135:
			return state < 0 || state >= colors.length? colors[0]: colors[state];
		case -133: return GpsMonitor.getColor(state);
		case -132: return CallStateMonitor.getColor(state);
		case -131: return ServiceStateMonitor.getColor(state);
		case -130: return BluetoothMonitor.getColor(state);
		case -129: return WifiMonitor.getColor(state);
		case -128: return ScreenMonitor.getAlpha(state);
		// Out-of-range states fall back to index 2, which is transparent; for example, state 5
		// gives Color.TRANSPARENT.
		case -134: return state < 0 || state >= defaultColors.length? defaultColors[2]: defaultColors[state];
		}
		return Color.TRANSPARENT;
	}
	static int[] defaultColors = {0x4F0000FF, Color.BLUE, Color.TRANSPARENT, 0x8F0000FF};

	private static TelephonyManager telephonyManager = null;
	
	public static int getDataState(Context ctx) {
		if (ctx != null && telephonyManager == null) {
			telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		}
		// Connecting and connected both give 1, disconnected 2 and suspended 3; with no manager or
		// any other state the result is 0.
		if (telephonyManager != null) switch(telephonyManager.getDataState()) {
		case TelephonyManager.DATA_DISCONNECTED: return 2;
		case TelephonyManager.DATA_CONNECTING:
		case TelephonyManager.DATA_CONNECTED: return 1;
		case TelephonyManager.DATA_SUSPENDED: return 3;
		}
		return 0;

	}
}
