/*
 * A dialog that only passes its activity to the base dialog.
 */
package ccc71.dialogs;

import android.app.Activity;

import ccc71.dialog.ThemedDialog;

public final class InfoDialog extends ThemedDialog {

	public InfoDialog(Activity context) {
		super(context);
	}
}
