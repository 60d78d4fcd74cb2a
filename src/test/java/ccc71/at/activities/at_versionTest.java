/*
 * Checks the change log that the start opens after an update from 0.9 to 1.0. startAfterAnUpdate
 * records 0.9 as installed, resets the startup flag, launches a screen and waits until 1.0 is
 * recorded; openedChangeLog then drains started activities for up to a second looking for
 * at_version. The first test checks the log's rows, the keep-informed checkbox and its two
 * buttons; the second checks that the log shows once per update, from at_translate as well as
 * at_monitor, and not after the box was checked.
 */
package ccc71.at.activities;

import static ccc71.start.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.support.VersionChecker;
import ccc71.at.StartupHelper;
import ccc71.at.activities.tm.at_monitor;
import ccc71.pmw2.R;
import ccc71.start.Host;

/**
 * The change log, opened by the start after an update.
 */
@RunWith(RobolectricTestRunner.class)
public class at_versionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The screen last started as the app start; kept so the next start and close can tear it down.
     */
    private ActivityController<? extends Activity> start;

    @Before
    public void freshSettings() {
        Host.freshSettings(context);
    }

    @After
    public void close() {
        if (start != null) start.pause().stop().destroy();
    }

    /** Starts the app the way the launcher does, after an update from 0.9. */
    private void startAfterAnUpdate(Class<? extends Activity> screen) {
        // Recording 0.9 as installed makes the 1.0 app treat this launch as the first after an
        // update.
        VersionChecker.setInstalledVersion(context, "0.9");
        StartupHelper.initialized = false;
        if (start != null) start.pause().stop().destroy();
        start = Robolectric.buildActivity(screen, new Intent(context, screen)).setup();
        // The wait ends once the start has recorded 1.0, which also marks this update as handled.
        waitFor(() -> "1.0".equals(VersionChecker.getInstalledVersion(context)));
    }

    /** The change log the start opened, or null once the start's first stage ran without it. */
    private Intent openedChangeLog() {
        // Polls for up to one second of wall time, idling the main looper on each pass; started
        // activities other than at_version are consumed and dropped.
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && at_version.class.getName().equals(next.getComponent().getClassName())) return next;
        }
        return null;
    }

    private static TextView text(View row, int child) {
        return (TextView) ((ViewGroup) row).getChildAt(child);
    }

    /** The change log: opened by the start after an update, its keep-informed box, help and rate. */
    @Test
    public void theStartShowsTheChangeLogAfterAnUpdateWithKeepInformedHelpAndRate() {
        startAfterAnUpdate(at_monitor.class);
        Intent opened = openedChangeLog();
        assertNotNull(opened);
        at_version version = Robolectric.buildActivity(at_version.class, opened).setup().get();
        View content = version.findViewById(android.R.id.custom);
        ListView log = Host.find(content, ListView.class);
        // Two rows: a header for version 1.0 and one bullet entry.
        assertEquals(2, log.getAdapter().getCount());
        View header = log.getAdapter().getView(0, null, log);
        assertEquals("1.0", text(header, 0).getText().toString());
        assertEquals("Process Monitor", text(header, 1).getText().toString());
        assertEquals("\u2022 Process list with CPU, memory and storage usage", text(log.getAdapter().getView(1, null, log), 1).getText().toString());

        CheckBox box = Host.find(content, CheckBox.class);
        // The box starts unchecked, and checking it turns keep-informed off.
        assertFalse(box.isChecked());
        box.performClick();
        assertFalse(VersionChecker.isKeepInformed(context));

        version.findViewById(R.id.button_middle).performClick();
        // The middle button opens the app's store page and finishes the change log.
        assertEquals("market://details?id=ccc71.pmw2", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertTrue(version.isFinishing());
        // Rebuilt from the same intent because the previous instance has finished.
        version = Robolectric.buildActivity(at_version.class, opened).setup().get();
        version.findViewById(R.id.button_cancel).performClick();
        // The cancel button opens the help page and also finishes the change log.
        assertEquals("http://www.app-help.example/android/?q=node/456", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertTrue(version.isFinishing());
    }

    /** Once per update, from a screen of either base, and not after the box opted out. */
    @Test
    public void theChangeLogShowsOncePerUpdateFromEitherBaseAndNotOnceTheUserOptsOut() {
        startAfterAnUpdate(at_translate.class);
        // A screen of the other base also opens the change log after an update.
        assertEquals(at_version.class.getName(), openedChangeLog().getComponent().getClassName());
        StartupHelper.initialized = false;
        start.pause().stop().destroy();
        // No new update was recorded, so this second start must not open the log again.
        start = Robolectric.buildActivity(at_monitor.class).setup();
        assertNull(openedChangeLog());

        // Built without an intent, only to reach its checkbox.
        at_version version = Robolectric.buildActivity(at_version.class).setup().get();
        Host.find(version.findViewById(android.R.id.custom), CheckBox.class).performClick();
        startAfterAnUpdate(at_monitor.class);
        // Even after a fresh update from 0.9, the checked box keeps the change log from opening.
        assertNull(openedChangeLog());
    }
}
