/*
 * Blank entry that WidgetData.create builds whenever no other class can be instantiated; its text
 * is always empty.
 */
package ccc71.widget;

import android.content.Context;

public class EmptyData extends WidgetData {

    public EmptyData(Context context, WidgetState stats, WidgetEntry settings) {
        super(context, stats, settings);
    }

    @Override
    public final String getText() {
        return "";
    }
}
