/*
 * Computes a used-memory percentage from a new MemoryStats built on every getMaxValue call, and
 * getText formats that same percentage.
 */
package ccc71.widget;

import android.content.Context;

import tuner.at.data.MemoryStats;
import app.support.Formatter;

public class DataUsageData extends WidgetData {

    public DataUsageData(Context context, WidgetState stats, WidgetEntry settings) {
        super(context, stats, settings);
    }

    @Override
    public final String getText() {
        return Formatter.formatPlainPercent(getMaxValue());
    }

    @Override
    public final int getMaxValue() {
        MemoryStats mem = new MemoryStats(context);
        // Multiplying by 100L before dividing keeps precision: used 300 of total 1200 gives
        // 30000/1200 = 25.
        return (int) (mem.used * 100L / mem.getTotal());
    }
}
