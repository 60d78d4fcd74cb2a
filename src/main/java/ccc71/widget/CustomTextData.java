/*
 * Shows the custom text from the shared WidgetState, uses its screenState field as both value and
 * maximum, and reports itself dynamic.
 */
package ccc71.widget;

import android.content.Context;

public class CustomTextData extends WidgetData {

    public CustomTextData(Context context, WidgetState stats, WidgetEntry settings) {
        super(context, stats, settings);
    }

    @Override
    public final String getText() {
        return stats.customText;
    }

    @Override
    public final int getValue() {
        return stats.screenState;
    }

    @Override
    public final int getMaxValue() {
        return stats.screenState;
    }

    @Override
    public final boolean isDynamic() {
        return true;
    }
}
