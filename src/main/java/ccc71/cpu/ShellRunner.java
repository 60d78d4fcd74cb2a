package ccc71.cpu;

import android.content.Context;
import android.util.Log;

import ccc71.at.activities.at_create_shortcut;
import ccc71.at.at_application;
import ccc71.lib.lib3c;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Runs a shell command and collects the result.
 */
public final class ShellRunner  {
	/**
	 * Our default wait time: 15s.
	 */
	public static int defaultTimeout = 15000;

	public static int commandCount = 0;
	/**
	 * Lock to prevent multiple threads from messing with mountDepth.
	 */
    private static final Object LOCK = new Object();
    /**
     * Number of levels remount is being called with. Problems if decremented below 0.
     */
    @SuppressWarnings("boxing")
    private static Integer mountDepth = 0;
    
    /**
     * Where we keep all previously loaded shells.
     * <p> This way if the user wants to load more than one shell, we don't descend
     * to millions of spawned processes (or blow up our memory).
     */
	public static final HashMap<String, ShellSession> shells = new HashMap<String, ShellSession>();

	/**
	 * Does this device supports 'su' requests.
	 * <p/>Starts by being true until proven otherwise (i.e. first su call)
	 */
	public static boolean suAvailable = true;
	/**
	 * Number of attempts to run SU.
	 * <p>Reset every time running SU succeeds.
	 */
	public static int suAttempts = 0;
	
	/**
	 * Output.
	 * @see Listener
	 */
	private final ArrayList<String> output = new ArrayList<String>();
	/**
	 * Running flag.
	 */
	public boolean running = false;
	/**
	 * Discard flag (i.e. discard the output instead of returning it).
	 * @see Listener
	 */
	public boolean discardOutput = false;
	/**
	 * Check for authorization flag.
	 */
	private  boolean checkAuth = true;
	
	/**
	 * The current shell.
	 */
	public ShellSession shell = null;
	/**
	 * Flag for using SU mode.
	 * <p> Self-loading shells will depend on knowing SU mode in order to self-load
	 */
    public  boolean suMode;
	/**
	 * Output listener.
	 * <p/>Native execution is only attempted while no listener is set.
	 * @see Listener
	 */
	private Listener listener;
	/**
	 * Application context.
	 */
	private Context context;
	/**
	 * Command to run.
	 */
	private String command;
	/**
	 * Have we used a fallback shell method?
	 * <p> Will avoid looping if su is not available but command still calls for su usage
	 */
	private boolean fallbackUsed;

	/**
	 * Disable native execution and always use a shell process.
	 * @return {@link ShellRunner}
	 */
	public ShellRunner useFallback() {
		// Logs with a fresh Exception so the warning carries the caller's stack trace. The flag
		// stops openShell, runCommand and runWithSystemRw from taking their lib3c paths.
		Log.e("android_tuner", "Fallback method called!", new Exception());
		fallbackUsed = true;
		return this;
	}

	/**
	 * Define Output Listener.
	 * @param listener the output listener
	 * @return {@link ShellRunner}
	 * @see Listener
	 */
	public ShellRunner setListener(Listener listener) {
		this.listener = listener;
		// A listener rules out native execution, so a stopped shell is reopened as a process under
		// its previous id, with native use disallowed.
		if (this.listener != null && shell!= null) {
			if (!shell.isRunning()) {
				openShell(shell.label, suMode, false);
			}
		}
		return this;
	}
	/**
	 * ShellRunner constructor.
	 * @param context current context
	 */
	public ShellRunner(Context context) {
		// Su mode follows the last known su availability, so once su has failed, new runners open
		// plain sh shells.
		this(context, ShellRunner.suAvailable);
	}
	/**
	 * ShellRunner constructor.
	 * @param context current context
	 * @param su Run command in Super User mode?
	 */
	private ShellRunner(Context context, boolean su) {
		this(context, null, su);
	}
	/**
	 * ShellRunner constructor.
	 * @param context current context
	 * @param command {@link #command}
	 */
	public ShellRunner(Context context, String command) {
		this(context, command, ShellRunner.suAvailable);
	}
	/**
	 * ShellRunner constructor.
	 * @param command {@link #command}
	 */
	public ShellRunner(String command) {
		// Always requests su and leaves context null.
		this(null, command, true);
	}
	/**
	 * ShellRunner constructor.
	 * @param context current context
	 * @param command command to run
	 * @param su Do we need root access?
	 */
	public ShellRunner(Context context, String command, boolean su) {
		if (context != null)
			this.context = context.getApplicationContext();
		this.command = command;
		this.suMode = su;
		// open the proper shell
		final String shellKey = "main_" + (this.suMode ? "su" : "sh");
		// Lookup and open run under the map lock, so concurrent constructors see each other's
		// registered shell.
		synchronized (ShellRunner.shells) {
			this.shell = ShellRunner.shells.get(shellKey);
			if (this.shell == null || !this.shell.isRunning()) {
				openShell("main", su, true);
			}
			else if (this.shell.busy) {
				// load a new shell if the old one is being used
				final String spareShellKey = "spare_" + (this.suMode ? "su" : "sh");
				this.shell = ShellRunner.shells.get(spareShellKey);
				if (this.shell == null || !this.shell.isRunning()) {
					openShell("spare", su, true);
				}
			}
			// A running root shell answers the root check, also when it was opened earlier.
			if (su && this.shell.isRunning())
				ShellRunner.suAvailable = true;
		}
	}

