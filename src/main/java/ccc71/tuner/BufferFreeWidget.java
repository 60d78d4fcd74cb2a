/*
 * Shows free buffer space as the complement of tuner.lastIndex, either as a percent or as
 * bufferTotal minus bufferUsed from the tuner's data store. It is flagged as a percent widget.
 */
package ccc71.tuner;

import android.content.Context;

import app.billing.FormatUtils;

 public class BufferFreeWidget extends WidgetData {
	public BufferFreeWidget(Context context, StatsTuner tuner, WidgetInfo info) {
		super(context, tuner, info);
	}
	@Override
	public final String getText() {
		if (info.showPercent) {
			return FormatUtils.formatPercentInt(100 - tuner.lastIndex);
		} else {
			return FormatUtils.formatSize((int) (tuner.dataStore.bufferTotal - tuner.dataStore.bufferUsed));
		}
	}
	@Override
	public final int getValue() {
		return 100 - tuner.lastIndex;
	}
	@Override
	public final String formatValue(int value) {
		// The multiplication happens before the division, so integer division does not wipe out
		// small values; for example, 25 with bufferTotal 800 gives 200.
		return FormatUtils.formatSize((int) (value * tuner.dataStore.bufferTotal / 100L));
	}
	@Override
	public final boolean isPercent() {
		return true;
	}
}
