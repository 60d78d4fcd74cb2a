/*
 * Writes and removes shell scripts in the boot-time script folder. getInitDirPath picks that
 * folder once per process, preferring /su/su.d/ and falling back to /system/etc/init.d/, which
 * needs a remount to be written. Subclasses supply the file name and content. applyScript stages
 * the content in a temp file, copies it into place and marks it executable, all under the lock
 * that deleteScript also uses.
 */
package ccc71.cpu;

import android.content.Context;

import app.filesystem.FileEntries;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public abstract class InitdScript {

	String scriptPath;

	/**
	 * Null until getInitDirPath runs; then true when /su/su.d exists and false for the /system
	 * fallback.
	 */
	static Boolean rootAvailable = null;
	private static String initDirPath = null;
	static final Object lock = new Object();

	protected Context context;

	abstract protected String getScriptName();

	abstract protected String buildScript();

	public static boolean isRootAvailable() {
		if (rootAvailable == null)
			getInitDirPath();
		return rootAvailable;

	}

	public static String getInitDirPath() {
		if (initDirPath == null) {
			// do this once in order to know the initDirPath and rootAvailable values
			if (FileEntries.get("/su/su.d").exists()) {
				initDirPath = "/su/su.d/";
				rootAvailable = true;
			} else {
				initDirPath = "/system/etc/init.d/";
				rootAvailable = false;
			}
		}
		return initDirPath;
	}

	/** True for a script of this app (named 99_at_*) that is present. */
	public static boolean looksLikeAT(String path) {
		return new File(path).getName().startsWith("99_at_") && FileEntries.get(path).exists();
	}

	/** Removes a boot script, mounting its folder read-write around it when needed. */
	public static void deleteScript(Context context, String path) {
		synchronized (lock) {
			if (!isRootAvailable())
				ccc71.lib.lib3c.remount(context, path, true);
			ccc71.lib.lib3c.remove(context, false, path);
			if (!isRootAvailable())
				ccc71.lib.lib3c.remount(context, path, false);
		}
	}

	public InitdScript(Context c) {
		context = c;
		scriptPath = InitdScript.getInitDirPath() + getScriptName();
	}

	public final boolean applyScript() {
		String script = buildScript();
		synchronized (lock) {
			try {
				// The temp file has a fixed name, so the lock keeps two writers from overwriting
				// each other's content.
				File tempScript = new File(context.getApplicationInfo().dataDir + "/at_script.tmp");
				BufferedWriter bfw = new BufferedWriter(new FileWriter(tempScript), 256);
				try {
					bfw.write(script);
				} finally {
					bfw.close();
				}
				if (!rootAvailable)
					ccc71.lib.lib3c.remount(context, scriptPath, true);
				ccc71.lib.lib3c.copy(context, false, tempScript.getAbsolutePath(), scriptPath);
				ccc71.lib.lib3c.chmod(context, false, true, "755", scriptPath);
				ccc71.lib.lib3c.remove(context, false, tempScript.getAbsolutePath());
				if (!rootAvailable)
					ccc71.lib.lib3c.remount(context, scriptPath, false);
			} catch (IOException e) {
				return false;
			}
		}
		// Success requires both that the copied file exists and that su is available.
		return FileEntries.get(scriptPath).exists() && ShellRunner.suAvailable;
	}
}
