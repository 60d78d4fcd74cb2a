package ccc71.widget;

import android.content.Context;
import android.util.Log;

import ccc71.at.activities.WidgetClassLookup;

import java.lang.reflect.Constructor;

/**
 * Base class for the values shown by a widget.
 */
public abstract class WidgetData {
    protected Context context;
    protected WidgetState stats;
    protected WidgetEntry settings;

    public WidgetData(Context context, WidgetState stats, WidgetEntry setting) {
        this.context = context;
        this.stats = stats;
        this.settings = setting;
    }


    /**
     * Builds the data object for a widget type by reflection. The first public constructor gets
     * (context, stats, setting) in that order, and getConstructors has no fixed order, so
     * subclasses should declare just one public constructor.
     */
    public static WidgetData create(Context context, WidgetEntry setting, WidgetState stats, int type) {
        WidgetData widgetData = null;

        Class<?> objClass = WidgetClassLookup.getWidgetClass(type);
        if (objClass != null) {
            Constructor[] ctors = objClass.getConstructors();
            if (ctors.length != 0)
                try {
                    widgetData = (WidgetData)
                            ctors[0].newInstance(context, stats, setting);
                } catch (Exception e) {
                    Log.e("android_tuner", "Failed to create widget data, using empty data fallback", e);
                }
            else
                Log.e("android_tuner", "No constructors for widget class " + objClass.getSimpleName());
        }
        // An unknown type, a class without public constructors or a failed constructor all fall
        // back to EmptyData, so this never returns null.
        if (widgetData == null)
            widgetData = new EmptyData(context, stats, setting);

        return widgetData;
    }

    public abstract String getText();

    public boolean isVisible() {
        return true;
    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * By default the value equals the maximum, so both report the same number unless a subclass
     * overrides getValue.
     */
    public int getValue() {
        return getMaxValue();
    }

    public int getMaxValue() {
        return 0;
    }

    public String formatValue(int currentValue) {
        return String.valueOf(currentValue);
    }

    /**
     * Final, so every subclass takes its refresh interval from the widget entry.
     */
    public final int getInterval() {
        return settings.interval;
    }

    public boolean isDynamic() {
        return false;
    }

    /** Level of the bar drawn for this value, 0..100. */
    public int getLevel() {
        return getValue();
    }

    /** Share of the gauge filled for this value, 0..100. */
    public int getPercent() {
        return getValue();
    }

    /** True when a high value is the bad end (bars coloured from the other end). */
    public boolean isInverted() {
        return false;
    }

    /** Colour of the value's text: the widget's text colour. */
    public int getColor() {
        return settings.textColor;
    }
}
