/*
 * Yes/no answer handler that opens the system folder picker (ACTION_OPEN_DOCUMENT_TREE), only when
 * the answer is yes. The picked tree is delivered to the activity's onActivityResult with the
 * stored request code.
 */
package app.billing;

import android.app.Activity;
import android.content.Intent;

import ccc71.colorpicker.YesNoDialog;

final class FileOps$9 implements YesNoDialog.Callback
{
    final Activity activity;
    final int requestCode;

    FileOps$9(Activity activity, int requestCode)
    {
        this.activity = activity;
        this.requestCode = requestCode;
    }


    @Override
    public final void onResult(boolean choice) {
        if (choice) {
            Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
