/*
 * An expandable list with no divider and a theme-dependent group indicator loaded through
 * HueIcons. The indicator spans from 12dp to the theme's preferred item left padding. Edit mode
 * uses the dark selector.
 */
package ccc71.utils.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

import app.billing.HueIcons;
import ccc71.at.at_application;
import ccc71.pmw2.R;

public class ccc71_expandable_list_view extends ExpandableListView {

    public ccc71_expandable_list_view(Context context) {
        this(context, null);
    }

    public ccc71_expandable_list_view(Context context, AttributeSet attrs) {
        super(context, attrs);

        boolean lightTheme = isInEditMode() ? false : at_application.isLightTheme();

        this.setDivider(null);
        int resource;
        if (isInEditMode() || !lightTheme)
            resource = R.drawable.elv_selector;
        else
            resource = R.drawable.elv_selector_light;
        setGroupIndicator(HueIcons.loadDrawable(context, resource));
        // The theme's preferred left padding for expandable items, read in pixels; 10 px is used
        // if the theme lacks it.
        final TypedArray arr = context.getTheme().obtainStyledAttributes(new int[] {android.R.attr.expandableListPreferredItemPaddingLeft});
        int paddingLeft = (int)arr.getDimension(0, 10); // default to 10
        arr.recycle();
        // At density 2 the indicator runs from 24px to paddingLeft. API 18 and later use the
        // layout-direction-aware call.
        int indicatorPadding = (int)(12f*getResources().getDisplayMetrics().density);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            setIndicatorBounds(indicatorPadding, paddingLeft);
        else
            this.setIndicatorBoundsRelative(indicatorPadding, paddingLeft);
   }
}
