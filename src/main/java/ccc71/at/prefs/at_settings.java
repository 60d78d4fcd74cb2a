package ccc71.at.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import java.util.ArrayList;

import app.support.PurchaseManager;
import ccc71.base3.BaseActivity;
import ccc71.pmw2.R;
import ccc71.prefs.DatabasePrefs;

/**
 * The app's settings: a static store (prefs, a DatabasePrefs opened once per process) that every
 * reader goes through, and the settings screen. The screen is made of the app's own preference
 * classes (at_switch_prefs, ProOnly*), which read and write that same store.
 */
public class at_settings extends PreferenceActivity {

    /** The settings store; null until load is called with a context. */
    public static DatabasePrefs prefs = null;

    /** Ids of the widgets whose settings have been read in this process. */
    public static ArrayList<Integer> idCache = new ArrayList<Integer>();

    public static synchronized void load(Context ctx) {
        if (prefs == null && ctx != null) {
            prefs = new DatabasePrefs(ctx);
        }
    }

    /** Reads the store again, taking in what another process may have written. */
    public static synchronized void reload(Context ctx) {
        if (prefs == null)
            load(ctx);
        else
            prefs.loadAll();
    }

    public static SharedPreferences.Editor getEditor(Context ctx) {
        load(ctx);
        return prefs == null ? null : prefs.edit();
    }

    public static boolean commit(SharedPreferences.Editor editor) {
        return editor != null && editor.commit();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment asked for (":android:show_fragment") is shown by the super class alone.
        if (getIntent().getStringExtra(EXTRA_SHOW_FRAGMENT) == null) {
            addPreferencesFromResource(R.xml.at_settings);
            // Pro settings stay locked (they open the full-screen ads screen) until remove-ads is
            // bought.
            if (!PurchaseManager.isPurchased(this, BaseActivity.removeAdsKey)) {
                for (String key : proKeys) {
                    Preference preference = findPreference(key);
                    if (preference instanceof ProOnlyCapable)
                        ((ProOnlyCapable) preference).setProOnly(true);
                }
            }
        }
    }

    static final String[] proKeys = {"prefKeyCustomTheme", "prefKeyThemeColor", "prefKeyAccentColor",
            "prefKeyHighlightColor", "prefKeyGraphColor", "prefKeyHueColor", "prefKeyHueIcons",
            "prefKeyNotificationShortcut"};

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return PrefsWidgets.class.getName().equals(fragmentName);
    }

    /** The widget settings alone. */
    public static class PrefsWidgets extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.at_settings_widgets);
        }
    }
}
