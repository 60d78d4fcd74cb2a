/*
 * Callback for a toggle at a list position with its checked state.
 */
package ccc71.utils.widgets;

public interface ToggleListener {
    void onToggle(int position, boolean checked);
}
