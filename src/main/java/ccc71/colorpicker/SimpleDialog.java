package ccc71.colorpicker;

import android.app.Activity;

import ccc71.dialog.ThemedDialog;

/**
 * Adds nothing to ThemedDialog beyond a constructor that takes an Activity.
 */
public final class SimpleDialog extends ThemedDialog {

	public SimpleDialog(Activity context) {
		super(context);
	}

}
