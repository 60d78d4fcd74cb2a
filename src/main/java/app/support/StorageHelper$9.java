/*
 * Yes/no answer handler that, on yes, opens the system document-tree picker, with the result going
 * to the stored activity under the given request code; no does nothing.
 */
package app.support;

import android.app.Activity;
import android.content.Intent;

import ccc71.colorpicker.YesNoDialog;

final class StorageHelper$9 implements YesNoDialog.Callback {
	final Activity activity;
	final int requestCode;

	StorageHelper$9(Activity activity, int requestCode) {
		this.activity = activity;
		this.requestCode = requestCode;
	}

	@Override
	public void onResult(boolean confirmed) {
		if(confirmed) {
			 Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			 activity.startActivityForResult(intent, requestCode);
		}
	}
}
