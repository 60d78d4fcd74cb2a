/*
 * Robolectric tests that drive the task manager activity (at_monitor) through its left drawer, the
 * drawer's long-press menu, the options menu and the settings screen. Settings are reset before
 * each test, and the @After method tears down whichever controller the test left open. open()
 * starts the activity and waits until the drawer has rows. labels() turns the drawer into a short
 * string so whole layouts can be compared in one assertion. Taps and long presses build a row view
 * from the adapter and call the list's handlers directly. State that must outlive the activity is
 * checked by destroying the controller and building a new activity.
 */
package ccc71.base3;

import static ccc71.start.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import ccc71.at.AppBaseActivity;
import ccc71.at.StartupHelper;
import ccc71.at.activities.at_create_shortcut.ShortcutItem;
import ccc71.at.activities.tm.at_monitor;
import ccc71.at.activities.tweaks.at_tweaker_activity;
import ccc71.at.prefs.AppPrefs;
import ccc71.at.prefs.at_settings;
import ccc71.pmw2.R;
import ccc71.start.Host;

/**
 * The drawer, the main popup, help and settings, on the task manager as the launcher opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The current test's activity controller; tests that rebuild the activity reassign it, so
     * close() always tears down the latest one.
     */
    private ActivityController<at_monitor> controller;

    @Before
    public void freshSettings() {
        // Runs before every test; each test below expects the first drawer layout it sees to be
        // all sections collapsed, "|-1|-1|-1|1".
        Host.freshSettings(context);
    }

    private at_monitor open() {
        // Clears the static startup flag so this activity goes through the startup path again
        // instead of treating it as already done.
        StartupHelper.initialized = false;
        controller = Robolectric.buildActivity(at_monitor.class).setup();
        at_monitor activity = controller.get();
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // The drawer is filled after setup() returns, so this polls until the adapter has at least
        // one row; otherwise labels() would see an empty list.
        waitFor(() -> drawer.getAdapter() != null && drawer.getAdapter().getCount() > 0);
        return activity;
    }

    @After
    public void close() {
        // Lifecycle order is pause, stop, destroy; it is skipped only if no controller was ever
        // built.
        if (controller != null) controller.pause().stop().destroy();
    }

    private static ListView drawer(at_monitor activity) {
        return (ListView) activity.findViewById(R.id.left_drawer);
    }

    /**
     * Section headers are written as "|" plus their id and items as " " plus theirs, and null rows
     * are skipped; three collapsed headers (id -1) and the settings header (id 1) give
     * "|-1|-1|-1|1".
     */
    private static String labels(ListView drawer) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            ShortcutItem item = (ShortcutItem) drawer.getAdapter().getItem(i);
            if (item != null) text.append(item.separator ? "|" : " ").append(item.id);
        }
        return text.toString();
    }

    /**
     * A fresh row view is built for the position and passed to performItemClick, with the position
     * doubling as the row id, which fires the drawer's item click listener.
     */
    private static void tap(ListView drawer, int position) {
        View row = drawer.getAdapter().getView(position, null, drawer);
        drawer.performItemClick(row, position, position);
    }

    /**
     * The long-click listener is called directly; showContextMenu must then report the menu as
     * handled, and the dialog opened last is returned as that menu.
     */
    private static AlertDialog longPress(ListView drawer, int position) {
        View row = drawer.getAdapter().getView(position, null, drawer);
        drawer.getOnItemLongClickListener().onItemLongClick(drawer, row, position, position);
        assertTrue(drawer.showContextMenu());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void theDrawerListsTheShortcutsBySectionExpandsThemKeepsTheStateAndLaunches() {
        at_monitor activity = open();
        ListView drawer = drawer(activity);
        // every section starts collapsed; the settings shortcut is a section of its own
        assertEquals("|-1|-1|-1|1", labels(drawer));
        // Tapping the first header expands it to its items 2 and 3.
        tap(drawer, 0);
        waitFor(() -> labels(drawer).equals("|-1 2 3|-1|-1|1"));
        // Destroying and reopening checks that the expanded section is remembered across a new
        // activity.
        controller.pause().stop().destroy();
        activity = open();
        ListView reopened = drawer(activity);
        waitFor(() -> labels(reopened).equals("|-1 2 3|-1|-1|1"));
        tap(reopened, 0);
        waitFor(() -> labels(reopened).equals("|-1|-1|-1|1"));
        // With the first section collapsed again, position 2 is the third header, which expands to
        // six items.
        tap(reopened, 2);
        waitFor(() -> labels(reopened).equals("|-1|-1|-1 31 46 32 47 70 71|1"));
        // Position 3 is now that section's first item, id 31, which starts the tweaker activity
        // with the KILLALL action.
        tap(reopened, 3);
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals(at_tweaker_activity.class.getName(), launched.getComponent().getClassName());
        assertEquals("ccc71.at.KILLALL", launched.getAction());
    }

    @Test
    public void longPressHidesAnItemShowsAllAgainAndHidesTheNavBarOnceConfirmed() {
        at_monitor activity = open();
        ListView drawer = drawer(activity);
        tap(drawer, 0);
        waitFor(() -> labels(drawer).equals("|-1 2 3|-1|-1|1"));
        // Row 1 is item 2; its menu has three entries, and entry 0 hides the item, leaving "|-1
        // 3".
        AlertDialog menu = longPress(drawer, 1);
        assertEquals(3, menu.getListView().getAdapter().getCount());
        shadowOf(menu).clickOnItem(0);
        waitFor(() -> labels(drawer(activity)).equals("|-1 3|-1|-1|1"));
        // on a section header there is no item to hide
        menu = longPress(drawer(activity), 0);
        // After "show all items" the hidden item returns and the drawer is back to every section
        // collapsed.
        assertEquals(activity.getString(R.string.menu_show_all_items), menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        waitFor(() -> labels(drawer(activity)).equals("|-1|-1|-1|1"));
        menu = longPress(drawer(activity), 0);
        // Entry 1 of a header's menu asks to remove the nav bar and shows a confirmation dialog
        // before doing it.
        shadowOf(menu).clickOnItem(1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.text_confirm_remove_nav_bar), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted, so the drawer is gone before it is checked.
        ShadowLooper.idleMainLooper();
        assertNull(activity.findViewById(R.id.left_drawer));
        controller.pause().stop().destroy();
        // Built directly rather than through open(), which would wait forever for a drawer that is
        // no longer there.
        controller = Robolectric.buildActivity(at_monitor.class).setup();
        assertNull(controller.get().findViewById(R.id.left_drawer));
    }

    @Test
    public void withoutTheNavBarHomeOpensTheMainPopupAndHelpOpensTheHelpPage() {
        at_monitor activity = open();
        // Hides the nav bar without the menu, then reopens the activity with widget id 7 as an
        // extra.
        NavBarAdapter.hideNavBar(activity);
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(at_monitor.class, new Intent().putExtra("ccc71.at.current_widget_id", 7)).setup();
        activity = controller.get();
        // With no drawer, the home item starts AppBaseActivity as a popup and passes on the widget
        // id with the popup and autoclose flags.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent popup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AppBaseActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals(7, popup.getIntExtra("ccc71.at.current_widget_id", -1));
        assertTrue(popup.getBooleanExtra("ccc71.at.popup", false));
        assertTrue(popup.getBooleanExtra("ccc71.at.autoclose", false));
        // The popup intent must produce an activity that does not finish itself during setup.
        assertFalse(Robolectric.buildActivity(AppBaseActivity.class, popup).setup().get().isFinishing());
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_help)));
        Intent help = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://www.tuner-help.example/android/?q=node/564#main-content-area", help.getDataString());
    }

    @Test
    public void theSettingsShortcutOpensTheSettingsWhereAChangeIsWhatTheCodeReads() {
        at_monitor activity = open();
        ListView drawer = drawer(activity);
        // In the collapsed drawer, position 3 is the settings shortcut, id 1.
        tap(drawer, 3);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(at_settings.class.getName(), settings.getComponent().getClassName());
        at_settings screen = Robolectric.buildActivity(at_settings.class, settings).setup().get();
        assertFalse(AppPrefs.isForceStop(context));
        Preference forceStop = screen.findPreference("prefKeyForceStop");
        // Clicking the preference's view toggles it, and AppPrefs must then read true, so the
        // screen's key and the value the code reads are the same setting.
        forceStop.getView(null, screen.getListView()).performClick();
        assertTrue(AppPrefs.isForceStop(context));
    }
}
