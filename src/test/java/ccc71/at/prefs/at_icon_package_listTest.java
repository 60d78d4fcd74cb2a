/*
 * Drives the icon-pack list activity the way a user reaches it, through the settings screen, and
 * checks what it shows, saves and starts. Each test first registers fake pack apps with
 * Robolectric's package manager through install(). fromSettings() then taps the settings entry and
 * captures the intent it starts, and open() builds the list from that intent. The tests read the
 * two tables of rows (all packs and active packs), the saved pack list in AppPrefs, and the
 * activities and services started along the way. The @After step tears down whatever list open()
 * left running.
 */
package ccc71.at.prefs;

import static ccc71.start.Host.shows;
import static ccc71.start.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;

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

import java.util.ArrayList;

import ccc71.at.services.at_service;
import ccc71.pmw2.R;
import ccc71.start.Host;
import example.packs.PackServer;

/**
 * The icon-pack list, as the settings open it. Installed packs are other apps: each test registers
 * them with the package manager.
 */
@RunWith(RobolectricTestRunner.class)
public class at_icon_package_listTest {
    /**
     * Gives the pack server in the downloads test a root directory that JUnit deletes after each
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set only by open(), so close() can tear that list down; it stays null in tests that never
     * call open().
     */
    private ActivityController<at_icon_package_list> controller;

    @Before
    public void freshSettings() {
        // Resets the app's settings before every test, so a pack saved by one test cannot appear
        // in the next.
        Host.freshSettings(context);
        // The KeepInformed setting is turned off and committed before any screen is built.
        at_settings.getEditor(context).putBoolean("KeepInformed", false).commit();
    }

    @After
    public void close() {
        // The destroyed check keeps a list that already went through destroy from being driven
        // through pause, stop and destroy a second time.
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    /**
     * Registers a package named packageName whose application label is label, with a blue icon;
     * when withSettings is true it also declares one activity named
     * ccc71.pmw.icons.pmw_preferences in that package.
     */
    private void install(String packageName, String label, boolean withSettings) {
        PackageInfo pack = Host.packageInfo(packageName);
        pack.applicationInfo.nonLocalizedLabel = label;
        pack.applicationInfo.targetSdkVersion = 23;
        if (withSettings) {
            ActivityInfo settings = new ActivityInfo();
            settings.packageName = packageName;
            settings.name = "ccc71.pmw.icons.pmw_preferences";
            settings.applicationInfo = pack.applicationInfo;
            // Only a pack installed with withSettings has this activity; the first test expects
            // its settings button to open exactly this component.
            pack.activities = new ActivityInfo[]{settings};
        }
        shadowOf(context.getPackageManager()).installPackage(pack);
        shadowOf(context.getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.BLUE));
    }

    /** The settings' icon-pack entry, which opens the list. */
    private Intent fromSettings() {
        // Builds and fully sets up a fresh settings activity; its preference list adapter is what
        // gets searched for the icon-pack entry.
        at_settings settings = Robolectric.buildActivity(at_settings.class).setup().get();
        Preference entry = settings.findPreference("prefIconPacks");
        ListAdapter items = settings.getListView().getAdapter();
        // The entry is found by identity, so position ends as the adapter index of the
        // prefIconPacks preference itself, whatever sits above it.
        int position = 0;
        while (items.getItem(position) != entry) position++;
        // Passes that index to the preference screen's item-click handler, as a tap on the row
        // would, and the list activity it starts is read back below.
        settings.getPreferenceScreen().onItemClick(settings.getListView(), null, position, 0);
        return shadowOf(settings).getNextStartedActivity();
    }

    private at_icon_package_list open(Intent intent) {
        // setup() runs the activity through create, start and resume before the rows are
        // inspected.
        controller = Robolectric.buildActivity(at_icon_package_list.class, intent).setup();
        return controller.get();
    }

    /**
     * Children of both tables are assumed to be TableRow; the active rows' buttons are then
     * reached by child index within the row.
     */
    private static TableRow row(TableLayout table, int index) {
        return (TableRow) table.getChildAt(index);
    }

