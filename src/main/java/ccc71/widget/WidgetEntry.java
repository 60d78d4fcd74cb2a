package ccc71.widget;

import android.content.Context;
import android.widget.RemoteViews;

import ccc71.at.prefs.WidgetPrefs;
import ccc71.at.widgets.at_widget_base;

/**
 * One home-screen widget: its id, the provider instance that draws it, its settings (colours,
 * label, text size, shortcuts, the data type of each slot) and the data objects of its slots.
 * load() reads the settings every widget has; each provider's loadSettings reads its own.
 */
public class WidgetEntry {
    public final int widgetId;
    public at_widget_base widget;
    public RemoteViews remoteViews;

    public boolean enabled = true;
    public int interval = 60;
    public boolean showPercent;
    public boolean needsUpdate;
    public int dirtyFlags;
    /** Set when an icon shows the phone state (ids from at_widget_base.extraTypeOffset). */
    public boolean usesPhoneState;

    // shortcuts run by a tap on the widget and on its label
    public int shortcutId;
    public int frameShortcut;
    public int labelShortcutId;
    public int labelShortcut;

    // look
    public int backgroundType;
    public int bgColor;
    public int scaleType;
    public int levelCount;
    public int textColor;
    public int labelColor;
    public String labelText;
    public int labelSize;
    public int textSize;
    public int graphColor;
    public int graph2Color;
    public int quality;
    public int data1Color;
    public int data2Color;

    // 1x1 slots (left/right/centre are one-based, 0 = none)
    public int centerIcon;
    public int countType;
    public int memoryType;
    public int centerType;
    public int leftType;
    public int rightType;
    public WidgetData leftData;
    public WidgetData rightData;
    public WidgetData countData;
    public WidgetData memoryData;
    public WidgetData centerData;

    // 2x1 and single slots
    public int topLeftType;
    public int bottomLeftType;
    public int topRightType;
    public int bottomRightType;
    public WidgetData topLeftStat;
    public WidgetData bottomLeftStat;
    public WidgetData topRightStat;
    public WidgetData bottomRightStat;
    public WidgetData centerStat;
    public WidgetData levelStat;
    public int levelValue;
    // graph series (data type ids, -1 = none)
    public int countValue = -1;
    public int memoryValue = -1;
    public int topIcon;
    public int bottomIcon;

    public WidgetEntry(int widgetId) {
        this.widgetId = widgetId;
    }

    /** Reads the settings shared by every widget. */
    public void load(Context context) {
        shortcutId = frameShortcut = WidgetPrefs.getWidgetShortcut(context, widgetId);
        labelShortcutId = labelShortcut = WidgetPrefs.getWidgetLabelShortcut(context, widgetId);
        backgroundType = bgColor = WidgetPrefs.getWidgetBg(context, widgetId);
        scaleType = levelCount = WidgetPrefs.getWidgetScale(context, widgetId);
        showPercent = WidgetPrefs.getWidgetPercent(context, widgetId);
        needsUpdate = false;
        dirtyFlags = 0;
    }

    /** The light backgrounds (white, transparent white, material light) take dark text. */
    public boolean isLight() {
        switch (backgroundType) {
            case 1:
            case 3:
            case 5:
            case 15:
            case 17:
                return true;
            default:
                return false;
        }
    }
}
