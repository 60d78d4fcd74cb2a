/*
 * Each call builds a new UptimeTracker and reports bootOffset as a percent of Android uptime. For
 * example, an offset of 30 with an uptime of 120 gives 25.
 */
package ccc71.tuner;

import android.content.Context;

import ccc71.at.data.UptimeTracker;
import app.billing.FormatUtils;

public class DataUsageWidget extends WidgetData {
	
	public DataUsageWidget(Context context, StatsTuner tuner, WidgetInfo info) {
		super(context, tuner, info);
	}

	@Override
	public final String getText() {
		int percent = getValue();
		return FormatUtils.formatPercentInt(percent);
	}

	@Override
	public final int getValue() {
		UptimeTracker moment = new UptimeTracker(context);
		return (int) (moment.bootOffset * 100L / moment.getAndroidUptime());
	}
}
