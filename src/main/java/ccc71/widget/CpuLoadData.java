/*
 * Exposes CPU usage from the shared WidgetState, scaled by the static core count for the bar value
 * and scaled back when formatted.
 */
package ccc71.widget;

import android.content.Context;

import ccc71.cpu.CpuTuner;

public class CpuLoadData extends WidgetData {

    public CpuLoadData(Context context, WidgetState stats, WidgetEntry settings) {
        super(context, stats, settings);
    }

    @Override
    public final String getText() {
        return String.valueOf(stats.cpuUsage);
    }

    @Override
    public final int getMaxValue() {
        if (CpuTuner.cpuCount==0) return 100;
        // Example: usage 50 on 4 cores gives 50*100/4 = 1250, and formatValue(1250) gives
        // 4*1250/100 = 50 again.
        return stats.cpuUsage*100/CpuTuner.cpuCount;
    }

    @Override
    public final String formatValue(int currentValue) {
        return String.valueOf(CpuTuner.cpuCount*currentValue/100);
    }

}
