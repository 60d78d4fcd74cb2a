/*
 * Collects an unlock code as a four-digit numeric PIN or a drawn pattern and reports it through
 * PinListener. A stored value starting with "PATT" shows the pattern view, null shows the PIN
 * field plus a button that swaps in the pattern view, and any other value shows the PIN field
 * alone. Patterns come back prefixed with "PATT", PINs as raw digits, and closing without input
 * reports null.
 */
package ccc71.colorpicker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import ccc71.dialog.ThemedDialog;
import ccc71.pmw2.R;
import ccc71.utils.widgets.ccc71_button;
import ccc71.utils.widgets.ccc71_edit_text;
import ccc71.utils.widgets.lock.ccc71_lock_pattern;

public final class PinLockDialog extends ThemedDialog implements DialogInterface.OnDismissListener, TextWatcher, View.OnClickListener, ccc71_lock_pattern.OnPatternListener {

	/**
	 * Receives four digits, "PATT" plus the pattern result, or null when the dialog closes without
	 * input.
	 */
	public interface PinListener {
		void onPinEntered(String value);
	}
	
	/**
	 * For a stored pattern, the two PIN titles are replaced by their pattern equivalents; any
	 * other title id is kept as given.
	 */
	public PinLockDialog(Activity a, int titleId, String pin) {
		this(a, a.getString(titleId), pin);
		
		if (pin != null && pin.startsWith("PATT")) {
			if (titleId == R.string.text_unlock_pin)
				setTitle(R.string.text_unlock_pattern);
			else if (titleId == R.string.text_lock_confirm_pin)
				setTitle(R.string.text_pattern_confirm_pin);
		}
	}
	
	@SuppressLint("InlinedApi")
	private PinLockDialog(Activity a, String title, String pin) {
		super(a, (byte) 0);
		setTitle(title);
		if (pin != null && pin.startsWith("PATT")) {
			patternView = new ccc71_lock_pattern(a);
			patternView.setOnPatternListener(this);
			setContentView(patternView);
		} else {
			ccc71_edit_text editText = new ccc71_edit_text(a);
			editText.setGravity(Gravity.CENTER);
			editText.setDialogDismissButton(this);
			editText.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
			// A null stored value lets the user choose either kind; the button's tag carries the
			// edit text so onClick can hide its keyboard.
			if (pin == null) {
				LinearLayout ll = new LinearLayout(a);
				ll.setOrientation(LinearLayout.VERTICAL);
				ccc71_button b = new ccc71_button(a);
				b.setText("Use pattern-lock instead"); //TODO define string
				b.setOnClickListener(this);
				b.setTag(editText);
				ll.addView(editText, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				ll.addView(b, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				setContentView(ll);
			} else
				setContentView(editText);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			editText.addTextChangedListener(this);
		}
		// Set for every layout so that closing without a code still reaches the listener as null.
		setOnDismissListener(this);
	}

	public PinListener listener;
	ccc71_lock_pattern patternView;

	@Override
	public final void onDismiss(DialogInterface dialog) {
		if (listener != null) {
	    	Log.d("android_tuner", "at_dialog_unlock:onDismiss() - Calling listener with NULL");
			listener.onPinEntered(null);
		} else {
	    	Log.d("android_tuner", "at_dialog_unlock:onDismiss() - No listener");
		}
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
		//Not used
	}
	
	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		//Not used
	}

	@Override
	public final void afterTextChanged(Editable s) {
		String content = s.toString();
		if (content.length() == 4) {
			if (listener != null) {
				// Removing the dismiss listener first stops dismiss() from reporting null ahead of
				// the PIN; e.g. typing "1234" delivers "1234" once, while shorter text waits.
				setOnDismissListener(null);
				dismiss();
				listener.onPinEntered(content);
			}
		}
	}

	@Override
	public final void onClick(View v) {
		// Hides the PIN keyboard before swapping in a fresh pattern view that reports through
		// onPatternComplete.
		ccc71_edit_text editText = (ccc71_edit_text) v.getTag();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		setTitle(R.string.text_pattern_enter_pin);
		ccc71_lock_pattern lp = new ccc71_lock_pattern(activity);
		lp.setOnPatternListener(this);
		setContentView(lp);
	}

	@Override
	public final void onPatternComplete(String result) {
		if (listener != null) {
	    	Log.d("android_tuner", "at_dialog_unlock:onDismiss() - Calling listener with result");
			// Clearing the listener before dismiss() sends onDismiss down its no-listener branch,
			// so result "123" is reported once as "PATT123" and never followed by null.
			listener.onPinEntered("PATT"+result);
			listener = null;
			dismiss();
		} else {
	    	Log.d("android_tuner", "at_dialog_unlock:onDismiss() - No listener to send result");
		}
	}
	
}
