package ccc71.colorpicker;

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

/**
 * Dialog for picking a color.
 */
public final class ColorPickerDialog extends ThemedDialog implements View.OnClickListener, ccc71_seek_value_bar.OnValueChangedListener, ccc71_seek_value_bar.OnValueChangingListener {
	//============================================================================================
	// Callback interface for selected color
	//============================================================================================

	/**
	 * Color selected by the user.
	 */
	public interface OnColorSelectedListener {
		/**
		 * Fired by the color wheel on a final pick; in this dialog it forwards the color to the
		 * caller and closes.
		 */
		public void onColorSelected(int color);
	}

	//============================================================================================
	// Callback interface for changed color
	//============================================================================================

	/**
	 * Color changed by the user.
	 */
	public interface OnColorChangedListener {
		/**
		 * Serves both as the caller's result callback and as the live link between the wheel,
		 * gradient and alpha views.
		 */
		public void onColorChanged(int color);
	}

	//============================================================================================
	// Class variables
	//============================================================================================

	private             OnColorChangedListener listener;
	private             ccc71_color_view          colorWheel;
	private             ccc71_color_gradient      colorGradient;
	private             ccc71_color_alpha         colorAlpha;
	private             ccc71_seek_value_bar redBar;
	private             ccc71_seek_value_bar greenBar;
	private             ccc71_seek_value_bar blueBar;
	private             ccc71_seek_value_bar alphaBar;
	/**
	 * Color shown in the OK box and returned by OK; it starts at 0 until onCreate forces the
	 * initial color in.
	 */
	private             int                 currentColor;
	/**
	 * Stays null until setMiddleColor gets a non-zero label id; while null the middle button only
	 * closes the dialog.
	 */
	private             Integer             middleColor;
	private             int                 middleTextId;
	private             int                 initialColor;

	//----------------------------------------------------------------------------------------
	// Constructor(s)
	//----------------------------------------------------------------------------------------

	/**
	 * Constructor.
	 *
	 * @param activity
	 *            the <code>{@link Activity}</code> to use.
	 * @param listener
	 *            the <code>{@link OnColorChangedListener}</code> to use to detect
	 *            color selection by the user.
	 * @param initialColor
	 *            the <code>int</code> ARGB color to be shown before changing it.
	 */
	public ColorPickerDialog(Activity activity, OnColorChangedListener listener, int initialColor) {
		super(activity);
		this.listener = listener;
		// Views are not looked up here; they exist only once onCreate has set the content view.
		this.initialColor = initialColor;
	}

	//============================================================================================
	// Interface methods
	//============================================================================================

	//--------------------------------------------------------------------------------------------
	// Overrides Dialog
	//--------------------------------------------------------------------------------------------

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create listeners...

		// 1. selection listener on color wheel.
		OnColorSelectedListener colorSelectedListener = new OnColorSelectedListener() {
			@Override
			public final void onColorSelected(int color) {
				// (Listener to color selected from color wheel)
				// Call the listener with the newly selected color.
				if (listener != null)
					listener.onColorChanged(color);
				// Close dialog.
				dismiss();
			}
		};

		// 2. color changed listener on color gradient.
		OnColorChangedListener colorChangeUpdaterOnGradient = new OnColorChangedListener() {
			// Each update listener refreshes the other views but never its own source, so a change
			// is not pushed back into the view that made it.
			@Override
			public final void onColorChanged(int color) {
				// (Listener to color dynamically changed from color gradient)
				// Update color wheel + color alpha + seek bars + color box.
				colorWheel.setInitialColor(color);
				colorAlpha.setInitialColor(color);
				// Not forced: when the color equals currentColor the bars and the OK box are left
				// alone.
				updateColor(color, false);
			}
		};

		// 3. color changed listener on color wheel.
		OnColorChangedListener colorChangedListener = new OnColorChangedListener() {
			@Override
			public final void onColorChanged(int color) {
				// (Listener to color dynamically changed from color wheel)
				// Update color gradient + color alpha + seek bars + color box.
				colorGradient.setInitialColor(color);
				colorAlpha.setInitialColor(color);
				updateColor(color, false);
			}		};
			// 4. color changed listener on color alpha.
			OnColorChangedListener colorAlphaListener = new OnColorChangedListener() {
				@Override
				public final void onColorChanged(int color) {
					// (Listener to color dynamically changed from color alpha)
					// Update color gradient + color wheel + seek bars + color box.
					colorGradient.setInitialColor(color);
					colorWheel.setInitialColor(color);
					updateColor(color, false);
				}		
			};

