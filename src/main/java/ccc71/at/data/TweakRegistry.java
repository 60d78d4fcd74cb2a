/*
 * Static lookups of toggles by index and id over parallel arrays of ids, label resource ids, types
 * and classes. As initialised here the arrays are empty, so getToggleCount returns 0, index
 * lookups return the default, -1 or "N/A", and getToggleReceiver returns null.
 */
package ccc71.at.data;

import android.content.Context;

public final class TweakRegistry {

    public static int TOGGLE_COUNT = 35;

    static int[] toggleIds = new int[]{};
    static int[] toggleLabels = new int[]{};
    static int[] toggleTypes = new int[]{};
    static Class<?>[] toggleClasses = new Class[]{};

    /**
     * Counts the id array, not TOGGLE_COUNT.
     */
    public static int getToggleCount() {
        return toggleIds.length;
    }

    /**
     * Linear scan returning the first index holding id, or defaultIndex when there is none.
     */
    public static int indexOfToggleId(int id, int defaultIndex) {
        final int cnt = toggleIds.length;
        for (int i = 0; i < cnt; ++i) {
            if (toggleIds[i] == id)
                return i;
        }
        return defaultIndex;
    }

    public static int getToggleId(int index) {
        if (index < 0 || index >= toggleIds.length)
            return -1;
        return toggleIds[index];
    }

    public final static ccc71.at.receivers.toggles.at_toggle_receiver getToggleReceiver() {
        return null;
    }

    public final static int getSupportLevel() {
    	return 0;
    }

    public final static String getToggleLabel(Context context, int index) {
        // Entries are string resource ids, resolved through the given context.
        if (index < 0 || index >= toggleLabels.length)
            return "N/A";
        else
            return context.getResources().getString(toggleLabels[index]);
    }
}
