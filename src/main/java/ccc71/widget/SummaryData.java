/*
 * Shows stats.deviceLabel as text and uses stats.systemPercent as the bar value, which the
 * inherited getValue also returns. The entry is dynamic.
 */
package ccc71.widget;

import android.content.Context;

public class SummaryData extends WidgetData {

    public SummaryData(Context context, WidgetState stats, WidgetEntry settings) {
        super(context, stats, settings);
    }

    @Override
    public final String getText() {
        return stats.deviceLabel;
    }

    @Override
    public final int getMaxValue() {
        return stats.systemPercent;
    }

    @Override
    public final boolean isDynamic() {
        return true;
    }
}
