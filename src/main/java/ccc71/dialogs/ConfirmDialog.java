/*
 * A dialog whose show is overridden to do nothing, so showing it never puts anything on screen.
 */
package ccc71.dialogs;

import android.app.Activity;

import ccc71.dialog.ThemedDialog;

public final class ConfirmDialog extends ThemedDialog {

	public static class Builder {
		
	}
	public ConfirmDialog(Activity context) {
		this(context, (byte) 0);
	}

	private ConfirmDialog(Activity context, byte unused) {
		super(context);
	}
	
	@Override
	public final void show() {
		// this dialog is never displayed
	}
}
