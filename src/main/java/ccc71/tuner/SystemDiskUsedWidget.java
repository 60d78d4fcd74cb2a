/*
 * Keeps its own StatsCache and refreshes "/system" before each getText and getValue call, then
 * reports the used percent or usedBytes. formatValue reuses the last refreshed totalBytes without
 * refreshing.
 */
package ccc71.tuner;

import android.content.Context;

import ccc71.at.data.StatsCache;
import app.billing.FormatUtils;

public class SystemDiskUsedWidget extends WidgetData {

	StatsCache stats;

	public SystemDiskUsedWidget(Context context, StatsTuner tuner, WidgetInfo info) {
		super(context, tuner, info);
		stats = new StatsCache(context);
	}

	@Override
	public final String getText() {
		stats.refreshPath("/system");
		if (info.showPercent) {
			return FormatUtils.formatPercentInt(stats.getUsedPercent());
		} else {
			return FormatUtils.formatSize((int) stats.usedBytes);
		}
	}

	@Override
	public final int getValue() {
		stats.refreshPath("/system");
		return stats.getUsedPercent();
	}

	@Override
	public final String formatValue(int value) {
		return FormatUtils.formatSize((int) (value * stats.totalBytes / 100L));
	}
}
