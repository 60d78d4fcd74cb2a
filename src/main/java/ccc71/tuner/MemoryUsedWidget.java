/*
 * Shows used memory from tuner.lastCode as a percent, or memUsed as a size. formatValue scales a
 * percent by memTotal, so 40 of 1000 gives 400.
 */
package ccc71.tuner;

import android.content.Context;

import app.billing.FormatUtils;

 public class MemoryUsedWidget extends WidgetData {
	public MemoryUsedWidget(Context context, StatsTuner tuner, WidgetInfo info) {
		super(context, tuner, info);
	}
	@Override
	public final String getText() {
		if (info.showPercent) {
			return FormatUtils.formatPercentInt(tuner.lastCode);
		} else {
			return FormatUtils.formatSize((int) tuner.dataStore.memUsed);
		}
	}
	@Override
	public final int getValue() {
		return tuner.lastCode;
	}
	@Override
	public final String formatValue(int value) {
		return FormatUtils.formatSize((int) (value * tuner.dataStore.memTotal / 100L));
	}
}
