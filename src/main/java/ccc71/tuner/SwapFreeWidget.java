/*
 * Shows free swap as 100 minus tuner.lastCount, or swapTotal minus swapUsed from the tuner's
 * cpuData as a size. Unlike the buffer and cache widgets, it reads cpuData rather than dataStore,
 * and the size is passed without an int cast.
 */
package ccc71.tuner;

import android.content.Context;

import app.billing.FormatUtils;

public class SwapFreeWidget extends WidgetData {
    public SwapFreeWidget(Context context, StatsTuner tuner, WidgetInfo info) {
        super(context, tuner, info);
    }

    @Override
    public final String getText() {
        if (info.showPercent) {
            return FormatUtils.formatPercentInt(100 - tuner.lastCount);
        } else {
            return FormatUtils.formatSize(tuner.cpuData.swapTotal - tuner.cpuData.swapUsed);
        }
    }

    @Override
    public final int getValue() {
        return 100 - tuner.lastCount;
    }

    @Override
    public final String formatValue(int value) {
        // The percent is multiplied by swapTotal before dividing, so 25 of 400 gives 100.
        return FormatUtils.formatSize((int) (value * tuner.cpuData.swapTotal / 100L));
    }

    @Override
    public final boolean isPercent() {
        return true;
    }
}
