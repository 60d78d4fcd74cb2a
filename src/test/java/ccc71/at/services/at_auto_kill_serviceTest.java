/*
 * Robolectric tests that drive each of the app's kill paths: screen-off, the auto-kill switch, low
 * memory, the widget keep-alive tick, the task manager's kill menu, and the force-stop route used
 * without root. Each path is judged by the last "Auto-kill stopped" log line under the
 * android_tuner tag and by which started app processes still run. startApp installs a package and
 * records its Host.AppProcess in apps, so stop() can end every one of them. freshSettings clears
 * preferences, lists and the log before each test, so report() sees only that test's kills. stop()
 * also tears down the controllers held in fields and restores ShellRunner.suAvailable.
 */
package ccc71.at.services;

import static ccc71.start.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import ccc71.at.activities.tm.at_monitor;
import ccc71.at.data.BatteryInfo;
import ccc71.at.prefs.at_settings;
import ccc71.at.receivers.at_watcher;
import ccc71.at.schedulers.at_widget_scheduler;
import ccc71.at.widgets.at_widget_base;
import ccc71.at.widgets.at_widget_data_1x1;
import ccc71.cpu.ShellRunner;
import ccc71.notify.NotificationUpdater;
import ccc71.pmw2.R;
import ccc71.start.Host;
import ccc71.start.Store;
import tuner.at.data.ProcessManager;

/**
 * Kill-all and the automatic kills as the app starts them. Apps are processes of this machine named
 * after packages registered with the package manager, run as nobody; kills go through the su
 * stand-in, which ends them, force-stops without root through the accessibility service.
 */
