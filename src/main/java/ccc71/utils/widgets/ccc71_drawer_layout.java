/*
 * Wraps the support DrawerLayout so that any Throwable thrown while deciding whether to intercept
 * a touch is swallowed; the touch is then not intercepted and goes on to the children.
 */
package ccc71.utils.widgets;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ccc71_drawer_layout extends DrawerLayout {

    public ccc71_drawer_layout(Context context) {
        super(context);
    }

    public ccc71_drawer_layout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean ret = false;
        try {
            ret = super.onInterceptTouchEvent(event);
        } catch (Throwable th) {
        }
        return ret;
    }
}
