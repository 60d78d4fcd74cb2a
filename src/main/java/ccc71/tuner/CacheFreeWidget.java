/*
 * Shows free cache as 100 minus tuner.lastValue, or cacheTotal minus cacheUsed as a size.
 * formatValue scales a percent by cacheTotal, so 10 of 500 gives 50.
 */
package ccc71.tuner;

import android.content.Context;

import app.billing.FormatUtils;

public class CacheFreeWidget extends WidgetData {
	public CacheFreeWidget(Context context, StatsTuner tuner, WidgetInfo info) {
		super(context, tuner, info);
	}
	@Override
	public final String getText() {
		if (info.showPercent) {
			return FormatUtils.formatPercentInt(100 - tuner.lastValue);
		} else {
			return FormatUtils.formatSize((int) (tuner.dataStore.cacheTotal - tuner.dataStore.cacheUsed));
		}
	}
	@Override
	public final int getValue() {
		return 100 - tuner.lastValue;
	}
	@Override
	public final String formatValue(int value) {
		return FormatUtils.formatSize((int) (value * tuner.dataStore.cacheTotal / 100L));
	}
	@Override
	public final boolean isPercent() {
		return true;
	}
}
