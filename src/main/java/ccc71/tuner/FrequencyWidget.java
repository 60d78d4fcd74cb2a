/*
 * Shows tuner.levelCode as percent text and uses the same number unchanged as the bar value. The
 * widget is flagged as a percent widget.
 */
package ccc71.tuner;

import android.content.Context;

import app.billing.FormatUtils;

 public class FrequencyWidget extends WidgetData {
	public FrequencyWidget(Context context, StatsTuner tuner, WidgetInfo info) {
		super(context, tuner, info);
	}
	@Override
	public final String getText() {
		return FormatUtils.formatPercentInt(tuner.levelCode);
	}
	@Override
	public final int getValue() {
		return tuner.levelCode;
	}
	@Override
	public final boolean isPercent() {
		return true;
	}
}
