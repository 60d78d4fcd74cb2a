package ccc71.utils.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import ccc71.at.at_application;
import app.billing.FormatUtils;
import ccc71.pmw2.R;
import ccc71.utils.android.BackgroundTask;

/**
 * Frequency control, made of a spinner used as a dropdown allowing to pick the frequency that you want,
 * and a slider allowing to make it easier to select frequencies that are close to
 * the current frequency. You choose the current frequency by clicking on the slider button
 * then you can step around by clicking on the + / - images.
 */
public class ccc71_cpu_frequency extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, ccc71_drop_down.OnItemSelectedListener {
    /**
     * Step the seek bar was last snapped to while dragging; onStopTrackingTouch applies this
     * value.
     */
    private int snappedFrequency;
    private boolean hasNaEntry;
    private FrequencySource frequencySource;
    private OnFrequencyChangedListener frequencyChangedListener;
    private int[] frequencies;
    /**
     * -1 marks that no frequency has been shown yet, so the first setFrequency call passes the
     * equality check.
     */
    private int frequency = -1;
    /**
     * True from the start of a drag until applyFrequency finishes. Meanwhile setFrequency and
     * setFrequencies return at once, so outside updates cannot move the thumb under the finger.
     */
    private boolean tracking = false;

    private ccc71_drop_down dropDown;

    private ImageView minusButton;
    private ImageView plusButton;
    private SeekBar seekBar;

    /**
     * Listener used to read the frequency in a background thread.
     */
    public static interface FrequencySource {
        public int getBackgroundFrequency();
    }

    /**
     * Listener for frequency changes.
     * @see #setOnFrequencyChanged(OnFrequencyChangedListener)
     */
    public static interface OnFrequencyChangedListener {
    }

    /**
     * Set frequency source, will be called in background thread when a frequency is applied.
     * @see #getFrequency()
     * @see #setFrequency(int)
     * @see #setFrequencies(int[])
     * @see #setFrequencies(int[], boolean)
     * @param listener listener used to read back the frequency.
     */
    public void setOnFrequencyChangedBackground(FrequencySource listener) {
        frequencySource = listener;
    }

    /**
     * Set frequency changed listener.
     * @param listener listener for frequency changes.
     */
    public void setOnFrequencyChanged(OnFrequencyChangedListener listener) {
        frequencyChangedListener = listener;
    }

    /**
     * Standard constructor
     * @param context app context
     */
    public ccc71_cpu_frequency(Context context) { 
        this(context, null);
    }

