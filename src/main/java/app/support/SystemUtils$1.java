/*
 * Background task that prepares and starts a reboot. For the "recovery" command it creates
 * /cache/recovery and writes "1" to /cache/recovery/boot. For any other command it removes that
 * file when it exists. It then sends "reboot" plus the command through AtCommandRunner.
 * onPostExecute then starts SystemUtils$1$1, which attempts the reboot through lib3c or a shell
 * command.
 */
package app.support;

import android.content.Context;

import ccc71.base3.PermissionCallback;
import ccc71.cpu.AtCommandRunner;
import app.filesystem.FileEntries;
import app.filesystem.FileInfo;
import ccc71.lib.lib3c;
import ccc71.utils.android.BackgroundTask;

final class SystemUtils$1 extends BackgroundTask {
    final String command;
    final Context context;
    final PermissionCallback callback;

    SystemUtils$1(Context context) {
        this.command = null;
        this.context = context;
        this.callback = null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        if(this.command != null && this.command.equals("recovery")) {
            lib3c.makeDir(this.context, "/cache/recovery");
            lib3c.writeText(this.context, "1", "/cache/recovery/boot");
        }
        else {
            FileInfo boot = FileEntries.fromPath("/cache/recovery/boot");
            if(boot.exists()) {
                lib3c.remove(this.context, false, "/cache/recovery/boot");
            }
        }

        // A null command becomes an empty suffix, so the text sent is "reboot ".
        AtCommandRunner.runAtCommand(this.context, new String("reboot " + (this.command == null ? "" : this.command)));
        return null;
    }

    @Override
    protected void onPostExecute(Object value) {
        new SystemUtils$1$1(this, this.context).execute2();
    }
}
