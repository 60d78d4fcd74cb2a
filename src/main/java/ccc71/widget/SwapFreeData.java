/*
 * Shows free swap as 100 minus stats.cpuLoad in percent mode, or as deviceStats.total minus
 * deviceStats.used in size mode. The entry is dynamic.
 */
package ccc71.widget;

import android.content.Context;

import app.support.Formatter;

public class SwapFreeData extends WidgetData {

    public SwapFreeData(Context context, WidgetState stats, WidgetEntry settings) {
        super(context, stats, settings);
    }

    @Override
    public final String getText() {
        return settings.showPercent?
                Formatter.formatPlainPercent(100-stats.cpuLoad):
                Formatter.formatSize(stats.deviceStats.total-stats.deviceStats.used);
    }

    @Override
    public final int getMaxValue() {
        return 100-stats.cpuLoad;
    }

    @Override
    public final boolean isDynamic() {
        return true;
    }

    @Override
    public final String formatValue(int currentValue) {
        // Scales deviceStats.total by the 0..100 value: a total of 400 at 25 gives 100.
        return Formatter.formatSize((int) (stats.deviceStats.total * currentValue / 100L));
    }

}
