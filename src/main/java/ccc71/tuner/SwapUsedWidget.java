/*
 * Shows used swap from tuner.lastCount as a percent, or cpuData.swapUsed as a size. formatValue
 * scales a percent by swapTotal, so 50 of 400 gives 200.
 */
package ccc71.tuner;

import android.content.Context;

import app.billing.FormatUtils;

public class SwapUsedWidget extends WidgetData {
	public SwapUsedWidget(Context context, StatsTuner tuner, WidgetInfo info) {
		super(context, tuner, info);
	}
	@Override
	public final String getText() {
		if (info.showPercent) {
			return FormatUtils.formatPercentInt(tuner.lastCount);
		} else {
			return FormatUtils.formatSize(tuner.cpuData.swapUsed);
		}
	}
	@Override
	public final int getValue() {
		return tuner.lastCount;
	}
	@Override
	public final String formatValue(int value) {
		return FormatUtils.formatSize((int) (value * tuner.cpuData.swapTotal / 100L));
	}
}
