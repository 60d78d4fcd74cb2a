/*
 * Tracks the telephone call state as a PhoneStateSource. Call-state events from the shared phone
 * listener become 0 for idle, 1 for off-hook and 2 for ringing, and getColor picks a color per
 * level.
 */
package ccc71.at.states;

import android.content.Context;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

/**
 * Telephone call state monitor, level based.
 */
public final class CallState extends PhoneStateSource {
    /**
     * Return the color for a level.
     *
     * @param level The level.
     * @return The color.
     */
    public static int getColor(int level) {
        // level must lie in 0..5, the index range of colors.
        return colors[level];
    }

    static int[] colors = new int[]{0x00000000, 0xff00aa00, 0xffaaaa00, 0xcf00aa00, 0x9f00aa00, 0xafaaaa00};

    /**
     * @see StateSource.StateSource
     */
    public CallState(Context context, String label) {
        super(context, -132, label);
    }

    /**
     * @see PhoneStateSource.onCallState
     */
    @Override
    public final void onCallState(int state) {
        // Any other call-state value leaves the stored state unchanged.
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                setState(0);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                setState(1);
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                setState(2);
                break;
        }
    }

    /**
     * Service-state events are ignored by this source.
     */
    @Override
    public final void onServiceState(ServiceState serviceState) {
    }

    @Override
    public final int mapLevel(int state) {
        // A changed state s is reported as s + 3, so ringing (2) becomes level 5, the last entry
        // of colors.
        return state + 3;
    }
}
