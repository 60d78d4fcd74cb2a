/*
 * Complement of the buffer-used entry: percent mode shows 100 minus stats.batteryLevel, size mode
 * shows bufferTotal minus bufferUsed, and the entry is dynamic.
 */
package ccc71.widget;

import android.content.Context;

import app.support.Formatter;

public class MemoryBufferFreeData extends WidgetData {

    public MemoryBufferFreeData(Context context, WidgetState stats, WidgetEntry settings) {
        super(context, stats, settings);
    }

    @Override
    public final String getText() {
        return settings.showPercent?
                Formatter.formatPlainPercent(100-stats.batteryLevel):
                Formatter.formatSize((int) (stats.fsStats.bufferTotal-stats.fsStats.bufferUsed));
    }

    @Override
    public final int getMaxValue() {
        return 100-stats.batteryLevel;
    }

    @Override
    public final boolean isDynamic() {
        return true;
    }

    @Override
    public final String formatValue(int currentValue) {
        // Example: bufferTotal 800 and a value of 50 give 800*50/100 = 400 for the size formatter.
        return Formatter.formatSize((int) (stats.fsStats.bufferTotal * currentValue / 100L));
    }

}
