/*
 * Widget with blank text and all defaults inherited; WidgetData.create returns it when it cannot
 * build the requested class.
 */
package ccc71.tuner;

import android.content.Context;

public class EmptyWidget extends WidgetData {

	public EmptyWidget(Context context, StatsTuner tuner, WidgetInfo info) {
		super(context, tuner, info);
	}

	@Override
	public final String getText() {
		return "";
	}
}
