package ccc71.cpu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ccc71.at.StartupHelper;
import ccc71.start.Host;

/**
 * The root shell the screens run their commands through: su is the stand-in, lib3c's native part is
 * missing, so every command goes to a real su session.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellRunnerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.freshSettings(context);
    }

    /** The start's root check opens su; a command then runs as root and reads this machine's /proc. */
    @Test
    public void theStartFindsRootAndRunsCommandsThere() throws Exception {
        StartupHelper.initLibrary(context);
        assertTrue(ShellRunner.suAvailable);
        ShellRunner runner = new ShellRunner(context, "id -u; cat /proc/sys/kernel/ostype; kill -0 1 2>/dev/null || echo spares-init");
        ArrayList<String> output = runner.runCommand(ShellRunner.defaultTimeout).getOutput();
        String ostype = new String(Files.readAllBytes(Paths.get("/proc/sys/kernel/ostype"))).trim();
        assertEquals("0", output.get(0));
        assertEquals(ostype, output.get(1));
        // it sees this machine's processes but may signal none of root's, such as init
        assertEquals("spares-init", output.get(2));
        assertTrue(ShellRunner.shells.get("main_su").isRunning());
    }

    /** A busy main shell sends the next command to the spare; a timed-out command closes its shell. */
    @Test
    public void busyAndHungShells() {
        ShellSession main = new ShellRunner(context, "true", true).shell;
        main.busy = true;
        ShellRunner second = new ShellRunner(context, "echo spare", true);
        assertNotSame(main, second.shell);
        assertSame(second.shell, ShellRunner.shells.get("spare_su"));
        assertEquals("spare", second.runCommand(ShellRunner.defaultTimeout).getOutput().get(0));
        main.busy = false;

        ShellRunner hung = new ShellRunner(context, "sleep 3; echo late", true);
        ShellSession hungShell = hung.shell;
        ArrayList<String> output = hung.runCommand(500).getOutput();
        assertEquals("Failed to run command", output.get(output.size() - 1));
        assertFalse(hungShell.isRunning());
        // the next command opens a fresh shell in its place
        ShellRunner next = new ShellRunner(context, "echo again", true);
        assertEquals("again", next.runCommand(ShellRunner.defaultTimeout).getOutput().get(0));
    }
}
