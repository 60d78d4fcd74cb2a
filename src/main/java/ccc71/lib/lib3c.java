/*
 * Wraps a native library that does file, process and mount work either through a root shell it
 * starts or through direct native calls. Most public methods first call ensureRoot to pick a path.
 * With root, they send a command string to run or runmulti, and many of them count a reply whose
 * first character is '0' as success. Without root, they call the matching native method, and a few
 * fall back to java.io when the library is not loaded. Static state (retry budget, denial flag,
 * root message, per-mount counts) is shared by all callers, and exceptions end up as false or
 * null.
 */
package ccc71.lib;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import ccc71.cpu.ShellRunner;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Native library for root access<br>
 * Assumes library name 'lib3c'
 */
public class lib3c {

	/**
	 * Set when su gives no version output, reports a denial or segfault, or a script's first
	 * output line says "Permission denied"; nothing here clears it, and runScript then refuses
	 * every root request.
	 */
	private static boolean rootDenied = false;
	/**
	 * Start attempts left for the root shell; ensureRoot spends one per attempt and restores 2
	 * only after a check succeeds.
	 */
	private static int rootRetries = 2;
	/**
	 * When true, ensureRoot returns false at once, so callers take their non-root branch or fail.
	 */
	public static boolean disabled = false;
	
	static {
        // A load failure is only logged so the class still initialises; later native calls then
        // throw, which isLoaded and the callers' catch blocks turn into false or null.
        try
        {
        	System.loadLibrary("lib3c");
        }
        catch (Throwable error)
        {
        	Log.w("3CLIB", "Cannot load 3C library", error);
        }
	}
	
	/**
	 * Probes the library with iamok; a Throwable such as UnsatisfiedLinkError counts as not
	 * loaded, as does any nonzero reply.
	 */
	public static boolean isLoaded() {
		try {
			int ret = iamok();
			if (ret == 0)
				return true;
		}
		catch (Throwable error) {
		}
		return false;
	}
	
	public static boolean isAvailable() {
		return false;
	}

	// number of pending read-write requests per mount point
	private static final HashMap<String, Integer> mountCounts = new HashMap<String, Integer>();
	
	/**
	 * start root shell; on API level 15 and below a run_pie wrapper path is passed as 'piePath'
	 * @param suPath       path to su
	 * @param nativePath   library native path
	 * @param libName      library name
	 * @param piePath      path to run_pie wrapper
	 * @param apiLevel     Android API version
	 */
	private static synchronized native int startRootShell(String suPath, String nativePath, String libName, String piePath, int apiLevel);
	
	/**
	 * First meaningful line of "su -v", or "Unavailable"; while null, ensureRoot tries to start
	 * the shell even if rootok already reports success.
	 */
	public static String rootMessage = null;

