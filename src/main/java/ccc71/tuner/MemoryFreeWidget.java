/*
 * Shows free memory as 100 minus tuner.lastCode, or memTotal minus memUsed from the data store as
 * a size. formatValue scales a percent by memTotal, so 30 of 1000 gives 300.
 */
package ccc71.tuner;

import android.content.Context;

import app.billing.FormatUtils;

 public class MemoryFreeWidget extends WidgetData {
	public MemoryFreeWidget(Context context, StatsTuner tuner, WidgetInfo info) {
		super(context, tuner, info);
	}
	@Override
	public final String getText() {
		if (info.showPercent) {
			return FormatUtils.formatPercentInt(100 - tuner.lastCode);
		} else {
			return FormatUtils.formatSize((int) (tuner.dataStore.memTotal - tuner.dataStore.memUsed));
		}
	}
	@Override
	public final int getValue() {
		return 100 - tuner.lastCode;
	}
	@Override
	public final String formatValue(int value) {
		return FormatUtils.formatSize((int) (value * tuner.dataStore.memTotal / 100L));
	}
	@Override
	public final boolean isPercent() {
		return true;
	}
}
