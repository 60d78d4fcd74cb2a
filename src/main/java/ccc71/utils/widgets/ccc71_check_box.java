/*
 * A check box whose text size is fixed at 70% of the app font scale in its constructors, and whose
 * button drawable is recolored with the accent color. Its own setTextSize override does nothing,
 * so the constructors call the superclass directly, and later size changes made through this class
 * are dropped. setPreventTouch can switch off touch handling.
 */
package ccc71.utils.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.view.MotionEvent;

import ccc71.at.at_application;

public class ccc71_check_box extends AppCompatCheckBox {
    private boolean preventTouch = false;

    @SuppressLint("PrivateResource")
    public ccc71_check_box(Context context) {
        super(context);
        super.setTextSize(at_application.getFontScale() * 0.7f);
    }

    @SuppressLint("PrivateResource")
    public ccc71_check_box(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setTextSize(at_application.getFontScale() * 0.7f);
    }

    @SuppressLint("PrivateResource")
    public ccc71_check_box(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setTextSize(at_application.getFontScale() * 0.7f);
    }

    /**
     * Built on first use before Lollipop and then reused, so later calls keep the accent color
     * read at that time.
     */
    private ColorFilter colorFilter;

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    @Override
    public void setButtonDrawable(Drawable drawable) {
        int color;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (colorFilter == null) {
                color = isInEditMode() ? 0xff33b5e5 : at_application.getAccentColor();
                // The matrix zeroes the source red, green and blue and adds the accent components
                // as offsets while keeping the drawable's alpha, so every visible pixel takes the
                // accent color.
                float[] matrix = new float[]{
                        0, 0, 0, 0, (0x00ff0000 & color) >> 16,
                        0, 0, 0, 0, (0x0000ff00 & color) >> 8,
                        0, 0, 0, 0, (0x000000ff & color),
                        0, 0, 0, 1, 0};
                colorFilter = new ColorMatrixColorFilter(matrix);
            }
            drawable.setColorFilter(colorFilter);
        } else {
            color = isInEditMode() ? 0xff33b5e5 : at_application.getAccentColor();
            // From Lollipop on, a tint list is used instead: gray when disabled, and the accent
            // color otherwise, because the second state set matches any state.
            drawable.setTintList(new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_enabled},
                            new int[]{0}
                    },
                    new int[]{
                            0xff888888,
                            color
                    }
            ));
        }
        super.setButtonDrawable(drawable);
    }

    public void setPreventTouch(boolean prevent) {
        preventTouch = prevent;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event unconsumed, so touches do not toggle the box.
        if (preventTouch)
            return false;
        return super.onTouchEvent(event);
    }

    @Override
    public void setTextSize(float size) {
    }
}
