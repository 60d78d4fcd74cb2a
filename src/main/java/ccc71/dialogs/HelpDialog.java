/*
 * A dialog that adds nothing to the base themed dialog.
 */
package ccc71.dialogs;

import android.app.Activity;

import ccc71.dialog.ThemedDialog;

public final class HelpDialog extends ThemedDialog {

	public HelpDialog(Activity context) {
		super(context);
	}

}
