package app.billing;

import android.content.Context;

import ccc71.cpu.AtCommandRunner;
import app.filesystem.FileEntries;
import ccc71.lib.lib3c;
import ccc71.ui.Callback;
import ccc71.utils.android.BackgroundTask;

final class AppUtils$1 extends BackgroundTask
{
	final String val$mode;
	final Context val$context;
	final Callback val$callback;

	AppUtils$1(Context context)
	{
		this.val$mode = null;
		this.val$context = context;
		this.val$callback = null;
	}

	@Override
	public final void onPostExecute(Object result)
	{
		// The fallback task always starts after the AT command, whatever that command did.
		new AppUtils$1$1(this, val$context).executeSerial(new Void[0]);
	}

	@Override
	public final Object doInBackground(Object[] params)
	{
		// Recovery mode writes "1" to /cache/recovery/boot. Any other mode removes a leftover flag
		// file. The constructor sets mode to null, so the removal branch is the one taken.
		if (this.val$mode != null && this.val$mode.equals("recovery")) {
			lib3c.makeDir(this.val$context, "/cache/recovery");
			lib3c.writeText(this.val$context, "1", "/cache/recovery/boot");
		} else if (FileEntries.get("/cache/recovery/boot").exists()) {
			lib3c.remove(this.val$context, false, "/cache/recovery/boot");
		}
		AtCommandRunner runner = new AtCommandRunner();
		runner.runAtCommand(this.val$context, "reboot " + (this.val$mode != null ? this.val$mode : ""));
		return null;
	}
}
