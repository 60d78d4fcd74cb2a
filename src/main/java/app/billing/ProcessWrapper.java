/*
 * Wraps a started Process, exposing its three streams as fields and offering close and
 * waitForExit.
 */
package app.billing;

import android.util.Log;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;

public final class ProcessWrapper  {
	private Process p = null;
	public OutputStream stdin = null;
	public InputStream stderr = null;
	public InputStream stdout = null;

	ProcessWrapper(Process process) {
		p = process;
		stdin = p.getOutputStream();
		stdout = p.getInputStream();
		stderr = p.getErrorStream();
		Log.w("android_tuner", "Registered debug process "+p);
	}

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
        stdin = null;
        stdout = null;
        stderr = null;        
    }

    /**
     * Destroys the process at most once, since p is then nulled, and closes all three streams;
     * closeQuietly swallows errors, including those from null streams after finalize.
     */
    public final void close() {
		if (p != null) {
			try {
				Log.w("android_tuner", "Terminating process "+p, new Exception());
				if (p != null)
					p.destroy();
			} catch (Throwable ex) {
				Log.e("android_tuner", "Failed terminating process " + p);
			}
			p = null;
		}
		closeQuietly(stdout);
		closeQuietly(stdin);
		closeQuietly(stderr);
	}
	
	private static void closeQuietly(Closeable cl) {
		try {
			cl.close();
		} catch (Exception e){
			// ignore
		}
	}
	
	/**
	 * Returns the exit code, or 255 when the process is already closed or waiting fails, in which
	 * case the process is also closed.
	 */
	public final int waitForExit() {
		if (p != null) {
			try {
				return p.waitFor();
			} catch (Throwable ex) {
				Log.w("android_tuner","Error waiting for native process to end",ex);
				close();
			}
		}
		return 255;
	}
}
