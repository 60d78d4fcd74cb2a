/*
 * Checks access to one path off the UI thread through FileOps.checkAccess. Back on the UI side, it
 * then decides whether to call FileOps.showAccessMessage with the fixed no-access text and code
 * 40.
 */
package app.billing;

import android.app.Activity;

import ccc71.pmw2.R;
import ccc71.utils.android.BackgroundTask;

final class FileOps$2 extends BackgroundTask
{ 
	final Activity activity;
	final String path;
	final int messageId;
	final int errorCode;
	/**
	 * Starts at -1 so that a check which never ran reads as failed, matching failed = true.
	 */
	int result = -1;
	boolean failed = true;
	
	FileOps$2(Activity activity, String path)
	{
		this.activity = activity;
		this.path = path;
		this.messageId = R.string.text_no_access;
		this.errorCode = 40;
	}

	@Override
	public final void onPostExecute(Object result)
	{
		if (!this.failed)
			FileOps.showAccessMessage(this.activity, this.path, this.messageId, this.errorCode);
	}

	@Override
	public final Object doInBackground(Object[] params)
	{
		this.result = FileOps.checkAccess(activity.getApplicationContext(), this.path);
		this.failed = (this.result == -1);

		return null;
	}
}
