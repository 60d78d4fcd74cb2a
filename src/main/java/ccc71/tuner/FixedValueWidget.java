/*
 * The text is tuner.pendingPackage and the value is tuner.retryLimit. The widget is flagged as a
 * percent widget even though neither field is scaled.
 */
package ccc71.tuner;

import android.content.Context;

 public class FixedValueWidget extends WidgetData {
	public FixedValueWidget(Context context, StatsTuner tuner, WidgetInfo info) {
		super(context, tuner, info);
	}
	@Override
	public final String getText() {
		return tuner.pendingPackage;
	}
	@Override
	public final int getValue() {
		return tuner.retryLimit;
	}
	@Override
	public final boolean isPercent() {
		return true;
	}
}
