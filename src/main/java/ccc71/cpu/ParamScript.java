/*
 * Base for boot scripts whose content depends on a parameter, written into the folder InitdScript
 * uses. applyParam builds the text from the parameter, stages it in a temp file in the app data
 * folder, copies it over scriptPath and marks it executable. These steps are serialized on a lock
 * of this class's own.
 */
package ccc71.cpu;

import android.content.Context;

import app.filesystem.FileEntries;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public abstract class ParamScript {

	String scriptPath;
	protected Context context;

	abstract protected String getScriptName();

	abstract protected String buildScript(Object param);

	ParamScript(Context c) {
		// A null context is allowed and leaves context null; applyParam uses its own context
		// argument instead.
		if (c != null)
			context = c.getApplicationContext();
		scriptPath = InitdScript.getInitDirPath() + getScriptName();
	}

	static final Object lock = new Object();
	
	public final boolean applyParam(Context c, Object param) {
		String script = buildScript(param);

		synchronized (lock) {
			// A null script skips the write, so the result then only reports whether an earlier
			// script file exists.
			if (script != null) {
				try {
					File tempScript = new File(c.getApplicationInfo().dataDir
							+ "/at_script_param.tmp");
					BufferedWriter bfw = new BufferedWriter(new FileWriter(
							tempScript), 256);
					try {
						bfw.write(script);
					} finally {
						bfw.close();
					}
					ccc71.lib.lib3c.copy(c, false, tempScript.getAbsolutePath(), scriptPath);
					ccc71.lib.lib3c.remove(c, false, tempScript.getAbsolutePath());
					ccc71.lib.lib3c.chmod(c, true, false, "755", scriptPath);
				} catch (IOException e) {
					return false;
				}
			}
		}		
		return (FileEntries.get(scriptPath).exists());
	}
}
