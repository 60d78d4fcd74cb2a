/*
 * Background task that deletes a ParamScript's boot file under ParamScript.lock and shows a
 * failure message if the file still exists afterwards. Unlike the InitdScript task it never
 * remounts the folder, and it skips a missing file silently.
 */
package ccc71.cpu;

import android.content.Context;

import app.billing.AppUtils;
import app.filesystem.FileEntries;
import ccc71.lib.lib3c;
import ccc71.pmw2.R;
import ccc71.utils.android.BackgroundTask;

import java.io.File;

public final class ParamScript$1 extends BackgroundTask {
	public ParamScript$1(ParamScript owner, Context context) {
		super();
		script = owner;
		this.context = context;
	}

	@Override
	public final Object doInBackground(Object params[]) {
		return applyScript();
	}

	private Void applyScript() {
		synchronized (ParamScript.lock) {
			if (FileEntries.get(script.scriptPath).exists()) {
				lib3c.remove(context, false, script.scriptPath);
			}
		}
		return null;
	}

	@Override
	public final void onPostExecute(Object result) {
		File file = new File(script.scriptPath);
		if (file.exists()) {
			AppUtils.showMessageRes(context, R.string.text_op_failed);
		}
	}

	final ParamScript script;
	final Context context;
}
