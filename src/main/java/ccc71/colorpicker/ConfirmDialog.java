/*
 * Themed dialog whose show() is overridden to do nothing, so calling it displays no window.
 */
package ccc71.colorpicker;

import android.app.Activity;

import ccc71.dialog.ThemedDialog;

public final class ConfirmDialog extends ThemedDialog {
	public static class Builder {
	}

	public ConfirmDialog(Activity context) {
		this(context, (byte) 0);
	}
	private ConfirmDialog(Activity context, byte b) {
		super(context);
	}

	@Override
	public void show() {
	}

}
