/*
 * Turns a view's touch stream into pan and pinch-zoom calls on a ZoomController, and reports each
 * change to the controller's TouchEventListener when one is set. A one-finger move pans by the
 * tracker's scroll delta. Once a second pointer goes down, moves are read as pinch scale until the
 * gesture ends with UP or CANCEL. The moved and multiTouch flags carry state across events, so
 * ACTION_UP is consumed after a drag or pinch and long press is cancelled once a drag passes the
 * slop.
 */
package ccc71.utils.widgets;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import ccc71.utils.android.PinchTracker;

@SuppressWarnings("WeakerAccess")
public final class GestureHandler {


    private int touchSlop;
    /**
     * Static, so every GestureHandler shares one tracker and its remembered positions.
     */
    private static PinchTracker tracker = new PinchTracker();
    private int accumulatedShift;
    private boolean multiTouch = false;
    private boolean moved = false;
    private final int fixedSlop = 5;

    public GestureHandler(Context context) {
        // Converts 5 density-independent pixels to device pixels; at density 2.0 the slop is 10,
        // so a drag must add up to more than 10 px either way.
        touchSlop = (int)(fixedSlop * context.getResources().getDisplayMetrics().density);
    }

    public final boolean onTouchEvent(View view, MotionEvent ev, ZoomController panner) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                tracker.rememberX(ev);
                accumulatedShift = 0;
                // Not consumed, so the caller can still treat the press as its own.
                return false;

            case MotionEvent.ACTION_MOVE:
                if (multiTouch) {
                    float d = tracker.pinchScale(ev);
                    // A zero scale changes nothing but the event is still consumed.
                    if (d == 0)
                        return true;
                    panner.applyZoom(d);
                    moved = true;
                    if (panner.getOnEvent() != null) {
                        panner.getOnEvent().onZoom(view, panner.getZoomFactor());
                    }
                    return true;
                } else {
                    int dx = tracker.scrollDelta(ev);
                    if (dx != 0) {
                        panner.applyShift(dx);
                        accumulatedShift += dx;
                        // Compares the net sum of deltas, so dragging back and forth can stay
                        // inside the slop and keep the long press alive.
                        if (accumulatedShift > touchSlop || accumulatedShift < -touchSlop) {
                            view.cancelLongPress();
                            moved = true;
                        }
                        if (panner.getOnEvent() != null) {
                            panner.getOnEvent().onShift(view, panner.getShift());
                        }
                        return true;
                    }
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
                view.cancelLongPress();
                // Clears both flags so the next gesture starts as a plain single-finger one.
                multiTouch = false;
                moved = false;
                return true;

            case MotionEvent.ACTION_POINTER_2_UP:
                // Marks the gesture as moved so the final ACTION_UP is consumed, then falls
                // through to return false.
                moved = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                moved = true;
                break;

            case MotionEvent.ACTION_UP:
                // A drag past the slop or any pinch consumes the release; a plain tap returns
                // false to the caller.
                if (moved || multiTouch) {
                    moved = false;
                    view.cancelLongPress();
                    multiTouch = false;
                    return true;
                }
                return false;

            case MotionEvent.ACTION_POINTER_2_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                tracker.rememberSpan(ev);
                // Stays true after the extra finger lifts, so remaining moves are still read as
                // pinch until UP or CANCEL.
                multiTouch = true;
                view.cancelLongPress();
                return true;

        }
        return false;
    }


}
