/*
 * Sets a 360dp-wide graph, twice the 72dp height, in pixels before the inherited 2x1 loading runs;
 * the height is rounded before doubling, so density 2 gives 720 by 288.
 */
package ccc71.at.widgets;

import android.content.Context;

import ccc71.widget.WidgetEntry;

public class at_widget_graph_5x2 extends at_widget_graph_2x1 {
	final protected int graphWidthDp = 360;	
	
	@Override
	public final void loadSettings(WidgetEntry entry,Context global_context) {		
		
	    float density=global_context.getResources().getDisplayMetrics().density;
	    
		graphWidth = (int)((graphWidthDp*density)+0.5f);		
		graphHeight = (int)(density*72.0f+0.5f)*2;
		
		super.loadSettings(entry, global_context);
	}
}
