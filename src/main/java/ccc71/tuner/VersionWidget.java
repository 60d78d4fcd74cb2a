/*
 * The text is tuner.errorText, and both the display value and the bar value are tuner.errorCount.
 * The widget is flagged as a percent widget.
 */
package ccc71.tuner;

import android.content.Context;

public class VersionWidget extends WidgetData {

	public VersionWidget(Context context, StatsTuner tuner, WidgetInfo info) {
		super(context, tuner, info);
	}

	@Override
	public final String getText() {
		return tuner.errorText;
	}

	@Override
	public final int getDisplayValue() {
		return tuner.errorCount;
	}
	
	@Override
	public final int getValue() {
		return tuner.errorCount;
	}

	@Override
	public final boolean isPercent() {
		return true;
	}
}
