/*
 * Builds the RemoteViews for a 2x1 data widget that shows a center value and four corner values,
 * plus optional left and right level bars. loadSettings reads per-widget preferences, creates one
 * stat object per text slot and collects their update flags into entry.dirtyFlags. updateWidget
 * then reads those fields, along with others not set here (leftType, rightType, bgColor,
 * textColor, textSize, leftData, rightData, levelCount, shortcuts). So loadSettings must have run
 * on the entry before updateWidget is called.
 */
package ccc71.at.widgets;

import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import ccc71.widget.WidgetEntry;
import ccc71.at.prefs.WidgetPrefs;
import ccc71.at.prefs.at_settings;
import ccc71.pmw2.R;

public class at_widget_data_2x1 extends at_widget_data_1x1{
	
	@Override
	public final void loadSettings(WidgetEntry entry,Context global_context) {
		// The inherited loading runs first; the lines below then set the type, stat and icon
		// fields specific to this layout.
		super.loadSettings(entry,global_context);

		entry.topLeftType = WidgetPrefs.getWidgetTopLeft(global_context,entry.widgetId);
		entry.bottomLeftType  = WidgetPrefs.getWidgetBottomLeft(global_context,entry.widgetId);		
		entry.topLeftStat = createStatData(global_context,entry,entry.topLeftType);
		entry.bottomLeftStat  = createStatData(global_context, entry,entry.bottomLeftType);

		entry.topRightType  = WidgetPrefs.getWidgetTopRight(global_context,entry.widgetId);
		entry.bottomRightType  = WidgetPrefs.getWidgetBottomRight(global_context,entry.widgetId);	
		entry.topRightStat  = createStatData(global_context, entry,entry.topRightType);
		entry.bottomRightStat = createStatData(global_context,entry,entry.bottomRightType);	
		
		int widgetId = entry.widgetId;
        // Loads at_settings so at_settings.prefs can be read. The center type is stored as a
        // string under the center key with the widget id appended, falling back to the 2x1 default
        // string. Integer.parseInt throws NumberFormatException if the stored value is not
        // numeric.
        at_settings.load(global_context);
        entry.centerType = Integer.parseInt(at_settings.prefs.getString(global_context.getString(R.string.PREFSKEY_WIDGET_CENTER) + widgetId, global_context.getString(R.string.prefs_widget_2x1_center_default)));
        
		entry.centerStat = createStatData(global_context,entry,entry.centerType);
		
		entry.topIcon = WidgetPrefs.getWidgetIconTop(global_context,entry.widgetId); 
		entry.bottomIcon = WidgetPrefs.getWidgetIconBottom(global_context,entry.widgetId); 
		
		// Each slot's update flags are ORed in, so dirtyFlags ends up requesting every source
		// needed by any of the five slots, and flags already set stay set.
		entry.dirtyFlags |= WidgetHelper.getUpdateFlags(global_context,entry.centerType);
		
		entry.dirtyFlags |= WidgetHelper.getUpdateFlags(global_context,entry.topLeftType);
		entry.dirtyFlags |= WidgetHelper.getUpdateFlags(global_context,entry.bottomLeftType);
		entry.dirtyFlags |= WidgetHelper.getUpdateFlags(global_context,entry.topRightType);
		entry.dirtyFlags |= WidgetHelper.getUpdateFlags(global_context,entry.bottomRightType);		
	}
	
