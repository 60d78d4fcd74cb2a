/*
 * Opens process details the way users reach them: from at_monitor, by tapping the row of a real
 * process named after the app's package. Before each test, the app's package record is pointed at
 * an APK on disk, and its manifest supplies the components and actions that the details table
 * lists. table and row find the details TableLayout and a row by its first cell's text. The tests
 * cover component and action listing, the event description dialog, enabling and disabling a
 * component, and the tab strip and help menus.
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

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import ccc71.admob.full_screen_ads;
import ccc71.at.StartupHelper;
import ccc71.at.prefs.AppPrefs;
import ccc71.pmw2.R;
import ccc71.start.Host;
import ccc71.utils.widgets.ccc71_pager_tab_strip;

/**
 * Process details opened from at_monitor. A process of this machine named after the app's package
 * stands for the app's own process, and the app's APK (built by aapt) is its source.
 */
@RunWith(RobolectricTestRunner.class)
public class at_process_tabsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private Host.AppProcess appProcess;
    private ActivityController<at_monitor> monitor;

    @Before
    public void startTheAppsProcess() throws Exception {
        Host.freshSettings(context);
        // A process named after the package is started first, so at_monitor lists a row whose pid
        // the tests can tap.
        appProcess = new Host.AppProcess(context.getPackageName());
        // The details read the manifest from sourceDir, so this decides which components the table
        // lists. A test may point it at another APK before opening the details.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.sourceDir = new File("target/resources.ap_").getAbsolutePath();
    }

    @After
    public void close() throws Exception {
        // The monitor is only set once openDetailsFromTheMonitor has run, hence the null check.
        // The process is always stopped.
        if (monitor != null) monitor.pause().stop().destroy();
        appProcess.stop();
    }

    private at_process_tabs openDetailsFromTheMonitor() {
        // This repeats at_monitorTest's open setup: the startup flag is reset and both filters are
        // enabled, so the app's process row is listed.
        StartupHelper.initialized = false;
        AppPrefs.setKernelEnabled(context, true);
        AppPrefs.setExcludeEnabled(context, true);
        monitor = Robolectric.buildActivity(at_monitor.class).setup();
        // tapProcessRow returns the intent that the monitor started for that row, so the details
        // screen gets exactly the extras the monitor builds.
        Intent details = Host.tapProcessRow(monitor.get(), appProcess.pid);
        at_process_tabs tabs = Robolectric.buildActivity(at_process_tabs.class, details).setup().get();
        // The table is filled in the background, so the test waits for it to exist and to hold at
        // least one row.
        waitFor(() -> table(tabs) != null && table(tabs).getChildCount() > 0);
        return tabs;
    }

    private static TableLayout table(at_process_tabs tabs) {
        return Host.find(tabs.getWindow().getDecorView(), TableLayout.class);
    }

    /**
     * Matches rows by the text of their first cell, and returns null when none matches. Every
     * child must be a TableRow that starts with a TextView, or the casts throw.
     */
    private static TableRow row(at_process_tabs tabs, String text) {
        TableLayout table = table(tabs);
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            if (text.equals(((TextView) row.getChildAt(0)).getText().toString())) return row;
        }
        return null;
    }

    @Test
    public void detailsListTheManifestsComponentsWithTheirActionsAndState() {
        at_process_tabs tabs = openDetailsFromTheMonitor();
        assertEquals(context.getPackageName(), tabs.selectedProcess.packageName);
        // The boot receiver is declared in the app's own manifest. Its second cell is a switch,
        // and it must be checked while the component is enabled.
        TableRow receiver = row(tabs, "ccc71.at.receivers.phone.at_boot_receiver");
        assertNotNull(receiver);
        assertTrue(((CompoundButton) receiver.getChildAt(1)).isChecked());
        // a known event's tap tells what it is
        row(tabs, "android.intent.action.BOOT_COMPLETED").getChildAt(0).performClick();
        String description = context.getResources().getStringArray(R.array.event_descriptions)[0];
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), description));
    }

    /** Every action of a receiver's filter is listed; a service and its actions are not, nor is a component without actions. */
    @Test
    public void eachActionOfAReceiverIsListedAndNoneOfAService() throws Exception {
        File apk = new File(temp.getRoot(), "app.apk");
        // A manifest is built with one component of each kind: an activity with no filter, a
        // service with one action, and a receiver with two actions.
        Host.apk("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + context.getPackageName() + "\">"
                + "<application><activity android:name=\"a.Plain\"/>"
                + "<service android:name=\"a.Service\"><intent-filter><action android:name=\"a.SERVICE_ACTION\"/></intent-filter></service>"
                + "<receiver android:name=\"a.Receiver\"><intent-filter><action android:name=\"a.FIRST\"/><action android:name=\"a.SECOND\"/></intent-filter></receiver>"
                + "</application></manifest>", temp.getRoot(), apk);
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.sourceDir = apk.getAbsolutePath();
        at_process_tabs tabs = openDetailsFromTheMonitor();
        // Only the receiver and its two actions are listed; the activity and the service's action
        // are not.
        assertNotNull(row(tabs, "a.Receiver"));
        assertNotNull(row(tabs, "a.FIRST"));
        assertNotNull(row(tabs, "a.SECOND"));
        assertNull(row(tabs, "a.Plain"));
        assertNull(row(tabs, "a.SERVICE_ACTION"));
    }

    @Test
    public void aComponentIsSwitchedOffAndOnThroughTheRootShell() {
        at_process_tabs tabs = openDetailsFromTheMonitor();
        String name = "ccc71.at.receivers.phone.at_boot_receiver";
        ComponentName component = new ComponentName(context.getPackageName(), name);
        CompoundButton enabled = (CompoundButton) row(tabs, name).getChildAt(1);
        View decor = tabs.getWindow().getDecorView();
        // Unchecking the switch must disable the component through the root shell. The package
        // manager then reports it disabled, and the switch stays off after the confirmation.
        enabled.setChecked(false);
        waitFor(() -> shows(decor, tabs.getString(R.string.text_startup_disable_ok)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.getPackageManager().getComponentEnabledSetting(component));
        assertFalse(enabled.isChecked());
        // Checking the switch again must restore the enabled state the same way.
        enabled.setChecked(true);
        waitFor(() -> shows(decor, tabs.getString(R.string.text_startup_enable_ok)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager().getComponentEnabledSetting(component));
    }

    @Test
    public void theTabStripsLongPressOffersHideAndHelpOpensTheHelpPage() {
        at_process_tabs tabs = openDetailsFromTheMonitor();
        ccc71_pager_tab_strip strip = (ccc71_pager_tab_strip) tabs.findViewById(R.id.pager_title_strip);
        // The first child of the strip's first child is the first tab.
        View tab = ((ViewGroup) strip.getChildAt(0)).getChildAt(0);
        assertTrue(tab.performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The long-press menu offers a single item, hide tab.
        assertEquals(1, menu.getListView().getAdapter().getCount());
        assertEquals(tabs.getString(R.string.menu_hide_tab), menu.getListView().getAdapter().getItem(0).toString());
        // Hiding a tab is a pro feature, so choosing it shows the pro-only text and starts the
        // full-screen ads screen.
        shadowOf(menu).clickOnItem(0);
        waitFor(() -> shows(tabs.getWindow().getDecorView(), tabs.getString(R.string.pro_version_only)));
        assertEquals(full_screen_ads.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
        // The help menu item must be handled, and it must start a VIEW intent for the screen's
        // help page.
        assertTrue(tabs.onOptionsItemSelected(new RoboMenuItem(R.id.menu_help)));
        Intent help = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://www.helpsite.example/android/?q=node/456#main-content-area", help.getDataString());
    }
}
