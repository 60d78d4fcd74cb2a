/*
 * Background task that removes an InitdScript's boot file while holding InitdScript.lock, so the
 * removal cannot overlap a write or another deletion. Afterwards it shows a failure message if the
 * file survived.
 */
package ccc71.cpu;

import android.util.Log;

import app.billing.AppUtils;
import app.filesystem.FileEntries;
import ccc71.lib.lib3c;
import ccc71.pmw2.R;
import ccc71.utils.android.BackgroundTask;

import java.io.File;

public final class InitdScript$1 extends BackgroundTask {
	public InitdScript$1(InitdScript owner) {
		super();
		script = owner;
	}

	@Override
	public final Object doInBackground(Object params[]) {
		return applyScript();
	}

	private Void applyScript() {
		synchronized (InitdScript.lock) {
			if (FileEntries.get(script.scriptPath).exists()) {
				// rootAvailable is non-null here because constructing the owning InitdScript
				// already ran getInitDirPath; otherwise the unboxing would throw.
				if (!InitdScript.rootAvailable)
					lib3c.remount(script.context, script.scriptPath, true);
				lib3c.remove(script.context, false, script.scriptPath);
				if (!InitdScript.rootAvailable)
					lib3c.remount(script.context, script.scriptPath, false);
			} else {
				Log.e("android_tuner", (new StringBuilder("init.d file doesn't exist ")).append(script.scriptPath).toString());
			}
		}
		return null;
	}

	@Override
	public final void onPostExecute(Object result) {
		File file = new File(script.scriptPath);
		if (file.exists()) {
			AppUtils.showMessageRes(script.context, R.string.text_op_failed);
		}
	}

	final InitdScript script;
}
