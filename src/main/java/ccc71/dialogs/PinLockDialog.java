/*
 * Asks for a four-digit PIN or a lock pattern and reports the result through OnPinListener. The
 * stored pin chooses the input. A value starting with PATT gets a pattern view, and anything else
 * gets a numeric field, plus a button to switch to a pattern when no pin exists yet. The fourth
 * typed digit reports the PIN, a finished pattern reports PATT followed by the pattern, and any
 * other dismissal reports null. Each success path detaches the dismiss listener or clears the
 * listener before dismissing, so the listener hears one result per completion.
 */
package ccc71.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import ccc71.pmw2.R;
import ccc71.utils.widgets.ccc71_button;
import ccc71.utils.widgets.ccc71_edit_text;
import ccc71.utils.widgets.lock.ccc71_lock_pattern;
import ccc71.dialog.ThemedDialog;

public final class PinLockDialog extends ThemedDialog implements
		DialogInterface.OnDismissListener, TextWatcher, View.OnClickListener, ccc71_lock_pattern.OnPatternListener {
	ccc71_lock_pattern patternView;
	public OnPinListener listener;
	
	public interface OnPinListener {
		public void onPinEntered(String pin);
	}

	/**
	 * Resolves the title string, then swaps the PIN titles for their pattern versions when the
	 * stored value is a pattern.
	 */
	public PinLockDialog(Activity activity, int title, String pin) {
		this(activity, activity.getString(title), pin);
		if (pin != null && pin.startsWith("PATT")) {
			if (title == R.string.text_unlock_pin)
				setTitle(R.string.text_unlock_pattern);
			else if (title == R.string.text_lock_confirm_pin)
				setTitle(R.string.text_pattern_confirm_pin);
		}
	}
	
	@SuppressLint("InlinedApi")
	private PinLockDialog(Activity activity, String title, String pin) {
		super(activity, (byte) 0);
		setTitle(title);
		if (pin != null && pin.startsWith("PATT")) {
			patternView = new ccc71_lock_pattern(activity);
			patternView.setOnPatternListener(this);
			setContentView(patternView);
		} else {
			ccc71_edit_text textView = new ccc71_edit_text(activity);
			textView.setGravity(Gravity.CENTER);
			textView.setDialogDismissButton(this);
			textView.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
			// A null pin means none is set yet, so a button offering a pattern is added. Its tag
			// holds the text field so onClick can hide that field's keyboard.
			if (pin == null) {
				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				ccc71_button switchView = new ccc71_button(activity);
				switchView.setText("Use pattern-lock instead");
				switchView.setOnClickListener(this);
				switchView.setTag(textView);
				layout.addView(textView, LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				layout.addView(switchView, LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				setContentView(layout);
			} else {
				setContentView(textView);
			}
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			textView.addTextChangedListener(this);
		}
		setOnDismissListener(this);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String pin = s.toString();
		// Acts on the fourth character. The dismiss listener is removed first so onDismiss does
		// not also report null after the real PIN.
		if (pin.length() == 4 && listener != null) {
			setOnDismissListener(null);
			dismiss();
			listener.onPinEntered(pin);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Reached by cancelling or by any dismissal outside the two success paths, and reported as
		// a null PIN.
		if (listener != null) listener.onPinEntered(null);
	}

	@Override
	public void onClick(View v) {
		ccc71_edit_text textView = (ccc71_edit_text) v.getTag();
		InputMethodManager mgr = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(
				textView.getWindowToken(), 0);
		// The content is replaced by a new pattern view, so entry continues through
		// onPatternEntered.
		setTitle(R.string.text_pattern_enter_pin);
		ccc71_lock_pattern lockPattern = new ccc71_lock_pattern(activity);
		lockPattern.setOnPatternListener(this);
		setContentView(lockPattern);
	}

	@Override
	public void onPatternEntered(String pattern) {
		if (listener != null) {
			// The PATT prefix marks the value as a pattern, which is what the constructors test
			// the stored value for.
			listener.onPinEntered("PATT" + pattern);
			listener = null;
			dismiss();
		}
	}

}
