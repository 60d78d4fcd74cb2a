package ccc71.at.states;

import android.content.Context;

import ccc71.at.receivers.phone.at_bt_receiver;

/**
 * Bluetooth state monitor.
 */
public final class BluetoothState extends StateSource {
    /**
     * Return the color for a level.
     *
     * @param level The level.
     * @return The color.
     */
    public static int getColor(int level) {
        // level must be 0..5: raw states 0..2 plus mapped levels 3..5. Anything else throws
        // ArrayIndexOutOfBoundsException.
        return colors[level];
    }

    /**
     * Colors by level.
     */
    private static int[] colors = new int[]{0x00000000, 0xff0000ff, 0xff8080ff, 0x7f0000ff, 0xaf0000ff, 0xaf8080ff};

    /**
     * @see StateSource.StateSource
     */
    public BluetoothState(Context context, String label) {
        super(context, -130, label);
    }

    /**
     * @see StateSource.register
     */
    @Override
    public final void register(Context context) {
        // Assigned directly rather than through setState, so the initial state is not reported as
        // a change.
        state = at_bt_receiver.getState();
        at_bt_receiver.registerReceiver(context);
        // Set after registering; the receiver forwards changes to this listener.
        at_bt_receiver.listener = this;
    }

    /**
     * @see StateSource.unregister
     */
    @Override
    public final void unregister(Context context) {
        at_bt_receiver.unregisterReceiver(context);
        // Cleared so no further changes reach this instance.
        at_bt_receiver.listener = null;
    }

    @Override
    public final int mapLevel(int state) {
        // Shifts raw states 0..2 to levels 3..5 in the colors table.
        return state + 3;
    }
}
