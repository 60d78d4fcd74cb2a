/*
 * Reports used disk as stats.memoryPercent or as the formatted diskUsed size, per
 * settings.showPercent, and getMaxValue feeds that same percentage to the bar.
 */
package ccc71.widget;

import android.content.Context;

import app.support.Formatter;

public class DiskUsedData extends WidgetData {
    public DiskUsedData(Context context, WidgetState stats, WidgetEntry settings) {
        super(context, stats, settings);
    }

    @Override
    public final String getText() {
        return settings.showPercent?
                Formatter.formatPlainPercent(stats.memoryPercent):
                Formatter.formatSize((int) stats.fsStats.diskUsed);
    }

    @Override
    public final int getMaxValue() {
        return stats.memoryPercent;
    }

    @Override
    public final String formatValue(int currentValue) {
        // Multiplying before dividing keeps small shares exact: diskTotal 1000 at 33 gives 330.
        return Formatter.formatSize((int) (stats.fsStats.diskTotal * currentValue / 100L));
    }
}
