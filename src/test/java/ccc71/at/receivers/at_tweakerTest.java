/*
 * Runs launcher shortcuts through at_tweaker_activity and checks their effect on real test
 * processes. startApp() registers a package with its own uid and starts a process for it. run()
 * builds the activity from at_create_shortcut's intent for a shortcut id and waits for the kill
 * report in the android_tuner log. restartApp() waits for a killed process to end and starts it
 * again, so later shortcuts have something to kill. Exclusions come from BatteryInfo; the
 * foreground app comes from UsageStatsManager events.
 */
package ccc71.at.receivers;

import static ccc71.start.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import ccc71.at.activities.at_create_shortcut;
import ccc71.at.activities.recorder.at_analyzer;
import ccc71.at.activities.tm.at_monitor;
import ccc71.at.activities.tweaks.at_tweaker_activity;
import ccc71.at.data.BatteryInfo;
import ccc71.at.services.at_recorder_service;
import ccc71.start.Host;

/**
 * Shortcut actions as a launcher sends them: at_tweaker_activity relays them to at_tweaker. Apps are
 * processes of this machine named after packages registered with the package manager, run as
 * nobody; kills go through the su stand-in, which ends them.
 */
@RunWith(RobolectricTestRunner.class)
public class at_tweakerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Indexed in start order; restartApp replaces an entry in place, so an index keeps naming the
     * same package.
     */
    private final List<Host.AppProcess> apps = new ArrayList<>();

    @Before
    public void freshSettings() {
        Host.freshSettings(context);
    }

    @After
    public void stopApps() throws Exception {
        // Stops every process still held, including those started again by restartApp.
        for (Host.AppProcess app : apps) app.stop();
    }

    private void startApp(String packageName) throws Exception {
        PackageInfo info = Host.packageInfo(packageName);
        // Each app gets a distinct uid: the first 10100, the second 10101.
        info.applicationInfo.uid = 10100 + apps.size();
        shadowOf(context.getPackageManager()).installPackage(info);
        apps.add(new Host.AppProcess(packageName));
    }

    /** Starts the app again once a kill has ended its process, as its user would. */
    private void restartApp(int index, String packageName) throws Exception {
        Host.AppProcess ended = apps.get(index);
        // Blocks until the earlier kill has actually ended the process, so a new one is not
        // started beside the old.
        waitFor(() -> !ended.running());
        apps.set(index, new Host.AppProcess(packageName));
    }

    private static boolean logged(String message) {
        // Only an exact match of a message logged under the android_tuner tag counts.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("android_tuner"))
            if (item.msg.equals(message)) return true;
        return false;
    }

    /** Runs a shortcut as the launcher does and waits for its kill to report. */
    private void run(int id, String report) {
        // Clearing the log first keeps an identical report from an earlier run from ending the
        // wait at once.
        ShadowLog.clear();
        Robolectric.buildActivity(at_tweaker_activity.class, at_create_shortcut.createShortcutIntent(context, id)).setup();
        waitFor(() -> logged(report));
    }

    @Test
    public void killAndStopAllSpareTheExcludedAppsAndOrStartOpensTheTaskManagerWhenNoneWasKilled() throws Exception {
        // Shortcut 31 with one app running kills it, logging 1 of 1; shortcut 46 does the same
        // after the restart.
        startApp("com.example.one");
        run(31, "Auto-kill stopped 1 of 1 processes");
        restartApp(0, "com.example.one");
        run(46, "Auto-kill stopped 1 of 1 processes");
        // Disabling the package in the saved BatteryInfo list takes it out of the kill set, so
        // both 31 and 47 then report 0 of 0.
        BatteryInfo list = new BatteryInfo(context);
        list.disable("com.example.one");
        list.save();
        run(31, "Auto-kill stopped 0 of 0 processes");
        run(47, "Auto-kill stopped 0 of 0 processes");
        // After 47 killed nothing, an activity is started and it is the task manager, at_monitor.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(at_monitor.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // Re-enabled and restarted, the app is killed by 32 with 1 of 1, and no activity is
        // started afterwards.
        list.enable("com.example.one");
        list.save();
        restartApp(0, "com.example.one");
        run(32, "Auto-kill stopped 1 of 1 processes");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void foregroundShortcutsReachOnlyTheAppLastInTheForeground() throws Exception {
        startApp("com.example.one");
        startApp("com.example.two");
        long now = System.currentTimeMillis();
        // Only com.example.two has a move-to-foreground event, one second before now, so it is the
        // foreground app.
        shadowOf(context.getSystemService(UsageStatsManager.class)).addEvent("com.example.two", now - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // Shortcuts 70 and 71 each kill just that one app (1 of 1), even though two are running.
        run(70, "Auto-kill stopped 1 of 1 processes");
        restartApp(1, "com.example.two");
        run(71, "Auto-kill stopped 1 of 1 processes");
        restartApp(1, "com.example.two");
        // Shortcut 31 then reaches both apps, 2 of 2, so com.example.one survived the foreground
        // kills.
        run(31, "Auto-kill stopped 2 of 2 processes");
    }

    @Test
    public void theRecorderShortcutStartsTheRecorderAndATargetShortcutOpensItsScreen() {
        // Shortcut 34 starts at_recorder_service once the main looper has run its queued work.
        Robolectric.buildActivity(at_tweaker_activity.class, at_create_shortcut.createShortcutIntent(context, 34)).setup();
        ShadowLooper.idleMainLooper();
        Intent recorder = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(at_recorder_service.class.getName(), recorder.getComponent().getClassName());
        // Shortcut id 3 builds an intent straight to at_analyzer, and that activity stays open
        // after setup.
        Intent analyzer = at_create_shortcut.createShortcutIntent(context, 3);
        assertEquals(at_analyzer.class.getName(), analyzer.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(at_analyzer.class, analyzer).setup().get().isFinishing());
    }
}
