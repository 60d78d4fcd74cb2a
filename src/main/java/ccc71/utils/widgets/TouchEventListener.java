/*
 * Receives reset, zoom, shift and resize notifications for a view's graph.
 */
package ccc71.utils.widgets;

import android.view.View;

public interface TouchEventListener {
    void onReset();

    void onZoom(View activity, float zoomfactor);

    void onShift(View activity, float shift);

    void onGraphResized();
}
