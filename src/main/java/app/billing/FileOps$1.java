/*
 * Dialog click listener that calls FileOps.startBackgroundTask for the stored activity, whichever
 * button was pressed.
 */
package app.billing;

import android.app.Activity;
import android.content.DialogInterface;

final class FileOps$1 implements DialogInterface.OnClickListener
{
	final Activity activity;

	FileOps$1(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		FileOps.startBackgroundTask(this.activity);
	}
}
