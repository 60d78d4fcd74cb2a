/*
 * Runs a command with Runtime.exec and wraps the started process.
 */
package app.billing;

import java.io.IOException;

public final class ProcessLauncher {

	public static ProcessWrapper exec2(String cmd) throws IOException {
		return new ProcessWrapper(Runtime.getRuntime().exec(cmd));
	}
}
