/*
 * Holds the process-wide settings store and the screens that edit it. The static methods create
 * one DatabasePrefs lazily, read it again on request and hand out editors. Callers must load the
 * store with a context before they read prefs directly. The activity shows the main settings XML
 * and locks the pro rows until a purchase check confirms remove-ads. PrefsWidgets, the only
 * fragment the activity accepts, builds rows for the widget whose id came in the intent; each
 * change is written through WidgetPrefs, and then that widget is redrawn.
 */
package ccc71.at.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;

import java.util.ArrayList;

import app.support.PurchaseManager;
import ccc71.at.activities.at_create_shortcut;
import ccc71.at.at_widget_list_prj;
import ccc71.at.widgets.at_widget_base;
import ccc71.at.widgets.at_widget_data_2x1;
import ccc71.at.widgets.at_widget_graph_2x1;
import ccc71.at.widgets.at_widget_single;
import ccc71.base3.BaseActivity;
import ccc71.base3.PermissionCallback;
import ccc71.pmw2.R;
import ccc71.prefs.DatabasePrefs;
import ccc71.widget.WidgetEntry;
import ccc71.widget.WidgetRegistry;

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

    /**
     * Synchronized so that two threads finding no store create only one. A null context with no
     * store leaves prefs null, and once the store exists this does nothing.
     */
    public static synchronized void load(Context ctx) {
        if (prefs == null && ctx != null) {
            prefs = new DatabasePrefs(ctx);
        }
    }

    /** Reads the store again, taking in what another process may have written. */
    public static synchronized void reload(Context ctx) {
        // When the store was never created there is nothing to refresh, so it is only created.
        if (prefs == null)
            load(ctx);
        else
            prefs.loadAll();
    }

    /**
     * Returns null when no store can be created, which happens with a null context on first use.
     */
    public static SharedPreferences.Editor getEditor(Context ctx) {
        load(ctx);
        return prefs == null ? null : prefs.edit();
    }

    /**
     * A null editor counts as a failed write and gives false instead of throwing.
     */
    public static boolean commit(SharedPreferences.Editor editor) {
        return editor != null && editor.commit();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // As the other screens: the widget that opened the settings, whose rows PrefsWidgets shows.
        at_create_shortcut.currentWidgetId = getIntent().getIntExtra("ccc71.at.current_widget_id", at_create_shortcut.currentWidgetId);
        // The widget id is set before super.onCreate so it is in place before any fragment is
        // created. With no id in the intent, the previous value is kept.
        super.onCreate(savedInstanceState);
        // A fragment asked for (":android:show_fragment") is shown by the super class alone.
        if (getIntent().getStringExtra(EXTRA_SHOW_FRAGMENT) == null) {
            // Only the full screen loads this XML, and the pro lock below applies only to it.
            addPreferencesFromResource(R.xml.at_settings);
            // Pro settings stay locked (they open the full-screen ads screen) unless the store has
            // confirmed that remove-ads is bought: checkPurchase answers true while its query is
            // pending, and calls back once the store has answered (PurchaseManager.purchased).
            if (!PurchaseManager.purchased || !PurchaseManager.isPurchased(this, BaseActivity.removeAdsKey)) {
                // When the purchase flag is set but the key is not owned, the rows stay locked and
                // no query is made.
                setProOnly(true);
                if (!PurchaseManager.purchased)
                    PurchaseManager.checkPurchase(this, BaseActivity.removeAdsKey, new PermissionCallback() {
                        @Override
                        public void onResult(boolean answered) {
                            // The argument is not consulted; the unlock depends only on what
                            // isPurchased reports once the callback runs.
                            if (PurchaseManager.isPurchased(at_settings.this, BaseActivity.removeAdsKey))
                                setProOnly(false);
                        }
                    });
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void setProOnly(boolean locked) {
        // A key with no row on this screen gives null and is passed over in both steps.
        for (String key : proKeys) {
            Preference preference = findPreference(key);
            if (preference instanceof ProOnlyCapable)
                ((ProOnlyCapable) preference).setProOnly(locked);
            // unlocked, a row drops the pro-only text (the rows have no summary of their own)
            if (locked || preference == null)
                continue;
            preference.setSummary(null);
            // Switch rows keep separate on and off summaries, so both are cleared as well.
            if (preference instanceof TwoStatePreference) {
                ((TwoStatePreference) preference).setSummaryOn(null);
                ((TwoStatePreference) preference).setSummaryOff(null);
            }
        }
    }

    /**
     * The keys that setProOnly locks and unlocks; a key with no row in R.xml.at_settings has no
     * effect.
     */
    static final String[] proKeys = {"prefKeyCustomTheme", "prefKeyThemeColor", "prefKeyAccentColor",
            "prefKeyHighlightColor", "prefKeyGraphColor", "prefKeyHueColor", "prefKeyHueIcons",
            "prefKeyNotificationShortcut"};

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only PrefsWidgets may be opened through the fragment extra; PreferenceActivity refuses
        // any other name.
        return PrefsWidgets.class.getName().equals(fragmentName);
    }

    /**
     * The widget settings alone. Opened for a widget (at_create_shortcut.currentWidgetId), also the
     * rows of that widget, each written through its WidgetPrefs setter under the key WidgetPrefs
     * builds; after a change the widget is drawn again.
     */
    public static class PrefsWidgets extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
        /**
         * Fixed in onCreate. key and separatedKey append it, which ties every row to this one
         * widget.
         */
        private int widgetId;
        /**
         * Stays null when no widget entry is found, and the per-widget rows are then never added.
         */
        private PreferenceCategory rows;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.at_settings_widgets);
            // Both -1 and a widget with no saved entry leave only the rows from the XML.
            widgetId = at_create_shortcut.currentWidgetId;
            Context c = getActivity();
            WidgetEntry entry = widgetId == -1 ? null : at_widget_base.loadEntry(c, widgetId, false);
            if (entry == null)
                return;
            rows = new PreferenceCategory(c);
            rows.setTitle(R.string.prefs_widget_own);
            getPreferenceScreen().addPreference(rows);
            // These two flags choose the rows. Graph and single widgets get two graph colours and
            // the others a font size; single gets a gauge and the others a label plus top and
            // bottom slots; graph gets a legend switch, and the remaining types get the data
            // slots.
            boolean graph = entry.widget instanceof at_widget_graph_2x1;
            boolean single = entry.widget instanceof at_widget_single;
            edit(key(R.string.PREFSKEY_WIDGET_TEXT_COLOR), R.string.prefs_widget_text_color, color(WidgetPrefs.getWidgetTextColor(c, widgetId)));
            if (graph || single) {
                edit(key(R.string.PREFSKEY_WIDGET_GRAPH_COLOR), R.string.prefs_widget_graph_color, color(WidgetPrefs.getWidgetGraphColor(c, widgetId)));
                edit(key(R.string.PREFSKEY_WIDGET_GRAPH2_COLOR), R.string.prefs_widget_graph2_color, color(WidgetPrefs.getWidgetGraph2Color(c, widgetId)));
            } else
                edit(key(R.string.PREFSKEY_WIDGET_FONT_SIZE), R.string.prefs_widget_font_size, String.valueOf(WidgetPrefs.getWidgetFontSize(c, widgetId)));
            if (single)
                // the gauge's data type is one-based, 0 being none
                data(key(R.string.PREFSKEY_WIDGET_GAUGE), R.string.prefs_widget_gauge, WidgetPrefs.getWidgetGauge(c, widgetId), 1);
            else {
                edit(separatedKey(R.string.PREFSKEY_WIDGET_LABEL_TEXT), R.string.text_widget_label, WidgetPrefs.getWidgetLabelText(c, widgetId));
                data(key(R.string.PREFSKEY_WIDGET_TOP), R.string.prefs_widget_top, WidgetPrefs.getWidgetTop(c, widgetId), 0);
                data(key(R.string.PREFSKEY_WIDGET_BOTTOM), R.string.prefs_widget_bottom, WidgetPrefs.getWidgetBottom(c, widgetId), 0);
            }
            if (graph)
                add(new at_switch_prefs(c), key(R.string.PREFSKEY_WIDGET_GFX_LEGEND), R.string.prefs_widget_legend, WidgetPrefs.getWidgetGfxLegend(c, widgetId));
            else if (!single) {
                // the 1x1's centre is one-based (0 shows its icon), the 2x1's zero-based
                boolean wide = entry.widget instanceof at_widget_data_2x1;
                // For the 2x1 the centre comes from the entry's centerType rather than from
                // WidgetPrefs, and uses base 0.
                data(key(R.string.PREFSKEY_WIDGET_CENTER), R.string.prefs_widget_center, wide ? entry.centerType : WidgetPrefs.getWidgetCenter(c, widgetId), wide ? 0 : 1);
                data(key(R.string.PREFSKEY_WIDGET_LEFT), R.string.prefs_widget_left, WidgetPrefs.getWidgetLeft(c, widgetId), 1);
                data(key(R.string.PREFSKEY_WIDGET_RIGHT), R.string.prefs_widget_right, WidgetPrefs.getWidgetRight(c, widgetId), 1);
                if (wide) {
                    data(key(R.string.PREFSKEY_WIDGET_TOP_RIGHT), R.string.prefs_widget_top_right, WidgetPrefs.getWidgetTopRight(c, widgetId), 0);
                    data(key(R.string.PREFSKEY_WIDGET_BOTTOM_RIGHT), R.string.prefs_widget_bottom_right, WidgetPrefs.getWidgetBottomRight(c, widgetId), 0);
                }
            }
            // The rows from here on are added for every widget type.
            edit(key(R.string.PREFSKEY_WIDGET_BG), R.string.prefs_widget_bg, String.valueOf(WidgetPrefs.getWidgetBg(c, widgetId)));
            edit(key(R.string.PREFSKEY_WIDGET_SCALE), R.string.prefs_widget_scale, String.valueOf(WidgetPrefs.getWidgetScale(c, widgetId)));
            add(new at_switch_prefs(c), key(R.string.PREFSKEY_WIDGET_PERCENT), R.string.prefs_widget_percent, WidgetPrefs.getWidgetPercent(c, widgetId));
            edit(separatedKey(R.string.PREFSKEY_WIDGET_SHORTCUT), R.string.prefs_widget_click, String.valueOf(WidgetPrefs.getWidgetShortcut(c, widgetId)));
            edit(separatedKey(R.string.PREFSKEY_WIDGET_LABEL_SHORTCUT), R.string.prefs_widget_label_click, String.valueOf(WidgetPrefs.getWidgetLabelShortcut(c, widgetId)));
        }

        private String key(int name) {
            // The id is appended with no separator: resource name N and widget 12 give "N12",
            // where separatedKey gives "N_12".
            return getString(name) + widgetId;
        }

        /** The key of the values that WidgetPrefs keys with "_" before the widget id. */
        private String separatedKey(int name) {
            return getString(name) + "_" + widgetId;
        }

        private static String color(int color) {
            // Eight hex digits keep the alpha, and a negative int prints in two's complement, so
            // 0xFFFF8800 gives "#FFFF8800", a form Color.parseColor reads back in
            // onPreferenceChange.
            return String.format("#%08X", color);
        }

        /** Adds a row showing the widget's current value. */
        private void add(Preference row, String key, int title, Object value) {
            // The widget's current value becomes the row's default value, and this fragment
            // handles every change to the row.
            row.setKey(key);
            row.setTitle(title);
            row.setDefaultValue(value);
            row.setOnPreferenceChangeListener(this);
            rows.addPreference(row);
        }

        private void edit(String key, int title, String value) {
            ProOnlyEditTextPreference row = new ProOnlyEditTextPreference(getActivity());
            row.setDialogTitle(title);
            add(row, key, title, value);
            // The summary is set after add so the row shows its text value; onPreferenceChange
            // refreshes it after each accepted edit.
            row.setSummary(value);
        }

        /** A data slot: none, then at_widget_list_prj's types; one-based slots store type + 1. */
        private void data(String key, int title, int value, int base) {
            // Entry i + 1 is the type at index i, stored as id + base. With base 1, "none" stores
            // "0" and type id 3 stores "4"; with base 0, "none" stores "-1" and id 3 stores "3".
            WidgetRegistry.WidgetInfo[] types = new at_widget_list_prj().getWidgets();
            String[] names = new String[types.length + 1];
            String[] values = new String[types.length + 1];
            names[0] = getString(R.string.prefs_widget_none);
            values[0] = String.valueOf(base - 1);
            for (int i = 0; i < types.length; i++) {
                names[i + 1] = getString(types[i].nameRes);
                values[i + 1] = String.valueOf(types[i].id + base);
            }
            ProOnlyListPreference row = new ProOnlyListPreference(getActivity());
            row.setEntries(names);
            row.setEntryValues(values);
            row.setDialogTitle(title);
            add(row, key, title, String.valueOf(value));
            // The "%s" summary makes the list row show the name of its selected entry.
            row.setSummary("%s");
        }

        @Override
        public boolean onPreferenceChange(Preference row, Object newValue) {
            Context c = getActivity();
            String key = row.getKey();
            // Edit and list rows deliver a String, while switches deliver a Boolean, which is cast
            // rather than parsed.
            String value = String.valueOf(newValue);
            // parseInt's NumberFormatException and the IllegalArgumentException from
            // Color.parseColor are both caught below. A parsed number is turned back into text, so
            // "012" is written as "12".
            try {
                // Each built key is compared in turn. A key that matches none writes nothing but
                // still leads to a redraw and a true result.
                if (key.equals(key(R.string.PREFSKEY_WIDGET_TEXT_COLOR)))
                    WidgetPrefs.setWidgetTextColor(c, widgetId, Color.parseColor(value));
                else if (key.equals(key(R.string.PREFSKEY_WIDGET_GRAPH_COLOR)))
                    WidgetPrefs.setWidgetGraphColor(c, widgetId, Color.parseColor(value));
                else if (key.equals(key(R.string.PREFSKEY_WIDGET_GRAPH2_COLOR)))
                    WidgetPrefs.setWidgetGraph2Color(c, widgetId, Color.parseColor(value));
                else if (key.equals(key(R.string.PREFSKEY_WIDGET_FONT_SIZE)))
                    WidgetPrefs.setWidgetFontSize(c, widgetId, String.valueOf(Integer.parseInt(value)));
                else if (key.equals(key(R.string.PREFSKEY_WIDGET_GAUGE)))
                    WidgetPrefs.setWidgetGauge(c, widgetId, value);
                else if (key.equals(separatedKey(R.string.PREFSKEY_WIDGET_LABEL_TEXT)))
                    WidgetPrefs.setWidgetLabelText(c, widgetId, value);
                else if (key.equals(key(R.string.PREFSKEY_WIDGET_TOP)))
                    WidgetPrefs.setWidgetTop(c, widgetId, value);
                else if (key.equals(key(R.string.PREFSKEY_WIDGET_BOTTOM)))
                    WidgetPrefs.setWidgetBottom(c, widgetId, value);
                else if (key.equals(key(R.string.PREFSKEY_WIDGET_TOP_RIGHT)))
                    WidgetPrefs.setWidgetTopRight(c, widgetId, value);
                else if (key.equals(key(R.string.PREFSKEY_WIDGET_BOTTOM_RIGHT)))
                    WidgetPrefs.setWidgetBottomRight(c, widgetId, value);
                else if (key.equals(key(R.string.PREFSKEY_WIDGET_CENTER)))
                    WidgetPrefs.setWidgetCenter(c, widgetId, value);
                else if (key.equals(key(R.string.PREFSKEY_WIDGET_LEFT)))
                    WidgetPrefs.setWidgetLeft(c, widgetId, value);
                else if (key.equals(key(R.string.PREFSKEY_WIDGET_RIGHT)))
                    WidgetPrefs.setWidgetRight(c, widgetId, value);
                else if (key.equals(key(R.string.PREFSKEY_WIDGET_GFX_LEGEND)))
                    WidgetPrefs.setWidgetGfxLegend(c, widgetId, (Boolean) newValue);
                else if (key.equals(key(R.string.PREFSKEY_WIDGET_BG)))
                    WidgetPrefs.setWidgetBg(c, widgetId, Integer.parseInt(value));
                else if (key.equals(key(R.string.PREFSKEY_WIDGET_SCALE)))
                    WidgetPrefs.setWidgetScale(c, widgetId, String.valueOf(Integer.parseInt(value)));
                else if (key.equals(key(R.string.PREFSKEY_WIDGET_PERCENT)))
                    WidgetPrefs.setWidgetPercent(c, widgetId, (Boolean) newValue);
                else if (key.equals(separatedKey(R.string.PREFSKEY_WIDGET_SHORTCUT)))
                    WidgetPrefs.setWidgetShortcut(c, widgetId, Integer.parseInt(value));
                else if (key.equals(separatedKey(R.string.PREFSKEY_WIDGET_LABEL_SHORTCUT)))
                    WidgetPrefs.setWidgetLabelShortcut(c, widgetId, Integer.parseInt(value));
            } catch (IllegalArgumentException e) {
                // not a colour or a number: nothing is written
                return false;
            }
            // Edit rows show their text as the summary, so it is updated once the write succeeds;
            // list rows follow their "%s" summary.
            if (row instanceof EditTextPreference)
                row.setSummary(value);
            // Redrawn after the write so the widget picks up the new value.
            at_widget_base.updateWidget(c, widgetId);
            // True lets the row keep the new value; returning false in the catch leaves the old
            // one.
            return true;
        }
    }
}
