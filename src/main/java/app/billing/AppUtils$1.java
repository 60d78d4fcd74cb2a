/*
 * Prepares and issues a device reboot in two stages. The background step sets or clears the
 * recovery boot flag file and sends a reboot through AtCommandRunner. The post-execute step then
 * starts the AppUtils$1$1 progress task as a further fallback. The constructor shown leaves mode
 * and callback null.
 */
package app.billing;

import android.content.Context;

import ccc71.cpu.AtCommandRunner;
import app.filesystem.FileEntries;
import ccc71.lib.lib3c;
import ccc71.ui.Callback;
import ccc71.utils.android.BackgroundTask;

final class AppUtils$1 extends BackgroundTask
{
	final String mode;
	final Context context;
	final Callback callback;

	AppUtils$1(Context context)
	{
		this.mode = null;
		this.context = context;
		this.callback = null;
	}

	@Override
	public final void onPostExecute(Object result)
	{
		new AppUtils$1$1(this, context).executeSerial(new Void[0]);
	}

	@Override
	public final Object doInBackground(Object[] params)
	{
		// Only mode "recovery" writes "1" to /cache/recovery/boot; any other mode removes a flag
		// file left by an earlier request.
		if (this.mode != null && this.mode.equals("recovery")) {
			lib3c.makeDir(this.context, "/cache/recovery");
			lib3c.writeText(this.context, "1", "/cache/recovery/boot");
		} else if (FileEntries.get("/cache/recovery/boot").exists()) {
			lib3c.remove(this.context, false, "/cache/recovery/boot");
		}
		AtCommandRunner runner = new AtCommandRunner();
		runner.runAtCommand(this.context, "reboot " + (this.mode != null ? this.mode : ""));
		return null;
	}
}
