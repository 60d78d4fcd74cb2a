/*
 * Lets the user pick an ARGB color with three linked pickers (a wheel, a gradient and an alpha
 * control) and four 0–255 bars for red, green, blue and alpha. A change on any picker is pushed
 * into the other two and into setCurrentColor, which shows it on the bars and the color_ok
 * preview. A bar change is packed back into a color and pushed into all three pickers. The caller
 * hears of a result only through the OnColorChangeListener given to the constructor, on OK, a
 * wheel selection or the middle button, and each of these also dismisses the dialog. The views are
 * looked up in onCreate, so the bar handlers and setCurrentColor rely on it having run.
 */
package ccc71.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;

import ccc71.dialog.ThemedDialog;
import ccc71.pmw2.R;
import ccc71.utils.widgets.ccc71_color_alpha;
import ccc71.utils.widgets.ccc71_color_gradient;
import ccc71.utils.widgets.ccc71_color_view;
import ccc71.utils.widgets.ccc71_seek_value_bar;

public final class ColorPickerDialog extends ThemedDialog implements
        View.OnClickListener,
        ccc71.utils.widgets.OnValueChangedListener, ccc71.utils.widgets.OnValueChangingListener {
    /**
     * The three picker views are looked up in onCreate and are null before it; each one's updater
     * keeps the other two on the same color.
     */
    private ccc71_color_view colorWheel;
    private ccc71_color_gradient colorGradient;
    private ccc71_color_alpha colorAlpha;
    private ccc71_seek_value_bar redBar;
    private ccc71_seek_value_bar greenBar;
    private ccc71_seek_value_bar blueBar;
    private ccc71_seek_value_bar alphaBar;
    /**
     * Starts at 0 and is what OK reports; onCreate forces it to initialColor.
     */
    private int currentColor;
    private int initialColor;
    private OnColorChangeListener colorListener;
    /**
     * When set, a middle-button click is handed to it instead of reporting middleColor.
     */
    private View.OnClickListener middleClickListener;
    /**
     * Null until setMiddleButton stores a color with a non-zero label id.
     */
    private Integer middleColor;

    public ColorPickerDialog(Activity owner, OnColorChangeListener colorListener, int initialColor) {
        super(owner);
        this.colorListener = colorListener;
        this.initialColor = initialColor;
    }
    
    @Override
    protected final void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // A selection on the wheel reports the color and closes the dialog directly, without
        // waiting for OK.
        OnColorSelectedListener selectedListener = new OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                if (colorListener != null)
                    colorListener.onColorChanged(color);
                dismiss();
            }
        };
        // Each updater refreshes only the two pickers that did not raise the change, then passes
        // force false so the bars and preview change only when the color is new.
        OnColorChangeListener gradientListener = new OnColorChangeListener() {
            @Override
            public void onColorChanged(int color) {
                colorWheel.setInitialColor(color);
                colorAlpha.setInitialColor(color);
                setCurrentColor(color, false);
            }
        };
        OnColorChangeListener wheelListener = new OnColorChangeListener() {
            @Override
            public void onColorChanged(int color) {
                colorGradient.setInitialColor(color);
                colorAlpha.setInitialColor(color);
                setCurrentColor(color, false);
            }
        };
        OnColorChangeListener alphaListener = new OnColorChangeListener() {
            @Override
            public void onColorChanged(int color) {
                colorGradient.setInitialColor(color);
                colorWheel.setInitialColor(color);
                setCurrentColor(color, false);
            }
        };

        setContentView(R.layout.color_dialog);

        //let the container two levels above the dialog content wrap its width
        View v1 = findViewById(R.id.color_dialog);
        ViewParent v2 = v1.getParent();
        ViewParent v3 = v2.getParent();

        // If the grandparent is not a ViewGroup or has no layout params, the size is left as it
        // is.
        if (v3 != null && v3 instanceof ViewGroup) {
            ViewGroup v4 = (ViewGroup) v3;
            ViewGroup.LayoutParams lp = v4.getLayoutParams();
            if (lp != null) {
                // -2 is ViewGroup.LayoutParams.WRAP_CONTENT.
                lp.width = -2;
            }
        }


        colorWheel = (ccc71_color_view) findViewById(R.id.color_wheel);
        colorGradient = (ccc71_color_gradient) findViewById(R.id.color_gradient);
        colorAlpha = (ccc71_color_alpha) findViewById(R.id.color_alpha);
        redBar = (ccc71_seek_value_bar) findViewById(R.id.color_red);
        greenBar = (ccc71_seek_value_bar) findViewById(R.id.color_green);
        blueBar = (ccc71_seek_value_bar) findViewById(R.id.color_blue);
        alphaBar = (ccc71_seek_value_bar) findViewById(R.id.color_a);

        redBar.setDialogContext(activity);
        greenBar.setDialogContext(activity);
        blueBar.setDialogContext(activity);
        alphaBar.setDialogContext(activity);

        // Each bar is unitless and steps by 1 across 0–255, matching one 8-bit channel of an ARGB
        // int.
        redBar.setUnit("");
        redBar.setValueRange(0, 255);
        redBar.setStep(1);
        greenBar.setUnit("");
        greenBar.setValueRange(0, 255);
        greenBar.setStep(1);
        blueBar.setUnit("");
        blueBar.setValueRange(0, 255);
        blueBar.setStep(1);
        alphaBar.setUnit("");
        alphaBar.setValueRange(0, 255);
        alphaBar.setStep(1);

        colorWheel.setOnColorSelectedListener(selectedListener);
        colorWheel.setOnColorChangeUpdater(wheelListener);
        colorGradient.setOnColorChangeUpdater(gradientListener);
        colorAlpha.setOnColorChangeUpdater(alphaListener);
        colorGradient.setInitialColor(initialColor);
        colorWheel.setInitialColor(initialColor);
        colorAlpha.setInitialColor(initialColor);

        // The color_cancel swatch keeps showing the starting color, while setCurrentColor repaints
        // color_ok with the current one, so the two can be compared.
        View cancelButton = findViewById(R.id.color_cancel);
        cancelButton.setBackgroundColor(initialColor);

        View bCancel = findViewById(R.id.button_cancel);
        bCancel.setOnClickListener(this);
        View bOk = findViewById(R.id.button_ok);
        bOk.setOnClickListener(this);
        View bMiddle = findViewById(R.id.button_middle);
        bMiddle.setOnClickListener(this);

        // Both the changed and the changing callbacks run applyBarValues, so the pickers follow
        // the bars on either event.
        redBar.setOnValueChanged(this);
        greenBar.setOnValueChanged(this);
        blueBar.setOnValueChanged(this);
        alphaBar.setOnValueChanged(this);
        redBar.setOnValueChanging(this);
        greenBar.setOnValueChanging(this);
        blueBar.setOnValueChanging(this);
        alphaBar.setOnValueChanging(this);

        setTitle("Pick a Color");

        // force true matters when initialColor is 0: currentColor also starts at 0, so without it
        // the bars and preview would never be filled.
        setCurrentColor(initialColor, true);
    }

    public interface OnColorSelectedListener {
        public void onColorSelected(int color);
    }

    /**
     * Splits the color into channels with android.graphics.Color; for 0x80FF4020 the bars get
     * alpha 128, red 255, green 64 and blue 32.
     */
    private void setCurrentColor(int color, boolean force) {
        if (currentColor != color || force) {
            currentColor = color;

            redBar.setValue(Color.red(color));
            greenBar.setValue(Color.green(color));
            blueBar.setValue(Color.blue(color));
            alphaBar.setValue(Color.alpha(color));


            View oldColorView = findViewById(R.id.color_ok);
            oldColorView.setBackgroundColor(color);
        }
    }

    /**
     * Serves both as the caller's result callback and as the internal updater the pickers use to
     * keep each other in step.
     */
    public interface OnColorChangeListener {
        public void onColorChanged(int color);
    }

    public void setMiddleButtonColor(int color) {
        setMiddleButton(R.string.button_reset, color);
    }

    /**
     * A zero label id leaves the views and middleColor untouched; returning this lets calls be
     * chained after construction.
     */
    public ColorPickerDialog setMiddleButton(int middleButtonResId, int color) {
        if (middleButtonResId != 0) {
            View middleColorView = findViewById(R.id.color_middle);
            if (middleColorView != null) {
                middleColorView.setVisibility(View.VISIBLE);
                middleColorView.setBackgroundColor(color);

                Button middleButton = (Button) findViewById(R.id.button_middle);
                middleButton.setVisibility(View.VISIBLE);
                middleButton.setText(middleButtonResId);
            }
            middleColor = color;
        }
        return this;
    }

    private void applyBarValues() {
        try {
            int r = redBar.getValue();
            int g = greenBar.getValue();
            int b = blueBar.getValue();
            int a = alphaBar.getValue();

            if (Color.alpha(currentColor) == 0) {
                currentColor = (255 << 24) | currentColor;
            }
            // Packs the bar values into one ARGB int: a 255, r 16, g 32 and b 48 give 0xFF102030.
            int currentColor = (a << 24) + (r << 16) + (g << 8) + b;

            colorGradient.setInitialColor(currentColor);
            colorWheel.setInitialColor(currentColor);
            colorAlpha.setInitialColor(currentColor);

            // The pickers are set first; force false then leaves the bars and preview alone when
            // the packed color equals the stored one.
            setCurrentColor(currentColor, false);
        } catch (Exception e) {

        }
    }

    /**
     * Dispatches on the clicked view's id. OK and a wheel click report currentColor, Cancel
     * reports nothing, and the middle button prefers middleClickListener over middleColor. Each of
     * these ids dismisses the dialog, and any other id is ignored.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button_ok) {
            if (colorListener != null)
                colorListener.onColorChanged(currentColor);
            dismiss();
        } else if (id == R.id.button_cancel) {
            dismiss();
        } else if (id == R.id.color_wheel) {
            if (colorListener != null) {
                colorListener.onColorChanged(currentColor);
            }
            dismiss();
        } else if (id == R.id.button_middle) {
            if (middleClickListener != null) {
                middleClickListener.onClick(v);
            } else if (middleColor != null && colorListener != null) {
                colorListener.onColorChanged(middleColor);
            }
            dismiss();
        }
    }

    @Override
    public void onValueChanged() {
        applyBarValues();
    }

    @Override
    public void onValueChanging() {
        applyBarValues();
    }
}