	@Override
	protected final void updateWidget(WidgetEntry entry,Context global_context,boolean updateAll) {	

		final RemoteViews rv = new RemoteViews(global_context.getPackageName(),
				entry.isLight()?R.layout.pmw_widget_2x1_ds_s3_light:R.layout.pmw_widget_2x1_ds_s3);
		
		//battery levels
		int bgRes = 0;
		// bgRes packs which level bars exist: 2 for left and 1 for right, giving 0 to 3 (left only
		// gives 2, both give 3). It selects the visibility branch and also the row of
		// backgroundImages.
		if (entry.leftType!=0) {
			bgRes |= 2; //show left level
		}
		if (entry.rightType!=0) {
			bgRes |=1; //show right level
		}
		if (bgRes==0) {
			rv.setViewVisibility(R.id.right_level,View.GONE);
			rv.setViewVisibility(R.id.left_level,View.GONE);
		} else if (bgRes==1) {
			rv.setViewVisibility(R.id.right_level,View.VISIBLE);
			rv.setViewVisibility(R.id.left_level,View.GONE);
		} else if (bgRes==2) {
			rv.setViewVisibility(R.id.right_level,View.GONE);
			rv.setViewVisibility(R.id.left_level,View.VISIBLE);
		} else {
			rv.setViewVisibility(R.id.right_level,View.VISIBLE);
			rv.setViewVisibility(R.id.left_level,View.VISIBLE);
		}
		
		// backgroundImages is indexed by the 0 to 3 bar value and by entry.bgColor, so bgColor
		// must be a valid column index.
		rv.setImageViewResource(R.id.widget_bg,backgroundImages[bgRes][entry.bgColor]);
		
		rv.setTextColor(R.id.pmw_text_top_left, entry.textColor);
		rv.setTextColor(R.id.pmw_text_top_right, entry.textColor);
		rv.setTextColor(R.id.pmw_text_bottom_left, entry.textColor);
		rv.setTextColor(R.id.pmw_text_bottom_right, entry.textColor);
		rv.setTextColor(R.id.pmw_text_center, entry.textColor);
		
		updateLabel(rv, entry);
		setIconResource(rv, R.id.pmw_icon_bottom, entry.bottomIcon);	
		setIconResource(rv, R.id.pmw_icon_top, entry.topIcon);	
		
		setStatText(rv, R.id.pmw_text_center,entry.centerType,entry.centerStat);
		
		setShortcutIntent(global_context, rv, entry.widgetId, R.id.frame_layout, entry.frameShortcut);
		
		// A value of -1 means there is no separate label shortcut, so the label reuses the frame's
		// shortcut and tapping either opens the same target.
		if (entry.labelShortcut!=-1)
			setShortcutIntent(global_context, rv, entry.widgetId, R.id.label_bg, entry.labelShortcut);
		else
			setShortcutIntent(global_context, rv, entry.widgetId,R.id.label_bg, entry.frameShortcut);
		
		setStatText(rv, R.id.pmw_text_bottom_left,entry.bottomLeftType,entry.bottomLeftStat);
		setStatText(rv, R.id.pmw_text_top_left,entry.topLeftType,entry.topLeftStat);
		
		setStatText(rv, R.id.pmw_text_bottom_right,entry.bottomRightType,entry.bottomRightStat);
		setStatText(rv, R.id.pmw_text_top_right,entry.topRightType,entry.topRightStat);
		
		// A textSize of 0 keeps the layout's own sizes; otherwise all five text views get the same
		// size through the RemoteViews setFloat call on setTextSize.
		if (entry.textSize!=0) {
			rv.setFloat(R.id.pmw_text_center, "setTextSize", entry.textSize);
			rv.setFloat(R.id.pmw_text_bottom_left, "setTextSize", entry.textSize);
			rv.setFloat(R.id.pmw_text_top_left, "setTextSize", entry.textSize);
			rv.setFloat(R.id.pmw_text_bottom_right, "setTextSize", entry.textSize);
			rv.setFloat(R.id.pmw_text_top_right, "setTextSize", entry.textSize);
		}
		
		// true draws the right bar and false the left.
		updateBatteryLevel(global_context, rv, true, entry.rightData, entry.levelCount);
		updateBatteryLevel(global_context, rv, false, entry.leftData, entry.levelCount);
		
		// Without an appWidgetManager the built views are discarded and nothing is pushed.
		if (appWidgetManager!=null) {
			appWidgetManager.updateAppWidget(entry.widgetId, rv);
		}
	}
}
