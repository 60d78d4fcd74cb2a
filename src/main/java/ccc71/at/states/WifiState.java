package ccc71.at.states;

import android.content.Context;

import ccc71.at.receivers.phone.at_wifi_receiver;

/**
 * Wi-Fi connectivity state monitor, level based.
 */
public final class WifiState extends StateSource {

    /**
     * Return the color for a level.
     *
     * @param level The level.
     * @return The color.
     */
    public static int getColor(int level) {
        // level must be 0..5; there is no bounds check.
        return colors[level];
    }

    /**
     * Colors by level.
     */
    private static int[] colors = new int[]{0x00000000, 0xff0000ff, 0xff8080ff, 0x7f0000ff, 0xaf0000ff, 0xaf8080ff};

	/**
	 * @see StateSource.StateSource
	 */
	public WifiState(Context context, String label) { super(context,-129,label); }

    /**
     * @see StateSource.register
     */
    @Override
	public final void register(Context context) { 
    	// Assigned directly rather than through setState, so the initial state is not reported as
    	// a change.
    	state = at_wifi_receiver.getState(context);
    	at_wifi_receiver.registerReceiver(context);
        at_wifi_receiver.listener = this;
    }

	/**
	 * @see StateSource.unregister
	 */
    @Override
	public final void unregister(Context context) { 
    	at_wifi_receiver.unregisterReceiver(context);
        at_wifi_receiver.listener = null;
    }
    
    @Override
    public final int mapLevel(int state) {
    	// Shifts raw states 0..2 to levels 3..5.
    	return state+3;
    }
}