			// Set content view.
			setContentView(R.layout.color_dialog);

			// Two levels above the color_dialog view, the width is set to WRAP_CONTENT so the
			// dialog takes the picker's width.
			View view = findViewById(R.id.color_dialog);
			ViewParent parent = view.getParent().getParent();
			if (parent != null && (parent instanceof ViewGroup)) {
				ViewGroup.LayoutParams params = ((ViewGroup)parent).getLayoutParams();
				if (params != null) {
					params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				}
			}

			// Get the various views to be customized / used.
			colorWheel    = (ccc71_color_view )    findViewById(R.id.color_wheel);
			colorGradient = (ccc71_color_gradient) findViewById(R.id.color_gradient);
			colorAlpha = (ccc71_color_alpha) findViewById(R.id.color_alpha);
			redBar        = (ccc71_seek_value_bar)findViewById(R.id.color_red);
			greenBar      = (ccc71_seek_value_bar)findViewById(R.id.color_green);
			blueBar       = (ccc71_seek_value_bar)findViewById(R.id.color_blue);
			alphaBar      = (ccc71_seek_value_bar)findViewById(R.id.color_a);

			// activity is the field inherited from ThemedDialog.
			redBar.setDialogContext(activity);
			greenBar.setDialogContext(activity);
			blueBar.setDialogContext(activity);
			alphaBar.setDialogContext(activity);

			// Each bar holds one 8-bit channel: no unit suffix, 0 to 255 in steps of 1.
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

			// Configure custom views.
			colorWheel.setOnColorSelectedListener(colorSelectedListener);
			colorWheel.setOnColorChangeUpdater(colorChangedListener);
			colorGradient.setOnColorChangeUpdater(colorChangeUpdaterOnGradient);
			colorAlpha.setOnColorChangeUpdater(colorAlphaListener);
			// All three views get the initial color before the bars are filled at the end of
			// onCreate.
			colorGradient.setInitialColor(initialColor);
			colorWheel.setInitialColor(initialColor);
			colorAlpha.setInitialColor(initialColor);

			// Update the color box.
			findViewById(R.id.color_cancel).setBackgroundColor(initialColor);

			// Configure buttons at the bottom of the dialog.
			findViewById(R.id.button_cancel).setOnClickListener(this);
			findViewById(R.id.button_ok    ).setOnClickListener(this);
			// Registered even while the middle button is hidden; it only shows after
			// setMiddleColor.
			findViewById(R.id.button_middle).setOnClickListener(this);
			if (middleColor != null)
				setMiddleColor(middleTextId, middleColor);

			// Set the listeners on seek bars.
			redBar.setOnValueChanged(this);
			// Both the final and the in-drag callbacks rebuild the color, so the preview follows a
			// bar while it moves.
			greenBar.setOnValueChanged(this);
			blueBar.setOnValueChanged(this);
			alphaBar.setOnValueChanged(this);
			redBar.setOnValueChanging(this);
			greenBar.setOnValueChanging(this);
			blueBar.setOnValueChanging(this);
			alphaBar.setOnValueChanging(this);

			// Set a title.

