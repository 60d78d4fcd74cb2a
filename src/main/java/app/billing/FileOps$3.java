/*
 * Runs a background step that sets protectionRemoved, then shows one of two yes/no dialogs about
 * removing SD protection. Only the success dialog carries a callback, FileOps$3$1, which offers
 * the reboot; the other dialog has none.
 */
package app.billing;

import android.app.Activity;

import ccc71.colorpicker.YesNoDialog;
import ccc71.cpu.RootHelper;
import ccc71.pmw2.R;
import ccc71.utils.android.BackgroundTask;

final class FileOps$3 extends BackgroundTask
{
	final Activity activity;
	
	 boolean protectionRemoved;
	 
	FileOps$3(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onPostExecute(Object result)
	{
		if (this.protectionRemoved)
		{
			new YesNoDialog(this.activity, -1, R.string.yes_no_remove_sd_protection_ok, new FileOps$3$1(this));
		}
		else
			new YesNoDialog(this.activity, -1, R.string.yes_no_remove_sd_protection_nok, null, false, false);
	}

	@Override
	public final Object doInBackground(Object[] params)
	{
		this.activity.getApplicationContext();
		new RootHelper();
		this.protectionRemoved = false;
		return null;
	}
}