	/**
	 * Get the command output.
	 * @return output lines
	 */
	public ArrayList<String> getOutput() {
		synchronized(this.output) {
			return this.output;

		}
	}


	
	/**
	 * Open a new shell and register it under its id.
	 * <p>Does not run the command by default.
	 * @param id shell id
	 * @param suMode Run command in Super User mode?
	 * @param allowNative whether native execution may be used instead
	 * @return whether su is available
	 */
	private synchronized boolean openShell(String id, boolean suMode, boolean allowNative) {
		// The current shell is always replaced, even on the native path. There it is neither
		// started nor registered, and only shellKey keeps the id for a later reopen.
		this.shell = new ShellSession();
		
		if (allowNative && listener == null) {
			// Native execution needs su mode, a loaded lib3c, no fallback and no listener. The
			// result is just ensureRoot's answer.
			if (!fallbackUsed && suMode && lib3c.isLoaded()) {
				shell.label = id;
				suAvailable = lib3c.ensureRoot(context);
				return suAvailable;
			}
		} 
		if (suMode) {
			// Allows at most five su starts in a row (counts 0-4), shared by all runners and reset
			// once a shell runs. After that the unstarted shell is still registered.
			if (ShellRunner.suAttempts++ < 5) {
				boolean wasSuAvailable = ShellRunner.suAvailable;
				Log.w("android_tuner", "Loading SU shell - " + this, new Exception());
				ShellRunner.suAvailable = this.shell.open(id, true);
				// Any change in su availability clears the shortcut tag list.
				if (wasSuAvailable != ShellRunner.suAvailable)
					at_create_shortcut.allShortcuts = new at_create_shortcut.ShortcutItem[0];
				if (this.shell.isRunning())
					ShellRunner.suAttempts = 0;
			}
			else
				Log.w("android_tuner", "Max attempt to load SU shell reached - ");
		} else {
			Log.d("android_tuner", "Loading shell");
			this.shell.open(id, false);
		}
		
		// For example, id "spare" in su mode gives "spare_su", the key the constructor looks up.
		String shellKey = id + "_" + (suMode ? "su" : "sh");
		ShellRunner.shells.put(shellKey,  this.shell);
		
		return ShellRunner.suAvailable;
	}
	
