/*
 * Background task that deletes the CPU tuner's boot script and shows a failure message if the file
 * is still there afterwards. Because primary is set to true in the constructor, initScriptPath is
 * the path checked and removed. When the boot folder is not the su.d one, the containing mount is
 * made writable around the removal and read-only again after it.
 */
package ccc71.cpu;

import android.content.Context;

import app.billing.AppUtils;
import app.filesystem.FileEntries;
import app.filesystem.FileInfo;
import ccc71.lib.lib3c;
import ccc71.pmw2.R;
import ccc71.utils.android.BackgroundTask;

final class CpuTuner$1 extends BackgroundTask {
	CpuTuner$1(CpuTuner tuner, Context context) {
		super();
		cpuTuner = tuner;
		primary = true;
		this.context = context;
	}

	@Override
	public final void onPostExecute(Object result) {
		FileInfo file = FileEntries.get(primary ? cpuTuner.initScriptPath : cpuTuner.extraInitScriptPath);
		if (file.exists())
			AppUtils.showMessageRes(context, R.string.text_op_failed);
	}

	@Override
	public final Object doInBackground(Object params[]) {
		if (FileEntries.get(primary ? cpuTuner.initScriptPath : cpuTuner.extraInitScriptPath).exists()) {
			if (!InitdScript.isRootAvailable())
				lib3c.remount(context, primary ? cpuTuner.initScriptPath : cpuTuner.extraInitScriptPath, true);
			lib3c.remove(context, false, primary ? cpuTuner.initScriptPath : cpuTuner.extraInitScriptPath);
			if (!InitdScript.isRootAvailable())
				lib3c.remount(context, primary ? cpuTuner.initScriptPath : cpuTuner.extraInitScriptPath, false);
		}
		return null;
	}

	final CpuTuner cpuTuner;
	final boolean primary;
	final Context context;
}
