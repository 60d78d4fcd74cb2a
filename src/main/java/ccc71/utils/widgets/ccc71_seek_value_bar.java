/*
 * Combines a minus icon, a seek bar, a plus icon and a value button (plus a hidden text copy and
 * an optional reset icon) into one horizontal row that edits an integer between a minimum and a
 * maximum in fixed steps. Dragging, tapping plus, minus or reset, and typing into the dialog
 * opened from the value button all end in applyValue. applyValue either shows the value at once
 * or, when a listener is set, runs it through a BackgroundTask whose background listener may
 * replace it before it is shown and the change listener is told. setValue keeps the labels and the
 * seek bar in step, with progress p meaning minValue + p * step.
 */
package ccc71.utils.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatButton;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import ccc71.at.res.StyleAttrs;
import ccc71.at.at_application;
import app.billing.AppUtils;
import ccc71.pmw2.R;
import ccc71.base3.ThemeUtils;
import ccc71.utils.android.BackgroundTask;

import java.lang.ref.WeakReference;

public class ccc71_seek_value_bar extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener{
	/**
	 * Lets a caller turn the requested value into the one actually shown; it runs in the task's
	 * doInBackground step, and its return value replaces the applied value.
	 */
	public interface OnBackgroundValueListener {
		public int getBackgroundValue(int value);
	}
	
	/**
	 * Called from applyValue after an applied value has been shown, not on each move during a
	 * drag.
	 */
	public interface OnValueChangedListener {
		public void onValueChanged();
	}

	/**
	 * Called on each user-driven seek bar move, before the value is applied on release.
	 */
	public interface OnValueChangingListener {
		public void onValueChanging();
	}

	private ImageView minusButton; 
	private ImageView plusButton; 
	private Button valueButton;
	private TextView valueText; 
	private SeekBar seekBar;
	private int value;
	/**
	 * Value under the finger during a drag, applied when the touch ends.
	 */
	private int pendingValue;
	private int minValue;
	private int maxValue;
	/**
	 * Distance between selectable values; seek bar progress counts steps, not values.
	 */
	private int step;
	private int defaultValue;
	private String unit;
	/**
	 * Held weakly so the widget does not keep a closed activity alive; the manual entry dialog
	 * needs it.
	 */
	private WeakReference<Activity> dialogContext;
	private OnBackgroundValueListener backgroundListener;
	private OnValueChangedListener changedListener;
	private OnValueChangingListener changingListener;
	private boolean updating = false;
	private boolean lightTheme;
	
	public ccc71_seek_value_bar(Context context) {
		this(context, null);
	}

