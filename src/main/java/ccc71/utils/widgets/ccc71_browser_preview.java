/*
 * A ccc71_browser_item subclass with only the two constructors that build no children.
 */
package ccc71.utils.widgets;

import android.content.Context;
import android.util.AttributeSet;

public class ccc71_browser_preview extends ccc71_browser_item {

    public ccc71_browser_preview(Context context) {
        super(context);
    }

    public ccc71_browser_preview(Context context, AttributeSet attrs) {
		super(context, attrs);
    }
}
