/*
 * Runs the fallback reboot step behind a shutdown progress indicator. It logs the attempt and
 * calls lib3c.reboot with the parent's context and mode. If that returns false, it runs a shell
 * reboot command instead. When the progress ends, the parent's callback, if set, is told false.
 */
package app.billing;

import android.util.Log;

import ccc71.cpu.ShellRunner;
import ccc71.lib.lib3c;
import ccc71.pmw2.R;
import ccc71.utils.android.ProgressTask;

final class AppUtils$1$1 extends ProgressTask
{
	final AppUtils$1 parent;

	AppUtils$1$1(AppUtils$1 parent, Object context)
	{
		super(context, R.string.text_shutdown, R.drawable.shortcut_reboot);
		this.parent = parent;
	}

	@Override
	public final void doWork()
	{
		boolean success;
		Log.w("android_tuner", "Failed to reboot with standard method, trying fall-back method");
		
		success = lib3c.reboot(this.parent.context, this.parent.mode);
		
		if (!success) {
			Log.w("android_tuner", "Failed to reboot with integrated method, trying system fall-back method");
			// A null mode yields the command "reboot " with a trailing space.
			new ShellRunner(this.parent.context, "reboot " + (this.parent.mode != null ? this.parent.mode : ""), true).runCommand(ShellRunner.defaultTimeout);
		}
	}
	
	@Override
	public final void dismissProgress(Void result) {
		super.dismissProgress(result);
		
		if (this.parent.callback != null) {
			this.parent.callback.onResult(false);
		}
	}
}
