/*
 * Handles the answer to the root warning dialog opened by InitTask. A refusal shows a second
 * notice, which has no callback, and clears the shared su availability flag.
 */
package ccc71.ui;

import android.app.Activity;

import ccc71.colorpicker.YesNoDialog;
import ccc71.cpu.ShellRunner;
import ccc71.pmw2.R;

final class InitTaskRootCallback implements YesNoDialog.Callback {
    private final InitTask task;

    InitTaskRootCallback(InitTask task) {
        this.task = task;
    }

    @Override
    public final void onResult(boolean result) {
        // A true answer changes nothing, leaving ShellRunner.suAvailable as runInit found it.
        if (!result) {
            new YesNoDialog((Activity) task.listener, -1,
                    ((Activity) task.listener)
                            .getString(R.string.root_refused_warning,
                                    ((Activity) task.listener)
                                            .getString(R.string.app_name)),
                    null, false, false);
            // refused, disable root
            ShellRunner.suAvailable = false;
        }
    }
}
