/*
 * Shows used swap as stats.cpuLoad in percent mode, or as the formatted deviceStats.used size
 * otherwise. getMaxValue returns the same cpuLoad.
 */
package ccc71.widget;

import android.content.Context;

import app.support.Formatter;

public class SwapUsedData extends WidgetData {

    public SwapUsedData(Context context, WidgetState stats, WidgetEntry settings) {
        super(context, stats, settings);
    }

    @Override
    public final String getText() {
        return settings.showPercent?
                Formatter.formatPlainPercent(stats.cpuLoad):
                Formatter.formatSize(stats.deviceStats.used);
    }

    @Override
    public final int getMaxValue() {
        return stats.cpuLoad;
    }

    @Override
    public final String formatValue(int currentValue) {
        // Maps a bar value back to a share of deviceStats.total, multiplying before dividing by
        // 100L.
        return Formatter.formatSize((int) (stats.deviceStats.total * currentValue / 100L));
    }

}
