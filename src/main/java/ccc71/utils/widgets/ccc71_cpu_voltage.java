package ccc71.utils.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.AppCompatButton;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import ccc71.at.at_application;
import app.billing.AppUtils;
import app.billing.FormatUtils;
import ccc71.cpu.ShellRunner;
import ccc71.pmw2.R;
import ccc71.utils.android.BackgroundTask;

/**
 * Voltage control, made of a label showing the current frequency, plus a slider
 * allowing to know the current voltage, voltage values shown either in millivolt
 * or in microvolt.
 */
public class ccc71_cpu_voltage extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Static, so setMicroV on any instance changes the per-move drag limit of all instances.
     */
    private static int maxStep = 25;
    /**
     * 25, or 12500 after setMicroV(true); used for +/- clicks, key increments and drag snapping.
     */
    private int stepSize = 25;
    private int minVoltage;
    private int maxVoltage;
    private int voltage;
    /**
     * Running value during a drag. It is not reset when a touch starts, so it continues from the
     * last drag, or from 0.
     */
    private int dragVoltage;
    /**
     * Remembered by setTitle so setMV can redraw the offset from this base.
     */
    private int baseVoltage;
    private int titleValue;

    private boolean tracking = false;

    private VoltageProvider voltageChangedListener;

    private TextView label;
    private Button valueButton;
    private ImageView minusButton;
    private ImageView plusButton;
    private SeekBar seekBar;

    private Activity activity;

    /**
     * Listener used to read the voltage in a background thread.
     */
    public static interface VoltageProvider {
        int getVoltage2();
    }

    /**
     * Set voltage source, will be called in background thread when a voltage is applied.
     * @see #getVoltage()
     * @see #setMV(int)
     * @param listener listener used to read back the voltage.
     */
    public void setOnVoltageChanged(VoltageProvider listener) {
        this.voltageChangedListener = listener;
    }

    /**
     * Standard constructor
     * @param context app context
     */
    public ccc71_cpu_voltage(Context context) {
        this(context, null);
    }

    public void setActivityContext(Activity ctx) {
        this.activity = ctx;
    }

    /**
     * Constructor used by the layout inflater, we get the display density in order to calculate margins.
     * @param context app context
     * @param attrs XML attributes
     */
    public ccc71_cpu_voltage(Context context, AttributeSet attrs) {
        super(context, attrs);
        boolean darkTheme = at_application.isDarkTheme();

        setOrientation(HORIZONTAL);
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(VERTICAL);
        label = new ccc71_label(context);
        label.setGravity(Gravity.CENTER);
        container.addView(label, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Now the seek bar
        LinearLayout container2 = new LinearLayout(context);
        container2.setOrientation(HORIZONTAL);
        minusButton = new ImageView(context);
        minusButton.setId(R.id.button_minus);
        minusButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (darkTheme)
            minusButton.setImageResource(R.drawable.holo_minus_light);
        else
            minusButton.setImageResource(R.drawable.holo_minus);
        minusButton.setOnClickListener(this);

        LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        final float scale = getResources().getDisplayMetrics().density;
        int margin = (int) (scale * 5.0f);
        lp2.setMargins(margin, margin, margin, margin);
        lp2.gravity = Gravity.CENTER;

        seekBar = new ccc71_seek_bar(context);
        // Without root access the controls are disabled and the +/- buttons are hidden below.
        if (!ShellRunner.suAvailable)
            seekBar.setEnabled(false);
        seekBar.setPadding(0, 0, 0, 0);
        // Read once here; later setMicroV calls do not change the key increment.
        seekBar.setKeyProgressIncrement(stepSize);
        seekBar.setOnSeekBarChangeListener(this);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        lp1.setMargins(4, 0, 4, 0);
        lp1.gravity = Gravity.CENTER;
        container2.addView(seekBar, lp1);

        plusButton = new ImageView(context);
        plusButton.setId(R.id.button_plus);
        plusButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (darkTheme)
            plusButton.setImageResource(R.drawable.holo_plus_light);
        else
            plusButton.setImageResource(R.drawable.holo_plus);
        plusButton.setOnClickListener(this);
        LinearLayout.LayoutParams lp1a = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp1a.setMargins(10, 0, 10, 10);
        container.addView(container2, lp1a);

        valueButton = new AppCompatButton(context);
        valueButton.setGravity(Gravity.CENTER);
        valueButton.setOnClickListener(this);
        // onClick treats any id other than the +/- ids as this button.
        valueButton.setId(0);
        if (!ShellRunner.suAvailable) {
            plusButton.setVisibility(View.GONE);
            minusButton.setVisibility(View.GONE);
            seekBar.setEnabled(false);
            valueButton.setEnabled(false);
        }

        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp3.gravity=Gravity.CENTER;

        // Order along the row: value button, minus, label and seek bar column, plus.
        this.addView(valueButton, lp3);

        this.addView(minusButton, lp2);
        this.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        this.addView(plusButton, lp2);
    }

    /**
     * Get current voltage.
     * @return current voltage.
     */
    public int getVoltage() {
        return voltage;
    }

    /**
     * Set frequency label of the control.
     * @param value frequency label, will be formatted and shown as text
     * @param voltage current voltage associated to the frequency
     */
    public void setTitle(int value, int voltage) {
        setTitle(value, voltage, 0);
    }

    /**
     * Set frequency label of the control.
     * @param value frequency label, will be formatted and shown as text
     * @param voltage current voltage associated to the frequency
     * @param newVoltage new voltage, if zero or equal to voltage no offset will be displayed
     */
    @SuppressLint("SetTextI18n")
    public void setTitle(int value, int voltage, int newVoltage) {
        // Zero shows the frequency alone and leaves the remembered base and title untouched.
        if (voltage==0) {
            label.setText(FormatUtils.formatFrequency(value));
            return;
        }
        baseVoltage = voltage;
        titleValue = value;
        if (newVoltage==0 || newVoltage==voltage)
            label.setText(FormatUtils.formatFrequency(value) + " ("+ FormatUtils.formatVoltage(voltage) + ")");
        else {
            // The offset is shown as a sign and its magnitude, e.g. base 1100 and new 1075 show
            // the base followed by " - " and 25, each formatted.
            int delta = newVoltage - voltage;
            if (delta < 0)
                label.setText(FormatUtils.formatFrequency(value) + " ("+ FormatUtils.formatVoltage(voltage) + " - "+FormatUtils.formatVoltage(-delta)+")");
            else
                label.setText(FormatUtils.formatFrequency(value) + " ("+ FormatUtils.formatVoltage(voltage) + " + "+FormatUtils.formatVoltage(delta)+")");
        }
    }

    /**
     * Set voltage slider range.
     * @param smallest minimum voltage.
     * @param biggest maximum voltage.
     */
    public void setMVRange(int smallest, int biggest) {
        minVoltage = smallest;
        maxVoltage = biggest;
        // The seek bar is only updated when both bounds are non-zero and the current voltage is
        // at or above the minimum; otherwise the bounds wait for the next setMV.
        if (minVoltage!=0 && maxVoltage!=0 && voltage>=minVoltage) {
            seekBar.setMax(maxVoltage-minVoltage);
            seekBar.setProgress(voltage-minVoltage);
        }
    }

    /**
     * Set current voltage.
     * @param newVoltage current voltage.
     */
    public void setMV(int newVoltage) {
        voltage = newVoltage;
        valueButton.setText(FormatUtils.formatVoltage(voltage));
        // Progress is the offset from the minimum, e.g. range 800..1400 with voltage 1100 gives
        // max 600 and progress 300. Voltages below the minimum leave the seek bar as it was.
        if (minVoltage!=0 && maxVoltage!=0 && voltage>=minVoltage) {
            seekBar.setMax(maxVoltage-minVoltage);
            // Only written when it differs, so a thumb already placed by a drag is not moved
            // again.
            if (seekBar.getProgress()!=voltage-minVoltage)
                seekBar.setProgress(voltage-minVoltage);
        }
        // Keeps the title offset in step once setTitle has set a base.
        if (baseVoltage != 0)
            setTitle(titleValue, baseVoltage, voltage);
    }

    /**
     * Enable / disable microvolt control.
     * @param on true to control voltage in microvolt.
     */
    public void setMicroV(boolean on) {
        stepSize = on?12500:25;
        maxStep = stepSize;
    }

    /**
     * Set text size in the label, not in the seek bar
     * @see android.widget.TextView#setTextSize(float)
     * @param size text size to set
     */
    public void setTextSize(float size) {
        label.setTextSize(size);
    }

    /**
     * Callback for when the seek bar is moved.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // update only if the user moved the bar
        if (fromUser) {
            // snap to the step size and limit the change per move
            int snappedVoltage = Math.round((float)progress/(float)stepSize)*stepSize;
            // snappedVoltage is the progress rounded to a multiple of stepSize; the
            // change is then clamped to maxStep*1000 per move. With step 25, min 800 and progress
            // 310, 310/25 rounds to 12, giving 300 and a target of 1100. From dragVoltage 1050 the
            // delta is 50, well within 25000.
            int delta = minVoltage+snappedVoltage-dragVoltage;
            if (Math.abs(delta)>(maxStep*1000)) {
                if (delta<0)
                    delta = -(maxStep*1000);
                else
                    delta = (maxStep*1000);
            }
            dragVoltage +=  delta;
            // Shows the intermediate value without applying it; applyVoltage runs on release.
            setMV(dragVoltage);
        }
    }

    /**
     * Nothing is reset here; dragVoltage carries over.
     */
    public void onStartTrackingTouch(SeekBar arg0) {
    }

    public void onStopTrackingTouch(SeekBar arg0) {
        applyVoltage(dragVoltage);
    }

    /**
     * Callback for when user presses the - / + image buttons, or the value button to type a voltage.
     */
    @SuppressLint("InlinedApi")
    public void onClick(View viewClicked) {
        int newVoltage = voltage;
        int id = viewClicked.getId();
        if (id == R.id.button_plus) {
            newVoltage += stepSize;
        } else if (id == R.id.button_minus) {
            newVoltage -= stepSize;
        } else {
            // Typing a value needs setActivityContext; without it, taps on the value button do
            // nothing.
            if (this.activity != null) {
                final EditText editvoltage = new ccc71_edit_text(this.activity);
                // Digits only, so a negative value cannot be typed.
                editvoltage.setInputType(InputType.TYPE_CLASS_NUMBER);
                editvoltage.setText(String.valueOf(newVoltage));
                AppUtils.createDeviceHelper(this.activity)
                .setTitleRes(R.string.text_select_voltage)
                .setCancelableFlag(true)
                .setViewWithPadding(editvoltage)
                .setPositive(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int newVoltage;
                        try {
                            newVoltage = Integer.parseInt(editvoltage.getText().toString());
                        } catch (NumberFormatException e) {
                            // Input that does not parse, such as an empty field, closes the dialog
                            // with no change.
                            return;
                        }
                        applyVoltage(newVoltage);
                    }
                })
                .setNegative(android.R.string.cancel, null).createAndShow(true);
                // Places the cursor after the prefilled value, once the dialog is shown.
                editvoltage.setSelection(String.valueOf(newVoltage).length());
            }
            return;
        }
        // Applied even when unchanged, which still triggers a read-back.
        applyVoltage(newVoltage);
    }

    /**
     * Disables the widget and all of its children when set to false, enable it otherwise.
     */
    @Override
    public void setEnabled(boolean value) {
        // Disabling a ViewGroup does not disable its children, so each child is switched
        // explicitly.
        super.setEnabled(value);
        label.setEnabled(value);
        minusButton.setEnabled(value);
        plusButton.setEnabled(value);
        seekBar.setEnabled(value);
        valueButton.setEnabled(value);
    }

    /*
     * Apply a voltage, reading back the actual value from the source when one is set.
     */
    private void applyVoltage(final int newVoltage) {
        voltage = newVoltage;
        if (voltageChangedListener != null) {
            new BackgroundTask() {
                int actualVoltage = 0;
                /*
                 * Background thread call.
                 */
                @Override
                public final Object doInBackground(Object[] params) {
                    actualVoltage = voltageChangedListener.getVoltage2();
                    return null;
                }
                /*
                 * Update voltage in UI thread.
                 */
                @Override
                public final void onPostExecute(Object result) {
                    VoltageProvider listener = voltageChangedListener;
                    tracking = false;
                    // The value read back is shown, whether or not it matches the request.
                    if (actualVoltage != newVoltage)
                        setMV(actualVoltage);
                    else
                        setMV(newVoltage);
                }
            }.execute2(new Void[0]);
        } else {
            // Without a provider, the requested value is shown as is.
            tracking = false;
            setMV(newVoltage);
        }
    }

    public void setMulti(int offset, int[] voltages) {
        StringBuilder vals = new StringBuilder();
        // Index 0 is never shown, and the entry at offset is bracketed. Offset 2 with voltages
        // {v0, a, b, c} shows "a [b] c " (each formatted); an offset of 0 brackets nothing.
        for (int ix = 1; ix<voltages.length; ix++) {
            if (ix==offset) {
                vals.append("[");
                vals.append(FormatUtils.formatVoltage(voltages[ix]));
                vals.append("] ");
            } else {
                vals.append(FormatUtils.formatVoltage(voltages[ix]));
                vals.append(" ");
            }
        }
        // Replaces the single value set by setMV until the next setMV.
        valueButton.setText(vals.toString());
    }
}
