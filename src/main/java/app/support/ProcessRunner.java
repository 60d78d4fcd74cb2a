/*
 * Starts a command through Runtime.exec and wraps the running Process in a ShellProcess.
 */
package app.support;

import java.io.IOException;

public final class ProcessRunner {
	public static ShellProcess exec2(String command) throws IOException {
		return new ShellProcess(Runtime.getRuntime().exec(command));
	}
}
