/*
 * Drives the task manager activity as the launcher intent opens it, checking the rows it lists
 * from this machine's real processes. open() resets the startup flag, turns on the kernel and
 * exclude filters, builds the activity and waits for the list adapter to fill. count and row read
 * the adapter and the laid-out child views. Every test opens its own activity, and close() tears
 * it down afterwards. The tests cover first-start work, sort modes and their button labels, the
 * filter buttons, the kill list, kills, pause and play, and opening a row's details.
 */
package ccc71.at.activities.tm;

import static ccc71.start.Host.waitFor;
import static ccc71.start.Host.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import ccc71.at.StartupHelper;
import ccc71.at.prefs.AppPrefs;
import ccc71.at.prefs.at_settings;
import ccc71.at.services.at_service;
import ccc71.pmw2.R;
import ccc71.start.Host;
import tuner.at.data.DataRecord;
import tuner.at.data.ProcessManager;

/**
 * The task manager screen as the launcher opens it. This machine's processes stand for the
 * device's; none of them is an Android app, so they are all kernel processes, which the exclude
 * and kernel filters show. Kills go through the su stand-in and reach nothing here.
 */
@RunWith(RobolectricTestRunner.class)
public class at_monitorTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by open() and torn down by close(). It stays null when a test fails before opening the
     * activity.
     */
    private ActivityController<at_monitor> controller;

    private at_monitor open() {
        // Clearing the static flag makes each open run the app's first-start path again, which the
        // first test asserts has run.
        StartupHelper.initialized = false;
        // Both filters are switched on because the listed processes only show with them enabled,
        // and the filter test expects them on so that each of its clicks turns one off.
        AppPrefs.setKernelEnabled(context, true);
        AppPrefs.setExcludeEnabled(context, true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Confirms that the launcher intent really resolves to at_monitor, so the tests open the
        // screen users reach.
        assertEquals(at_monitor.class.getName(), launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(at_monitor.class, launch).setup();
        at_monitor activity = controller.get();
        waitFor(() -> count(activity) > 0);
        return activity;
    }

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private static int count(at_monitor activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.process_list)).getAdapter();
        // Before the first load the list has no adapter, so this returns 0 and waitFor keeps
        // polling instead of failing.
        return adapter == null ? 0 : adapter.getCount();
    }

    private static View row(at_monitor activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.process_list);
        // getChildAt counts only laid-out children, so this waits until the list has created
        // enough rows. The position is relative to the first visible row.
        waitFor(() -> list.getChildCount() > position);
        return list.getChildAt(position);
    }

    @Test
    public void firstOpenStartsTheAppAndListsThisMachinesProcessesWithTheUsageBars() {
        // Status monitoring is turned on before the first open, so the startup path has a reason
        // to start at_service, which is then checked as the next started service.
        at_settings.getEditor(context).putBoolean("prefKeyStatusMonitoring", true).commit();
        at_monitor activity = open();
        assertTrue(StartupHelper.initialized);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(at_service.class.getName(), service.getComponent().getClassName());
        View first = row(activity, 0);
        assertFalse(((TextView) first.findViewById(R.id.name)).getText().toString().isEmpty());
        assertFalse(((TextView) first.findViewById(R.id.sort)).getText().toString().isEmpty());
        // the usage panel (CPU, memory, SD and internal bars) is laid out
        waitFor(() -> shows(activity.findViewById(R.id.mem_bar).getRootView(), "CPU"));
        assertNotNull(activity.findViewById(R.id.int_bar));
    }

    @Test
    public void eachSortModeIsKeptAndNamedOnTheSortButton() {
        at_monitor activity = open();
        // Each row holds a context-menu id, the sort-mode number stored in AppPrefs, and the label
        // the sort button must then show. For example, menu_sort_memory must store 4 and show
        // button_sort_memory.
        int[][] modes = {
                {R.id.menu_sort_cpu_time, 0, R.string.button_sort_cpu_time},
                {R.id.menu_sort_total_cpu_time, 1, R.string.button_sort_total_cpu_time},
                {R.id.menu_sort_cpu_consume, 2, R.string.button_sort_total_cpu_consume},
                {R.id.menu_sort_start, 3, R.string.button_sort_start},
                {R.id.menu_sort_memory, 4, R.string.button_sort_memory},
                {R.id.menu_sort_name, 5, R.string.button_sort_name},
                {R.id.menu_sort_cpu_percent, 6, R.string.button_sort_cpu_percent},
                {R.id.menu_sort_network, 7, R.string.button_sort_network},
                {R.id.menu_sort_total_network, 8, R.string.button_sort_total_network}};
        Button sort = (Button) activity.findViewById(R.id.button_sort);
        for (int[] mode : modes) {
            // Both the label and the stored mode are asserted straight after the call, so a
            // selection must update them synchronously.
            activity.onContextItemSelected(new RoboMenuItem(mode[0]));
            assertEquals(activity.getString(mode[2]), sort.getText().toString());
            assertEquals(mode[1], AppPrefs.getSortMode(context));
        }
        // After all nine sort changes, the list must still have rows.
        waitFor(() -> count(activity) > 0);
    }

    @Test
    public void kernelAndExcludeFiltersHideThisMachinesProcessesAndSystemFilterIsKept() {
        at_monitor activity = open();
        // Every listed process here falls under the kernel filter, so turning it off must empty
        // the list, and turning it on again must refill it.
        activity.findViewById(R.id.button_kernel).performClick();
        assertFalse(AppPrefs.isKernelEnabled(context));
        waitFor(() -> count(activity) == 0);
        activity.findViewById(R.id.button_kernel).performClick();
        waitFor(() -> count(activity) > 0);
        // The exclude filter is likewise required for these processes, so turning it off empties
        // the list again.
        activity.findViewById(R.id.button_exclude).performClick();
        assertFalse(AppPrefs.isExcludeEnabled(context));
        waitFor(() -> count(activity) == 0);
        // Only the stored system flag is checked, flipped from whatever it was, because this
        // machine's processes do not depend on it.
        boolean system = AppPrefs.isSystemEnabled(context);
        activity.findViewById(R.id.button_system).performClick();
        assertEquals(!system, AppPrefs.isSystemEnabled(context));
    }

    @Test
    public void longPressPutsAProcessOnTheKillListAndTakesItOff() {
        at_monitor activity = open();
        View kill = row(activity, 0).findViewById(R.id.kill);
        // The kill button's tag carries the row's DataRecord, whose process name is the key the
        // kill list uses.
        String name = ((DataRecord) kill.getTag()).processName;
        // Long-pressing toggles membership, so the first press adds the process and the second
        // removes it.
        assertTrue(kill.performLongClick());
        assertTrue(ProcessManager.isKillListed(name));
        assertTrue(kill.performLongClick());
        assertFalse(ProcessManager.isKillListed(name));
    }

    /**
     * A row's kill ends that process through the root shell, reports it and drops its row: an app's,
     * and one of this machine's without an app (a kernel row, killed by lib3c).
     */
    @Test
    public void killFromARowEndsTheProcessThroughTheRootShell() throws Exception {
        // Registers an installed package so that the first process below, named after it, is
        // treated as that app's process. The second process has no matching package.
        PackageInfo info = Host.packageInfo("com.example.tm.killed");
        info.applicationInfo.uid = 10150;
        shadowOf(context.getPackageManager()).installPackage(info);
        Host.AppProcess[] processes = {new Host.AppProcess("com.example.tm.killed"), new Host.AppProcess("machine.process")};
        try {
            at_monitor activity = open();
            for (Host.AppProcess process : processes) {
                Host.processRow(activity, process.pid).findViewById(R.id.kill).performClick();
                // Each kill must end the real process, and then the row must drop out once the
                // list is read again.
                waitFor(() -> !process.running());
                // the list is read again at the next tick, without it
                waitFor(() -> Host.processPosition(activity, process.pid) == -1);
            }
            waitFor(() -> shows(activity.getWindow().getDecorView(), activity.getString(R.string.text_kill_one)));
        } finally {
            // The finally block stops both processes even when an assertion fails, so none
            // outlives the test.
            for (Host.AppProcess process : processes) process.stop();
        }
    }

    /** A process is listed whatever its command line holds, "self" included. */
    @Test
    public void aProcessWhoseCommandLineHoldsSelfIsListed() throws Exception {
        Host.AppProcess process = new Host.AppProcess("machine.selftest");
        try {
            at_monitor activity = open();
            // The wait ends only once a row carries this process's pid, so a command line holding
            // "self" must not keep it out of the list.
            waitFor(() -> Host.processPosition(activity, process.pid) != -1);
        } finally {
            process.stop();
        }
    }

    @Test
    public void pauseAndPlayFromTheMenuAndKillAll() {
        at_monitor activity = open();
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_pause)));
        // A fresh menu is inflated after each toggle, because onCreateOptionsMenu decides which of
        // pause or play to show.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.menu_play));
        assertNull(menu.findItem(R.id.menu_pause));
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_play)));
        menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.menu_pause));
        assertNotNull(menu.findItem(R.id.menu_kill));
        // Kill-all is triggered, and the list must still show rows afterwards.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_kill));
        waitFor(() -> count(activity) > 0);
    }

    @Test
    public void tappingARowOpensItsProcessDetails() {
        at_monitor activity = open();
        row(activity, 0).performClick();
        // A row click must start at_process_tabs, and building that activity with the same intent
        // must not make it finish at once.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(at_process_tabs.class.getName(), details.getComponent().getClassName());
        at_process_tabs tabs = Robolectric.buildActivity(at_process_tabs.class, details).setup().get();
        assertFalse(tabs.isFinishing());
    }
}
