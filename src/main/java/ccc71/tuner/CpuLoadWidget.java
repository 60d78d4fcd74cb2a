/*
 * The text is tuner.stateCode as a raw number. getValue turns it into a percent of
 * CpuTuner.cpuCount, so 2 of 4 gives 50, and a zero count gives 100. formatValue reverses this, so
 * 50 with 4 gives 2.
 */
package ccc71.tuner;

import android.content.Context;

import ccc71.cpu.CpuTuner;

 public class CpuLoadWidget extends WidgetData {
	public CpuLoadWidget(Context context, StatsTuner tuner, WidgetInfo info) {
		super(context, tuner, info);
	}
	@Override
	public final String getText() {
		return String.valueOf(tuner.stateCode);
	}
	@Override
	public final int getValue() {
		return (CpuTuner.cpuCount != 0 ? tuner.stateCode * 100 / CpuTuner.cpuCount : 100);
	}
	@Override
	public final String formatValue(int value) {
		return String.valueOf(value * CpuTuner.cpuCount / 100);
	}
}
