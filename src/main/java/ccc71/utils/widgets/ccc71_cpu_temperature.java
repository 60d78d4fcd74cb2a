package ccc71.utils.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import ccc71.at.at_application;
import ccc71.at.prefs.AppPrefs;
import ccc71.pmw2.R;
import ccc71.utils.android.BackgroundTask;

/**
 * Temperature control, made of a label showing the temperature,
 * and a slider allowing to make it easier to select temperatures that are close to
 * the current temperature. You choose the current temperature by clicking on the slider button
 * then you can step around by clicking on the + / - images.
 */
public class ccc71_cpu_temperature extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Stored in internal units; the label and thumb show it divided by divider.
     */
    private float temperature;
    /**
     * Value under the finger during a drag, applied on release.
     */
    private float targetTemperature;

    /**
     * True from touch start until applyTemperature finishes; setTemperature is ignored meanwhile.
     */
    private boolean tracking = false;

    private TemperatureProvider temperatureChangedListener;

    /**
     * Range in displayed units; the seek bar spans max - min, 100 steps by default.
     */
    private int minTemperature = 0;
    private int maxTemperature = 100*1;
    private int divider = 1;

    private TextView valueView;

    private ImageView minusButton;
    private ImageView plusButton;
    private SeekBar seekBar;

    /**
     * Listener called in a background thread with the chosen temperature; it returns the
     * temperature read back.
     */
    public static interface TemperatureProvider {
        float getTemperature2(float temperature);
    }

    /**
     * Set temperature source, will be called in background thread when a temperature is applied.
     * @see #getTemperature()
     * @see #setTemperature(float)
     * @param listener listener given the chosen temperature, which reads it back.
     */
    public void setOnTemperatureChanged(TemperatureProvider listener) {
        this.temperatureChangedListener = listener;
    }

    /**
     * Standard constructor
     * @param context app context
     */
    public ccc71_cpu_temperature(Context context) {
        this(context, null);
    }

    /**
     * Constructor used by the layout inflater, we get the display density in order to calculate margins.
     * @param context app context
     * @param attrs XML attributes
     */
    public ccc71_cpu_temperature(Context context, AttributeSet attrs) {
        super(context, attrs);
        valueView = new ccc71_text_view(context);
        valueView.setGravity(Gravity.CENTER);
        
        boolean darkTheme = (!isInEditMode() && at_application.isDarkTheme());
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp2.gravity=Gravity.CENTER;
        // Raw pixels, not scaled by density like the button margins.
        lp2.setMargins(5, 0, 2, 0);
        addView(valueView, lp2);

        // Now the seek bar
        LinearLayout container = new LinearLayout(context);
        this.addView(container, new LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        minusButton = new ImageView(context);
        minusButton.setId(R.id.button_minus);
        minusButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (darkTheme)
            minusButton.setImageResource(R.drawable.holo_minus_light);
        else
            minusButton.setImageResource(R.drawable.holo_minus);
        minusButton.setOnClickListener(this);
        
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        final float scale = getResources().getDisplayMetrics().density;
        int margin = (int) (scale * 5.0f);
        lp.setMargins(margin, margin, margin, margin);
        lp.gravity = Gravity.CENTER_VERTICAL;
        container.addView(minusButton, lp);

        seekBar = new ccc71_seek_bar(context);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setPadding(0, 0, 0, 0);
        seekBar.setMax(maxTemperature - minTemperature);
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        lp3.setMargins(2, 0, 2, 0);
        lp3.gravity = Gravity.CENTER_VERTICAL;
        container.addView(seekBar, lp3);

        plusButton = new ImageView(context);
        plusButton.setId(R.id.button_plus);
        plusButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (darkTheme)
            plusButton.setImageResource(R.drawable.holo_plus_light);
        else
            plusButton.setImageResource(R.drawable.holo_plus);
        plusButton.setOnClickListener(this);
        container.addView(plusButton, lp);

        setOrientation(HORIZONTAL);

        minusButton.setVisibility(View.VISIBLE);
        plusButton.setVisibility(View.VISIBLE);

        if (isInEditMode()) {
            // Sample value for the layout editor.
            setTemperature(32.5f);
        }
    }

    /**
     * Get current temperature.
     * @return current temperature.
     */
    public float getTemperature() {
        return temperature;
    }

    /**
     * Set current temperature.
     * @see #setOnTemperatureChanged(TemperatureProvider)
     * @see #getTemperature()
     * @param value temperature to set.
     */
    public void setTemperature(float value) {
        if (tracking) return;
        temperature = value;
        // Thumb position in displayed units from the minimum, e.g. divider 10, min 20, value 325
        // gives 12.
        seekBar.setProgress((int) (value/divider-minTemperature));
        if (isInEditMode())
            valueView.setText(AppPrefs.formatTemperature((int) (value/divider)));
        else
            valueView.setText(AppPrefs.formatTemperature(getContext(), (int) (value/divider)));
    }

    /**
     * Set text size in the label, not in the seek bar
     * @see android.widget.TextView#setTextSize(float)
     * @param size text size to set
     */
    public void setTextSize(float size) {
        valueView.setTextSize(size);
    }

    /**
     * Callback for when the seek bar is moved.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // update only if user is touching the window and if temperature changed
        float candidate = ((float)progress+minTemperature)*divider;
        // Only user drags update the label; nothing is applied until the finger lifts.
        if (candidate != targetTemperature && fromUser) {
            targetTemperature = candidate;
            valueView.setText(AppPrefs.formatTemperature(getContext(), (int) (candidate/divider)));
        }
    }

    public void onStartTrackingTouch(SeekBar arg0) {
        // Starts from the shown value, so a touch without movement re-applies it.
        targetTemperature = temperature;
        tracking = true;
    }

    public void onStopTrackingTouch(SeekBar arg0) {
        applyTemperature(targetTemperature);
    }

    /**
     * Callback for when user presses the - / + image buttons.
     */
    public void onClick(View viewClicked) {
        float newTemperature = temperature;
        int buttonId = viewClicked.getId();
        if (buttonId == R.id.button_plus) {
            // One divider in internal units is one displayed unit, e.g. with divider 10, 325
            // becomes 335.
            newTemperature += divider;
        } else if (buttonId == R.id.button_minus) {
            newTemperature -= divider;
        }
        applyTemperature(newTemperature);
    }

    /**
     * Disables the widget and all of its children when set to false, enable it otherwise.
     */
    @Override
    public void setEnabled(boolean value) {
        // Disabling a ViewGroup does not disable its children, so each child is switched
        // explicitly.
        super.setEnabled(value);
        valueView.setEnabled(value);
        minusButton.setEnabled(value);
        plusButton.setEnabled(value);
        seekBar.setEnabled(value);
    }

    /*
     * Apply a temperature snapped to the divider, reading back the actual value from the source when one is set.
     */
    private void applyTemperature(final float newTemperature) {
        if (temperatureChangedListener != null) {
            new BackgroundTask() {
                float actualTemperature = (int) (newTemperature/divider)*divider;
                /*
                 * Background thread call.
                 */
                @Override
                public final Object doInBackground(Object[] params) {
                    // The value read back replaces the request, so the label shows what the source
                    // reports.
                    actualTemperature = temperatureChangedListener.getTemperature2(actualTemperature);
                    return null;
                }
                /*
                 * Update temperature in UI thread.
                 */
                @Override
                public final void onPostExecute(Object result) {
                    tracking = false;
                    setTemperature(actualTemperature);
                }
            }.execute2(new Void[0]);
        } else {
            // Truncates to a whole displayed unit, toward zero: with divider 10, 337 gives 330 and
            // -37 gives -30.
            float snappedValue = (int) (newTemperature/divider)*divider;
            // Cleared before setTemperature, which returns at once while tracking.
            tracking = false;
            setTemperature(snappedValue);
        }
    }

    /**
     * Set temperature range.
     * @param min lower temperature limit.
     * @param max higher temperature limit.
     */
    public void setRange(int min, int max) {
        this.minTemperature = min;
        this.maxTemperature = max;
        seekBar.setMax(maxTemperature - minTemperature);
        // Re-applies the current value so the thumb matches the new range; this is skipped during
        // a drag.
        setTemperature(temperature);
    }

    /**
     * Change display divider.
     * @param newDivider divider to be applied on internal temperature.
     */
    public void setDisplayDivider(int newDivider) {
        // Must be non-zero, since every displayed value is divided by it. The label and thumb are
        // not refreshed here; the next setTemperature uses the new divider.
        if (divider != newDivider) {
            divider = newDivider;
        }
    }
}
