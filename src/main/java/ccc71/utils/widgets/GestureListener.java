/*
 * Callback interface for horizontal shift, zoom and end-of-gesture events on a view.
 */
package ccc71.utils.widgets;

import android.view.View;

public interface GestureListener {
	void onShift(View view, float shift);
	void onZoom(View view, float zoom);
	void onEnd();
}