    /**
     * Constructor used by the layout inflater, we get the display density in order to calculate margins.
     * @param context app context
     * @param attrs XML attributes
     */
    public ccc71_cpu_frequency(Context context, AttributeSet attrs) { 
        super(context, attrs);

        // at_application is not queried in the layout editor, where edit mode is on.
        boolean darkTheme = !isInEditMode() && at_application.isDarkTheme();
        boolean reduced = false;
        boolean rtl = false;
        if (attrs != null) {
            // android:tag="reduced" makes the dropdown fill the width and hides the +/- and seek
            // bar row below.
            String tag = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "tag");
            reduced = (tag != null && tag.equals("reduced"));
            // With android:layoutDirection="rtl" the dropdown is added after the slider row
            // instead of before it.
            tag = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "layoutDirection");
            rtl = (tag != null && tag.equals("rtl"));
        }

        // Dropdown part
        dropDown = new ccc71_drop_down(context);
        dropDown.setGravity(Gravity.CENTER);
        dropDown.setId(0);
        dropDown.setOnItemSelectedListener(this);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(reduced?LayoutParams.MATCH_PARENT:LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp2.gravity=Gravity.CENTER;
        if (!rtl)
            addView(dropDown, lp2);

        // Now the seek bar
        LinearLayout container = new LinearLayout(context);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ccc71_cpu_frequency.LayoutParams.MATCH_PARENT, ccc71_cpu_frequency.LayoutParams.WRAP_CONTENT, 1.0f);
        layout.gravity=Gravity.CENTER;
        this.addView(container, layout);

        if (rtl)
            addView(dropDown, lp2);
        
        minusButton = new ImageView(context);
        minusButton.setId(R.id.button_minus);
        minusButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (darkTheme)
            minusButton.setImageResource(R.drawable.holo_minus_light);
        else
            minusButton.setImageResource(R.drawable.holo_minus);
        minusButton.setOnClickListener(this);
        
        // The same params object is reused for both image buttons.
        ccc71_cpu_frequency.LayoutParams lp = new ccc71_cpu_frequency.LayoutParams(ccc71_cpu_frequency.LayoutParams.WRAP_CONTENT, ccc71_cpu_frequency.LayoutParams.MATCH_PARENT);
        final float scale = getResources().getDisplayMetrics().density;
        // Five density-independent pixels in device pixels, e.g. density 2.0 gives 10 px.
        int margin = (int) (scale * 5.0f);
        lp.setMargins(margin, margin, margin, margin);
        container.addView(minusButton, lp);

        seekBar = new ccc71_seek_bar(context);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams seekLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        seekLayout.setMargins(margin, margin, margin, margin);
        seekLayout.gravity = Gravity.CENTER;
        container.addView(seekBar, seekLayout);

        plusButton = new ImageView(context);
        plusButton.setId(R.id.button_plus);
        plusButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (darkTheme)
            plusButton.setImageResource(R.drawable.holo_plus_light);
        else
            plusButton.setImageResource(R.drawable.holo_plus);
        plusButton.setOnClickListener(this);
        container.addView(plusButton, lp);

        if (reduced)
            container.setVisibility(View.GONE);
        
        // disable widget
        this.setEnabled(false);

        if (isInEditMode()) {
            // Sample steps so the layout editor shows a filled control.
            int [] dummy = new int[] {
                    102000, 512000, 1012000, 1524000                    
            };
            setFrequencies(dummy);
            setFrequency(1012000);
        }
    }

    /**
     * Get current frequency.
     * @return current frequency.
     */
    public int getFrequency() {
        return this.frequency;
    }

    /**
     * Set current frequency.
     * @see #setOnFrequencyChangedBackground(FrequencySource)
     * @see #setFrequencies(int[])
     * @see #setFrequencies(int[], boolean)
     * @see #getFrequency()
     * @param newFrequency frequency to set.
     */
    public void setFrequency(int newFrequency) {
        // ignore setting frequency if we are tracking or if frequencies aren't set or if frequency is the same
        if (tracking) return;
        if (frequencies==null) return;
        // This check runs before the Hz conversion below, so a value passed in Hz never equals the
        // stored value and is always processed.
        if (frequency==newFrequency) return;

        // fix frequency in case it's passed in Hz instead of KHz
        if (frequencies.length>0) {
            // Steps are taken to be ascending, with the first the lowest and the last the highest.
            // A value above the highest step is divided by 1000, and if it is still out of range
            // it becomes the highest step. With steps up to 1524000, 1012000000 becomes 1012000,
            // while 2000000 becomes 2000, which is below 102000 and so is replaced by 1524000.
            if (newFrequency > frequencies[frequencies.length-1]) {
                newFrequency /= 1000;
                if (newFrequency > frequencies[frequencies.length-1] || newFrequency < frequencies[0])
                    newFrequency = frequencies[frequencies.length-1];
            }
            // Progress is the offset from the lowest step, matching setMax in setFrequencies; e.g.
            // 1012000 with lowest 102000 gives 910000.
            seekBar.setProgress(newFrequency-frequencies[0]);
        }

        // Stored even when the step list is empty.
        frequency = newFrequency;
        // Values under 10000 are scaled by 1000 before formatting, e.g. 1512 is formatted as
        // 1512000.
        if (frequency < 10000)
            dropDown.setText(FormatUtils.formatFrequency(frequency*1000));
        else
            dropDown.setText(FormatUtils.formatFrequency(frequency));
    }

    /**
     * Get available frequencies.
     * @return all frequency steps.
     */
    public int[] getFrequencies() {
        return frequencies;
    }

    /**
     * Sets all possible values of the frequency setting, without a N/A entry.
     * @see #setFrequencies(int[], boolean)
     * @see #getFrequencies()
     * @param values frequency steps.
     */
    public void setFrequencies(int[] values) {
        setFrequencies(values, false);
    }

    /**
     * Sets all possible values of the frequency setting and sets whether a N/A entry must be added.
     * @see #setFrequencies(int[])
     * @see #getFrequencies()
     * @param values frequency steps.
     * @param setNA set it to true for a N/A entry.
     */
    public void setFrequencies(int[] values, boolean setNA) {
        if (tracking) return;
        // Compared by reference, so passing the same array again is ignored even if its contents
        // changed.
        if (frequencies == values) return;
        // Values must not be null. The array is stored before the empty check, so an empty array
        // replaces the steps but leaves the dropdown entries, seek bar range and enabled state as
        // they were.
        frequencies = values;
        String[] spinvals;
        int count = frequencies.length;
        if (count==0) return;
        // optional N/A entry comes first
        spinvals = new String[setNA?count+1:count];
        hasNaEntry = setNA;
        if (setNA) spinvals[0] = getContext().getString(R.string.text_n_a);
        for (int index=0;index<count;index++) {
            if (frequencies[index]<10000)
                spinvals[setNA?index+1:index] = FormatUtils.formatFrequency(frequencies[index]*1000);
            else
                spinvals[setNA?index+1:index] = FormatUtils.formatFrequency(frequencies[index]);
        }

        dropDown.setEntries(spinvals);
        // Range from lowest to highest step, e.g. 102000..1524000 gives max 1422000.
        seekBar.setMax(frequencies[frequencies.length-1]-frequencies[0]);
        setEnabled(true);
    }
    
    /**
     * Set text size in the dropdown, not in the seek bar
     * @see android.widget.TextView#setTextSize(float)
     * @param size text size to set
     */
    public void setTextSize(float size) {
        dropDown.setTextSize(size);
    }

    /**
     * Callback for when the seek bar is moved.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // update only if user is touching the window and if frequency changed
        if (frequencies==null) return;
        // Inverse of the progress offset set in setFrequency.
        int candidate = frequencies[0]+progress;
        // The setProgress call below re-enters this method with the snapped value, and returns
        // here.
        if (candidate == snappedFrequency) return;
        // Only user drags snap; progress set from code is left as is.
        if (!fromUser) return;

        // snap to nearest actual frequency value
        int array[] = frequencies;
        int alen = array.length;
        int index = 0;
        int minDiff = Math.abs(array[0]-candidate);
        // The nearest step wins. On a tie the lower step stays because the comparison is strict,
        // e.g. steps 102000 and 512000 with candidate 307000 snap to 102000.
        for (int cursor = 1;cursor<alen;++cursor) {
            if (Math.abs(array[cursor]-candidate) < minDiff) {
                minDiff = Math.abs(array[cursor]-candidate);
                index = cursor;
            }
        }
        snappedFrequency = array[index];
        // Moves the thumb onto the snapped step so it never rests between steps.
        seekBar.setProgress(snappedFrequency-frequencies[0]);
        if (snappedFrequency < 10000)
            dropDown.setText(FormatUtils.formatFrequency(snappedFrequency*1000));
        else
            dropDown.setText(FormatUtils.formatFrequency(snappedFrequency));
    }

    public void onStartTrackingTouch(SeekBar arg0) {
        if (frequencies==null) return;
        // If no progress change arrives before release, the current frequency is what gets applied.
        snappedFrequency = frequency;
        // Not set when there are no steps, so setFrequency keeps working in that case.
        tracking = true;
    }

    public void onStopTrackingTouch(SeekBar arg0) {
        applyFrequency(snappedFrequency);
    }

    /**
     * Callback for when user presses the - / + image buttons.
     */
    public void onClick(View viewClicked) {
        // Stays unchanged when no step lies in the requested direction; applyFrequency still runs.
        int nextFrequency = frequency;
        int id = viewClicked.getId();
        if (id == R.id.button_plus) {
            if (frequencies != null)
                for (int frequenciesValue : frequencies) {
                    // Takes the first step strictly above the current value, which needs ascending
                    // steps.
                    if (frequenciesValue > frequency) {
                        nextFrequency = frequenciesValue;
                        break;
                    }
                }
        } else if (id == R.id.button_minus) {
            if (frequencies != null) {
                int[] array = frequencies;
                int alen = array.length;
                // Takes the step before the first one at or above the current value. With steps
                // 102000, 512000, 1012000, current 512000 gives 102000 and current 600000 gives
                // 512000. At or below the lowest step it gives the lowest; above the highest
                // nothing changes.
                for (int cursor = 1;cursor<alen;++cursor) {
                    if (array[cursor]>=frequency) {
                        nextFrequency = array[cursor-1];
                        break;
                    }
                }
            }
        }
        applyFrequency(nextFrequency);
    }

    /**
     * Disables the widget and all of its children when set to false, enable it otherwise.
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Disabling a ViewGroup does not disable its children, so each child is switched
        // explicitly.
        super.setEnabled(enabled);
        dropDown.setEnabled(enabled);
        minusButton.setEnabled(enabled);
        plusButton.setEnabled(enabled);
        seekBar.setEnabled(enabled);
    }

    /*
     * Apply a frequency, reading back the actual value from the source when one is set.
     */
    private void applyFrequency(final int newFrequency) {
        if (frequencySource != null) {
            new BackgroundTask() {
                int actualFrequency = 0;
                /*
                 * Background thread call.
                 */
                @Override
                public final Object doInBackground(Object[] params) {
                    actualFrequency = frequencySource.getBackgroundFrequency();
                    return null;
                }
                /*
                 * Update frequency in UI thread.
                 */
                @Override
                public final void onPostExecute(Object result) {
                    // Cleared before setFrequency, which would otherwise return at once.
                    tracking = false;
                    if (actualFrequency != newFrequency) {
                        // Storing the requested value first makes the equality check in
                        // setFrequency fail. The display is then redrawn with the value read back,
                        // even when it matches what was shown before the drag.
                        frequency = newFrequency;
                        setFrequency(actualFrequency);
                    } else {
                        setFrequency(newFrequency);
                    }
                    if (frequencyChangedListener != null) {
                        OnFrequencyChangedListener listener = frequencyChangedListener;
                    }
                }
            }.execute2(new Void[0]);
        } else {
            // Without a source, the requested value is shown as is.
            tracking = false;
            setFrequency(newFrequency);
        }
    }

    /**
     * Handler in case user selects a frequency from the Spinner.
     */
    @Override
    public final void onItemSelected(ccc71_drop_down parent, int position) {
        if (hasNaEntry) {
            // Position 0 is the N/A entry and applies 0; the range check below then skips it.
            if (position == 0)
                applyFrequency(0);
            // Positions outside the list are ignored.
            if (position>0&&position<frequencies.length+1) {
                applyFrequency(frequencies[position-1]);
                return;
            }
        } else {
            if (position>=0&&position<frequencies.length) {
                applyFrequency(frequencies[position]);
                return;
            }
        }
    }
    
    public void setRTL(boolean on) {
        // isShown is false while the +/- row is hidden (reduced layout) or before the view is
        // attached to a window; in both cases the dropdown fills the width.
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(plusButton.isShown()?ccc71_cpu_frequency.LayoutParams.WRAP_CONTENT:ccc71_cpu_frequency.LayoutParams.MATCH_PARENT, ccc71_cpu_frequency.LayoutParams.WRAP_CONTENT);
        lp2.gravity=Gravity.CENTER;
        removeView(dropDown);
        // When on, the dropdown goes last, after the slider row; when off, it is inserted first.
        if (on)
            addView(dropDown, lp2);
        else
            addView(dropDown, 0, lp2);
    }
}
