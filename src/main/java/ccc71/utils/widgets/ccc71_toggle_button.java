/*
 * Compound toggle-style button that shows a title and an icon, and greys both out when disabled.
 * The constructor inflates a layout, moves its children into this frame and caches the title and
 * icon views. setTextColor and setDrawable remember the requested color and icon resource.
 * setEnabled then switches between those remembered values and grey versions. Calling setDrawable
 * before or after setEnabled gives the same final look.
 */
package ccc71.utils.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ccc71.at.at_application;
import ccc71.pmw2.R;
import app.billing.HueIcons;
import ccc71.base3.ThemeUtils;

public class ccc71_toggle_button extends FrameLayout {
    private TextView titleView;
    private ImageView iconView;
    /**
     * Color to restore when enabled again; starts as the inflated title's color.
     */
    private int textColor;
    /**
     * Mutated, grey-tinted copy of the icon shown while disabled; null when the icon is not
     * greyed.
     */
    private Drawable disabledDrawable;
    /**
     * Icon resource to reload on enable; 0 means setDrawable was never called.
     */
    private int drawableRes;
    @SuppressWarnings("deprecation")
    public ccc71_toggle_button (Context context) { this(context, null); }
    public ccc71_toggle_button (Context context, AttributeSet attrs) {
        super(context, attrs);
        float scale = at_application.getScale();
        //inflate view
        LayoutInflater li = LayoutInflater.from(context);
        // Inflated without attaching, so its children can be moved in and no extra frame is
        // nested.
        FrameLayout frame = (FrameLayout) li.inflate(R.layout.at_toggle_button, this, false);
        int count = frame.getChildCount();
        //move the inflated children into this layout
        for (int i = 0; i < count; ++i) {
            // Always index 0, because each removal shifts the remaining children down.
            View childView = frame.getChildAt(0);
            frame.removeViewAt(0);
            addView(childView);
        }
        Button button = (Button) findViewById(R.id.button);
        // The inner Button neither takes focus nor consumes clicks, so touches are left to this
        // frame.
        button.setFocusable(false);
        button.setClickable(false);
        titleView = (TextView)findViewById(R.id.title);
        textColor = titleView.getCurrentTextColor();
        iconView = (ImageView)findViewById(R.id.src);
        ThemeUtils.applyScaling(context, this);
        // Title size follows the app scale, e.g. scale 20 gives 14.
        titleView.setTextSize(0.7f*scale);
        HueIcons.setAccentIcon(iconView, 0);
        //bring the label layout to the front on Lollipop and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LinearLayout ll = (LinearLayout)findViewById(R.id.ll);
            // Highest Z keeps the label layout drawn above siblings that have elevation.
            ll.setZ(Float.MAX_VALUE);
        }
    }
    public void setText(int resId) {
        titleView.setText(resId);
    }
    public void setText(String text) {
        titleView.setText(text);
    }
    public void setTextColor(int color) {
        textColor = color;
        if (isEnabled()) {
            titleView.setTextColor(color);
        } else {
            titleView.setTextColor(Color.GRAY);
        }
    }
    public void setDrawable(int resId) {
        // Remembered so setEnabled(true) can rebuild the icon; any old grey drawable is dropped.
        drawableRes = resId;
        disabledDrawable = null;
        if (isEnabled()) {
            if (at_application.useHueIcons()) {
                HueIcons.setHueIcon(getContext(), iconView, resId);
            } else {
                iconView.setImageResource(resId);
            }
        } else {
            iconView.setImageResource(resId);
            disabledDrawable = iconView.getDrawable();
            // mutate() gives this drawable its own state, so the grey filter does not tint other
            // users of the same resource.
            disabledDrawable = disabledDrawable.mutate();
            disabledDrawable.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            iconView.setImageDrawable(disabledDrawable);
        }
    }
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            titleView.setTextColor(textColor);
            if (disabledDrawable != null) {
                disabledDrawable.clearColorFilter();
                disabledDrawable = null;
            }
            if (drawableRes != 0) {
                // Enabling with a remembered resource reloads the icon through setDrawable so it
                // is shown in its enabled form again.
                HueIcons.clearHueTag(iconView);
                setDrawable(drawableRes);
            }
        } else {
            titleView.setTextColor(Color.GRAY);
            // Reuses a grey drawable built by setDrawable; otherwise tints whatever icon is shown,
            // such as the initial accent icon.
            if (disabledDrawable == null && iconView.getDrawable() != null) {
                disabledDrawable = iconView.getDrawable();
                disabledDrawable = disabledDrawable.mutate();
                disabledDrawable.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            }
            // If the icon had no drawable, this leaves it empty.
            iconView.setImageDrawable(disabledDrawable);
        }
    }
    public void setTextSize(float scaledFontSize) {
        titleView.setTextSize(scaledFontSize);
    }
}
