/*
 * Places an optional header strip at the top of an ad bar and moves the root view below it.
 */
package ccc71.layout;

import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public final class AdHeaderLayout extends AdLayoutBase {
    private static int baseHeight = 0; 
	private LinearLayout header = null;
	private RelativeLayout.LayoutParams headerParams = null;
   	private boolean headerEnabled = false;
    
    @Override
    protected final void arrangeLayouts(RelativeLayout bar, RelativeLayout root) {
    	if (header != null && bar != null) {
			if (this.headerEnabled) { 
		    	// Header takes 23% of the base height
		    	int height = (int)(baseHeight * 0.23F);
		    	headerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
				headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);	
				header.setLayoutParams(headerParams);
	        }
			// Runs even when the header is disabled; addView rejects a view that already has a
			// parent.
			bar.addView(header);        
	        if (root != null) {
				// Root must already have layout params; its size is kept, but any earlier rules on
				// it are dropped.
				RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(root.getLayoutParams().width,
						root.getLayoutParams().height);
				rootParams.addRule(RelativeLayout.BELOW, header.getId());
				root.setLayoutParams(rootParams);
	        }    			
    	}
    }

}
