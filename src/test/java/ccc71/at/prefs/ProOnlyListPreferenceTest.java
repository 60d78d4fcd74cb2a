/*
 * Opens the settings screen, clicks the tab strip position preference in the root list, and checks
 * that its themed list dialog offers three positions. Choosing Bottom closes the dialog and stores
 * position 1.
 */
package ccc71.at.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import ccc71.start.Host;

/**
 * A list setting on the settings screen (the tab strip's position), shown through the app's
 * themed dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ProOnlyListPreferenceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshSettings() {
        Host.freshSettings(context);
    }

    /** The tab strip's position is picked from its list in the themed dialog, which closes; the choice is what the code reads. */
    @Test
    public void theTabStripPositionIsPickedFromItsList() {
        at_settings screen = Robolectric.buildActivity(at_settings.class).setup().get();
        Preference preference = screen.findPreference("prefKeyTabStrip");
        ListView list = screen.getListView();
        ListAdapter adapter = screen.getPreferenceScreen().getRootAdapter();
        // Finds the row by identity and clicks it. The loop continues after a match, but only one
        // adapter item is that preference.
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == preference) list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        assertEquals("Bottom", dialog.getListView().getAdapter().getItem(1).toString());
        shadowOf(dialog).clickOnItem(1);
        // Idling lets the dismissal run before the dialog's state is checked.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        // The chosen index, 1 for Bottom, is what AppPrefs returns as the tab strip position.
        assertEquals(1, AppPrefs.getTabStripPosition(context));
    }
}
