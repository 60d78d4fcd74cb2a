/*
 * Progress task that reboots the device using the context, command and callback of its owning
 * SystemUtils$1. doWork first tries lib3c.reboot, and only if that returns false does it run
 * "reboot" plus the optional command through ShellRunner with its default timeout. Afterwards the
 * owner's callback, if set, receives false.
 */
package app.support;

import ccc71.cpu.ShellRunner;
import ccc71.lib.lib3c;
import ccc71.pmw2.R;
import ccc71.utils.android.ProgressTask;

final class SystemUtils$1$1 extends ProgressTask {
    final SystemUtils$1 owner;

    SystemUtils$1$1(SystemUtils$1 owner, Object host) {
        super(host, R.string.text_shutdown, R.drawable.shortcut_reboot);

        this.owner = owner;
    }

    @Override
    protected void doWork() {
        if(lib3c.reboot(this.owner.context, this.owner.command)) {
            return;
        }

        String command = "reboot ";
        if(this.owner.command != null) {
            command = command + this.owner.command;
        }
        new ShellRunner(this.owner.context, command, true).runCommand(ShellRunner.defaultTimeout);
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if(this.owner.callback != null) {
            this.owner.callback.onResult(false);
        }
    }
}
