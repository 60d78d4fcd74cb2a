/*
 * Applies zoom and shift, reports current values, and exposes the event listener.
 */
package ccc71.utils.widgets;

public interface ZoomController {
    void applyZoom(float d);
    float applyShift(float dx);
    float getShift();
    float getZoomFactor();
    TouchEventListener getOnEvent();
}
