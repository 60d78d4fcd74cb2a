/*
 * Runs shell commands as root or as the app user and collects their output lines. Sessions live in
 * a static pool keyed by role and mode, such as main_su or spare_sh. Each constructor takes the
 * main session and moves to the spare one when the main is busy. runCommand first tries
 * lib3c.execute when no listener is set, the instance is not disabled and su is used. Otherwise it
 * writes to its session under that session's lock. withRemount wraps a command or MountAction in a
 * read-write /system mount and counts nested calls.
 */
package ccc71.cpu;

import android.content.Context;
import android.util.Log;

import ccc71.at.activities.at_create_shortcut;
import ccc71.at.at_application;
import ccc71.lib.lib3c;

import java.util.ArrayList;
import java.util.HashMap;

public final class RootShell {
    private final ArrayList<String> output;
    private Context appContext;
    private String command;
    private boolean busy;
    /**
     * When true, the shell path in runCommand drops output; the lib3c path still adds it.
     */
    public boolean discardOutput;
    private boolean mergeStderr;
    public ShellSession shell;
    public boolean useSu;
    private OnResultListener listener;
    /**
     * When true, runCommand and startShell skip lib3c and always use a real shell session.
     */
    public boolean disabled;
    public static int timeoutMs = 15000;
    public static int counter = 0;
    /**
     * Counts su start attempts across all instances and is reset to 0 only when a session starts.
     */
    public static int retryCount = 0;

    private static final Object mountLock = new Object();
    /**
     * Number of withRemount calls currently on the shell path, guarded by mountLock.
     */
    private static Integer mountDepth = 0;

    /**
     * Runs the given action, or the pending command when it is null, with /system
     * mounted read-write, then mounts /system read-only again.
     */
    public RootShell withRemount(MountAction call, int timeout) {
        // The shell path is used when the instance is disabled or lib3c cannot remount /system
        // read-write. Otherwise lib3c remounts around the call.
        if (disabled || !lib3c.remount(appContext, "/system", true)) {
            try {
                synchronized (mountLock) {
                    mountDepth++;
                }
                try {
                if (!shell.isRunning())
                    startShell(shell.label, useSu, false);
                shell.write("mount -o remount,rw /system\n");
                try {
                    if (call != null)
                        call.run();
                    else
                        runCommand(timeout);
                } catch (Throwable e) {
                    at_application.logException(e);
                }
                } finally {
                    synchronized (mountLock) {
                        mountDepth--;
                        // Only the call that brings the depth back to 0 remounts read-only, so
                        // overlapping calls keep /system writable until the last one ends.
                        if (mountDepth == 0) {
                            shell.write("mount -o remount,ro /system\n");
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("android_tuner", "Failed to re-mount /system", e);
                // On a failure the pending command is dropped, so a later runCommand has nothing
                // to run.
                command = null;
            }
        } else {
            try {
                if (call != null)
                    call.run();
                else
                    runCommand(timeout);
            } catch (Throwable e) {
                at_application.logException(e);
            }
            lib3c.remount(appContext, "/system", false);
        }
        return this;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public RootShell(String command) {
        this(null, command, true);
    }

    public RootShell(Context context) {
        this(context, defaultSu);
    }

    private RootShell(Context context, boolean su) {
        this(context, null, su);
    }

    public RootShell(Context context, String command) {
        this(context, command, defaultSu);
    }

    public RootShell(Context context, String command, boolean su) {
        output = new ArrayList<>();
        busy = false;
        discardOutput = false;
        mergeStderr = true;
        shell = null;

        if (context != null) {
            appContext = context.getApplicationContext();
        }
        this.command = command;
        useSu = su;
        String key = "main_" + (useSu ? "su" : "sh");
        synchronized (shellPool) {
            shell  = shellPool.get(key);
            if (shell == null || !shell.isRunning()) {
                startShell("main", su, true);
            } else if (shell.busy) {
                key = "spare_" + (useSu ? "su" : "sh");
                shell = shellPool.get(key);
                if(shell == null || !shell.isRunning())
                {
                    startShell("spare", su, true);
                }
            }
        }
    }

    public interface OnResultListener {
    }

    /**
     * A non-null listener restarts a stopped session, because runs with a listener never use
     * lib3c.
     */
    public RootShell setListener(OnResultListener listener) {
        this.listener = listener;
        if (listener != null && shell != null && !shell.isRunning())
            startShell(shell.label, useSu, false);
        return this;
    }

    private static final HashMap<String, ShellSession> shellPool = new HashMap<>();

    public ArrayList<String> getOutput() {
        synchronized(output) {
            return this.output;
        }
    }

    /**
     * Set by startShell from lib3c's root check or from the last su start; constructors given no
     * mode use it.
     */
    static public boolean defaultSu = true;

    // Start a shell. Return the use_su in case it changes
    private synchronized boolean startShell(String label, boolean su, boolean mustTryLib3c) {
        shell = new ShellSession();
        // With lib3c ready, the new session is neither opened nor pooled, and only defaultSu is
        // refreshed.
        if (mustTryLib3c && listener == null && !disabled && su && lib3c.isReady()) {
            shell.label = label;
            defaultSu = lib3c.checkRoot(appContext);
        } else {
            if (su) {
                // try su, at most 5 times in a row
                if (retryCount++ < 5) {
                    boolean wasUseSu = defaultSu;
                    defaultSu = shell.open(label, true);
                    // A change in root availability empties the static shortcut list in
                    // at_create_shortcut.
                    if (defaultSu != wasUseSu) {
                        at_create_shortcut.allShortcuts = new ccc71.at.activities.ShortcutItem[0];
                    }
                    if (shell.isRunning())
                        retryCount = 0;
                }
            } else {
                shell.open(label, false);
            }
            String key = label + "_" + (su ? "su" : "sh");
            shellPool.put(key, shell);
        }
        return defaultSu;
    }

    /**
     * Runs the command passed to the constructor and collects its output.
     *
     * @param timeoutMs Time-out in ms, 0 to wait without limit.
     * @return The instance, to chain calls
     */
    public RootShell runCommand(int timeoutMs) {
        // A null result from lib3c falls through to the shell session.
        if (listener == null && !disabled && useSu) {
            busy = true;
            ArrayList<String> localOutput = lib3c.execute(appContext, true, command);
            if (localOutput != null) {
                output.addAll(localOutput);
                busy = false;
                command = null;
                return this;
            }
        }
        synchronized (shell) {
            busy = true;
            boolean mergeStderrLocal = mergeStderr;
            mergeStderrLocal &= false;
            ArrayList<String> localOutput = new ArrayList<>();
            try {
                if (command.length() > 0 && command.charAt(command.length() - 1) != '\n')
                    command += "\n";
                if (!shell.isRunning()) {
                    startShell(shell.label, useSu, false);
                }
                // If the session still cannot start, nothing runs and output stays empty.
                if (shell.isRunning()) {
                    shell.execute(command, localOutput, timeoutMs, mergeStderrLocal);
                }
                command = null;
                if (!discardOutput && localOutput.size() != 0) {
                    synchronized (output) {
                        output.addAll(localOutput);
                    }
                }
            } catch (Exception ex) {
                // An exception here includes ShellSession's time-out error. Partial output is kept
                // only for commands containing "at.jar", the session is closed so the next run
                // opens a new one, and "Failed to run command" is appended.
                if (command != null) {
                    if (command.contains("at.jar") && localOutput.size() != 0)
                        output.addAll(localOutput);
                }
                // close the shell so that the next command starts a new one
                shell.close();
                output.add("Failed to run command");
            }
            busy = false;
            command = null;
        }
        return this;
    }
}
