package ccc71.at.widgets;

import android.content.Context;

/**
 * Shared widget settings: the display option read by the widgets, and the refresh flags a data
 * type needs (WidgetState.applyEvent on the shared widget state: 1 when it needs an alarm).
 */
public final class WidgetHelper {
	public static int displayOption = 0;

	public static int getUpdateFlags(Context context, int type) {
		return at_widget_base.widgetState.applyEvent(context, type) ? 1 : 0;
	}
}
