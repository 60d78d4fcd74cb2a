/*
 * Checks that the first start of the launcher activity unpacks the bundled widgets archive. The
 * test confirms that the package's launch intent targets at_monitor and starts that activity with
 * it. It then waits for a widgets folder under AppPrefs.getSdPath and checks that a non-empty
 * widgets.zip was copied into the app's data directory.
 */
package ccc71.cpu;

import static ccc71.start.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ccc71.at.StartupHelper;
import ccc71.at.activities.tm.at_monitor;
import ccc71.at.prefs.AppPrefs;
import ccc71.start.Host;

/**
 * The assets the start unpacks: widgets.zip (shipped as widgets.mp3) into the app's storage folder.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetCopierTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.freshSettings(context);
    }

    /** The launcher's start copies widgets.zip out of the assets and unpacks its widgets folder. */
    @Test
    public void theStartUnpacksTheWidgetsArchive() {
        // Cleared so the startup that copies and unpacks the archive runs for this activity.
        StartupHelper.initialized = false;
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(at_monitor.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(at_monitor.class, launch).setup();
        File widgets = new File(AppPrefs.getSdPath(context), "widgets");
        // The folder can appear only after setup() returns, so the test polls for it.
        waitFor(widgets::isDirectory);
        File copy = new File(context.getApplicationInfo().dataDir, "widgets.zip");
        assertTrue(copy.length() > 0);
    }
}
