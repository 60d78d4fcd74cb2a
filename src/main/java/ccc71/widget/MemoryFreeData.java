/*
 * Shows free memory as 100 minus stats.memoryUsed or as fsStats.total minus fsStats.used,
 * depending on settings.showPercent, and reports itself dynamic.
 */
package ccc71.widget;

import android.content.Context;

import app.support.Formatter;

public class MemoryFreeData extends WidgetData {

    public MemoryFreeData(Context context, WidgetState stats, WidgetEntry settings) {
        super(context, stats, settings);
    }

    @Override
    public final String getText() {
        return settings.showPercent?
                Formatter.formatPlainPercent(100-stats.memoryUsed):
                Formatter.formatSize((int) (stats.fsStats.total-stats.fsStats.used));
    }

    @Override
    public final int getMaxValue() {
        // With memoryUsed 70 the bar value is 30, and formatValue(30) on a total of 1000 yields
        // 300.
        return 100-stats.memoryUsed;
    }

    @Override
    public final boolean isDynamic() {
        return true;
    }

    @Override
    public final String formatValue(int currentValue) {
        return Formatter.formatSize((int) (stats.fsStats.total * currentValue / 100L));
    }

}
