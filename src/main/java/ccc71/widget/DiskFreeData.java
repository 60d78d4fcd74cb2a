/*
 * Reports free disk either as 100 minus stats.memoryPercent or as the formatted size diskTotal
 * minus diskUsed, chosen by settings.showPercent. The entry is dynamic.
 */
package ccc71.widget;

import android.content.Context;

import app.support.Formatter;

public class DiskFreeData extends WidgetData {
    public DiskFreeData(Context context, WidgetState stats, WidgetEntry settings) {
        super(context, stats, settings);
    }

    @Override
    public final String getText() {
        return settings.showPercent?
                Formatter.formatPlainPercent(100-stats.memoryPercent):
                Formatter.formatSize((int) (stats.fsStats.diskTotal-stats.fsStats.diskUsed));
    }

    @Override
    public final int getMaxValue() {
        return 100-stats.memoryPercent;
    }

    @Override
    public final boolean isDynamic() {
        return true;
    }

    @Override
    public final String formatValue(int currentValue) {
        // Maps a 0..100 bar value back to a size, e.g. diskTotal 2000 at 25 gives 2000*25/100 =
        // 500 before the int cast.
        return Formatter.formatSize((int) (stats.fsStats.diskTotal * currentValue / 100L));
    }
}
