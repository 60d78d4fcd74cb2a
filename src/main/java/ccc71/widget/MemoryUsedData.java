/*
 * Shows used memory as the stats.memoryUsed percentage or as the formatted fsStats.used size, per
 * settings.showPercent.
 */
package ccc71.widget;

import android.content.Context;

import app.support.Formatter;

public class MemoryUsedData extends WidgetData {

    public MemoryUsedData(Context context, WidgetState stats, WidgetEntry settings) {
        super(context, stats, settings);
    }

    @Override
    public final String getText() {
        return settings.showPercent?
                Formatter.formatPlainPercent(stats.memoryUsed):
                Formatter.formatSize((int) stats.fsStats.used);
    }

    @Override
    public final int getMaxValue() {
        return stats.memoryUsed;
    }

    @Override
    public final String formatValue(int currentValue) {
        // Converts a 0..100 value back to a share of fsStats.total, e.g. total 1000 at 70 gives
        // 700.
        return Formatter.formatSize((int) (stats.fsStats.total * currentValue / 100L));
    }

}
