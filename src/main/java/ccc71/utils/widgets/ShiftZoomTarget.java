/*
 * Interface for a target that takes shift and zoom amounts, reports them, and exposes an optional
 * GestureListener.
 */
package ccc71.utils.widgets;

public interface ShiftZoomTarget {
	float applyShift(float value);
	float getShift();
	void applyZoom(float value);
	float getZoomFactor();
	GestureListener getOnEvent();
}
