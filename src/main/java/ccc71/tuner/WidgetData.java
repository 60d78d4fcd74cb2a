/*
 * Base type for the tuner's widgets: each subclass reads fields of the shared StatsTuner or its
 * own source and renders them as text, a bar value and formatted values. create picks a subclass
 * by numeric id.
 */
package ccc71.tuner;

import android.content.Context;
import android.util.Log;

import ccc71.at.activities.WidgetClassLookup;

import java.lang.reflect.Constructor;

public abstract class WidgetData {
	protected Context context;
	protected StatsTuner tuner;
	protected WidgetInfo info;

	public WidgetData(Context context, StatsTuner tuner, WidgetInfo info) {
		this.context = context;
		this.tuner = tuner;
		this.info = info;
	}
	
	/**
	 * Looks up the class for the id and calls the first constructor returned by getConstructors
	 * with (context, tuner, info), so subclasses need a public constructor with exactly that
	 * parameter order. A missing class, no public constructor or any construction exception all
	 * yield an EmptyWidget.
	 */
	public static WidgetData create(Context context, WidgetInfo info, StatsTuner tuner, int widgetClassId) {
		Class<?> wc = WidgetClassLookup.findWidgetClass(widgetClassId);
		if (wc != null) {
			Constructor<?>[] ctors = wc.getConstructors();
			if (ctors.length != 0) {
				try {
					return (WidgetData) ctors[0].newInstance(context, tuner, info);
				} catch (Exception ex) {
					Log.e("android_tuner", "Failed to create widget data, using empty data fallback", ex);
				}
			} else {
				Log.e("android_tuner", "No constructors for widget class " + wc.getSimpleName());
			}
		}
		return new EmptyWidget(context, tuner, info);
	}
	
	public abstract String getText();
	
	public int getValue() {
		return 0;
	}
	
	public int getDisplayValue() {
		// Defaults to the bar value; VersionWidget overrides both this and getValue.
		return getValue();
	}
	
	/**
	 * Default plain number; the size widgets override this to scale a percent against a total.
	 */
	public String formatValue(int value) {
		return String.valueOf(value);
	}

	final public int getRefreshInterval() {
		return info.refreshInterval;
	}
	
	public boolean isPercent() {
		return false;
	}
	
	public boolean hasBar() {
		return true;
	}
	
	public boolean isVisible() {
		return true;
	}
}
