/*
 * Shows buffer usage as a percentage taken from stats.batteryLevel or as the formatted
 * fsStats.bufferUsed size, selected by settings.showPercent. formatValue turns a 0..100 bar value
 * back into a share of bufferTotal.
 */
package ccc71.widget;

import android.content.Context;

import app.support.Formatter;

public class MemoryBufferData extends WidgetData {

    public MemoryBufferData(Context context, WidgetState stats, WidgetEntry settings) {
        super(context, stats, settings);
    }

    @Override
    public final String getText() {
        return settings.showPercent?
                Formatter.formatPlainPercent(stats.batteryLevel):
                Formatter.formatSize((int) stats.fsStats.bufferUsed);
    }

    @Override
    public final int getMaxValue() {
        return stats.batteryLevel;
    }

    @Override
    public final String formatValue(int currentValue) {
        return Formatter.formatSize((int) (stats.fsStats.bufferTotal * currentValue / 100L));
    }

}
