/*
 * Reads the scaling governor file for cpu0 through ShellReader on every getText call, using the
 * scheduler's context. A null read shows as an empty string. The widget has no bar and reports
 * itself not visible.
 */
package ccc71.tuner;

import android.content.Context;

import app.billing.ShellReader;

public class GovernorWidget extends WidgetData {

	public GovernorWidget(Context context, StatsTuner tuner, WidgetInfo info) {
		super(context, tuner, info);
	}

	@Override
	public final String getText() {
		String text = ShellReader.readSetting(tuner.scheduler.context, "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor".replace("cpu0", "cpu0"));
		return text != null ? text : "";
	}

	@Override
	public final boolean hasBar() {
		return false;
	}
	
	@Override
	public final boolean isVisible() {
		return false;
	}
}
