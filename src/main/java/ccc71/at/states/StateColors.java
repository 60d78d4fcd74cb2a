/*
 * Maps a state type code and a level to an ARGB color. Most negative type codes hand the level to
 * the matching source class, while the line and theme codes use local tables with bounds checks.
 * getDataState separately reduces the telephony data state to 0..3 and caches the TelephonyManager
 * once a context is supplied.
 */
package ccc71.at.states;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * A convenience static class for mapping state levels of different state types to colors associated to them.
 */
public final class StateColors {

    private static TelephonyManager telephony;


    private static int[] themeColors = new int[]{0x00000000, 0xff00aa00, 0x7f00aa00, 0xff0000aa, 0x7f0000aa, 0xffaa0000, 0x7faa0000};

    /**
     * Get a color for a level in a state.
     *
     * @param type  The state type.
     * @param level The level.
     * @return The color.
     */
    public static int getColor(int type, int level) {
        switch (type) {
            // An out-of-range line level falls back to lineColors[2].
            case -134:
                return level >= 0 && level < lineColors.length ? lineColors[level] : lineColors[2];
            // Apart from -128, which clamps, these delegates index their arrays directly and need
            // an in-range level.
            case -133:
                return GpsState.getColor(level);
            case -132:
                return CallState.getColor(level);
            case -131:
                return NetworkServiceState.getColor(level);
            case -130:
                return BluetoothState.getColor(level);
            case -129:
                return WifiState.getColor(level);
            case -128:
                return ScreenTimeState.getAlpha(level);
            // Both type codes share themeColors, with index 0 as the fallback.
            case -135:
            case -260:
                return level >= 0 && level < themeColors.length ? themeColors[level] : themeColors[0];
            default:
                // Unknown type codes give 0.
                return 0;
        }
    }


    static int[] lineColors = new int[]{0x4f0000ff, 0xff0000ff, 0x00, 0x8f0000ff};

    public static int getDataState(Context context) {
        // A null context works only after an earlier call has cached the manager; otherwise the
        // result is 0.
        if (context != null && telephony == null) telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            switch (telephony.getDataState()) {
                // Connecting counts the same as connected.
                case TelephonyManager.DATA_CONNECTING:
                case TelephonyManager.DATA_CONNECTED:
                    return 1;
                case TelephonyManager.DATA_DISCONNECTED:
                    return 2;
                case TelephonyManager.DATA_SUSPENDED:
                    return 3;
            }
        }
        // Unrecognised data states and a missing manager both give 0.
        return 0;
    }
}
