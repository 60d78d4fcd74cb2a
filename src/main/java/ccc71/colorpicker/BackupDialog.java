/*
 * Dialog whose public constructor ignores the package string and only passes the activity to the
 * themed base dialog.
 */
package ccc71.colorpicker;

import android.annotation.SuppressLint;
import android.app.Activity;

import ccc71.dialog.ThemedDialog;

@SuppressLint("InlinedApi")
public final class BackupDialog extends ThemedDialog {

	BackupDialog(final Activity context, String string) {
		this(context);
	}
	
	private BackupDialog(Activity context) {
		super(context);
	}

}
