/*
 * Base expandable-list adapter that wraps each group row built by a subclass in a shared group
 * layout with left and right icon slots, and sets the expand or collapse indicator to match theme
 * and state. Subclasses supply row content through createGroupView and createChildView, while
 * getGroupView and getChildView are final so the wrapping always applies. The group content is
 * kept as the single child of group_content and handed back to the subclass when a recycled row
 * returns.
 */
package ccc71.utils.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;

import ccc71.at.at_application;
import ccc71.pmw2.R;

public abstract class ShadowExpandableAdapter extends BaseExpandableListAdapter {
    private boolean dropShadows = true;
    protected Context context;

    public ShadowExpandableAdapter(Context context) {
        super();
        dropShadows = false;
        // Keeps the application context, so the adapter holds no reference to the context it was
        // given.
        this.context = context.getApplicationContext();
    }

    /**
     * True puts the indicator in group_img_left with navigation drawables; false uses
     * group_img_right with selector drawables, and the other slot is always hidden.
     */
    public boolean iconLeft = false;
    protected boolean showIndicator = true;

    @Override
    public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View child;
        if (convertView == null) {
            // Inflated without attaching, as the list adds the returned row itself.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.at_expandable_group, parent, false);
        }

        ImageView hiddenIcon = (ImageView) convertView.findViewById(iconLeft ? R.id.group_img_left : R.id.group_img_right);
        hiddenIcon.setVisibility(View.GONE);

        ImageView indicatorIcon = (ImageView) convertView.findViewById(!iconLeft ? R.id.group_img_left : R.id.group_img_right);
        indicatorIcon.setVisibility(showIndicator ? View.VISIBLE : View.GONE);

        ViewGroup group = (ViewGroup) convertView.findViewById(R.id.group_content);

        // On reuse the existing content view is passed back and the returned view is not added, so
        // the subclass must rebind and return that same view.
        if (group.getChildCount() == 1) {
            child = createGroupView(groupPosition, group.getChildAt(0), group);
        } else {
            child = createGroupView(groupPosition, null, group);
            group.addView(child);
        }

        // Copies the content view's tag onto the row, so code reading the row's tag sees the
        // subclass's tag.
        convertView.setTag(group.getChildAt(0).getTag());

        // Light themes get the _light drawables, otherwise the dark ones.
        boolean useDarkIcons = (at_application.isLightTheme());

        if (dropShadows) {
            if (isExpanded && getChildrenCount(groupPosition) > 0) {
                convertView.setBackgroundResource(useDarkIcons ? R.drawable.drop_shadow_parent_light : R.drawable.drop_shadow_parent_dark);
            } else {
                convertView.setBackgroundResource(useDarkIcons ? R.drawable.drop_shadow_light : R.drawable.drop_shadow_dark);
            }
        }
        if (iconLeft) {
            if (isExpanded) {
                indicatorIcon.setImageResource(useDarkIcons ? R.drawable.navigation_collapse_light : R.drawable.navigation_collapse);
            } else {
                indicatorIcon.setImageResource(useDarkIcons ? R.drawable.navigation_expand_light : R.drawable.navigation_expand);
            }
        } else {
            if (isExpanded) {
                indicatorIcon.setImageResource(useDarkIcons ? R.drawable.ic_selector_expanded_light : R.drawable.ic_selector_expanded);
            } else {
                indicatorIcon.setImageResource(useDarkIcons ? R.drawable.ic_selector_collapsed_light : R.drawable.ic_selector_collapsed);
            }
        }
        if (showIndicator) {
            // Even when indicators are on, a group with no children hides it, overriding the
            // earlier visibility.
            if (getChildrenCount(groupPosition) == 0) {
                indicatorIcon.setVisibility(View.GONE);
            } else {
                indicatorIcon.setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Stable ids mean subclass group and child ids must stay fixed per item.
        return true;
    }

    @Override
    public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        View child = createChildView(groupPosition, childPosition, convertView, parent);

        if (dropShadows) {
            if (isLastChild) {
                child.setBackgroundResource(at_application.isLightTheme() ? R.drawable.drop_shadow_child_light : R.drawable.drop_shadow_child_dark);
            } else {
                child.setBackgroundResource(at_application.isLightTheme() ? R.drawable.drop_shadow_childs_light : R.drawable.drop_shadow_childs_dark);
            }
        }
        return child;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row is non-selectable, so the list does not deliver child clicks.
        return false;
    }

    /**
     * Receives the existing content view or null and must return the group's content view.
     */
    protected abstract View createGroupView(int groupPosition, View convertView, ViewGroup parent);

    protected abstract View createChildView(int groupPosition, int childPosition, View convertView, ViewGroup parent);
}
