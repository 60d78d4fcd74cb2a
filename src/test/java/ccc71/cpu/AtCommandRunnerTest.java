package ccc71.cpu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ccc71.at.StartupHelper;
import ccc71.start.Host;

/**
 * The AT system commands: at.jar words run as root through app_process, the others go to the
 * companion app (ccc71.at.system) as a broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class AtCommandRunnerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.freshSettings(context);
        StartupHelper.initLibrary(context);
    }

    /** "airplane" runs at.jar in the root shell (no app_process here); another word is broadcast. */
    @Test
    public void atJarWordsRunAsRootOthersAreBroadcast() {
        String[] output = AtCommandRunner.runAtCommand(context, "airplane 0");
        assertTrue(Arrays.toString(output), String.join("\n", output).contains("app_process"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());

        assertNull(AtCommandRunner.runAtCommand(context, "wifi 1"));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("wifi 1", sent.get(0).getAction());
        assertEquals("ccc71.at.system.at_command_receiver", sent.get(0).getComponent().getClassName());
    }
}