    /** Job a: the settings open this variant's packs; activate, pack settings, shortcut, remove, leave. */
    @Test
    public void theSettingsListThePacksWhereATapActivatesAPackAndATapOnItsActiveRowRemovesIt() {
        // Two packages share the ccc71.pmw.icons prefix and one uses ccc71.bmw.icons; only the
        // first two are expected in the list.
        install("ccc71.pmw.icons.blue", "ST Icons - Blue", true);
        install("ccc71.pmw.icons.amber", "3C - Amber", false);
        install("ccc71.bmw.icons.red", "BMW - Red", false);
        Intent intent = fromSettings();
        assertEquals(at_icon_package_list.class.getName(), intent.getComponent().getClassName());
        at_icon_package_list list = open(intent);
        TableLayout all = (TableLayout) list.findViewById(R.id.package_list);
        TableLayout active = (TableLayout) list.findViewById(R.id.package_activated);
        // The rows appear after setup returns, so the test polls until exactly two are present,
        // which also shows the ccc71.bmw.icons package was left out.
        waitFor(() -> all.getChildCount() == 2);
        // Amber is listed before Blue even though Blue was installed first.
        assertTrue(shows(row(all, 0), "Amber"));
        assertTrue(shows(row(all, 1), "Blue"));
        assertEquals(0, active.getChildCount());
        // Tapping Blue's row in the full list activates it: it gains a row in the active table and
        // is the only entry saved.
        row(all, 1).performClick();
        assertEquals(1, active.getChildCount());
        assertTrue(shows(row(active, 0), "Blue"));
        ArrayList<AppPrefs.IconPackEntry> saved = AppPrefs.loadIconPacks(context);
        assertEquals(1, saved.size());
        assertEquals("ccc71.pmw.icons.blue", saved.get(0).packageName);
        // Child 2 of an active row opens the pack's own settings activity with a rate extra of 30
        // and a light extra.
        row(active, 0).getChildAt(2).performClick();
        Intent settings = shadowOf(list).getNextStartedActivity();
        assertEquals(new ComponentName("ccc71.pmw.icons.blue", "ccc71.pmw.icons.pmw_preferences"), settings.getComponent());
        assertEquals(30, settings.getIntExtra("rate", 0));
        assertTrue(settings.hasExtra("light"));
        // Child 3 of the row shows the pro-version-only message and starts the full-screen ad
        // activity instead of its action.
        row(active, 0).getChildAt(3).performClick();
        waitFor(() -> shows(list.getWindow().getDecorView(), list.getString(R.string.pro_version_only)));
        assertEquals("ccc71.admob.full_screen_ads", shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // Tapping the active row itself deactivates the pack, which empties both the active table
        // and the saved list.
        row(active, 0).performClick();
        assertEquals(0, active.getChildCount());
        assertTrue(AppPrefs.loadIconPacks(context).isEmpty());
        // Pausing the list starts the service twice: first with update value 1, then with update
        // value 7, read in that order from the started-service queue.
        controller.pause();
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(at_service.class.getName(), update.getComponent().getClassName());
        assertEquals(1, update.getIntExtra("ccc71.at.service.update", 0));
        assertEquals(7, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getIntExtra("ccc71.at.service.update", 0));
    }

    /** With no pack installed the list opens the downloads once: their Back returns to a list that closes. */
    @Test
    public void withNoPackTheDownloadsOpenAndTheirBackLeadsToTheListWhichDoesNotBounceAgain() throws Exception {
        // Serves pack files from the temporary folder; the downloads screen reads its pack list
        // from the URL stored under PREFS_PACKS_LIST_URL.
        PackServer server = new PackServer(folder.getRoot());
        at_settings.getEditor(context).putString(at_download_packs.PREFS_PACKS_LIST_URL,
                server.address() + "notifications_list.txt").commit();
        // The finally block stops the server even when an assertion fails.
        try {
            at_icon_package_list list = open(fromSettings());
            // With no pack installed, the list finishes on its own after starting the downloads
            // screen.
            waitFor(list::isFinishing);
            Intent downloads = shadowOf(list).getNextStartedActivity();
            assertEquals(at_download_packs.class.getName(), downloads.getComponent().getClassName());
            // come_back is true, so the downloads screen starts the list again on Back.
            assertTrue(downloads.getBooleanExtra("come_back", false));
            at_download_packs screen = Robolectric.buildActivity(at_download_packs.class, downloads).setup().get();
            // Back on the downloads screen finishes it and starts the list.
            screen.onBackPressed();
            assertTrue(screen.isFinishing());
            Intent back = shadowOf(screen).getNextStartedActivity();
            assertEquals(at_icon_package_list.class.getName(), back.getComponent().getClassName());
            // The second list finishes without starting anything, so the user is not sent back to
            // the downloads screen a second time.
            at_icon_package_list again = Robolectric.buildActivity(at_icon_package_list.class, back).setup().get();
            waitFor(again::isFinishing);
            assertNull(shadowOf(again).getNextStartedActivity());
        } finally {
            server.stop();
        }
    }

    /** Active packs no longer installed, of the other variant or no packs at all are dropped. */
    @Test
    public void storedPacksThatAreGoneOrOfAnotherVariantAreDropped() {
        // Three packages are installed, but only the two with the ccc71.pmw.icons prefix can stay
        // active.
        install("ccc71.pmw.icons.blue", "Blue", false);
        install("ccc71.pmw.icons.amber", "Amber", false);
        install("ccc71.bmw.icons.red", "Red", false);
        // Five entries are stored as active: blue and amber are valid, gone is not installed, red
        // has the other prefix and com.other.app is not a pack.
        ArrayList<AppPrefs.IconPackEntry> stored = new ArrayList<AppPrefs.IconPackEntry>();
        for (String name : new String[]{"ccc71.pmw.icons.blue", "ccc71.pmw.icons.gone", "ccc71.bmw.icons.red",
                "com.other.app", "ccc71.pmw.icons.amber"}) {
            AppPrefs.IconPackEntry entry = new AppPrefs.IconPackEntry();
            entry.packageName = name;
            stored.add(entry);
        }
        AppPrefs.saveIconPacks(context, stored);
        at_icon_package_list list = open(fromSettings());
        TableLayout active = (TableLayout) list.findViewById(R.id.package_activated);
        // The active table settles at two rows, Amber above Blue, so three of the stored entries
        // were dropped.
        waitFor(() -> active.getChildCount() == 2);
        assertTrue(shows(row(active, 0), "Amber"));
        assertTrue(shows(row(active, 1), "Blue"));
        // The saved list is rewritten without the dropped entries and keeps the stored order, blue
        // before amber, unlike the table's order.
        ArrayList<AppPrefs.IconPackEntry> kept = AppPrefs.loadIconPacks(context);
        assertEquals(2, kept.size());
        assertEquals("ccc71.pmw.icons.blue", kept.get(0).packageName);
        assertEquals("ccc71.pmw.icons.amber", kept.get(1).packageName);
    }
}
