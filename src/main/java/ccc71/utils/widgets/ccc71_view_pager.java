/*
 * ViewPager that logs and swallows IllegalArgumentException thrown during touch handling. It can
 * optionally size its height to content: when a wrap-content index is set, onMeasure measures
 * every child after that index. It then takes the tallest height as the pager's own height and
 * forces that height onto the children up to and including the index.
 */
package ccc71.utils.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import ccc71.at.at_application;

public class ccc71_view_pager extends ViewPager {
    private int wrapContentIndex = -1; // Last child index resized to the tallest following child, -1 disables

    public ccc71_view_pager(Context context) {
        this(context, null);
    }

    public ccc71_view_pager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("ClickableViewAccessibility") @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A pager exception is logged, and returning false leaves the gesture unconsumed instead
        // of crashing.
        try {
        	return super.onTouchEvent(ev);
        } catch(IllegalArgumentException e) {
        	at_application.logException(e);
        	return false;
        }
    }
    
    @SuppressWarnings("UnusedDeclaration")
    public void setWrapContent(int index) {
    	wrapContentIndex = index;
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	if (wrapContentIndex == -1)
    		this.setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
    	else {
    		final int count = getChildCount();
            int maxChildHeight = 0;
            int height=MeasureSpec.getSize(heightMeasureSpec);
            // Only children after the index are measured; those up to the index are resized to
            // match them.
            for(int i=wrapContentIndex+1; i < count; i++) {
            	View child = getChildAt(i);
                if (child != null) {
                	child.measure(widthMeasureSpec, heightMeasureSpec);
                	int mode=MeasureSpec.getMode(heightMeasureSpec);
                	height=MeasureSpec.getSize(heightMeasureSpec);
                	// EXACTLY keeps the spec size, AT_MOST caps the child's height at it, and
                	// UNSPECIFIED takes the child's height. For example, AT_MOST 800 with children
                	// of 300 and 500 gives 500.
                	if (mode != MeasureSpec.EXACTLY) {
                		int desired=0;
                		if (child != null) desired=child.getMeasuredHeight();
                		
                		switch(mode){
                			case MeasureSpec.AT_MOST:
                				height = Math.min(desired, height);
                				break;
                			case MeasureSpec.UNSPECIFIED:
                				height=desired;
                				break;
                		}
                	}
                	if (height > maxChildHeight) {
                		maxChildHeight = height;
                	}
                }
            }
            // If no child reported a height, the superclass measurement stands.
            if (maxChildHeight != 0) {
	            setMeasuredDimension(getMeasuredWidth(), maxChildHeight);
	            for(int i=0; i <= wrapContentIndex; i++) {
	            	View child = getChildAt(i);
	            	ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
	            	// Fixes each leading child's layout height to the tallest measured height.
	            	layoutParams.height=maxChildHeight;
	            	child.setLayoutParams(layoutParams);
		    	}
            	
            }
    	}
    }
}
