/*
 * Wraps a started Process and exposes its three streams as public fields. close destroys the
 * process and closes the streams, and waitFor returns the exit code.
 */
package app.support;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;

public final class ShellProcess {
	private static void closeQuietly(Closeable closeable) {
		try {
		    closeable.close();
		} catch (Exception e) {
		}
	}

	private Process process = null;
	public OutputStream stdin = null;
	public InputStream stderr = null;
	public InputStream stdout = null;

	ShellProcess(Process process) {
		this.process = process;
		this.stdin = process.getOutputStream();
		this.stdout = process.getInputStream();
		this.stderr = process.getErrorStream();
	}

	protected final void finalize() throws Throwable {
		super.finalize();
		this.stdin = null;
		this.stdout = null;
		this.stderr = null;
	}

	/**
	 * Once process is null, repeat calls skip destroy but still try to close each stream, ignoring
	 * any errors.
	 */
	public final void close() {
		if (this.process != null) {
			try {
				if (this.process != null) {
					this.process.destroy();
				}
			} catch (Throwable th) {
			}
			this.process = null;
		}
		closeQuietly(this.stdout);
		closeQuietly(this.stdin);
		closeQuietly(this.stderr);
	}

	public final int waitFor() {
		// 255 is returned when the process was already closed or waiting fails, and a failed wait
		// also closes the process.
		int r = 255;
		if (this.process != null) {
			try {
				r = this.process.waitFor();
			} catch (Throwable e) {
                close();
			}
		}
		return r;
	}
}