	/**
	 * Run command and remount /system as read-write.
	 * <p> Will keep /system remounted if called recursively.
	 * @param callback Optional callback to call.
	 * @return SELF
	 */
	public ShellRunner runWithSystemRw(ShellCallback callback, int timeout) {
		if (!this.fallbackUsed) {
			// If the native remount works, the work runs and /system is remounted read-only even
			// when the callback throws; mountDepth is not touched. If the remount fails, the shell
			// path below is used.
			if (lib3c.remount(context, "/system", true)) {
				try {
					if (callback != null)
						callback.execute();
					else runCommand(timeout);
				} catch(Throwable e) {
					at_application.reportException(e);
				}
				lib3c.remount(context, "/system", false);
				return this;
			}
		}
		try {
			synchronized (LOCK) {
				// mountDepth counts nested calls so only the outermost one remounts read-only.
				// Outer call: 0 to 1, mount rw. Nested call: 1 to 2, then back to 1, still rw.
				// Outer exit: 1 to 0, remount ro.
				mountDepth++;
				if (mountDepth == 1)
					Log.w("android_tuner", "Mounting /system RW");
				else
					Log.w("android_tuner", "Re-mounting /system RW");
			}
			try {
			if (!this.shell.isRunning()) {
				openShell(shell.label, suMode, false);
			}
			// Written before the command, so they run ahead of it in the same shell.
			this.shell.write("mount -o remount,rw /system\n");
			this.shell.write("mount | grep /system\n");
			try {
				if (callback != null)
					callback.execute();
				else runCommand(timeout);
			} catch(Throwable e) {
				at_application.reportException(e);
			}
			} finally {
			synchronized (ShellRunner.LOCK) {
				ShellRunner.mountDepth--;
				if (ShellRunner.mountDepth == 0) {
					Log.w("android_tuner", "Mounting /system RO");
					this.shell.write("mount -o remount,ro /system\n");
				}
			}
			}
		} catch (Exception e) {
			Log.e("android_tuner", "Failed to re-mount /system", e);
			// Cleared so finalize does not report the runner as unused.
			this.command = null;
		}
		return this;
	}

	/**
	 * Run the command.
	 * <p> If called from runWithSystemRw, will run command as a callback in shell.
	 * @return SELF
	 */
	public ShellRunner runCommand(int timeout) {
		// Native path for su runs without a listener, and not while runWithSystemRw holds /system
		// remounted through the shell, whose remount must run first. A null result falls through
		// to the shell path below.
		if (this.listener == null && !fallbackUsed && this.suMode && mountDepth == 0) {
            running = true;
            ArrayList<String> results = lib3c.runScript(context, true, command);
            if (results  != null) {
                    if (!discardOutput)
                        synchronized (output) { output.addAll(results); }
                    running = false;
                    command = null;
                    return this;
            }
    }
        synchronized(shell) {
			this.running = true;
			// Local buffer, distinct from the field. Lines reach the field only on success, and
			// only if discardOutput is off.
			final ArrayList<String> commandOutput = new ArrayList<String>();
			try  {
                                // The shell needs a trailing newline to execute the command. An
                                // empty command is left as is.
                                if (command.length() > 0 && command.charAt(command.length()-1) != '\n')
                                        command = command + "\n";
				if (!this.shell.isRunning()) {
					openShell(shell.label, suMode, false);
				}
				if (this.shell.isRunning()) {
					Log.v("android_tuner", "Running cmd (" + this.suMode + "):" + this.command);
					// true & checkAuth is just checkAuth.
					this.shell.execute(this.command, commandOutput, timeout, true & this.checkAuth);
				} else {
					// Five or more su attempts means su was given up on, so this is logged as not
					// authorized rather than a broken shell.
					if (ShellRunner.suAttempts >= 5)
						Log.w("android_tuner", "Failed to run command (" + this.suMode + ") " + this.command + " - Not authorized");
					else
						Log.e("android_tuner", "Failed to run command ("  + this.suMode + ") " + this.command + " - Broken shell");
				}
				this.command = null;
				if (!this.discardOutput && commandOutput.size() != 0) {
					synchronized (this.output) {
						this.output.addAll(commandOutput);
					}
				}
			} catch (Exception e) {
				// Partial output is kept only when the command is still set and mentions at.jar.
				// The shell is closed so the next run reopens it, and a failure line is always
				// appended.
				if (this.command != null && this.command.contains("at.jar") && commandOutput.size() != 0) {
					this.output.addAll(commandOutput);
				} else
					Log.e("android_tuner", "Failed to run command (" + this.suMode + ")", e);
				shell.close();
				this.output.add("Failed to run command");
			}
			Log.v("android_tuner", "Done running cmd (" + this.suMode + ")");
			this.running = false;
			this.command = null;
			return this;
		}
	}

	/**
	 * Warns when a runner is collected still holding a command; every path of runCommand clears
	 * it.
	 */
	@Override
	protected void finalize() throws Throwable {
		if (this.command != null)
			Log.w("android_tuner", "at_shell_runner never used to run command " + this.command);
		super.finalize();
	}

	/**
	 * Shell process output listener interface.
	 */
	public interface Listener {

	}

}
