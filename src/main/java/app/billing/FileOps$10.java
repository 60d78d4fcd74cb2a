/*
 * Dialog click listener that, for any button, opens the system folder picker
 * (ACTION_OPEN_DOCUMENT_TREE). The chosen tree comes back to the activity's onActivityResult under
 * the stored request code.
 */
package app.billing;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

final class FileOps$10 implements DialogInterface.OnClickListener
{
	final Activity activity;
    final int requestCode;

	FileOps$10(Activity activity, int requestCode)
	{
		this.activity = activity;
        this.requestCode = requestCode;
	}

	@Override
	public final void onClick(DialogInterface df, int which)
	{
		Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
		activity.startActivityForResult(intent, requestCode);
	}
}
