/*
 * Dialog button listener that opens the system document-tree picker for any button pressed; the
 * chosen tree comes back to the stored activity's onActivityResult under the given request code.
 */
package app.support;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

final class StorageHelper$10 implements DialogInterface.OnClickListener {
    final Activity activity;
    final int requestCode;
    
    StorageHelper$10(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        activity.startActivityForResult(intent, requestCode);
	}

}
