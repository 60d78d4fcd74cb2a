package ccc71.cpu;

import android.os.SystemClock;
import android.util.Log;

import app.support.ProcessRunner;
import app.support.ShellProcess;
import app.billing.AppUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

/** One persistent su or sh session used to stream commands. */
public final class ShellSession {
    private ShellProcess process;
    private OutputStream stdin;       // writer to the shell's stdin
    private BufferedReader stdout;    // reader from process stdout
    private BufferedReader stderr;    // reader from process stderr

    private int exitCode;
    public boolean busy;
    String label;
    private static final byte[] NEWLINE_BYTE = new byte[] { (byte) '\n' };

    public void close() {
        if (process != null) {
            process.close();
            process = null;
        }
        stdin = null;
        stdout = null;
        stderr = null;
    }
    public boolean isRunning() {
        return process != null;
    }

    /**
     * A throwaway process is first sent "exit", and its exit status decides whether a session is
     * opened at all, so a refused su leaves nothing running; a second process then serves
     * commands. Returns true only when a session is running.
     */
    public synchronized boolean open(String label, boolean root) {
        if (!isRunning()) {
            this.label = label;
            String prog = root ? "su" : "sh";
            try {
                String exec = AppUtils.findBinary(prog);
                if (exec != null) {
                    process = ProcessRunner.exec2(exec);
                    stdin = process.stdin;

                    // probe with a quick exit
                    write("exit\n");
                    stdin.flush();
                    if (process.waitFor() != 0) {
                        close();
                        process = null;
                    } else {
                        // probe succeeded, start the real session
                        process.close();
                        process = ProcessRunner.exec2(exec);
                        stdin = process.stdin;
                        stdout = new BufferedReader(new InputStreamReader(process.stdout), 2048);
                        stderr = new BufferedReader(new InputStreamReader(process.stderr), 128);
                    }
                }
            } catch (Exception e) {
                Log.e("android_tuner", "Cannot start " + (root ? "root" : "user") + " shell!", e);
                close();
            }
        }
        return isRunning();
    }

    /** Write a command string to the shell's stdin pipe. */
    public void write(String command) throws IOException {
        if (stdin != null) {
            stdin.write(command.getBytes());
            stdin.flush();
        }
    }

    /**
     * Writes the command followed by an echo of the SU_SHELL_OK:$? marker, reads
     * stdout until the marker line, then appends any stderr lines. `timeout` is in
     * ms: a positive one throws on time-out, a negative one only stops reading,
     * 0 waits without limit.
     */
    synchronized void execute(String command, ArrayList<String> output, int timeout, boolean merge)
            throws IOException {
        busy = true;
        // execute command
        if (command != null) {
            write(command);
        }
        // The leading newline puts the marker on its own line even if the command output lacks a
        // final newline; $? carries the exit status of the command.
        write("echo \"\nSU_SHELL_OK:$?\"\n");
        if (stdin != null) {
            stdin.flush();
        }
        int countdown;
        if (timeout < 0) {
            countdown = -timeout;
        } else {
            countdown = timeout;
        }
        while (countdown >= 0) {
            if (stdout.ready()) {
                String line = stdout.readLine();
                // "SU_SHELL_OK:" is 12 characters, so substring(12) is the status; with no output
                // lines collected the exit code is taken as 0.
                if (line.startsWith("SU_SHELL_OK") && line.length() > 12) {
                    exitCode = output.size() > 0 ? Integer.parseInt(line.substring(12)) : 0;
                    break;
                }
                if (merge && command != null && command.contains(" dummy")) {
                }
                output.add(line);
            } else {
                // While waiting, a bare newline is written only when there is no command or output
                // has already started.
                if (command == null || output.size() != 0)
                    stdin.write(NEWLINE_BYTE, 0, 1);
                SystemClock.sleep(100);
                // With timeout 0 the countdown never drops, so reading lasts until the marker line
                // appears.
                if (timeout == 0)
                    continue;
                countdown -= 100;
            }
        }
        if (countdown < 0) {
            exitCode = -1;
            if (timeout > 0) {
                throw new IOException("Time-out");
            }
        }
        // strip trailing empty-line artifact that crept in from the \n echo prefix
        if (output.size() != 0 && output.get(output.size() - 1).equals("")) {
            output.remove(output.size() - 1);
        }
        // Only stderr lines already buffered are read, after all stdout lines; empty ones are
        // dropped.
        while (stderr.ready()) {
            String line = stderr.readLine();
            if (line != null && line.length() != 0)
                output.add(line);
        }
        busy = false;
    }
}
