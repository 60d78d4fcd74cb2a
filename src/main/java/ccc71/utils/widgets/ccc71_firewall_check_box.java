/*
 * An image toggle that flips its checked state on each click. Checked shows the full icon;
 * unchecked shows a gray-tinted copy. The type picks a check or cross icon set, adjusted for
 * action icons and light theme. Both drawables are loaded together and cached until setType
 * changes the type. The background comes from the button-style preference once in the constructor,
 * the view always measures 42dp square, and padding is 10dp.
 */
package ccc71.utils.widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import app.billing.HueIcons;
import ccc71.at.at_application;
import ccc71.at.prefs.AppPrefs;
import ccc71.pmw2.R;
import ccc71.base3.ThemeUtils;

/**
 * The firewall check box is a drawable image button (check/exclude)
 *
 */
public class ccc71_firewall_check_box extends AppCompatImageView implements View.OnClickListener, Checkable
{
    public interface OnCheckChangeListener {
    }

    public enum CheckType {
        CHECK, CROSS
    };

    /**
     * Starts null; updateImage treats null like CROSS, so an untyped box shows the cross icons.
     */
    private CheckType type;
    private boolean checked = false;
    private OnCheckChangeListener listener;
    /**
     * Shown when checked; alternateDrawable, the dimmed copy, is shown when unchecked. A null
     * currentDrawable triggers a reload on the next updateImage.
     */
    private Drawable currentDrawable = null;
    private Drawable alternateDrawable = null;

    public void setOnCheckChangeListener(OnCheckChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Uses super.setBackgroundResource because this class's override discards every call. checked
     * starts false, so the first image is the dimmed one.
     */
    public ccc71_firewall_check_box(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        if (!isInEditMode()) {
            int theme = AppPrefs.getButtonStyle(context);
            if (theme == 0)
                super.setBackgroundResource(R.drawable.empty);
            else if (theme > 0)
                super.setBackgroundResource(ThemeUtils.buttonBackgrounds[theme-1]);
        }
        updateImage(getContext(), isChecked());
        this.setPadding((int)(10*density), (int)(10*density), (int)(10*density), (int)(10*density));
        this.setOnClickListener(this);
    }

    public ccc71_firewall_check_box(Context context) {
        this(context, null);
    }

    /**
     * A no-op, so later calls cannot replace the style background set in the constructor.
     */
    @Override
    public void setBackgroundResource(int resid) {
        // ignored: the background is set once in the constructor
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getContext().getResources().getDisplayMetrics().density;
        // Ignores the parent's specs entirely: 42dp each way, which is 84px at density 2.
        setMeasuredDimension((int)(42*density), (int)(42*density));
    }

    @Override
    public void setChecked(boolean checked) {
        // Only a real change swaps the image, so repeated calls with the same value do nothing.
        if (this.checked != checked) {
            this.checked = checked;
            updateImage(getContext(), checked);
        }
    }

    @Override
    public boolean isChecked() {
        return this.checked;
    }

    @Override
    public void toggle() {
        setChecked(!this.checked);
    }

    @Override
    public void onClick(View v) {
        toggle();

    }

    /**
     * Clears both cached drawables and detaches their callbacks so updateImage loads the icons for
     * the new type. It expects updateImage to have loaded both drawables already.
     */
    public void setType(CheckType type) {
        if (this.type != type) {
            this.type = type;

            currentDrawable.setCallback(null);
            currentDrawable = null;
            alternateDrawable.setCallback(null);
            alternateDrawable = null;
            updateImage(getContext(), isChecked());
        }
    }

    private void updateImage(Context context, boolean isChecked) {
        if (currentDrawable == null) {
            boolean actionIcons = isInEditMode() || at_application.useActionIcons();
            boolean lightTheme = isInEditMode() ? false : at_application.isLightTheme();
            if (type == CheckType.CHECK) {
                if (!actionIcons)
                    currentDrawable = HueIcons.loadDrawable(context, R.drawable.check_active);
                else if (lightTheme)
                    currentDrawable = HueIcons.loadDrawable(context, R.drawable.ic_action_accept_light);
                else
                    currentDrawable = HueIcons.loadDrawable(context, R.drawable.ic_action_accept);
            } else {
                if (!actionIcons)
                    currentDrawable = HueIcons.loadDrawable(context, R.drawable.exclude_active);
                else if (lightTheme)
                    currentDrawable = HueIcons.loadDrawable(context, R.drawable.navigation_cancel_light);
                else
                    currentDrawable = HueIcons.loadDrawable(context, R.drawable.navigation_cancel);
            }
            if (currentDrawable != null) {
                // mutate may hand back the same instance. In that case a separate copy is made
                // from the constant state, so the dimming filter does not also tint the checked
                // icon.
                alternateDrawable = currentDrawable.mutate();
                if (alternateDrawable == currentDrawable) {
                    if (currentDrawable.getConstantState() != null) {
                        alternateDrawable = currentDrawable.getConstantState().newDrawable(context.getResources()).mutate();
                    }
                }

                // A MULTIPLY filter with a gray color dims the unchecked copy, with one shade for
                // the light theme and another for dark.
                if (lightTheme)
                    alternateDrawable.setColorFilter(0x40444444, PorterDuff.Mode.MULTIPLY);
                else
                    alternateDrawable.setColorFilter(0x80888888, PorterDuff.Mode.MULTIPLY);
            }
        }

        // Runs on every call, even when the drawables were cached.
        setImageDrawable(isChecked ? currentDrawable : alternateDrawable);
    }

}
