/*
 * Shows used cache from tuner.lastValue as a percent, or cacheUsed as a size. formatValue scales a
 * percent by cacheTotal, so 20 of 500 gives 100.
 */
package ccc71.tuner;

import android.content.Context;

import app.billing.FormatUtils;

public class CacheWidget extends WidgetData {
	public CacheWidget(Context context, StatsTuner tuner, WidgetInfo info) {
		super(context, tuner, info);
	}
	@Override
	public final String getText() {
		if (info.showPercent) {
			return FormatUtils.formatPercentInt(tuner.lastValue);
		} else {
			return FormatUtils.formatSize((int) tuner.dataStore.cacheUsed);
		}
	}
	@Override
	public final int getValue() {
		return tuner.lastValue;
	}
	@Override
	public final String formatValue(int value) {
		return FormatUtils.formatSize((int) (value * tuner.dataStore.cacheTotal / 100L));
	}
}
