/*
 * Maps telephony service states to 0 for power off, 1 for out of service, 2 for emergency only and
 * 3 for in service, and ignores call-state updates. Any other service state leaves the value
 * unchanged. The first read after a change adds 4, so a new in-service state reads as 7 and
 * getColor returns 0xFF447700.
 */
package ccc71.monitor;

import android.content.Context;
import android.telephony.ServiceState;

final public class ServiceStateMonitor extends PhoneMonitor {

	@Override
	public int convert(int state) {
		return state + 4;
	}
	private static int[] colors = {0, 0xFF008800, 0xFF884400, 0xFF00AA00, 0xFF005500, 0xFF005500, 0xFF446600, 0xFF447700};
	
	public ServiceStateMonitor(Context ctx, String name) {
		super(ctx, -131, name);
	}

	@Override
	public void onCallState(int state) {
	}

	@Override
	public void onServiceState(ServiceState state) {
		switch(state.getState()) {
		case ServiceState.STATE_IN_SERVICE:
			setState(3);
			break;
		case ServiceState.STATE_OUT_OF_SERVICE:
			setState(1);
			break;
		case ServiceState.STATE_EMERGENCY_ONLY:
			setState(2);
			break;
		case ServiceState.STATE_POWER_OFF:
			setState(0);
			break;
		}
	}

	public static int getColor(int state) {
		return colors[state];
	}
}
