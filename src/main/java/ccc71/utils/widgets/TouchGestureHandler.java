/*
 * Turns raw touch events into horizontal shift and pinch-zoom calls on a ShiftZoomTarget. A view
 * passes each MotionEvent with its target to handleTouch, whose return value tells whether the
 * event was consumed. Finger positions sit in a static PointerTracker, so every instance shares
 * them. Per-instance flags track whether a zoom or a drag is in progress, and they decide whether
 * the final ACTION_UP is left for normal click handling.
 */
package ccc71.utils.widgets;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import ccc71.utils.android.PointerTracker;

public final class TouchGestureHandler {
	private static PointerTracker tracker = new PointerTracker();
	private int totalShift;
	private int touchSlop;
	private final int minDistance = 5;
	private boolean zooming = false;
	private boolean dragged = false;
	public TouchGestureHandler(Context context) {
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Drag threshold in pixels, e.g. 5 × density 2.0 gives 10 px before a pan counts as a
		// drag.
		touchSlop = (int) (minDistance * metrics.density);
	}
	
	public final boolean handleTouch(View mView, MotionEvent event, ShiftZoomTarget source) {
		boolean processed = false;
		switch (event.getAction()) {
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_2_DOWN:
				// Stores the signed horizontal gap between the first two pointers; later moves
				// zoom by the ratio to this gap.
				tracker.pointerDistance = (int) (event.getX(1)  - event.getX(0));
				zooming = true;
				mView.cancelLongPress();
				processed = true;
				break;
			case MotionEvent.ACTION_MOVE:
				if (zooming) {
					float value = 1;
					if (tracker.pointerDistance != 0 && event.getPointerCount() == 2) {
						// Ratio of new gap to previous gap, e.g. 200 → 300 px gives 1.5; the new
						// gap is then stored so each move zooms only by its own step.
						value = (float) (event.getX(1)  - event.getX(0)) / tracker.pointerDistance;
						tracker.pointerDistance = (int) (event.getX(1)  - event.getX(0));
					}
					// A zero ratio (fingers at the same X) is skipped; after one finger lifts,
					// zooming stays true, so moves apply a ratio of 1 until UP or CANCEL.
					if (value != 0) {
						source.applyZoom(value);
						dragged = true;
						if (source.getOnEvent() != null)
							source.getOnEvent().onZoom(mView, source.getZoomFactor());
					}
				}
				else {
					// Pan step since the last event; lastX must have been set by ACTION_DOWN for
					// the first step to be right.
					int shift = (int) (event.getX() - tracker.lastX); 
					tracker.lastX = (int) event.getX();
					if (shift != 0) {
						source.applyShift(shift);
						totalShift += shift;
						// Long press is cancelled only once the accumulated pan passes the slop
						// either way, so small jitter still allows a long press.
						if (totalShift > touchSlop || totalShift < -touchSlop) {
							mView.cancelLongPress();
							dragged = true;
						}
						if (source.getOnEvent() != null)
							source.getOnEvent().onShift(mView, source.getShift());
					}
				}
				processed = true;
				break;
			case MotionEvent.ACTION_DOWN:
				// Not marked processed, so the view's own down handling (click, long-press timer)
				// still starts.
				tracker.lastX = (int) event.getX();
				totalShift = 0;
				break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_POINTER_2_UP:
				// Lifting one finger of a pinch marks the gesture as a drag so the final UP is
				// consumed rather than seen as a tap.
				dragged = true;
				break;
			case MotionEvent.ACTION_CANCEL:
				mView.cancelLongPress();
				zooming = false;
				dragged = false;
				processed = true;
				break;
			case MotionEvent.ACTION_UP:
				// A plain tap (no drag, no zoom) returns false so the view can handle it as a
				// click.
				if (!dragged && !zooming)
					break;
				dragged = false;
				mView.cancelLongPress();
				zooming = false;
				processed = true;
				break;
		}
		return processed;
	}
}
