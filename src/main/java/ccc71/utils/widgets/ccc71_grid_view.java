/*
 * A grid that tracks the first visible position while scrolling. When that position changes, it
 * measures the children that came into view and raises every child in a row to the height of the
 * row's tallest. This work only happens with more than one column. anchorPosition holds the last
 * first-visible position; setNumColumns and configuration changes select it again.
 */
package ccc71.utils.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 *
 * A grid view that gives all items of a row the same height
 *
 */

public class ccc71_grid_view extends GridView {

    /**
     * The first visible position from the last scroll; setRowHeight uses it before it is updated.
     */
    private int anchorPosition;
    /**
     * Kept locally and read by the scroll handling; one column disables the row equalizing.
     */
    private int numColumns = 1;

    public ccc71_grid_view(Context context) {
        super(context);
    }

    public ccc71_grid_view(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ccc71_grid_view(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setNumColumns(int numColumns) {
        // Recorded before super so the field matches the grid; with several columns the view jumps
        // back to the anchor.
        this.numColumns = numColumns;
        super.setNumColumns(numColumns);
        if (numColumns > 1)
            setSelection(anchorPosition);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        if (numColumns > 1)
            setSelection(anchorPosition);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (numColumns > 1) {
            int newAnchorPosition = getFirstVisiblePosition();
            if (anchorPosition != newAnchorPosition) {
                // Must run before anchorPosition is updated, because setRowHeight measures its
                // change against the old anchor.
                setRowHeight(newAnchorPosition);
                anchorPosition = newAnchorPosition;
            }
        }
    }

    /**
     * The children handled are the ones newly in view. With c = old anchor minus first, scrolling
     * down (c < 0) covers the last -c children, rounded down to a row start; scrolling up covers
     * children 0 to c.
     */
    private void setRowHeight(int first) {
        if (getAdapter() == null)
            return;
        // With 3 columns and 12 children, anchor 6 to first 9 gives c = -3, start 9, stop 12: one
        // row. Anchor 9 to first 3 gives c = 6, start 0, stop 6: two rows.
        int c = anchorPosition - first;
        int start = (c < 0) ? (getChildCount() + c) : 0;
        start -= start % numColumns;
        int stop = (c < 0) ? getChildCount() : c;
        for (int i=start; i<stop; i+=numColumns) {
            int height = 0;
            int j;
            for (j=i; j<i+numColumns; j++) {
                View child = getChildAt(j);
                if (child != null) {
                    // The minimum height is reset first so an earlier equalized height does not
                    // inflate the measurement. Children are measured at the column width.
                    child.setMinimumHeight(0);
                    child.measure(MeasureSpec.makeMeasureSpec(getColumnWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    if (child.getMeasuredHeight() > height)
                        height = child.getMeasuredHeight();
                }
            }
            // Rows whose children are all missing or measure to 0 are left untouched.
            if (height > 0) {
                for (j=i; j<i+numColumns; j++) {
                    View child = getChildAt(j);
                    if (child != null)
                        child.setMinimumHeight(height);
                }

            }
        }
    }
}
