/*
 * Checks the shortcut picker in its two entry paths: a launcher asking for a shortcut through
 * ACTION_CREATE_SHORTCUT, and the quick-settings tile being added. The launcher path resolves the
 * picker through the package manager, picks a coloured icon look, sets the red channel in the
 * colour dialog, picks a shortcut and checks the result intent's name, tinted icon and target. The
 * tile path checks that the picker opens under the tile title with an empty button row. open waits
 * for the picker's ListView, and position maps a shortcut id to its list row.
 */
package ccc71.at.activities;

import static ccc71.start.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ccc71.at.activities.at_create_shortcut.ShortcutItem;
import ccc71.at.activities.tm.at_monitor;
import ccc71.at.prefs.UiPrefs;
import ccc71.at.services.tiles.at_tile_service;
import ccc71.colorpicker.ColorPickerDialog;
import ccc71.pmw2.R;
import ccc71.start.Host;
import ccc71.utils.widgets.ccc71_drop_down;
import ccc71.utils.widgets.ccc71_seek_value_bar;

import java.util.List;

/**
 * The shortcut picker, as a launcher or the quick-settings tile opens it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class at_create_shortcutTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshSettings() {
        Host.freshSettings(context);
    }

    /**
     * Linear search by ShortcutItem id; returns -1 when no item carries that id.
     */
    private static int position(ListView list, int id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((ShortcutItem) list.getAdapter().getItem(i)).id == id) return i;
        return -1;
    }

    private static at_create_shortcut open(ActivityController<at_create_shortcut> controller) {
        at_create_shortcut picker = controller.get();
        // The list is found by type anywhere under the decor view, and the wait ends once it
        // exists.
        waitFor(() -> Host.find(picker.getWindow().getDecorView(), ListView.class) != null);
        return picker;
    }

    /** A launcher finds the picker by its action; the picked shortcut comes back in the colour chosen there. */
    @Test
    public void aLauncherGetsThePickedShortcutWithItsNameIconAndColour() {
        List<ResolveInfo> pickers = context.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_CREATE_SHORTCUT), 0);
        // Exactly one activity in the manifest must answer the shortcut-creation action.
        assertEquals(1, pickers.size());
        // The class name comes from the resolved activity, so the test launches what a launcher
        // would find.
        ActivityController<at_create_shortcut> controller = Robolectric.buildActivity(at_create_shortcut.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT).setClassName(context, pickers.get(0).activityInfo.name)).setup();
        at_create_shortcut picker = open(controller);
        ListView list = Host.find(picker.getWindow().getDecorView(), ListView.class);
        // every shortcut is offered, sections included
        assertEquals(at_create_shortcut.visibleShortcuts.length, list.getAdapter().getCount());
        // the icon list offers each look the picker draws: the fourth, icons in the chosen colour
        ViewGroup buttons = (ViewGroup) ((ViewGroup) list.getParent()).getChildAt(1);
        ccc71_drop_down looks = (ccc71_drop_down) buttons.getChildAt(0);
        assertEquals(5, looks.getEntries().length);
        // Position and id 3 select the fourth of the five looks, the one that draws icons in a
        // chosen colour.
        looks.onItemClick(null, null, 3, 3);
        // the colour button opens the colour picker; the chosen colour is kept for the next time
        ImageView colour = (ImageView) buttons.getChildAt(1);
        // The colour button must be visible with that look selected.
        assertEquals(View.VISIBLE, colour.getVisibility());
        colour.performClick();
        ColorPickerDialog dialog = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        ccc71_seek_value_bar red = (ccc71_seek_value_bar) dialog.findViewById(R.id.color_red);
        // 0x12 is 18, and the same value is later expected in the icon's centre pixel and in the
        // stored preference.
        red.setValue(0x12);
        // a touch on the bar released without a move keeps that value
        boolean[] applied = {false};
        // The listener is replaced by one that still forwards to the dialog and also sets a flag,
        // so the test can wait for the callback.
        red.setOnValueChanged(() -> { dialog.onValueChanged(); applied[0] = true; });
        SeekBar thumb = Host.find(red, SeekBar.class);
        // A start and stop of tracking with no progress change in between must still deliver the
        // value already set.
        red.onStartTrackingTouch(thumb);
        red.onStopTrackingTouch(thumb);
        waitFor(() -> applied[0]);
        // OK keeps the colour; only after this is the shortcut picked.
        dialog.findViewById(R.id.button_ok).performClick();
        // Shortcut id 2 is the one whose result must open at_monitor.
        int position = position(list, 2);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Picking a row finishes the picker with RESULT_OK and the shortcut extras.
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(((ShortcutItem) list.getAdapter().getItem(position)).summary, result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Bitmap icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        // The red channel of the icon's centre pixel proves the icon was drawn in the chosen
        // colour.
        assertEquals(0x12, Color.red(icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2)));
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(at_monitor.class.getName(), shortcut.getComponent().getClassName());
        // Destroying the picker is followed by a read of the colour stored under
        // "shortcut.icon.theme"; the default 0 would fail the check.
        controller.destroy();
        assertEquals(0x12, Color.red(UiPrefs.getInt(context, "shortcut.icon.theme", 0)));
    }

    @Test
    public void addingTheQuickSettingsTileOpensThePickerWithoutTheming() {
        // The tile service is only created, enough for onTileAdded to start the picker.
        ServiceController<at_tile_service> tile = Robolectric.buildService(at_tile_service.class).create();
        tile.get().onTileAdded();
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(at_create_shortcut.class.getName(), request.getComponent().getClassName());
        at_create_shortcut picker = open(Robolectric.buildActivity(at_create_shortcut.class, request).setup());
        // Opened from the tile, the picker carries the tile-settings title instead of the shortcut
        // title.
        assertEquals(picker.getString(R.string.text_tile_settings), picker.getTitle().toString());
        // no colour row without theming
        ListView list = Host.find(picker.getWindow().getDecorView(), ListView.class);
        // Without theming the button row has no children, so neither the looks drop-down nor the
        // colour button is offered.
        assertEquals(0, ((ViewGroup) ((ViewGroup) list.getParent()).getChildAt(1)).getChildCount());
        // The tile's click is only exercised; nothing is asserted after it.
        tile.get().onClick();
    }
}
