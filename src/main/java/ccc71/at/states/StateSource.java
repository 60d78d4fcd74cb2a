package ccc71.at.states;

import android.content.Context;

/**
 * Abstract base class for a state source.
 */
public abstract class StateSource {

    protected Context context;

    /**
     * Matches the type codes that StateColors.getColor switches on, e.g. -130 for Bluetooth.
     */
    public int type;

    /**
     * The human readable text to be shown as a label.
     */
    public String label;

    /**
     * Set to true by setState(int) to signal change.
     */
    protected boolean changed = false;
    protected int state = 0;


    /**
     * Constructor. Calls register to start listening to state change events.
     */
    public StateSource(Context context, int type, String label) {
        // Must be assigned before register() runs, since subclasses such as ScreenTimeState read
        // this.context inside register.
        this.context = context;
        this.type = type;
        this.label = label;
        // Runs before the subclass constructor body, so subclass instance fields and statics
        // assigned there are not yet set.
        register(context);
    }

    /**
     * Get the current state.
     *
     * @return The current state, mapped by mapLevel(int) if it changed since the last call.
     */
    public int getState() {
        // Returns the mapped level only once per change, then the raw state until the next change.
        // E.g. 0 to 1 in Bluetooth gives 4, then 1.
        if (changed) {
            changed = false;
            return mapLevel(state);
        } else return state;
    }

    /**
     * Set the current state.
     *
     * @param state The current state.
     */
    public void setState(int state) {
        // Repeating the current value does not flag a change.
        if (this.state != state) {
            this.state = state;
            changed = true;
        }
    }

    /**
     * Maps a changed state to the level returned by getState().
     *
     * @param state The changed state.
     * @return The level for the state change.
     */
    public abstract int mapLevel(int state);

    /**
     * Override to handle registration for the state changes you monitor, using setState(int) to set the last state monitored.
     *
     * @param context The current app context.
     */
    public abstract void register(Context context);

    /**
     * Override to handle de-registration for the state changes you monitor.
     */
    public abstract void unregister(Context context);

}