	/**
	 * A shell start is attempted only while the retry budget lasts. For example, from 2, two
	 * failed calls leave 0; a third call tests 0 > 0, does not start a shell, leaves -1 and
	 * returns the current rootok state.
	 */
	public static synchronized boolean ensureRoot(Context context) {
		if (disabled) {
			return false;
		}
		if (context == null) {
			// without a context, report root as available
			return true;
		}

		if (!isLoaded()) return false;
		
        try {
			// current root shell state
			boolean state = (rootok() == 0);
			if (!state || rootMessage == null) {
				// Post-decrement compares the old value, so the counter keeps falling below zero
				// on each later call without another start attempt.
				if (rootRetries-- > 0) {
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
						// API 15 and below get a run_pie wrapper from the app data dir, x86 when
						// os.arch contains "x86", otherwise arm.
						String pie = System.getProperty("os.arch").contains("x86") ? "x86" : "arm";
						pie = context.getApplicationInfo().dataDir+"/binaries/"+pie+"/run_pie";
						startRootShell(lib3c.findBinary("su"), context.getApplicationInfo().nativeLibraryDir,"liblib3c.so", pie, Build.VERSION.SDK_INT);
					}
					else {
						startRootShell(lib3c.findBinary("su"), context.getApplicationInfo().nativeLibraryDir,"liblib3c.so", null, Build.VERSION.SDK_INT);
					}
					
					// test state
					state = (rootok() == 0);
					if (state) {
						// get root message 
						ArrayList<String> version = runmulti("run "+lib3c.findBinary("su")+" -v");
						// No version output at all is treated as denied root.
						if (version == null || version.size() == 0) {
							rootMessage = "Unavailable";
							rootDenied = true;
						}
						else {
							// Skips leading lines containing WARNING while a later line exists:
							// ["WARNING: x", "1.2"] gives "1.2"; if every line is a warning, the
							// last one is kept.
							int index = 0;
							do {
								// skip WARNING line if present
								rootMessage = version.get(index);
								if (version.get(index).contains("WARNING") && version.size() > index + 1)
									index++;
								else
									break;
							} while (true);
							if (rootMessage.contains("Permission denied") || rootMessage.contains("Segmentation fault"))
								rootDenied = true;
						}
						// Checked again after running su -v, and only a passing check restores the
						// retry budget.
						state = (rootok() == 0);
						if (state) {
							rootRetries = 2;
						}
					}
				}
			}
			return state;
		}
		catch (Throwable error) {
		}
		return false;
	}
	
    
    
    /**
     * With root, resolves through the shell's realpath and returns null on any error; without
     * root, uses the native call and, if that throws, the canonical path, which may throw
     * IOException.
     */
    public static String readLink(Context context, boolean useRoot, String file) throws IOException {
		if (file == null)
			return null;
		if (useRoot && ensureRoot(context)) {
			try {
				String res = run("realpath "+file);
				// An empty reply means realpath printed nothing, so the input path is returned; a
				// null reply stays null.
				if (res != null && res.length() == 0)
					res = file;
				return res;
			}
			catch (Throwable error) {
			}
			return null;
		}
		try {
			return nativereadlink(file);
		}
		catch (Throwable error) {
			// fall back on the canonical path
			return new File(file).getCanonicalPath();
		}
	}
    
    /**
     * call native library to change perms
     * @param context  app context
     * @param useRoot  if true, try using root
     * @param recurse  if true, recursively change perms 
     * @param perms    permissions
     * @param path     path to change
     * @return true if permissions are successfully changed
     */
	public static boolean chmod(Context context, boolean useRoot, boolean recurse, String perms, String path) {
		try {
			// If root is requested but ensureRoot fails, control drops to the native branch rather
			// than failing.
			if (useRoot && ensureRoot(context)) {
				// The recurse flag is prefixed to the mode, for example "chmod r755 /x".
				String ret = run("chmod "+(recurse?"r":"")+perms+" "+path);
				// The root shell reports status as text: a leading '0' is success, and null, empty
				// or any other first character counts as failure.
				if (ret != null && ret.length() > 0 && ret.charAt(0) == '0') {
					return true;
				}
			}
			else {
				// call the native method instead
				return nativechmod(recurse? 1: 0, perms, path) == 0;
			}
		}
		catch (Throwable error) {
		}
		return false;
	}
    
    /**
     * Converts numeric ids to strings and delegates to the string overload.
     */
    public static boolean chown(Context context, boolean useRoot, boolean recurse, int uid, int gid, String path) {
    	return chown(context, useRoot, recurse, String.valueOf(uid), String.valueOf(gid), path);
    }
    
    /**
     * Change the owner and group all at once
     * @param context app context
     * @param useRoot if true, use root to change the owner and group
     * @param recurse if true, change owner and/or group recursively
     * @param uid     new user ID
     * @param gid     new group ID
     * @param path    path to change ownership on
     * @return true if owner and/or group are successfully changed
     */
	public static boolean chown(Context context, boolean useRoot, boolean recurse, String uid, String gid, String path) {
		try {
			if (useRoot && ensureRoot(context)) {
				// Here the recurse flag is a separate token, for example "chown r 0 0 /x".
				String ret = run("chown "+(recurse?"r ":"")+uid+" "+gid+" "+path);
				if (ret != null && ret.length() > 0 && ret.charAt(0) == '0') {
					return true;
				}
			}
			else {
				// call the native method instead
				return nativechown(recurse? 1: 0, uid, gid, path) == 0;
			}
		}
		catch (Throwable error) {
		}
		return false;
	}

    /**
     * call native library to list directory
     * @param context app context
     * @param useRoot if true, use root to list directory
     * @param path    path to list
     * @return list of entries in the directory
     */
	public static ArrayList<String> listDir(Context context, boolean useRoot, String path) {
		// Stays null when the call throws, so callers cannot tell an error from a missing
		// directory.
		ArrayList<String> results = null;
		try {
			if (useRoot && ensureRoot(context)) {
				results = runmulti("ls "+path);
			}
			else {
				results = lib3c.nativels(false, path);
			}
		}
		catch (Throwable error) {
		}
		return results;
	}

    /**
     * Joins the lines with '\n' and drops the final newline: ["a","b"] gives "a\nb", an empty list
     * gives "", and a failed read gives null.
     */
    public static String readFile(Context context, boolean useRoot, String path) {
		ArrayList <String> lines = catFile(context, useRoot, path);
		StringBuilder result = new StringBuilder();
		if (lines != null) {
			for (String line: lines) {
				result.append(line);
				result.append('\n');
			}
			if (result.length() != 0)
				result.deleteCharAt(result.length()-1); // remove final newline
			return result.toString();
		}
		return null;
	}
    
	/**
	 * A native failure falls back to plain Java reading only when the library is not loaded; if it
	 * is loaded, the failure returns null.
	 */
	public static ArrayList<String> catFile(Context context, boolean useRoot, String path) {
		try {
			if (useRoot && ensureRoot(context)) {
				return runmulti("cat "+path);
			}
			return nativecat(path);
		}
		catch (Throwable error) {
			// without the native library, read it plainly
			return isLoaded() ? null : readPlain(path);
		}
	}

	/**
	 * Reads every line of the file with java.io, returning null on any IOException such as a
	 * missing or unreadable file.
	 */
	private static ArrayList<String> readPlain(String path) {
		ArrayList<String> lines = new ArrayList<String>();
		try (java.io.BufferedReader in = new java.io.BufferedReader(new java.io.FileReader(path), 1024)) {
			String line;
			while ((line = in.readLine()) != null)
				lines.add(line);
			return lines;
		}
		catch (IOException error) {
			return null;
		}
	}
    
	
    /**
     * Runs a shell script as root or natively and filters out output whose first line looks like
     * an error; a script starting with the sh shebang has that line removed first.
     */
    public static ArrayList<String> runScript(Context context, boolean useRoot, String script) {
    	// remove the shell shebang
    	String newline = "\n";
		script = script.replace("#!/system/bin/sh"+newline, "");
		if (rootDenied && useRoot)
			return null;
		String[] args = null;
		File tempfile = null;
		try {
			// Scripts over 8000 characters go through a temp file in the cache dir, rewritten with
			// the shebang and made executable through the native (non-root) chmod.
			if (script.length() > 8000) {
				// execute script using a temp file instead
				try {
					// If writing the temp file fails, the script is later run line by line
					// instead, each line as a separate command with its output concatenated.
					tempfile = new File(context.getCacheDir()+"/script.tmp");
					try (BufferedWriter fos = new BufferedWriter (new FileWriter(tempfile), 256)) {
						fos.write("#!/system/bin/sh");
						fos.write(newline);
						fos.write(script);
					}
					// chmod it
					chmod(context, false, false, "777", tempfile.getPath());
				}
				catch (IOException error1) {
					// split the script into lines and run each one
					args = script.split(newline);
				}
			}
		}
		catch (Throwable error) {
			// Reached, for example, when a long script comes with a null context.
			return null;
		}
		
		try {
			ArrayList<String> result = null;
			// Order of preference: per-line args after a temp-file failure, then the temp file,
			// then the whole script as one quoted command.
			if (useRoot && ensureRoot(context)) {
				if (args != null) {
					result = new ArrayList<String>();
					for (String arg: args) {
						ArrayList<String> results = runmulti("run "+arg);
						if (results != null)
							result.addAll(results);
					}
				}
				else if (tempfile != null) 
					result = runmulti("run sh "+tempfile.getPath());
				else
					result = runmulti("run \""+script+"\"");
			}
			else {
				// call the native method instead
				if (args != null) {
					result = new ArrayList<String>();
					for (String arg: args) {
						ArrayList<String> results = nativerun(arg);
						if (results != null)
							result.addAll(results);
					}
				}
				else if (tempfile != null) 
					result = nativerun("sh "+tempfile.getPath());
				else
					result = nativerun(script);
			}
			// The temp file is removed after the run whether or not it succeeded, but not when the
			// run throws.
			if (tempfile != null)
				tempfile.delete();
			// Only the first output line is inspected: "Permission denied" (case-sensitive) also
			// marks root as denied, even on the native path; "error", "failed" or "unknown option"
			// in any case returns null.
			if (result != null && result.size() != 0) {
				String line = result.get(0).toLowerCase();
				if (result.get(0).contains("Permission denied")) {
					rootDenied = true;
					result = null;
				}
				else if (line.contains("error") ||
					line.contains("failed") ||
					line.contains("unknown option")) {
					result = null;
				}
			}
			return result;
		}
		catch (Throwable error) {
		}
		return null;
	}

	/**
	 * A null mode sends plain "reboot ".
	 */
	public static boolean reboot(Context context, String mode) {
		try {
			if (ensureRoot(context)) {
				if (mode == null)
					mode = "";
				String ret = run("reboot "+mode);
				// Unlike the other commands, the whole reply must parse as 0: "0" succeeds, while
				// "0 ok", null or text gives the default 1 and false.
				if (parseLongOr(ret, 1) == 0)
					return true;
			}
		}
		catch (Throwable error) {
		}
		return false;
	}
    
	/**
	 * Relabels the path's SELinux context with chcon; there is no non-root path, so without root
	 * it returns false.
	 */
	public static boolean setContext(Context context, String security, String path) {
		try {
			if (ensureRoot(context)) {
				String ret = run("chcon "+security+" "+path);
				if (ret != null && ret.length() > 0 && ret.charAt(0) == '0') {
					return true;
				}
			}
		}
		catch (Throwable error) {
		}
		return false;
	}
	
    /**
     * Without root, java.io mkdir creates only the last path element and fails if the parent is
     * missing.
     */
    public static boolean makeDir(Context context, String path) {
		try {
			if (!ensureRoot(context)) {
				return new File(path).mkdir();
			}
			else {
				String ret = run("mkdir "+path);
				if (ret != null && ret.length() > 0 && ret.charAt(0) == '0') {
					return true;
				}
			}
		}
		catch (Throwable error) {
		}
		return false;
	}
	
	/**
	 * Without root, uses the native move if the library is loaded, otherwise File.renameTo.
	 */
	public static boolean move(Context context, String src, String dst) {
		try {
			if (!ensureRoot(context)) {
				return isLoaded() ? nativemv(src, dst) == 0 : new File(src).renameTo(new File(dst));
			}
			else {
				String ret = run("mv "+src+" "+dst);
				if (ret != null && ret.length() > 0 && ret.charAt(0) == '0') {
					return true;
				}
			}
		}
		catch (Throwable error) {
		}
		return false;
	}
	
	/**
	 * With root, asks the shell's exists command; without it, the native check (0 means present)
	 * or File.exists.
	 */
	public static boolean exists(Context context, String file) {
		try {
			if (!ensureRoot(context)) {
				return isLoaded() ? nativeexists(file) == 0 : new File(file).exists();
			}
			else {
				String ret = run("exists "+file);
				if (ret != null && ret.length() > 0 && ret.charAt(0) == '0') {
					return true;
				}
			}
		}
		catch (Throwable error) {
		}
		return false;
	}
	
	/**
	 * Without root, a missing library makes nativetouch throw, so the result is false.
	 */
	public static boolean touch(Context context, String file) {
		try {
			if (!ensureRoot(context)) {
				// call the native method instead
				return nativetouch(file) == 0;
			}
			else {
				String ret = run("touch "+file);
				if (ret != null && ret.length() > 0 && ret.charAt(0) == '0') {
					return true;
				}
			}
		}
		catch (Throwable error) {
		}
		return false;
	}

	/**
	 * A loaded library without root returns false; only a missing library takes the ShellRunner
	 * path, which checks for the echoed marker in the output.
	 */
	public static boolean killProcess(Context context, int pid) {
		try {
			if (ensureRoot(context)) {
				String ret = run("kill "+pid);
				if (ret != null && ret.length() > 0 && ret.charAt(0) == '0') {
					return true;
				}
			}
			else if (!isLoaded()) {
				// without the native library, through the app's root shell
				return new ShellRunner(context, "kill " + pid + " && echo killed", true).runCommand(ShellRunner.defaultTimeout).getOutput().contains("killed");
			}
		}
		catch (Throwable error) {
		}
		return false;
	}

	/**
	 * Sends "renice pid priority" through the root shell; root only.
	 */
	public static boolean setPriority(Context context, int pid, int priority) {
		try {
			if (ensureRoot(context)) {
				String ret = run("renice "+pid+" "+priority);
				if (ret != null && ret.length() > 0 && ret.charAt(0) == '0') {
					return true;
				}
			}
		}
		catch (Throwable error) {
		}
		return false;
	}

	/**
	 * Keeps a per-mount count so nested writable requests remount only once and the mount returns
	 * to read-only only when the last request is released.
	 */
	public static boolean remount(Context context, String path, boolean writable) {
		try {
			if (ensureRoot(context)) {
				if (path == null) path = "/system";
				else {
					// Reduces a path to its top directory: "/system/app/x.apk" becomes "/system",
					// while "/system" has no second slash and stays as is.
					int index = path.indexOf('/', 1);
					if (index != -1)
						path = path.substring(0, index);
				}
				if (path.equals("/data")) return true; // no action
				
				// Example: two writable calls give counts 1 (mountRW) and 2 (no command), and two
				// read-only calls give 1 (no command) and 0 (mountRO). The count changes even if
				// the command then fails, and an unmatched read-only call drives it below zero.
				Integer current = mountCounts.get(path);
				if (current == null)
					current = 0;
				current = current + (writable?1:-1);
				mountCounts.put(path, current);
				String ret = "0";
				if (current == 1 && writable)
					ret = run("mountRW "+path);
				else if (current <= 0 && !writable)
					ret = run("mountRO "+path);
				if (ret != null && ret.length() > 0 && ret.charAt(0) == '0') {
					return true;
				}
			}
		}
		catch (Throwable error) {
		}
		return false;
	}

	
	/**
	 * Appends the text, adding a trailing newline if it is missing.
	 */
	public static boolean writeText(Context context, String text, String filename) {
    	return writeTextFile(context, text, filename, true);
    }

	/**
	 * In both branches a trailing newline is added only when appending; a null text throws inside
	 * the try and yields false.
	 */
	public static boolean writeTextFile(Context context, String text, String filename, boolean append) {
		try {
			if (!ensureRoot(context)) {
				if (append && !text.endsWith("\n"))
					text += "\n";
				return nativeecho(text, filename, append) == 0;
			}
			else {
				// Escapes double quotes because each write wraps the text in a quoted echo
				// command.
				text = text.replace("\"", "\\\"");
				// split text longer than 8000 characters into several writes
				boolean truncateFirst = !append;
				if (append && !text.endsWith("\n"))
					text += "\n";
				// The root shell gets at most 8000 characters per echo; later chunks always
				// append. A failed chunk returns false and leaves the earlier chunks written.
				while (text.length() > 8000) {
					String part = text.substring(0, 8000);
					text = text.substring(8000);
					// Keeps an escaped quote together: if a chunk ends with the backslash of \"
					// and the next begins with the quote, the quote moves into this chunk, making
					// it 8001 characters.
					if (part.endsWith("\\") && text.startsWith("\"")) {
						part += "\"";
						text = text.substring(1);
					}
					// The "t " flag is passed only on the first write of a non-append call.
					String res = run("echo \""+part+"\" "+(truncateFirst?"t ":"")+filename);
					if (res == null || res.length() <= 0 || res.charAt(0) != '0')
						return false;
					truncateFirst = false;
				}
				String ret = run("echo \""+text+"\" "+(truncateFirst?"t ":"")+filename);
				if (ret != null && ret.length() > 0 && ret.charAt(0) == '0')
					return true;
			}
		}
		catch (Throwable error) {
		}
		return false;
	}
	
	/**
	 * Runs the shell's ln with the given src and dst; root only, otherwise false.
	 */
	public static boolean link(Context context, String src, String dst) {
		try {
			if (ensureRoot(context)) {
				String ret = run("ln "+src+" "+dst);
				if (ret != null && ret.length() > 0 && ret.charAt(0) == '0') {
					return true;
				}
			}
		}
		catch (Throwable error) {
		}
		return false;
	}
	
	/**
	 * Without root, uses nativecp; with root, builds a cp command, where "r " requests recursion.
	 */
	public static boolean copy(Context context, boolean recursive, String src, String dst) {
		try {
			if (!ensureRoot(context)) {
				return nativecp(recursive, src, dst) == 0;
			}
			// Paths containing spaces are wrapped in double quotes so the shell sees each as one
			// argument.
			if (src.contains(" ")) src = "\""+src+"\"";
			if (dst.contains(" ")) dst = "\""+dst+"\"";
			String ret = run("cp "+(recursive?"r ":"")+src+" "+dst);
			if (ret != null && ret.length() > 0 && ret.charAt(0) == '0') {
				return true;
			}
		}
		catch (Throwable error) {
		}
		return false;
	}
	
	/**
	 * Returns the shell or native reply as is, or null if the call throws.
	 */
	public static String getContext(Context context, String path) {
		String result = null;
		try {
			if (ensureRoot(context)) {
				result = run("getcon "+path);
			}
			else {
				result = nativegetcon(path);
			}
		}
		catch (Throwable error) {
		}
		return result;
	}

	/**
	 * Without root, goes straight to nativerm, where 0 means success; with root, sends rm,
	 * prefixed with "r " when recursive.
	 */
	public static boolean remove(Context context, boolean recursive, String path) {
		try {
			if (!ensureRoot(context)) {
				// call the native method instead
				return nativerm(recursive, path) == 0;
			}
			String line = run("rm "+(recursive?"r ":"")+path);
			if (line != null && line.length() > 0 && line.charAt(0) == '0') {
				return true;
			}
		}
		catch (Throwable error) {
		}
		return false;
	}

	/**
	 * Converts the info lines to an array; null when the call failed or returned nothing.
	 */
	public static String[] getInfo(Context context, String path) {
		ArrayList<String> infos = null;
		try {
			if (ensureRoot(context))
				infos = runmulti("getinfo "+path);
			else 
				infos = nativegetinfo(path);
		}
		catch (Throwable error) {
		}
		if (infos != null)
			return infos.toArray(new String[infos.size()]);
		return null;
	}

	/**
	 * With root, the reply must parse entirely as a number, and the parsed value is cast to int
	 * before being stored; an unparseable reply or any error gives 0.
	 */
	public static long getPrivateMemory(Context context, int pid) {
		long ret = 0;
		try {
			if (ensureRoot(context))
				ret = (int)parseLongOr(run("getprv "+pid), 0);
			else 
				ret = nativegetprv(pid);
		}
		catch (Throwable error) {
		}		
		return ret;
	}

	/**
	 * The root command passes the pattern with a trailing space and no path; the native call gets
	 * a null path.
	 */
	public static ArrayList<String> grep(Context context, String pattern) {
		try {
			if (ensureRoot(context))
				return runmulti("grep "+pattern+" ");
			else 
				return nativegrep(pattern, null); 
		}
		catch (Throwable error) {
			// without the native library, read the matching files plainly
			if (!isLoaded())
				return grepPlain(pattern);
		}		
		return null;
	}

	/** Each line of the files that the pattern's wildcards (*, ?, {a,b}) match, as "file:line". */
	private static ArrayList<String> grepPlain(String pattern) {
		ArrayList<String> files = new ArrayList<String>();
		// Expansion starts from a single empty prefix, so the first component is listed under "/".
		files.add("");
		// Assumes the pattern starts with '/', whose first character is dropped before splitting
		// into components.
		for (String part : pattern.substring(1).split("/")) {
			// Turns shell wildcards into a regex: "*.txt" becomes ".*\.txt" and "{a,b}" becomes
			// "(a|b)"; a comma outside braces also becomes '|'.
			String regex = part.replace(".", "\\.").replace("*", ".*").replace("?", ".").replace("{", "(").replace(",", "|").replace("}", ")");
			ArrayList<String> found = new ArrayList<String>();
			for (String folder : files) {
				String[] names = new File(folder + "/").list();
				if (names != null)
					for (String name : names)
						if (name.matches(regex))
							found.add(folder + "/" + name);
			}
			files = found;
		}
		ArrayList<String> lines = new ArrayList<String>();
		// Prefixes every line with its file name; files that cannot be read are skipped.
		for (String file : files) {
			ArrayList<String> content = readPlain(file);
			if (content != null)
				for (String line : content)
					lines.add(file + ":" + line);
		}
		return lines;
	}

	
	/**
	 * Searches each PATH directory, or /system/bin and /system/xbin when PATH is unset. The first
	 * match outside /sbin wins, else the last /sbin match, else the bare name.
	 */
	private static String findBinary(String bin) {
		String path = System.getenv("PATH");
		if (path == null) {
			// no path, use the default system locations
			path = "/system/bin:/system/xbin";
		}
		String dirs[] = path.split(":");
		String firstPath = null;
		// For PATH "/sbin:/system/bin" with su in both, the /sbin hit is only remembered and
		// "/system/bin/su" is returned.
		for (String dir : dirs) {
			File f = new File(dir+"/"+bin);
			if (f.exists()) {
				// prefer binaries outside /sbin
				if (!f.getAbsolutePath().startsWith("/sbin"))
					return f.getAbsolutePath();
				firstPath = f.getAbsolutePath();
			}
		}
		if (firstPath != null)
			return firstPath;
		// OK, can't find it, let's use the name and hope for the best
		return bin;
	}
	
	/**
	 * Long.parseLong does not trim, so "0\n" or " 0" also give the default, as does null.
	 */
	private static long parseLongOr(String asString, long defaultValue) {
		if (asString != null) {
			try {
				return Long.parseLong(asString);
			}
			catch (NumberFormatException error) {
			}
		}
		return defaultValue;
	}
	
	/**
	 * Zero means the root shell is up and answering.
	 */
	private static native int rootok();
	
	/**
	 * Zero means the native library is loaded and responding.
	 */
	private static native int iamok();
	
	/*
	 * NATIVE LIBRARY METHODS
	 */

	public static synchronized native int nativerm(boolean recursive, String filename);

	private static synchronized native int nativeecho(String text, String filename, boolean append);
	
	public static synchronized native int nativemv(String src, String dst);

	public static synchronized native int nativecp(boolean recursive, String src, String dst);
	
	public static synchronized native int nativeexists(String filename);
	
	public static synchronized native int nativetouch(String filename);
	
	/**
	 * Sends a command to the root shell and returns its output lines.
	 */
	private static synchronized native ArrayList<String> runmulti(String script);

	/**
	 * Sends a command to the root shell and returns its reply as one string; callers read a
	 * leading '0' as success.
	 */
	private static synchronized native String run(String script);
	
	private static synchronized native ArrayList<String> nativecat(String filename);

	private static synchronized native ArrayList<String> nativerun(String script);

	private static synchronized native ArrayList<String> nativels(boolean recursive, String path);

	private static synchronized native int nativechmod(int recursive, String perms, String file);

	private static synchronized native int nativechown(int recursive, String uid, String gid, String file);
	
	private static synchronized native String nativereadlink(String path);
	
	private static synchronized native String nativegetcon(String path);
	
	private static synchronized native ArrayList<String> nativegetinfo(String path);
	
	private static synchronized native long nativegetprv(int pid);
	
	private static synchronized native ArrayList<String> nativegrep(String pattern, String path);

}