	/**
	 * Style attributes are read by index: 3 unit, 1 minimum (default 0), 0 maximum (default 100),
	 * 2 step (default 100). Without attributes the step stays 25, the unit "ms" and the range 0 to
	 * 0, which leaves the seek bar untouched until a range is set.
	 */
	public ccc71_seek_value_bar(Context context, AttributeSet attrs) {
		super(context, attrs);
		unit = "ms";
		step = 25;
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, StyleAttrs.ccc71_seek_value_bar, 0, 0);
			String tmpUnit = (String) a.getText(3);
            if (tmpUnit != null)
                unit = tmpUnit;
            minValue = a.getInt(1, 0);
            maxValue = a.getInt(0, 100);
            step = a.getInt(2, 100);
			a.recycle();
		}
		
		lightTheme = isInEditMode()?false:at_application.isLightTheme();
		this.setOrientation(HORIZONTAL);
		
		// Hidden copy of the value label that receives the same text as the button.
		valueText = new ccc71_text_view(context);
		valueText.setVisibility(View.GONE);
		valueText.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		params.setMargins(5, 0, 2, 0);
		addView(valueText, params);
		
		minusButton = new ImageView(context);
		minusButton.setId(R.id.button_minus);
		minusButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (lightTheme)
			minusButton.setImageResource(R.drawable.holo_minus_light);
		else
			minusButton.setImageResource(R.drawable.holo_minus);
		minusButton.setOnClickListener(this);
		// shared by the minus and plus buttons
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
			LayoutParams.WRAP_CONTENT,
			LayoutParams.MATCH_PARENT);
		// Five density-independent pixels in pixels, e.g. 10 px at density 2.
		int padding = (int)(5 * getResources().getDisplayMetrics().density);
		buttonParams.setMargins(padding, padding, padding, padding);
		buttonParams.gravity = Gravity.CENTER;
		addView(minusButton, buttonParams);
		
		seekBar = new ccc71_seek_bar(context);
		seekBar.setPadding(0, 0, 0, 0);
		seekBar.setKeyProgressIncrement(step);
		seekBar.setOnSeekBarChangeListener(this);
		params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, 1);
		params.setMargins(4, 0, 4, 0);
		params.gravity = Gravity.CENTER;
		addView(seekBar, params);		

		plusButton = new ImageView(context);
		plusButton.setId(R.id.button_plus);
		plusButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (lightTheme)
			plusButton.setImageResource(R.drawable.holo_plus_light);
		else
			plusButton.setImageResource(R.drawable.holo_plus);
		plusButton.setOnClickListener(this);
		addView(plusButton, buttonParams);

		valueButton = new AppCompatButton(context);
		valueButton.setGravity(Gravity.CENTER);
		valueButton.setOnClickListener(this);
		// Id 0 is how onClick tells this button apart; any id other than reset, plus or minus
		// opens the entry dialog.
		valueButton.setId(0);
		params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;		
		addView(valueButton, params);
		
		// Layout previews show the midpoint, e.g. 50 for the range 0 to 100.
		if (this.isInEditMode()) {
			int value = (maxValue + minValue) / 2;
			setValue(value);
		}
	}
	
	public void setOnValueChangedBackground(OnBackgroundValueListener listener) {
		backgroundListener = listener;
	}

	public void setOnValueChanged(OnValueChangedListener listener) {
		changedListener = listener;
	}

	public void setOnValueChanging(OnValueChangingListener listener) {
		changingListener = listener;
	}

	/**
	 * Keeps the first activity for as long as it lives; a new one is stored only when none was set
	 * or the old one has been collected.
	 */
	public void setDialogContext(Activity context) {
		if (dialogContext == null || dialogContext.get() == null)
			dialogContext = new WeakReference<Activity>(context);
	}
	
	public int getValue() {
		return value;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	/**
	 * Zero is ignored, so this setter never passes a zero step to the divisions in setValue and
	 * setValueRange. The seek bar is rescaled only on the next setValue or setValueRange.
	 */
	public void setStep(int step) {
		if (step != 0)
			this.step = step;
	}

	public void setValueRange(int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;

		// A 0 to 0 range means unset and leaves the seek bar alone. Example: range 100 to 1100
		// with step 25 gives 40 positions, and value 600 sits at progress 20.
		if (this.minValue != 0 || this.maxValue != 0) {
			seekBar.setMax((this.maxValue - this.minValue) / step);
			seekBar.setProgress((value - this.minValue)/step);
		}
	}
	
	public void setDefaultValue(int value) {
		int cnt = getChildCount();
		// The reset icon is the only ImageButton child (minus and plus are plain ImageViews), so
		// while it is still the last child a repeat call changes nothing, not even the stored
		// default.
		if (cnt == 0 || !(getChildAt(cnt-1) instanceof ImageButton)) {
			defaultValue = value;
			ImageButton imageButton = new ImageButton(getContext());
			if (lightTheme)
				imageButton.setImageResource(R.drawable.content_undo_light);
			else
				imageButton.setImageResource(R.drawable.content_undo);
			imageButton.setOnClickListener(this);
			imageButton.setId(R.id.button_reset);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			addView(imageButton, params);
			ThemeUtils.applyScaling(getContext(), this);
		}
	}
	

	/**
	 * Shows arbitrary text without touching value or the seek bar.
	 */
	public void setValue(String new_value) {
        valueButton.setText(new_value);
        valueText.setText(new_value);
	}
	
	@SuppressLint("SetTextI18n")
    public void setValue(int new_value) {
		this.value = new_value;
		valueButton.setText(String.valueOf(this.value) + unit);
		valueText.setText(String.valueOf(this.value) + unit);
		// Values below the minimum update only the labels, so the seek bar never gets a negative
		// progress from here.
		if ((minValue != 0 || maxValue != 0) && this.value >= minValue) {
			seekBar.setMax((maxValue - minValue) / step);
			seekBar.setProgress((new_value - minValue)/step);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only user moves count; the setProgress calls made by setValue arrive here with fromUser
		// false and are ignored, which prevents a loop.
		if (fromUser) {
			// Example: step 25, minimum 100 and progress 4 give 100, rounding leaves 100, so
			// pendingValue is 200.
			progress *= step;
			int closest = Math.round((float) progress/step)*step;
			pendingValue = minValue+closest;
			setValue(pendingValue);
			if (changingListener != null) {
				changingListener.onValueChanging();
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// A touch released without a move applies the shown value again.
		pendingValue = value;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The value is applied once per drag rather than on every move.
		applyValue(pendingValue);
	}

	@Override
	@SuppressLint("InlinedApi")
    public void onClick(View v) {
		// Starts from the shown value; plus and minus move one step and clamp, e.g. 990 plus 25
		// with maximum 1000 gives 1000.
		int result = value;
		int id = v.getId();
		if (id == R.id.button_reset) {
			result = defaultValue;
			// Reset shows the default at once and then applies it the same way as the other
			// buttons.
			setValue(defaultValue);
		}
		else //increase value
			if (id == R.id.button_plus) {
				result = result + step;
				if (result > maxValue)
					result = maxValue;
			}
		else  //decrease value
			if (id == R.id.button_minus) {
				result = result - step;
				if (result < minValue)
					result = minValue;
			}
		else if (dialogContext != null) {
			Activity context = dialogContext.get();
			if (context != null) {
				// Numeric input prefilled with the current value and fully selected, so typing
				// replaces it.
				final EditText input = new ccc71_edit_text(context);
				input.setInputType(InputType.TYPE_CLASS_NUMBER);
				input.setText(String.valueOf(result));
				AppUtils.createDeviceHelper(context)
					.setTitleRes(R.string.text_select_value)
					.setCancelableFlag(true)
					.setViewWithPadding(input)
					.setPositive(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							int res;
							try {
								// Text that does not parse as an int, including empty text, is
								// dropped without any change.
								res = Integer.parseInt(input.getText().toString());
							} catch (NumberFormatException e) {
								return;
							}
							// Typed values are clamped before being applied, e.g. 5000 with
							// maximum 1000 becomes 1000.
							if (res > maxValue)
								res = maxValue;
							else if (res < minValue)
								res = minValue;
							applyValue(res);
						}
					})
					.setNegative(android.R.string.cancel, null)
					.createAndShow(true);
				input.setSelection(String.valueOf(result).length());
				input.selectAll();
	        }
			// The dialog applies its own value later, so the shared applyValue below is skipped.
			return;
		}
		applyValue(result);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		minusButton.setEnabled(enabled);
		plusButton.setEnabled(enabled);
		seekBar.setEnabled(enabled);
		valueButton.setEnabled(enabled);
		// The reset icon exists only after setDefaultValue, hence the lookup by id.
		View resetButton = findViewById(R.id.button_reset);
		if (resetButton != null)
			resetButton.setEnabled(enabled);
	}
	
	private void applyValue(int new_value) {
		
		// With no listener the value is shown immediately; otherwise showing waits for the task,
		// so what appears is the background listener's result, not the requested value.
		if (backgroundListener != null || changedListener != null) {
			// Copied to a final local so the anonymous task can read it.
			final int value = new_value;
			new BackgroundTask() {
				int result;
				
				@Override
				public final Object doInBackground(Object... params) {
					// Without a background listener the requested value passes through unchanged.
					if (backgroundListener != null)
						result = backgroundListener.getBackgroundValue(value);
					else
						result = value;
					return null;
				}
			
				@Override
				public final void onPostExecute(Object result2) {
					updating = false;
					// Both branches show result, because the two differ only when result differs
					// from value.
					if (result != value)
						setValue(result);
					else 
						setValue(value);
					// The change listener runs after the new value is on screen.
					if (changedListener != null)
						changedListener.onValueChanged();
				}
			}.execute2(new Void[0]);
		}
		else {
			updating = false;
			setValue(new_value);
		}
		
	}    	
}
