/*
 * Turns telephony call states into 0 for idle, 1 for off-hook and 2 for ringing, and ignores
 * service-state updates. Any other call state leaves the value unchanged. The first read after a
 * change adds 3, so a new ringing state reads as 5 and getColor returns 0xAFAAAA00.
 */
package ccc71.monitor;

import android.content.Context;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

final public class CallStateMonitor extends PhoneMonitor {

	@Override
	public int convert(int state) {
		return state + 3;
	}

	@Override
	public void onServiceState(ServiceState state) {
	}

	@Override
	public void onCallState(int state) {
		switch(state) {
		case TelephonyManager.CALL_STATE_IDLE:
			setState(0);
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			setState(2);
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			setState(1);
			break;
		}
	}

	public CallStateMonitor(Context ctx, String name) {
		super(ctx, -132, name);
	}

	static int[] colors = {0, 0xFF00AA00, 0xFFAAAA00, 0xCF00AA00, 0x9F00AA00, 0xAFAAAA00};
	public static int getColor(int state) {
		return colors[state];
	}
}
