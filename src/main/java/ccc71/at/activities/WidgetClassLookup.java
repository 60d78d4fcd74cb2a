package ccc71.at.activities;

import android.util.Log;

import ccc71.at.at_widget_list_prj;
import ccc71.widget.EmptyData;
import ccc71.widget.WidgetRegistry;

/**
 * This help class is used to lookup widget class information based on ID.
 */
public final class WidgetClassLookup {

	/** Table containing information between widget id and widget class */
	private static WidgetRegistry.WidgetInfo[] widgetTable = null;
	
	/**
	 * Lookup class based on input id
	 * @param id Widget id
	 * @return Widget class
	 */
	public static Class<?> getWidgetClass(int id) {
		// -1 maps to EmptyData without loading the table.
		if (id == -1)
			return EmptyData.class;
			
		// Loaded on first lookup and kept in a static for later calls.
		if (widgetTable == null)
			widgetTable = new at_widget_list_prj().widgets;

		for (WidgetRegistry.WidgetInfo info:widgetTable) {
			if (info.id == id)
				return info.widgetClass;
		}
		
		//should not get here
		Log.w("android_tuner","Failed to find widget class for ID " + id);
		// Unknown ids fall back to EmptyData instead of returning null.
		return EmptyData.class;
		
	}

}
