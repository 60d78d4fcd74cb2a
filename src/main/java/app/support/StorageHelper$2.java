/*
 * Checks in the background whether any mount on a path cannot be written. doInBackground asks
 * StorageHelper.getUnwritableMountIndex and records whether the answer was -1. onPostExecute then
 * shows the no-access dialog, with the message and retry code fixed in the constructor, only when
 * a mount was reported.
 */
package app.support;

import android.app.Activity;

import ccc71.pmw2.R;
import ccc71.utils.android.BackgroundTask;

final class StorageHelper$2 extends BackgroundTask {
    final Activity activity;
    final String path;
    int result;
    boolean allWritable;
    int messageResId;
    int retryCode;

    /**
     * The defaults hold until doInBackground has run.
     */
    StorageHelper$2(Activity activity, String path) {
        this.activity = activity;
        this.path = path;
        this.result = -1;
        this.allWritable = true;
        // These two values are never changed; they are only forwarded to showNoAccessDialog.
        this.messageResId = R.string.text_no_access;
        this.retryCode = 40;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        this.result = StorageHelper.getUnwritableMountIndex(this.activity.getApplicationContext(), this.path);
        // getUnwritableMountIndex returns -1 when no mount on the path is unwritable.
        this.allWritable = this.result == -1;
        return null;
    }

    @Override
    protected void onPostExecute(Object value) {
        if (!this.allWritable) {
            StorageHelper.showNoAccessDialog(this.activity, this.path, this.messageResId, this.retryCode);
        }

        return;
    }
}
