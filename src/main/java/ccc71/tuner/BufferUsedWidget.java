/*
 * Shows used buffer space from tuner.lastIndex as a percent, or bufferUsed from the data store as
 * a size. formatValue maps a 0–100 value onto bufferTotal, so 50 of 800 gives 400.
 */
package ccc71.tuner;

import android.content.Context;

import app.billing.FormatUtils;

 public class BufferUsedWidget extends WidgetData {
	public BufferUsedWidget(Context context, StatsTuner tuner, WidgetInfo info) {
		super(context, tuner, info);
	}
	@Override
	public final String getText() {
		if (info.showPercent) {
			return FormatUtils.formatPercentInt(tuner.lastIndex);
		} else {
			return FormatUtils.formatSize((int) tuner.dataStore.bufferUsed);
		}
	}
	@Override
	public final int getValue() {
		return tuner.lastIndex;
	}
	@Override
	public final String formatValue(int value) {
		return FormatUtils.formatSize((int) (value * tuner.dataStore.bufferTotal / 100L));
	}
}
