/*
 * Display and data-source settings for one widget, with an equals that compares every field except
 * the constant version.
 */
package ccc71.widgetdata;

import android.graphics.Color;

import ccc71.at.data.SystemSample;

import java.util.Date;

public final class WidgetSettings {
	public final int version = 1;
	public String label;
	public int colorTheme;
	public int fontSize;
	public int iconSize;
	public int refreshMode;
	public int textAlign;
	public int showBorder;
	public int bgAlpha;
	public int showLabel;
	public int layoutType;
	public Date startDate;
	public Date endDate;
	public Date lastUpdate = null;
	public int textColor = Color.GRAY;
	public int rowCount;
	public int columnCount;
	public SystemSample dataSource;
	public int appWidgetId;
	public int padding;
	public int gravity;

	@Override
	public boolean equals(Object other) {
		if (other == null) return false;
		WidgetSettings ws = (WidgetSettings) other;
		if (appWidgetId != ws.appWidgetId) return false;
		if (label.equals(ws.label) == false) return false;
		if (colorTheme != ws.colorTheme) return false;
		if (fontSize != ws.fontSize) return false;
		if (iconSize != ws.iconSize) return false;
		if (refreshMode != ws.refreshMode) return false;
		if (textAlign != ws.textAlign) return false;
		if (showBorder != ws.showBorder) return false;
		if (bgAlpha != ws.bgAlpha) return false;
		if (showLabel != ws.showLabel) return false;
		if (layoutType != ws.layoutType) return false;
		// Dates are compared by reference, so two distinct Date objects holding the same time
		// count as different.
		if (startDate != ws.startDate) return false;
		if (endDate != ws.endDate) return false;
		if (lastUpdate != ws.lastUpdate) return false;
		if (textColor != ws.textColor) return false;
		if (columnCount != ws.columnCount) return false;
		if (gravity != ws.gravity) return false;
		if (rowCount != ws.rowCount) return false;
		if (padding != ws.padding) return false;
		// A data source matches when both sides are null, or when both are set and equal; only one
		// set means not equal.
		if (dataSource != null && ws.dataSource != null) {
			if (dataSource.equals(ws.dataSource) == false) {
				return false;
			}
		} else if (!(dataSource == null && ws.dataSource == null)) {
			return false;
		}
		return true;
	}
}
