package ccc71.utils.android;

import android.view.MotionEvent;

public final class PinchTracker {    
    private int lastX;

    private int pinchSpan;
    
    /**
     * Calculate the pinch scale
     */
    public final float pinchScale(MotionEvent event) {
        // Calculate pinch scale
        float scaleFactor = 1.0f;
        // Returns 1.0 until rememberSpan has recorded a nonzero span. For example, a span of 100
        // widening to 150 gives 1.5, and the span becomes 150, so the next call is relative to it.
        if (pinchSpan != 0) {
            if (event.getPointerCount() == 2) {
                scaleFactor = (event.getX(1) - event.getX(0)) / pinchSpan;
                pinchSpan = (int) (event.getX(1) - event.getX(0));
            }
        }
        return scaleFactor;
    }

    /**
     * Calculate the view scroll delta
     */
    public final int scrollDelta(MotionEvent event) {
        // Positive when moving right. lastX is updated, so successive calls give incremental
        // deltas.
        int deltaX = (int) (event.getX() - lastX);
        lastX = (int) event.getX();
        return deltaX;
    }
    
    /**
     * Set the event to remember for calculating scroll delta
     */
    public final void rememberX(MotionEvent event) {
        lastX = (int) event.getX();
    }
    
    /**
     * Remember the horizontal span of two touch points
     */
    public final void rememberSpan(MotionEvent event) {
        pinchSpan = (int) (event.getX(1) - event.getX(0));
    }
}
