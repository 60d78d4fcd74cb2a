/*
 * Formats stats.processCount with the plain-percent formatter for its text and returns the same
 * count as the bar value. The entry reports itself dynamic.
 */
package ccc71.widget;

import android.content.Context;

import app.support.Formatter;

public class ProcessCountData extends WidgetData {

    public ProcessCountData(Context context, WidgetState stats, WidgetEntry settings) {
        super(context, stats, settings);
    }

    @Override
    public final String getText() {
        return Formatter.formatPlainPercent(stats.processCount);
    }

    @Override
    public final int getMaxValue() {
        return stats.processCount;
    }

    @Override
    public final boolean isDynamic() {
        return true;
    }
}
