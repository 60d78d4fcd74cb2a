/*
 * Runs named commands either as root, through the at command class started by app_process, or by
 * sending them as broadcasts to a companion system package.
 */
package ccc71.cpu;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import java.util.ArrayList;

public final class ShellCommands {
    /**
     * From Android M on, exec makes app_process replace the shell process instead of running as
     * its child.
     */
    public final static String APP_PROCESS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? "exec app_process" : "app_process";
    public final static String AT_COMMAND_PREFIX = APP_PROCESS + " /system/bin com.android.commands.at.at ";
    public final static String PM_COMMAND = "export CLASSPATH=/system/framework/pm.jar\n" + APP_PROCESS + " /system/bin com.android.commands.pm.Pm ";
    public final static String AM_COMMAND = "export CLASSPATH=/system/framework/am.jar\n" + APP_PROCESS + " /system/bin com.android.commands.am.Am ";
    /**
     * A command that starts with any of these prefixes runs as root; anything else is sent as a
     * broadcast.
     */
    private final static String[] SPECIAL_COMMANDS = {
            "reboot",
            "airplane",
            "btd",
            "is_notif",
            "set_notif",
            "package",
            "package_verify",
            "spl",
    };

    /**
     * Returns the output lines of a root command, or null when the command was broadcast.
     */
    public static String[] executeCommand(Context ctx, String command) {
        boolean use_su = false;
        boolean isLongCommand = false;

        final Context context = ctx.getApplicationContext();

        for (int i = 0; i < SPECIAL_COMMANDS.length; i++) {
            if (command.startsWith(SPECIAL_COMMANDS[i])) {
                // A reboot gets a 45000 ms limit; other root commands use RootShell.timeoutMs.
                if (i == 0) {
                    // reboot
                    isLongCommand = true;
                    use_su = true;
                } else {
                    use_su = true;
                }
                break;
            }
        }

        SystemClock.sleep(200);

        if (use_su) {
            // Gives the at.jar class path and may start cmds.zip unpacking and the probe first.
            String path = BinaryInstaller.prepareCommands(context, "at.jar");
            StringBuilder cmdString = new StringBuilder();
            cmdString.append("export CLASSPATH=").append(path).append("\n");
            cmdString.append(AT_COMMAND_PREFIX).append(command).append("\n");
            RootShell runMe = new RootShell(context, cmdString.toString());
            if (isLongCommand) {
                runMe.runCommand(45000);
            } else {
                runMe.runCommand(RootShell.timeoutMs);
            }
            ArrayList<String> output = runMe.getOutput();
            if (output != null) {
                return output.toArray(new String[output.size()]);
            }
        } else {
            // The companion APK is installed from the assets if system install is enabled. The
            // command is then sent as the action of an explicit broadcast, and no output is
            // returned.
            BinaryInstaller.installJar(context, "ATSystem.apk");
            Intent runCommand = new Intent();
            runCommand.setClassName("ccc71.at.system",
                    "ccc71.at.system.at_command_receiver");
            runCommand.setAction(command);
            context.sendBroadcast(runCommand);
        }
        return null;
    }

}
