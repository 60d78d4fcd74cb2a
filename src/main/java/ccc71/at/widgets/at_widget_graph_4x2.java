/*
 * Sizes a 4x2 graph widget as 288 dp wide and twice 72 dp high, converted to pixels, before the
 * 2x1 parent applies them.
 */
package ccc71.at.widgets;

import android.content.Context;

import ccc71.tuner.WidgetInfo;

public class at_widget_graph_4x2 extends at_widget_graph_2x1 {
	protected final int baseWidth = 288;
	
	
	@Override
	public final void applyDimensions(WidgetInfo res,final Context context) {
		float scale = context.getResources().getDisplayMetrics().density;
		
		// Adding 0.5 before truncating rounds to the nearest pixel; density 1.5 gives 432.
		width = (int) (baseWidth*scale+0.5f);
		height = (int) (72*scale+0.5f);
		height*=2;
		super.applyDimensions(res,context);
	}
}
