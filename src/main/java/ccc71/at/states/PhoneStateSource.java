/*
 * Shares one PhoneStateListener among all registered telephony-based sources. The first register
 * call starts listening for call and service state, and later calls only join the static sources
 * list. Each event is passed to every registered source through onCallState or onServiceState.
 * unregister removes the source and stops listening once the list is empty, so register and
 * unregister calls must pair up.
 */
package ccc71.at.states;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;

/**
 * Telephony hooks.
 */
public abstract class PhoneStateSource extends StateSource {

    private static TelephonyManager telephonyManager = null;
    /**
     * Registered sources in registration order; a source registered twice appears twice.
     */
    private static ArrayList<PhoneStateSource> sources = new ArrayList<PhoneStateSource>();


    private static PhoneStateListener listener = new PhoneStateListener() {
            @Override
            public final void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
                // The size is read once, before the loop starts.
                int l = sources.size();
                for (int i = 0; i < l; i++) {
                    sources.get(i).onCallState(state);
                }
            }

            @Override
            public final void onServiceStateChanged(ServiceState serviceState) {
                super.onServiceStateChanged(serviceState);
                int l = sources.size();
                for (int i = 0; i < l; i++) {
                    sources.get(i).onServiceState(serviceState);
                }
            }
        };

    /**
     * Override to get call state changes.
     */
    public abstract void onCallState(int state);

    /**
     * Override to get service state changes.
     */
    public abstract void onServiceState(ServiceState serviceState);

    /**
     * @see StateSource.StateSource
     */
    public PhoneStateSource(Context context, int type, String label) {
        super(context, type, label);
    }

    /**
     * @see StateSource.register
     */
    @Override
    public final void register(Context context) {
        // Only the change from zero sources to one starts listening; later sources reuse the same
        // listener.
        if (sources.size() == 0) {
            if (telephonyManager == null)
                telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Both flags are combined so that one listener receives both kinds of event.
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SERVICE_STATE);
            Log.i("android_tuner", "Registered phone listener");
        }
        sources.add(this);
    }

    /**
     * @see StateSource.unregister
     */
    @Override
    public final void unregister(Context context) {
        // ArrayList.remove drops only the first occurrence of this source.
        sources.remove(this);
        if (sources.size() == 0) {
            if (telephonyManager == null)
                telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // LISTEN_NONE stops all callbacks to this listener.
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
            Log.i("android_tuner", "Unregistered phone listener");
        }
    }

}
