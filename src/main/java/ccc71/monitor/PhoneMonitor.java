/*
 * Shares one static PhoneStateListener among all phone monitors. The first register starts
 * listening for service and call state, and the unregister that empties the list stops it. Each
 * callback is forwarded to every monitor in monitors, and the subclasses turn it into their own
 * state values.
 */
package ccc71.monitor;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

public abstract class PhoneMonitor extends Monitor {
	private static TelephonyManager telephonyManager = null;

	public PhoneMonitor(Context ctx, int code, String n) {
		super(ctx, code, n);
	}

	@Override
	public final void register(Context ctx) {
		// Because Monitor's constructor calls register, every constructed subclass instance joins
		// monitors; only the first one starts the listener.
		if (monitors.size() == 0) {
			if (telephonyManager == null) {
				telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			}
			telephonyManager.listen(listener, PhoneStateListener.LISTEN_SERVICE_STATE|PhoneStateListener.LISTEN_CALL_STATE);
		}
		monitors.add(this);
	}

	@Override
	public final void unregister(Context ctx) {
		// Removing first means the listener is turned off only when this was the last registered
		// monitor.
		monitors.remove(this);
		if (monitors.size() == 0) {
			if (telephonyManager == null) {
				telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			}
			telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
		}
	}

	private static ArrayList<PhoneMonitor> monitors = new ArrayList<>();

	private static PhoneStateListener listener = new PhoneStateListener() {
		@Override
		public final void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			int count = monitors.size();

			for (int i = 0; i < count; i++) {
				monitors.get(i).onCallState(state);
			}
		}

		@Override
		public final void onServiceStateChanged(ServiceState serviceState) {
			super.onServiceStateChanged(serviceState);
			int count = monitors.size();

			for (int i = 0; i < count; i++) {
				monitors.get(i).onServiceState(serviceState);
			}
		}
	};

	public abstract void onCallState(int state);

	public abstract void onServiceState(ServiceState state);
}