			setTitle("Pick a Color");
			// Forced because currentColor starts at 0: an initial color of 0 would otherwise leave
			// the bars and the OK box unset.
			updateColor(initialColor, true);
	}

	//============================================================================================
	// Public methods
	//============================================================================================

	/**
	 * Call this method to show the reset color button at the middle-bottom of the dialog.
	 * @param resetColor the color selected by the reset button.
	 */
	public final void showResetButton(int resetColor) {
		setMiddleColor(R.string.button_reset, resetColor);
	}

	/**
	 * Set the text label and the color for middle button.
	 *
	 * @param textId    <code>int</code> resource ID of the label (String) to show.
	 * @param resetColor    <code>int</code> color value.
	 * @return  the <code>{@link ColorPickerDialog}</code> instance.
	 */
	public final ColorPickerDialog setMiddleColor(int textId, int resetColor) {
		// A zero label id changes nothing: the button stays hidden and middleColor keeps its
		// value.
		if (textId != 0) {
			// Then, get the view and show it.
			View view = findViewById(R.id.color_middle);
			// Before onCreate the view is not there, so only the label and color are saved and
			// onCreate shows the button.
			if (view != null) {
				view.setVisibility(View.VISIBLE);
				view.setBackgroundColor(resetColor);

				// Get the button and show it.
				Button button = (Button) findViewById(R.id.button_middle);
				button.setVisibility(View.VISIBLE);
				button.setText(textId);
			}
			// Finally, save the button color.
			middleColor = resetColor;
			middleTextId = textId;
		}
		// Returns this so calls can be chained.
		return this;
	}

	//============================================================================================
	// Private methods
	//============================================================================================

	/**
	 * Update the color box.
	 * @param newColor the new color to apply on the dialog.
	 * @param force update even if the color is unchanged.
	 */
	private void updateColor(int newColor, boolean force) {
		// Save the new color for this dialog.
		if (currentColor != newColor || force) {
			currentColor = newColor;
			// Update seek bars.
			redBar.setValue(Color.red(currentColor));
			greenBar.setValue(Color.green(currentColor));
			blueBar.setValue(Color.blue(currentColor));
			alphaBar.setValue(Color.alpha(currentColor));
			// Update color boxes.
			findViewById(R.id.color_ok).setBackgroundColor(currentColor);
		}
	}

	/**
	 * Update the currentColor using the seek bar's new values.
	 */
	private void updateFromSeekBars() {
		// Any exception while reading the bars or updating the views ends the update silently.
		try {
			// Get the seek bar's values.
			int red    = redBar.getValue();
			int green  = greenBar.getValue();
			int blue   = blueBar.getValue();
			int alpha  = alphaBar.getValue();
			if (Color.alpha(currentColor) == 0)
				currentColor = Color.BLACK | currentColor;
			// Save the new color.
			int newColor = (alpha << 24) + (red << 16) + (green << 8) + blue;
			// Notify the new color to other views.
			colorGradient.setInitialColor(newColor);
			// The other views are told directly because updateColor only touches the bars and the
			// OK box.
			colorWheel.setInitialColor(newColor);
			colorAlpha.setInitialColor(newColor);
			// Save the new color and update view.
			updateColor(newColor, false);
		} catch (Exception e) {
			// ignore
		}
	}

	//============================================================================================
	// Interface methods
	//============================================================================================

	//--------------------------------------------------------------------------------------------
	// Implements OnClickListener
	//--------------------------------------------------------------------------------------------

	@Override
	public final void onClick(View v) {
		// OK and the color wheel return currentColor and cancel returns nothing; every branch
		// closes the dialog.
		int clickedButton = v.getId();
		if (clickedButton == R.id.button_ok) {
			// Call the listener with the newly selected color.
			if (listener != null)
				listener.onColorChanged(currentColor);
			// Close dialog.
			dismiss();
		}
		else if (clickedButton == R.id.button_cancel) {
			// Close dialog.
			dismiss();
		}
		else if (clickedButton == R.id.color_wheel) {
			// Call the listener with the newly selected color.
			if (listener != null)
				listener.onColorChanged(currentColor);
			// Close dialog.
			dismiss();
		}
		else if (clickedButton == R.id.button_middle) {
			// The middle button reports middleColor only when one was set; the dialog closes
			// either way.
			if (middleColor != null && listener != null)
				listener.onColorChanged(middleColor);
			dismiss();
		}
	}

	//--------------------------------------------------------------------------------------------
	// Implements OnValueChangedListener / OnValueChangingListener
	//--------------------------------------------------------------------------------------------

	@Override
	public final void onValueChanged() {
		// Final and in-progress bar changes are handled the same way.
		updateFromSeekBars();
	}

	@Override
	public final void onValueChanging() {
		updateFromSeekBars();
	}
}
