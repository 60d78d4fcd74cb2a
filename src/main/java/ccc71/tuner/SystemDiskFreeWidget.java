/*
 * Keeps its own StatsCache and refreshes the "/system" path on each getText and getValue call.
 * Free space is reported as 100 minus the used percent, or as totalBytes minus usedBytes.
 */
package ccc71.tuner;

import android.content.Context;

import ccc71.at.data.StatsCache;
import app.billing.FormatUtils;

public class SystemDiskFreeWidget extends WidgetData {

	/**
	 * Created once per widget; it holds the figures from the most recent refreshPath call.
	 */
	StatsCache stats;

	public SystemDiskFreeWidget(Context context, StatsTuner tuner, WidgetInfo info) {
		super(context, tuner, info);

		stats = new StatsCache(context);
	}

	@Override
	public final String getText() {
		stats.refreshPath("/system");
		if (info.showPercent) {
			return FormatUtils.formatPercentInt(100 - stats.getUsedPercent());
		} else {
			return FormatUtils.formatSize((int) (stats.totalBytes - stats.usedBytes));
		}
	}

	@Override
	public final int getValue() {
		stats.refreshPath("/system");
		return 100 - stats.getUsedPercent();
	}

	@Override
	public final String formatValue(int value) {
		// Does not refresh first, so it scales by the totalBytes of the last getText or getValue
		// call; for example, 10 of 2000 gives 200.
		return FormatUtils.formatSize((int) (value * stats.totalBytes / 100L));
	}

	@Override
	public final boolean isPercent() {
		return true;
	}
}
