package ccc71.cpu;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

/**
 * AT system helpers.
 */
public final class AtCommandRunner  {
	/**
	 * Package manager command prefix.
	 * <p> Varies with SDK level.
	 */
	final static String pmCommandPrefix =
		Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1  ? "cmd package " :
		"export CLASSPATH=/system/framework/pm.jar\n" +
		"app_process /system/bin com.android.commands.pm.Pm ";
	/** Activity manager command prefix, before "cmd activity" (SDK 26). */
	public final static String AM_COMMAND = "export CLASSPATH=/system/framework/am.jar\n" +
		"app_process /system/bin com.android.commands.am.Am ";

	/**
	 * Commands run through at.jar; any other command is sent as a broadcast.
	 */
	private static final String[] systemCommands = new String[] {
			"reboot",
			"airplane",
			"btd",
			"is_notif",
			"set_notif",
			"package",
			"package_verify",
			"spl"
	};
	
	/**
	 * Run AT command.
	 * @param context Context for shell.
	 * @param command String command to run.
	 * @return Output of AT command.
	 */
	public static String [] runAtCommand(Context context, String command) {
		context = context.getApplicationContext();
		boolean system = false;		

		// The reboot command needs a longer wait time for output
		boolean needLongWait = false;
		// Prefix match, first entry wins, so "package_verify" matches "package". Only index 0,
		// "reboot", gets the 45 s timeout instead of the default 15 s.
		for (int i = 0; i < systemCommands.length; i++) {
			if (command.startsWith(systemCommands[i])) {
				system = true;
				if (i == 0) needLongWait = true;
				break;
			}
		}
		// Blocks the calling thread for 200 ms before every command.
		SystemClock.sleep(200);
		
		if (system) {
			// The runner's su mode follows ShellRunner.suAvailable.
			String at = AssetCopier.prepareBinaries(context, "at.jar");
			ShellRunner runner = new ShellRunner(context,
					"export CLASSPATH=" + at + "\n" +
					"app_process /system/bin com.android.commands.at.at " + command + "\n");
			if (needLongWait)
				runner.runCommand(45000);
			else
				runner.runCommand(ShellRunner.defaultTimeout);
			ArrayList<String> list = runner.getOutput();
			if (list != null) {
				return list.toArray(new String[list.size()]);
			}
		} else {
			// send the command to the ATSystem receiver
			AssetCopier.installJar(context, "ATSystem.apk");
			Intent atReceiver = new Intent();
			atReceiver.setClassName("ccc71.at.system",
					"ccc71.at.system.at_command_receiver");
			atReceiver.setAction(command);
			Log.d("android_tuner", "Sending broadcast intent: " + atReceiver);
			context.sendBroadcast(atReceiver);
		}
		// System commands always return an array, possibly empty, because getOutput never returns
		// null. Broadcast commands return null since no output is collected.
		return null;
	}
}
