/*
 * Measures screen-on time. Static fields hold the start of the current on-interval and the on-time
 * built up so far, and screen receiver calls to setState open and close intervals. Reading through
 * getState or mapLevel drains the total with takeElapsed: it returns the milliseconds since the
 * previous read and starts counting again from zero. register seeds the total from
 * AppUtils.getScreenOnTime.
 */
package ccc71.at.states;

import android.content.Context;

import app.billing.AppUtils;
import ccc71.at.receivers.phone.at_screen_receiver;

import java.util.Date;

/**
 * A screen state receiver based state monitor counting time on.
 */
public final class ScreenTimeState extends StateSource {
    /**
     * Return a color whose alpha grows with the level.
     *
     * @param level The level.
     * @return The color.
     */
    public static int getAlpha(int level) {
        // The level is clamped to 0..1000 and scaled to an extra alpha of 0..127. For example, 500
        // gives 63, so 0x60cccc00 + 63 * 0x1000000 = 0x9fcccc00; levels below 8 scale to 0 and
        // return 0.
        if (level < 0) level = 0;
        else if (level > 1000) level = 1000;
        level = level * 127 / 1000;
        return level != 0 ? 0x60cccc00 + level * 0x1000000 : 0;
    }

    public static long startMillis = new Date().getTime();
    public static boolean screenOn = true;
    public static long accumulatedMillis;

    /**
     * @see StateSource.StateSource
     */
    public ScreenTimeState(Context context, String label) {
        super(context, -128, label);
    }

    /**
     * The running interval counts only while the screen is on; both fields are then reset so the
     * next read starts from now.
     */
    private static long takeElapsed() {
        long result = accumulatedMillis;
        if (screenOn)
            result += (new Date().getTime() - startMillis);
        accumulatedMillis = 0L;
        startMillis = new Date().getTime();
        return result;
    }

    /**
     * @see StateSource.register
     */
    @Override
    public final void register(Context context) {
        at_screen_receiver.listener = this;
        state = at_screen_receiver.getState(context);
        screenOn = state == 1;
        accumulatedMillis = AppUtils.getScreenOnTime(this.context);
        startMillis = new Date().getTime();
        at_screen_receiver.registerReceiver(context);
    }

    /**
     * @see StateSource.unregister
     */
    @Override
    public final void unregister(Context context) {
        at_screen_receiver.unregisterReceiver(context);
        at_screen_receiver.listener = null;
    }

    @Override
    public final int mapLevel(int state) {
        // The millisecond total is cast to int, so values beyond Integer.MAX_VALUE (about 24.8
        // days) wrap.
        return (int) takeElapsed();
    }

    @Override
    public final int getState() {
        return (int) takeElapsed();
    }

    @Override
    public final void setState(int state) {
        // State 1 means on and opens an interval; any other value closes it and adds it to
        // accumulatedMillis.
        if (state == 1) {
            screenOn = true;
            startMillis = new Date().getTime();
        } else {
            screenOn = false;
            accumulatedMillis += new Date().getTime() - startMillis;
        }
        // The parent still stores the raw state and sets the changed flag.
        super.setState(state);
    }
}