@RunWith(RobolectricTestRunner.class)
public class at_auto_kill_serviceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Kept in start order, so tests reach an app by index, and its size at each startApp call
     * gives the next uid.
     */
    private final List<Host.AppProcess> apps = new ArrayList<>();
    private ServiceController<at_service> service;
    private ActivityController<at_monitor> monitor;
    /**
     * Zero means no widget was created; stop() deletes a widget only when this is nonzero.
     */
    private int widget = 0;

    @Before
    public void freshSettings() throws Exception {
        Host.freshSettings(context);
        // The at_auto_kill preferences file is cleared too, so each test starts with it empty.
        context.getSharedPreferences("at_auto_kill", 0).edit().clear().commit();
        // Runs after the clears above, so the lists it reloads come from the emptied settings.
        ProcessManager.reloadLists(context);
        // screenOn is static and shared across tests; a screen-off broadcast in an earlier test
        // could leave it false.
        at_watcher.screenOn = true;
        Host.freshWidgets();
        // logged() and report() read the whole log, so it must start empty for each test.
        ShadowLog.clear();
    }

    @After
    public void stop() throws Exception {
        // suAvailable is static; the no-root test sets it false, and every later test expects root
        // again.
        ShellRunner.suAvailable = true;
        if (monitor != null) monitor.pause().stop().destroy();
        if (service != null) service.destroy();
        if (widget != 0) {
            new at_widget_data_1x1().onDeleted(context, new int[]{widget});
        }
        Host.freshWidgets();
        NotificationUpdater.stop();
        for (Host.AppProcess app : apps) app.stop();
    }

    private void set(String key, boolean value) {
        at_settings.commit(at_settings.getEditor(context).putBoolean(key, value));
    }

    private void startApp(String packageName) throws Exception {
        startApp(packageName, 0);
    }

    private void startApp(String packageName, int oomAdj) throws Exception {
        PackageInfo info = Host.packageInfo(packageName);
        // A distinct uid per package: the first app gets 10100, the second 10101, the third 10102.
        info.applicationInfo.uid = 10100 + apps.size();
        shadowOf(context.getPackageManager()).installPackage(info);
        apps.add(new Host.AppProcess(packageName, oomAdj));
    }

    /** Three apps: one on neither list, one kept in the task manager, one off the auto-kill list. */
    private void startListedApps() throws Exception {
        startApp("com.example.akill.one");
        startApp("com.example.akill.kept");
        startApp("com.example.akill.excluded");
        // With "kept" on both task-manager lists and "excluded" disabled in the saved BatteryInfo,
        // only "one" is left to kill, which is why these tests expect "1 of 1".
        new ProcessManager(context).addToBothLists("com.example.akill.kept");
        BatteryInfo list = new BatteryInfo(context);
        list.disable("com.example.akill.excluded");
        list.save();
    }

    private static boolean logged(String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("android_tuner"))
            if (item.msg.startsWith(start)) return true;
        return false;
    }

    /** What the last kill reported, once one has. */
    private static String report() {
        // Waits until at least one kill has reported, then keeps overwriting so the latest
        // matching line wins.
        waitFor(() -> logged("Auto-kill stopped"));
        String last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("android_tuner"))
            if (item.msg.startsWith("Auto-kill stopped")) last = item.msg;
        return last;
    }

    private at_service startService() {
        Intent start = new Intent(context, at_service.class);
        service = Robolectric.buildService(at_service.class, start).create();
        // Delivers the start the way Android would after create: flags 0, start id 1.
        service.withIntent(start).startCommand(0, 1);
        return service.get();
    }

    @Test
    public void screenOffKillReachesOnlyTheAppsOnNeitherList() throws Exception {
        startListedApps();
        set("prefKeyKillScreenOff", true);
        startService();
        // The service may register its screen-off receiver after startup; a broadcast sent before
        // that would reach no receiver.
        waitFor(() -> !shadowOf(context).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Idling the main looper delivers the queued broadcast to the receiver.
        ShadowLooper.idleMainLooper();
        assertEquals("Auto-kill stopped 1 of 1 processes", report());
        // The "(" after the name stops a longer package name that starts with the same text from
        // matching.
        waitFor(() -> logged("Killed process com.example.akill.one ("));
        assertFalse(logged("Killed process com.example.akill.kept"));
        assertFalse(logged("Killed process com.example.akill.excluded"));
    }

    @Test
    public void theAutoKillSwitchKillsAtEachNotificationRefresh() throws Exception {
        startListedApps();
        set("prefKeyAutoKill", true);
        startService();
        // No broadcast is sent here: starting the service with the switch on is enough to produce
        // a kill report.
        assertEquals("Auto-kill stopped 1 of 1 processes", report());
    }

    @Test
    public void lowMemoryRunsTheKillInItsOwnServiceWhichThenStops() throws Exception {
        startListedApps();
        set("prefKeyLowMemoryKill", true);
        startService().onLowMemory();
        // Low memory hands the kill to at_auto_kill_service through startService. The test builds
        // that service itself from the recorded intent, because Robolectric only records the
        // intent and does not run the service.
        waitFor(() -> shadowOf(context).peekNextStartedService() != null);
        Intent kill = shadowOf(context).getNextStartedService();
        assertEquals(at_auto_kill_service.class.getName(), kill.getComponent().getClassName());
        ServiceController<at_auto_kill_service> killer = Robolectric.buildService(at_auto_kill_service.class, kill).create();
        killer.withIntent(kill).startCommand(0, 1);
        // The kill service stops itself when it is done; the report is checked only after that.
        waitFor(() -> shadowOf(killer.get()).isStoppedBySelf());
        assertEquals("Auto-kill stopped 1 of 1 processes", report());
    }

    /** The widget scheduler's next tick, once it is armed. */
    private static ShadowAlarmManager.ScheduledAlarm widgetTick(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent sent = shadowOf(alarm.operation).getSavedIntent();
            // Alarms from other senders are skipped by comparing the component's class name;
            // returns null until the scheduler's alarm exists.
            if (sent.getComponent() != null && at_widget_scheduler.class.getName().equals(sent.getComponent().getClassName())) return alarm;
        }
        return null;
    }

    /** At auto-kill level 8 the keep-alive tick ends the app whose oom_adj is 15 and spares the one at 0. */
    @Test
    public void keepAliveKillsAtEachWidgetTickTheAppsAtOrAboveTheLevel() throws Exception {
        startApp("com.example.akill.cached", 15);
        // With level 8, the app at oom_adj 15 is at or above the level and the app at 0 is below
        // it.
        startApp("com.example.akill.visible", 0);
        set("prefKeyKeepAlive", true);
        at_settings.commit(at_settings.getEditor(context).putString("prefKeyAutoKillLevel", "8"));
        // Stored in the field so stop() deletes the widget after the test.
        widget = shadowOf(AppWidgetManager.getInstance(context)).createWidget(at_widget_data_1x1.class, R.layout.pmw_widget_1x1_s3);
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        waitFor(() -> widgetTick(alarms) != null);
        alarms.fireAlarm(widgetTick(alarms));
        // "1 of 1" because only the oom_adj 15 app qualifies.
        assertEquals("Auto-kill stopped 1 of 1 processes", report());
        waitFor(() -> !apps.get(0).running());
        assertTrue(apps.get(1).running());
    }

    private at_monitor openTaskManager() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() carries the activity through create, start and resume, so stop() can pause, stop
        // and destroy it.
        monitor = Robolectric.buildActivity(at_monitor.class, launch).setup();
        return monitor.get();
    }

    @Test
    public void theTaskManagersKillAllSparesTheListedApps() throws Exception {
        // the store app, with a uid of its own, names none of this machine's processes
        Store.install(context);
        startListedApps();
        at_monitor activity = openTaskManager();
        // Opening the task manager may log on its own; clearing here leaves only the kill's lines.
        ShadowLog.clear();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_kill));
        assertEquals("Auto-kill stopped 1 of 1 processes", report());
        // the app on neither list is gone, the others run on
        waitFor(() -> !apps.get(0).running());
        // Index 1 is the kept app and index 2 the excluded one.
        assertTrue(apps.get(1).running() && apps.get(2).running());
    }

    private static AccessibilityNodeInfo window(String id, String text, boolean enabled) {
        // A root node with one clickable child carrying the given id, text and enabled state;
        // clicked() checks only that child.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo button = AccessibilityNodeInfo.obtain();
        button.setViewIdResourceName(id);
        button.setText(text);
        button.setClickable(true);
        button.setEnabled(enabled);
        shadowOf(root).addChild(button);
        return root;
    }

    private static boolean clicked(AccessibilityNodeInfo root) {
        return shadowOf(root.getChild(0)).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_CLICK);
    }

    /** The settings' app details page that was opened last, or null. */
    private String detailsOpened() {
        // Each call consumes one recorded start, so repeated calls walk through the pages in order
        // and give null once none are left.
        Intent details = shadowOf(context).getNextStartedActivity();
        if (details == null) return null;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // For a package: URI, the scheme-specific part is the package name.
        return details.getData().getSchemeSpecificPart();
    }

    @Test
    public void withoutRootKillAllAsksForUsageAccessThenForceStopsThroughTheAccessibilityService() throws Exception {
        startApp("com.example.akill.one");
        startApp("com.example.akill.two");
        set("prefKeyForceStop", true);
        // Registers at_force_stop_service as an enabled accessibility service in the secure
        // settings.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                context.getPackageName() + "/" + at_force_stop_service.class.getName());
        at_monitor activity = openTaskManager();
        // Set after the task manager is open and before the menu is built, so the kill runs
        // without root.
        ShellRunner.suAvailable = false;
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_kill) != null);
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        // With the usage-stats op ignored, the first kill only opens the usage-access settings.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName(), AppOpsManager.MODE_IGNORED);
        // Clears earlier starts, so detailsOpened() sees only what the kill opens.
        shadowOf(context).clearNextStartedActivities();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_kill));
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // with usage access the apps in use are listed and each is force-stopped in turn
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        long now = System.currentTimeMillis();
        for (String app : new String[]{"com.example.akill.one", "com.example.akill.two"}) {
            // Each app was last used one second ago, with five seconds in the foreground during
            // the last minute.
            UsageStats used = UsageStatsBuilder.newBuilder().setPackageName(app).setFirstTimeStamp(now - 60000)
                    .setLastTimeStamp(now).setLastTimeUsed(now - 1000).setTotalTimeInForeground(5000).build();
            shadowOf(context.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST, used);
        }
        ShadowLog.clear();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_kill));
        assertEquals("Auto-kill stopped 2 of 2 processes", report());
        String first = detailsOpened();
        assertTrue(first.equals("com.example.akill.one") || first.equals("com.example.akill.two"));
        // Only one details page is open at a time; the next opens only after the service has
        // handled the current one.
        assertNull(detailsOpened());
        at_force_stop_service stopper = Robolectric.buildService(at_force_stop_service.class).create().get();
        AccessibilityNodeInfo page = window("com.android.settings:id/force_stop_button", "Force stop", true);
        shadowOf(stopper).setRootInActiveWindow(page);
        stopper.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        assertTrue(clicked(page));
        AccessibilityNodeInfo dialog = window("android:id/button1", "OK", true);
        shadowOf(stopper).setRootInActiveWindow(dialog);
        stopper.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        assertTrue(clicked(dialog));
        // After the OK click the service presses Back, which lets the other app's details page
        // open.
        assertTrue(shadowOf(stopper).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_BACK));
        String second = detailsOpened();
        assertFalse(first.equals(second));
        // an app already stopped has its button greyed: the service just goes back
        AccessibilityNodeInfo stopped = window(null, "FORCE STOP", false);
        shadowOf(stopper).setRootInActiveWindow(stopped);
        stopper.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        assertFalse(clicked(stopped));
        // Two Back actions in total: one after the dialog and one for the greyed page, which is
        // not clicked.
        assertEquals(2, shadowOf(stopper).getGlobalActionsPerformed().size());
        // Both apps are handled, so no third details page opens.
        assertNull(detailsOpened());
    }
}
