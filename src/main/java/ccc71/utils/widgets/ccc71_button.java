/*
 * A button that applies user preferences as it is built: it scales its text from the app font
 * scale, can replace its background with a style-indexed resource plus fixed padding and margins,
 * and picks a text color against the theme. When the preference to hide icons is on, non-empty
 * text clears all compound drawables and sets drawablesCleared. Each drawable setter checks that
 * flag together with the preference and clears the drawables instead of applying its arguments. So
 * drawable calls are blocked only after setText has run with text, and setting empty text unblocks
 * them.
 */
package ccc71.utils.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import app.billing.AppUtils;
import ccc71.at.at_application;
import ccc71.at.prefs.AppPrefs;
import ccc71.base3.ThemeUtils;

public class ccc71_button extends ccc71_raw_button {
    /**
     * No initializer, so the value a setText call made during the superclass constructor is kept.
     */
    private boolean drawablesCleared;

    public ccc71_button(Context context) {
        this(context, null);
    }

    /**
     * This repeats setText's rule for whatever text the superclass constructor left, so a button
     * inflated with text starts without icons.
     */
    public ccc71_button(Context context, AttributeSet attrs) {
        super(context, attrs);
        //set text size
        if (AppPrefs.isIconsHidden(context)) {
            if (getText() != null && getText().length() != 0) {
                drawablesCleared = true; //no compound drawables
                super.setCompoundDrawables(null, null, null, null);
            }
        }
        // The text size is 70% of the app font scale; a scale of 20 gives 14.
        setTextSize(at_application.getFontScale() * 0.7f);
        //set background
        int mode = AppPrefs.getButtonStyle(context);
        // A negative style leaves the background, padding, margins and text color as the
        // superclass set them. Style 0 means transparent, and any higher value n picks entry n-1
        // of ThemeUtils.buttonBackgrounds.
        if (mode >= 0) {
            if (mode == 0) {
                setBackgroundColor(Color.TRANSPARENT);
            } else {
                setBackgroundResource(ThemeUtils.buttonBackgrounds[mode - 1]);
            }
            // Padding is 6 dp on the left, top and right and 8 dp at the bottom; at density 2 that
            // is 12 and 16 pixels.
            float density = getContext().getResources().getDisplayMetrics().density;
            int padding = (int) (6f * density);
            setPadding(padding, padding, padding, (int) (8f * density));
            // The 2 dp margins apply only when layout params already exist and are margin params.
            ViewGroup.LayoutParams layout = getLayoutParams();
            if (layout instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) layout;
                padding = (int) (2f * density);
                margins.setMargins(padding, padding, padding, padding);
            }
            boolean lightText = true;
            // Odd styles mark dark text. In Java (0-1)%2 is -1, so style 0 and every even style
            // keep lightText true, while style 3 gives 2%2 == 0 and sets it false.
            if (((mode - 1) % 2) == 0)
                lightText = false;
            // The color is changed only when lightText equals isLightTheme; otherwise the
            // superclass color stays.
            if (lightText == at_application.isLightTheme()) {
                if (lightText)
                    setTextColor(AppUtils.getColorCompat(getContext(), android.R.color.primary_text_light));
                else
                    setTextColor(AppUtils.getColorCompat(getContext(), android.R.color.primary_text_dark));
            }
        }
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
        // Empty or null text, or shown icons, clears the flag so the drawable setters pass their
        // arguments again; drawables removed earlier are not restored here.
        if (AppPrefs.isIconsHidden(getContext())) {
            if (text == null || text.length() == 0) {
                //we don't have text anyway
                drawablesCleared = false;
            } else {
                drawablesCleared = true; //no icons
                super.setCompoundDrawables(null, null, null, null);
            }
        } else {
            drawablesCleared = false;
        }
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // While icons are hidden and the flag is set, every drawable setter ends by clearing all
        // four sides, whatever it was passed.
        if (AppPrefs.isIconsHidden(getContext()) && drawablesCleared)
            super.setCompoundDrawables(null, null, null, null);
        else
            super.setCompoundDrawables(left, top, right, bottom);
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(int left, int top, int right, int bottom) {
        if (AppPrefs.isIconsHidden(getContext()) && drawablesCleared)
            super.setCompoundDrawables(null, null, null, null);
        else
            super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        if (AppPrefs.isIconsHidden(getContext()) && drawablesCleared)
            super.setCompoundDrawables(null, null, null, null);
        else
            super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }

    @Override
    public void setCompoundDrawablesRelative(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        if (AppPrefs.isIconsHidden(getContext()) && drawablesCleared)
            super.setCompoundDrawables(null, null, null, null);
        else {
            // Exceptions from the call are ignored.
            try {
                super.setCompoundDrawablesRelative(left, top, right, bottom);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void setCompoundDrawablesRelativeWithIntrinsicBounds(int left, int top, int right, int bottom) {
        if (AppPrefs.isIconsHidden(getContext()) && drawablesCleared)
            super.setCompoundDrawables(null, null, null, null);
        else {
            try {
                super.setCompoundDrawablesRelativeWithIntrinsicBounds(left, top, right, bottom);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void setCompoundDrawablesRelativeWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        if (AppPrefs.isIconsHidden(getContext()) && drawablesCleared)
            super.setCompoundDrawables(null, null, null, null);
        else {
            try {
                super.setCompoundDrawablesRelativeWithIntrinsicBounds(left, top, right, bottom);
            } catch (Exception ignored) {
            }
        }
    }
}
