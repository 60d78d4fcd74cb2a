/*
 * Dialog button listener that starts StorageHelper.fixPermissionsAsync for the stored activity,
 * whichever button was pressed.
 */
package app.support;

import android.app.Activity;
import android.content.DialogInterface;

final class StorageHelper$1 implements DialogInterface.OnClickListener {
    final Activity activity;
    
    StorageHelper$1(Activity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        StorageHelper.fixPermissionsAsync(activity);
    }
}
