/*
 * A dialog built for a package name, whose constructor places that name in a local one-element
 * array before base setup.
 */
package ccc71.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;

import ccc71.dialog.ThemedDialog;

@SuppressLint("InlinedApi")
public final class BackupDialog extends ThemedDialog {

	BackupDialog(Activity context, String packageName) {
		this(context);
		String[] options = new String[1];
		options[0] = packageName;
	}

	private BackupDialog(Activity context) {
		super(context);
	}

}
