/*
 * Checks the auto-kill list reached from the settings screen, using two fake installed packages, a
 * user app and a system app, whose checkboxes mirror BatteryInfo's exclusion and protection state.
 * Setup clears the settings and the "at_auto_kill" store, then registers both packages with the
 * shadow package manager. fromSettings clicks the settings entry and returns the intent it
 * started, open launches that intent and waits until every row is laid out, and rows reads labels
 * and checkboxes in matching order. The test toggles both boxes, leaves the screen to trigger the
 * service update, and reopens the same intent to read the stored choices back.
 */
package ccc71.at.activities;

import static ccc71.start.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.Preference;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ccc71.at.data.BatteryInfo;
import ccc71.at.prefs.at_settings;
import ccc71.at.services.at_service;
import ccc71.pmw2.R;
import ccc71.start.Host;

/**
 * The auto-kill list as the settings open it: installed apps, each with its checkbox.
 */
@RunWith(RobolectricTestRunner.class)
public class at_auto_kill_configurationTest {
    /**
     * Application context shared by the settings store, the package manager shadow and the
     * started-activity and started-service queues.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshSettings() {
        Host.freshSettings(context);
        // Emptied so the first opening sees no stored choices and the default checkbox states can
        // be asserted.
        context.getSharedPreferences("at_auto_kill", Context.MODE_PRIVATE).edit().clear().commit();
        // Constructed only for its side effects; the instance is dropped and the test later
        // queries BatteryInfo through static methods.
        new BatteryInfo(context);
        // Flags 0 makes this the user app and FLAG_SYSTEM the system app; the test finds both rows
        // by these labels.
        install("com.example.user", "User app", 0);
        install("com.example.system", "System app", ApplicationInfo.FLAG_SYSTEM);
    }

    /**
     * The label goes into nonLocalizedLabel so loadLabel returns it without any string resource,
     * and flags decide whether the package counts as a system app.
     */
    private void install(String packageName, String label, int flags) {
        PackageInfo info = Host.packageInfo(packageName);
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** The intent of the settings entry, as tapping it starts it. */
    private Intent fromSettings() {
        // setup() drives the settings activity through create, start and resume so its list
        // adapter is filled before the scan.
        at_settings settings = Robolectric.buildActivity(at_settings.class, new Intent(context, at_settings.class)).setup().get();
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        // Items that are not a Preference are skipped by the instanceof check; only the entry
        // keyed "prefKeyAutoKillApps" is clicked.
        for (int position = 0; position < adapter.getCount(); position++) {
            Object item = adapter.getItem(position);
            if (item instanceof Preference && "prefKeyAutoKillApps".equals(((Preference) item).getKey())) {
                list.performItemClick(adapter.getView(position, null, list), position, position);
                // The click only queues the intent on the settings shadow; returning it lets the
                // caller check its target and launch it itself.
                return shadowOf(settings).getNextStartedActivity();
            }
        }
        throw new AssertionError("no auto-kill entry in the settings");
    }

    /** The checkbox of each listed app by its label, once the grid is shown. */
    private static List<String> rows(at_auto_kill_configuration screen, List<CheckBox> boxes) {
        // Appends to the caller's list so a label's index in the result is also its checkbox's
        // index in boxes; callers must clear boxes between calls.
        GridView grid = screen.findViewById(R.id.gv_list);
        List<String> labels = new ArrayList<>();
        // Reads only laid-out children, so it depends on open having waited until the child count
        // matches the adapter count.
        for (int i = 0; i < grid.getChildCount(); i++) {
            labels.add(((TextView) grid.getChildAt(i).findViewById(R.id.name)).getText().toString());
            boxes.add(grid.getChildAt(i).findViewById(R.id.cb_enable));
        }
        return labels;
    }

    private ActivityController<at_auto_kill_configuration> open(Intent intent) {
        ActivityController<at_auto_kill_configuration> controller = Robolectric.buildActivity(at_auto_kill_configuration.class, intent).setup();
        // The adapter can still be null right after setup, so the wait also requires that every
        // adapter row has a child view before rows reads them.
        waitFor(() -> {
            GridView grid = controller.get().findViewById(R.id.gv_list);
            return grid != null && grid.getAdapter() != null && grid.getChildCount() == grid.getAdapter().getCount();
        });
        return controller;
    }

    @Test
    public void theSettingsOpenTheListWhereCheckedAppsMayBeKilledKeptAcrossOpeningsAndLeavingTellsTheService() {
        Intent intent = fromSettings();
        assertEquals(at_auto_kill_configuration.class.getName(), intent.getComponent().getClassName());
        ActivityController<at_auto_kill_configuration> controller = open(intent);
        List<CheckBox> boxes = new ArrayList<>();
        List<String> labels = rows(controller.get(), boxes);
        // The app under test must not list itself among the apps that can be killed.
        assertFalse(labels.contains(context.getApplicationInfo().loadLabel(context.getPackageManager()).toString()));
        CheckBox user = boxes.get(labels.indexOf("User app"));
        CheckBox system = boxes.get(labels.indexOf("System app"));
        // a user app may be killed; a system app is kept off the list until it is checked
        assertTrue(user.getWidth() > 0 && system.getWidth() > 0);
        assertTrue(user.isChecked());
        assertFalse(system.isChecked());
        // An unchecked system app is reported as excluded from killing.
        assertTrue(BatteryInfo.isExcluded("com.example.system"));
        // Each click inverts the row: the user app becomes excluded and the system app stops being
        // excluded.
        user.performClick();
        system.performClick();
        assertTrue(BatteryInfo.isExcluded("com.example.user"));
        assertFalse(BatteryInfo.isExcluded("com.example.system"));
        // Leaving the screen through pause, stop and destroy is what starts the service with the
        // update request.
        controller.pause().stop().destroy();
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(at_service.class.getName(), update.getComponent().getClassName());
        // Default 0 means a missing extra also fails; the screen must send the value 12.
        assertEquals(12, update.getIntExtra("ccc71.at.service.update", 0));
        // read back: the checked system app is protected and stays checked
        boxes.clear();
        // Reopening the same intent shows what was stored when the first screen closed.
        labels = rows(open(intent).get(), boxes);
        assertFalse(boxes.get(labels.indexOf("User app")).isChecked());
        assertTrue(boxes.get(labels.indexOf("System app")).isChecked());
        // A checked system app is now both kept on the list and reported as protected.
        assertTrue(BatteryInfo.isProtected("com.example.system"));
    }
}
