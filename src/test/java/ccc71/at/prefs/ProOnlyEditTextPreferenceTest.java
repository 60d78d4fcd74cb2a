/*
 * Checks how the settings screen locks pro-only settings until the store confirms the remove-ads
 * purchase. Store.install sets up the store's answer, with or without ownership, before the screen
 * opens. openAfterTheStoreAnswered waits for that answer first, and the last test instead opens
 * the screen before it arrives. tap clicks a preference's row in the root list, and
 * adsScreenStarted reports whether that tap started the ads screen.
 */
package ccc71.at.prefs;

import static ccc71.start.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.support.PurchaseManager;
import ccc71.admob.full_screen_ads;
import ccc71.base3.BaseActivity;
import ccc71.pmw2.R;
import ccc71.start.Host;
import ccc71.start.Store;

/**
 * The pro-only settings on the settings screen, once the store has answered: locked (pro-only
 * text, controls off, a tap opens the full-screen ads screen) unless remove-ads is bought.
 */
@RunWith(RobolectricTestRunner.class)
public class ProOnlyEditTextPreferenceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshSettings() {
        Host.freshSettings(context);
    }

    private at_settings openAfterTheStoreAnswered() {
        // The query is started directly, and PurchaseManager.purchased is awaited. Both the unpaid
        // and the bought tests wait on that flag, so it marks that the store has answered, not
        // that remove-ads is owned.
        PurchaseManager.isPurchased(context, BaseActivity.removeAdsKey);
        waitFor(() -> PurchaseManager.purchased);
        return Robolectric.buildActivity(at_settings.class).setup().get();
    }

    /**
     * Finds the preference's position by identity in the root adapter, builds its row view and
     * clicks it the way the list would. It throws with the key when the preference is not in the
     * root adapter.
     */
    private static View tap(at_settings screen, String key) {
        Preference preference = screen.findPreference(key);
        ListView list = screen.getListView();
        ListAdapter adapter = screen.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == preference) {
                View row = adapter.getView(i, null, list);
                list.performItemClick(row, i, adapter.getItemId(i));
                return row;
            }
        throw new AssertionError(key);
    }

    private static boolean adsScreenStarted() {
        // getNextStartedActivity removes the intent it returns, so each call only sees starts made
        // since the previous call.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next != null && full_screen_ads.class.getName().equals(next.getComponent().getClassName());
    }

    /** Unpaid: a pro-only text and switch setting show the pro-only text with their controls off; a tap opens the ads screen and changes nothing, while other settings open as usual. */
    @Test
    public void unpaidTheProOnlySettingsAreLockedAndOpenTheAdsScreen() {
        Store.install(context);
        at_settings screen = openAfterTheStoreAnswered();
        String proOnly = screen.getString(R.string.pro_version_only);

        // The locked summary replaces the setting's own summary with the pro-only text, and the
        // row is disabled while its summary view stays enabled.
        assertEquals(proOnly, screen.findPreference("prefKeyThemeColor").getSummary().toString());
        View row = tap(screen, "prefKeyThemeColor");
        assertFalse(row.isEnabled());
        assertTrue(row.findViewById(android.R.id.summary).isEnabled());
        assertTrue(adsScreenStarted());
        // A locked tap must not open the edit dialog.
        assertNull(ShadowDialog.getLatestDialog());

        row = tap(screen, "prefKeyCustomTheme");
        assertEquals(proOnly, ((TextView) row.findViewById(android.R.id.summary)).getText().toString());
        assertFalse(row.findViewById(R.id.switch_pref).isEnabled());
        assertTrue(adsScreenStarted());
        // The switch preference must stay false after its locked tap: the tap opens the ads screen
        // and changes nothing.
        assertFalse(at_settings.prefs.getBoolean("prefKeyCustomTheme", false));

        // A setting that is not pro-only still opens its edit dialog, and no ads screen starts.
        tap(screen, "prefKeyFontSize");
        assertFalse(adsScreenStarted());
        Dialog edit = ShadowDialog.getLatestDialog();
        assertTrue(edit.isShowing());
    }

    /** Bought: the same settings are open to change. */
    @Test
    public void boughtTheProOnlySettingsOpenAsUsual() {
        Store.install(context).own(BaseActivity.removeAdsKey);
        at_settings screen = openAfterTheStoreAnswered();
        assertFalse(screen.getString(R.string.pro_version_only).equals(String.valueOf(screen.findPreference("prefKeyThemeColor").getSummary())));
        View row = tap(screen, "prefKeyThemeColor");
        assertTrue(row.isEnabled());
        assertFalse(adsScreenStarted());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        tap(screen, "prefKeyCustomTheme");
        // Once bought, tapping the switch preference turns it on.
        assertTrue(at_settings.prefs.getBoolean("prefKeyCustomTheme", false));
    }

    /**
     * A new process whose first screen is the settings asks the store as it opens: unpaid, the
     * pro-only settings stay locked once it has answered; bought, they unlock when it confirms.
     */
    @Test
    public void openedBeforeTheStoreAnsweredTheyStayLockedUnlessItConfirmsTheBuy() {
        Store.install(context);
        // Here the screen is built before the store answers. The looper is idled after the answer
        // so that the screen's update can run.
        at_settings screen = Robolectric.buildActivity(at_settings.class).setup().get();
        waitFor(() -> PurchaseManager.purchased);
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.pro_version_only), screen.findPreference("prefKeyThemeColor").getSummary().toString());
        tap(screen, "prefKeyThemeColor");
        assertTrue(adsScreenStarted());

        // The store is installed again with remove-ads owned, and a second screen is opened. After
        // the confirmation, its summary is cleared to null, not set to the pro-only text.
        Store.install(context).own(BaseActivity.removeAdsKey);
        at_settings bought = Robolectric.buildActivity(at_settings.class).setup().get();
        waitFor(() -> PurchaseManager.purchased);
        ShadowLooper.idleMainLooper();
        assertNull(bought.findPreference("prefKeyThemeColor").getSummary());
        tap(bought, "prefKeyThemeColor");
        assertFalse(adsScreenStarted());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
