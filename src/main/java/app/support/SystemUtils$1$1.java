package app.support;

import ccc71.cpu.CommandRunner;
import ccc71.lib.lib3c;
import ccc71.pmw2.R;
import ccc71.utils.android.ProgressInfo;

/**
 * Progress step that runs after the shell reboot attempt in SystemUtils$1.
 */
final class SystemUtils$1$1 extends ProgressInfo {
    final SystemUtils$1 owner;

    SystemUtils$1$1(SystemUtils$1 owner, Object host) {
        super(host, R.string.text_shutdown, R.drawable.shortcut_reboot);

        this.owner = owner;
    }

    @Override
    protected void runOperation() {
        // When lib3c.reboot reports success, the shell fallback is skipped.
        if(lib3c.reboot(this.owner.context, this.owner.command)) {
            return;
        }

        // A null command gives "reboot " with a trailing space.
        String command = "reboot ";
        if(this.owner.command != null) {
            command = command + this.owner.command;
        }
        new CommandRunner(this.owner.context, command, true).setListener(CommandRunner.DEFAULT_LISTENER);
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if(this.owner.callback != null) {
            // The callback always receives false.
            this.owner.callback.onResult(false);
        }
    }
}
