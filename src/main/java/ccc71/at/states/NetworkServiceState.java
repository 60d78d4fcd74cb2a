package ccc71.at.states;

import android.content.Context;
import android.telephony.ServiceState;

/**
 * Network service state monitor, level based.
 */
public final class NetworkServiceState extends PhoneStateSource {
    /**
     * Return the color for a level.
     *
     * @param level The level.
     * @return The color.
     */
    public static int getColor(int level) {
        // level must be 0..7; there is no bounds check.
        return colors[level];
    }

    private static int[] colors = new int[]{0x00000000, 0xff008800, 0xff884400, 0xff00aa00, 0xff005500, 0xff005500, 0xff446600, 0xff447700};

    /**
     * @see StateSource.StateSource
     */
    public NetworkServiceState(Context context, String label) {
        super(context, -131, label);
    }

    /**
     * @see PhoneStateSource.onServiceState
     */
    @Override
    public final void onServiceState(ServiceState serviceState) {
        // Raw states: 0 power off, 1 out of service, 2 emergency only, 3 in service. Other values
        // leave the state unchanged.
        switch (serviceState.getState()) {
            case ServiceState.STATE_EMERGENCY_ONLY: //emergency only
                setState(2);
                break;
            case ServiceState.STATE_IN_SERVICE: //in service
                setState(3);
                break;
            case ServiceState.STATE_OUT_OF_SERVICE: //out of service
                setState(1);
                break;
            case ServiceState.STATE_POWER_OFF: //off
                setState(0);
                break;
        }
    }

    @Override
    public final int mapLevel(int state) {
        // Shifts raw states 0..3 to levels 4..7, which is why this table has 8 entries.
        return state + 4;
    }

    /**
     * Ignored, since the shared listener also delivers call state events here.
     */
    @Override
    public final void onCallState(int state) {
    }
}
