/*
 * An Android activity that shows a list of available shortcuts and returns a launcher shortcut
 * Intent to its caller, plus static helpers that other code uses to look up shortcuts, map icon
 * resources, build launch intents and post notifications. The shared static arrays allShortcuts
 * and visibleShortcuts are filled lazily by loadShortcuts, which onCreate runs on a BackgroundTask
 * before building the list UI. A tap in the list either finishes at once with a shortcut result or
 * starts a profile or app picker for a result, and onActivityResult then builds the shortcut from
 * the picked data. The theme dropdown and color picker change themeIndex and iconTheme, which
 * decide which icon each result carries.
 */
package ccc71.at.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ccc71.at.AppBaseActivity;
import ccc71.at.at_application;
import ccc71.at.at_shortcuts_prj;
import ccc71.at.prefs.UiPrefs;
import ccc71.at.prefs.at_settings;
import ccc71.at.services.at_force_stop_service;
import ccc71.base3.NavBarAdapter;
import ccc71.cpu.ShellRunner;
import ccc71.cpu.CpuFrequencies;
import ccc71.cpu.CpuTuner;
import ccc71.cpu.GovernorTuner;
import ccc71.cpu.GpuScript;
import ccc71.cpu.KernelMemoryInfo;
import ccc71.cpu.LowMemoryKiller;
import ccc71.cpu.MpDecisionConfig;
import ccc71.colorpicker.ColorPickerDialog;
import ccc71.pmw2.R;
import app.billing.HueIcons;
import app.billing.AppUtils;
import ccc71.utils.android.BackgroundTask;
import ccc71.utils.widgets.ccc71_drop_down;

import java.util.ArrayList;

/**
 * Listens to list taps, the theme dropdown and the color button, and hands the built shortcut back
 * through setResult.
 */
public class at_create_shortcut extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, ccc71_drop_down.OnItemSelectedListener {

    /**
     * Request codes for startActivityForResult, matched again in onActivityResult; the three app
     * codes map to shortcut ids 76, 85 and 84 in that order.
     */
    private final int requestProfile = 10;
    private final int requestAppOne = 11;
    private final int requestAppTwo = 12;
    private final int requestAppThree = 13;
    /**
     * Read from the "ccc71.shortcut.no.input" extra and passed negated to every NavBarAdapter this
     * activity builds.
     */
    private boolean noInput = false;
    /**
     * When true, the theme dropdown and color button are shown, and onDestroy stores or clears the
     * chosen icon color.
     */
    private boolean themed = true;
    /**
     * Color used to tint icons; loaded from UiPrefs or set to the accent color, then changed by
     * the color picker.
     */
    private int iconTheme;
    /**
     * Set when the activity was started with the "ccc71.at.get.notif.shortcut" action.
     */
    private boolean notifShortcut = false;
    private ListView shortcutList;
    /**
     * Icon style used for results, matching the switch comments: 0 themed, 1 alternate, 2 default,
     * 3 themed icon tinted with iconTheme, 4 default icon tinted.
     */
    private int themeIndex;
    private ImageView themeIcon;
    /**
     * An empty array marks "not loaded yet"; findShortcut, loadShortcuts and the icon helpers fill
     * it from at_shortcuts_prj on first use.
     */
    public static ShortcutItem[] allShortcuts = new ShortcutItem[0];
    /**
     * Filtered subset of allShortcuts shown in the list; stays null until loadShortcuts has run.
     */
    public static ShortcutItem[] visibleShortcuts = null;
    /**
     * Left at -1 for none; any other value is copied into every Intent from buildLaunchIntent.
     */
    public static int currentWidgetId = -1;

    /**
     * One shortcut entry; the public fields are read by NavBarAdapter and by the icon helpers
     * below.
     */
    public final static class ShortcutItem {

        public boolean separator; //separator or not
        public int id;
        Class<?> activityClass;
        public int iconDefault;
        String extraKey;
        /**
         * The constructor always sets this to -1, and while it stays -1 buildLaunchIntent uses
         * extraKey as the Intent action instead of as an extra key.
         */
        int extraValue;
        /**
         * A value of -1 hides the entry outright; otherwise loadShortcuts tests single bits of it
         * against device capabilities.
         */
        public int flags;
        int labelRes;
        int summaryRes;
        public int iconThemed;
        public int iconAlternate;
        /**
         * Filled from labelRes and summaryRes by loadShortcuts, so these stay null until it has
         * run.
         */
        public String label;
        public String summary;
        public boolean checked = false;

        /**
         * The parameter order puts summaryRes before labelRes, the reverse of the field order.
         */
        public ShortcutItem(boolean separator, int id,
                            Class<?> activityClass, int iconDefault, String extraKey,
                            int flags, int summaryRes, int labelRes, int iconThemed, int iconAlternate) {
            this.separator = separator;
            this.id = id;
            this.activityClass = activityClass;
            this.iconDefault = iconDefault;
            this.extraKey = extraKey;
            this.extraValue = -1;
            this.flags = flags;

            this.labelRes = labelRes;
            this.summaryRes = summaryRes;

            this.iconThemed = iconThemed;
            this.iconAlternate = iconAlternate;
        }

    }

    /**
     * Lazily loads allShortcuts, then does a linear search by id; an id that is not found falls
     * back to the first entry, or to the second when the first has no default icon. Example: id
     * 999 is absent and allShortcuts[0].iconDefault is 0, so allShortcuts[1] is returned. The
     * fallback indexes allShortcuts[0], so an empty at_shortcuts_prj list throws
     * ArrayIndexOutOfBoundsException here.
     */
    public static ShortcutItem findShortcut(int id) {
        if (allShortcuts.length == 0)
            allShortcuts = (new at_shortcuts_prj()).shortcuts;

        for (ShortcutItem shortcutItem : allShortcuts) {
            if (shortcutItem.id == id)
                return shortcutItem;
        }
        if (allShortcuts[0].iconDefault == 0 && allShortcuts.length > 1)
            return allShortcuts[1];
        return allShortcuts[0];
    }

    /**
     * Builds visibleShortcuts only when the first label is still null or visibleShortcuts is null,
     * so after one full pass the filtered list is cached and later capability changes are not seen
     * while both stay set.
     */
    public static void loadShortcuts(Context context) {
        if (allShortcuts.length == 0)
            allShortcuts = (new at_shortcuts_prj()).shortcuts;
        if (allShortcuts.length != 0 && (allShortcuts[0].label == null || visibleShortcuts == null)) {
            ArrayList<ShortcutItem> shortcuts = new ArrayList<ShortcutItem>(allShortcuts.length);

            for (ShortcutItem shortcutItem : allShortcuts) {
                // Labels and summaries are resolved for every entry, hidden ones included, so
                // entries that findShortcut returns also carry text.
                if (shortcutItem.labelRes != 0)
                    shortcutItem.label = context.getString(shortcutItem.labelRes);
                if (shortcutItem.summaryRes != 0)
                    shortcutItem.summary = context.getString(shortcutItem.summaryRes);
                int flags = shortcutItem.flags;
                // This check must come first: -1 has every bit set and would otherwise be judged
                // by each bit test below.
                if (flags == -1)
                    continue;
                if ((flags & 1) == 1 && !ShellRunner.suAvailable)
                    continue;
                // With both 0x200 and 0x800 set, the entry is dropped only on Android N and later
                // when su is unavailable and the force-stop service is disabled. Example: flags
                // 0xa00 on API 23 passes this test whatever the su state.
                if ((flags & 0xa00) == 0xa00) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                            !ShellRunner.suAvailable &&
                            !at_force_stop_service.isEnabled(context))
                        continue;
                } else {
                    // With only one of the two bits set, 0x200 needs su on N and later, and 0x800
                    // needs su or the enabled force-stop service on any version.
                    if ((flags & 0x200) == 0x200 &&
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                            !ShellRunner.suAvailable)
                        continue;
                    if ((flags & 0x800) == 0x800 &&
                            !ShellRunner.suAvailable &&
                            !at_force_stop_service.isEnabled(context))
                        continue;
                }
                if ((flags & 0x400) == 0x400 &&
                        !new LowMemoryKiller(context).checkAvailable())
                    continue;
                // Entries with this bit stay in allShortcuts, so findShortcut and
                // createShortcutIntent still reach them. The CpuFrequencies refresh only happens
                // when every earlier test has passed.
                if ((flags & 0x10) == 0x10) {
                    // these shortcuts are never listed
                    CpuFrequencies.refresh();
                    continue;
                }
                // Bits 8, 0x20, 0x40, 4 and 2 each drop the entry when its matching CpuTuner,
                // GovernorTuner, MpDecisionConfig or GpuScript capability check returns false.
                if ((flags & 8) == 8 &&
                        !GovernorTuner.hasOnDemand())
                    continue;
                if ((flags & 0x20) == 0x20 &&
                        !MpDecisionConfig.isSupported())
                    continue;
                if ((flags & 0x40) == 0x40 &&
                        !GpuScript.isEnabled())
                    continue;
                // The KernelMemoryInfo object is built only for its constructor and then
                // discarded.
                if ((flags & 0x100) == 0x100) {
                    // these shortcuts are never listed
                    new KernelMemoryInfo();
                    continue;
                }
                if ((flags & 4) == 4 &&
                        !CpuTuner.hasTimeInState())
                    continue;
                if ((flags & 2) == 2 &&
                        !CpuTuner.hasVoltageTable(context))
                    continue;
                // Entries with an activity class are kept only when the PackageManager returns an
                // icon for that activity; NameNotFoundException drops the entry. Entries without a
                // class skip this test.
                PackageManager pm = context.getPackageManager();
                try {
                    if (shortcutItem.activityClass != null &&
                            pm.getActivityIcon(new Intent(context, shortcutItem.activityClass)) == null)
                        continue;
                } catch (PackageManager.NameNotFoundException e) {
                    continue;
                }

                shortcuts.add(shortcutItem);
            }

            //remove any extra separators
            int size = shortcuts.size();
            // Of each run of adjacent separators only the last is kept; a leading or trailing
            // separator stays. Example: [S, S, A, S] removes index 0, steps i back to re-test the
            // new index 0 (S followed by A, kept), and ends as [S, A, S].
            for (int i = 0; i < size; i++) {
                ShortcutItem item = shortcuts.get(i);
                if (item.separator && i != size - 1) {
                    //test next item
                    ShortcutItem next = shortcuts.get(i + 1);
                    if (next.separator) {
                        shortcuts.remove(i);
                        // The removal shifts the next item into index i, so i and size are both
                        // reduced to test that item and keep the bound valid.
                        i--;
                        size--;
                    }
                }
            }

            // The result is a fresh array, so the NavBarAdapter instances built later keep
            // whichever array was current when they were created.
            visibleShortcuts = new ShortcutItem[shortcuts.size()];
            shortcuts.toArray(visibleShortcuts);
        }
    }

    /**
     * Fallback icon rows for resources not found in allShortcuts: column 0 is the default icon,
     * column 1 the dark-theme icon and column 2 the light-theme icon.
     */
    private static int[][] iconTable = {
            {
                    R.drawable.shortcut_zip,
                    R.drawable.collections_collection_zip,
                    R.drawable.collections_collection_zip_light
            },
            {R.drawable.sms,
                    R.drawable.ic_action_chat,
                    R.drawable.ic_action_chat_light
            },
            {
                    R.drawable.backup,
                    R.drawable.ic_backup,
                    R.drawable.ic_backup_light
            },
            {
                    R.drawable.restore,
                    R.drawable.ic_backup,
                    R.drawable.ic_backup_light
            },
            {
                    R.drawable.shortcut_cleaner,
                    R.drawable.ic_action_recycle,
                    R.drawable.ic_action_recycle_light
            },
            {
                    R.drawable.exclude_active,
                    R.drawable.navigation_cancel,
                    R.drawable.navigation_cancel_light
            },
            {
                    R.drawable.move,
                    R.drawable.ic_action_full_screen,
                    R.drawable.ic_action_full_screen_light
            },
            {
                    R.drawable.icon,
                    R.drawable.holo_app,
                    R.drawable.holo_app_light
            },
            {
                    R.drawable.empty,
                    R.drawable.empty,
                    R.drawable.empty
            },
            {
                    R.drawable.mark,
                    R.drawable.ic_action_edit,
                    R.drawable.ic_action_edit_light
            },
            {
                    R.drawable.clear,
                    R.drawable.ic_backup,
                    R.drawable.ic_backup_light
            },
            {
                    R.drawable.share,
                    R.drawable.ic_action_share_black,
                    R.drawable.ic_action_share_light
            },
            {
                    R.drawable.widget_label_clear,
                    R.drawable.widget_label_clear,
                    R.drawable.widget_label_clear
            },
    };

    /**
     * Matches iDefault against each entry's default or alternate icon and returns its themed icon,
     * then tries column 0 of iconTable and returns column 1; with no match it returns holo_app.
     * The loadShortcuts call is what fills allShortcuts before the search.
     */
    public static int getShortcutIcon(Context context, int iDefault) {
        loadShortcuts(context);

        for (ShortcutItem item : allShortcuts) {
            if (item.iconDefault == iDefault || item.iconAlternate == iDefault) {
                return item.iconThemed;
            }
        }
        for (int[] aIconTable : iconTable) {
            if (aIconTable[0] == iDefault) {
                return aIconTable[1];
            }
        }
        return R.drawable.holo_app;
    }

    /**
     * Unlike getShortcutIcon, this matches only iconDefault, and under a light theme returns the
     * alternate icon or column 2 of iconTable.
     */
    public static int getThemedShortcutIcon(Context context, int iDefault) {
        boolean lightTheme = at_application.isLightTheme();

        loadShortcuts(context);

        for (ShortcutItem item : allShortcuts) {
            if (item.iconDefault == iDefault) {
                if (lightTheme)
                    return item.iconAlternate;
                else
                    return item.iconThemed;
            }
        }
        for (int[] aIconTable : iconTable) {
            if (aIconTable[0] == iDefault) {
                if (lightTheme)
                    return aIconTable[2];
                else
                    return aIconTable[1];
            }
        }
        if (lightTheme)
            return R.drawable.holo_app_light;
        else
            return R.drawable.holo_app;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The action is read before super.onCreate; only the "ccc71.at.get.notif.shortcut" action
        // sets notifShortcut.
        String action = getIntent().getAction();
        super.onCreate(savedInstanceState);

        if ("ccc71.at.get.notif.shortcut".equals(action)) {
            notifShortcut = true;
        }
        // On Lollipop and later a notification-shortcut request gets no dropdown; below Lollipop
        // theming stays on, and the "no.theming" extra can still switch it off.
        themed = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !notifShortcut;

        if (getIntent().getBooleanExtra("ccc71.at.get.shortcut.no.theming", false)) {
            themed = false;
        }

        // The dialog theme has to be set before setContentView so the loading view uses it.
        setTheme(AppUtils.getDialogTheme());
        setContentView(R.layout.at_loading);
        TextView textView = (TextView) findViewById(R.id.progress_indicator_text);
        textView.setText(R.string.text_loading);

        Intent localIntent = getIntent();
        if (localIntent != null) {
            noInput = localIntent.getBooleanExtra("ccc71.shortcut.no.input", false);
        }

        // Loading and preference reads run in doInBackground; onPostExecute then builds the list,
        // dropdown and button on the UI thread and replaces the loading view.
        new BackgroundTask() {

            // Local copy of the static list taken once loading ends, so this UI uses one
            // consistent array.
            private ShortcutItem[] visibleShortcuts;

            @Override
            protected Object doInBackground(Object[] params) {
                loadShortcuts(at_create_shortcut.this);
                visibleShortcuts = at_create_shortcut.visibleShortcuts;
                Context context = getApplicationContext();
                // With theming on, a stored "shortcut.icon.theme" color wins over the accent
                // color.
                if (themed)
                    iconTheme = UiPrefs.getInt(context, "shortcut.icon.theme", at_application.getAccentColor());
                else
                    iconTheme = at_application.getAccentColor();
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                Context context = getApplicationContext();

                LinearLayout layoutVert = new LinearLayout(context);
                layoutVert.setOrientation(LinearLayout.VERTICAL);

                shortcutList = new ListView(context);
                // With theming, the list gets weight 1 so the dropdown row under it keeps its
                // space.
                if (themed)
                    layoutVert.addView(shortcutList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                else
                    layoutVert.addView(shortcutList);

                //add layout to hold the theme dropdown and button
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layoutVert.addView(layout);

                //theme selection
                if (themed) {
                    //create theme dropdown
                    ccc71_drop_down sel_theme = new ccc71_drop_down(context);
                    if (notifShortcut)
                        sel_theme.setEntries(R.array.notif_shortcut_theme_entries);
                    else
                        sel_theme.setEntries(R.array.shortcut_theme_entries);

                    /* Default is colored icons */
                    themeIndex = 2;
                    // Index 2 is selected first, so the default icons are used until the user
                    // picks another entry.
                    sel_theme.setSelected(themeIndex);
                    sel_theme.setOnItemSelectedListener(at_create_shortcut.this);
                    layout.addView(sel_theme, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

                    //create the theme button
                    themeIcon = new ImageView(context);
                    themeIcon.setImageDrawable(HueIcons.tintDrawable(context, at_application.isLightTheme() ? R.drawable.ic_action_edit_light : R.drawable.ic_action_edit, iconTheme));
                    /* Show the theme button */
                    if (at_application.useColoredIcons())
                        themeIcon.setVisibility(View.VISIBLE);
                    else
                        themeIcon.setVisibility(View.GONE);
                    themeIcon.setOnClickListener(at_create_shortcut.this);
                    //add to dialog layout
                    layout.addView(themeIcon, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                } else {
                    //no dropdown, let the app theme deal with the icons
                    if (at_application.useThemedIcons()) {
                        /* Themed icons */
                        themeIndex = at_application.isLightTheme() ? 1 : 0;
                    } else if (!notifShortcut && at_application.useColoredIcons()) {
                        /* Colored existing icons */
                        themeIndex = 4;
                    } else {
                        /* Colored icons */
                        themeIndex = 2;
                    }
                }

                // Only a positive resource id from the "ccc71.at.title" extra replaces the default
                // title.
                int newTitle = getIntent().getIntExtra("ccc71.at.title", -1);
                if (newTitle > 0) {
                    setTitle(newTitle);
                } else {
                    setTitle(R.string.text_select_shortcut);
                }
                setContentView(layoutVert);

                //now set the adapter
                int currentMode = getIntent().getIntExtra("ccc71.shortcut.ID", -1);
                shortcutList.setAdapter(
                        new NavBarAdapter(at_create_shortcut.this, visibleShortcuts,
                                currentMode, !noInput, themeIndex, iconTheme));

                // curr is the row of the listed shortcuts with the incoming shortcut id; it stays
                // 0 when no id matches.
                int curr = 0, c = 0;
                // The search walks the same visibleShortcuts array given to the adapter, so c
                // counts list rows.
                for (ShortcutItem item : visibleShortcuts) {
                    if (item.id == currentMode) {
                        curr = c;
                        break;
                    }
                    ++c;
                }
                shortcutList.setSelection(curr);
                shortcutList.setOnItemClickListener(at_create_shortcut.this);
            }

        }.execute2(new Void[0]);
    }

    /**
     * A color equal to the accent color is removed from the stored preferences instead of saved,
     * so later reads fall back to whatever the accent color then is.
     */
    @Override
    protected void onDestroy() {
        Context context = getApplicationContext();
        if (themed) {
            if (this.iconTheme != at_application.getAccentColor()) {
                UiPrefs.saveInt(context, "shortcut.icon.theme", this.iconTheme);
            } else {
                at_settings.load(context);
                SharedPreferences.Editor ed = at_settings.prefs.edit();
                ed.remove("shortcut.icon.theme");
                at_settings.commit(ed);
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Context context = getApplicationContext();
        // A cancelled or empty result leaves the activity open on its list.
        if (resultCode != RESULT_CANCELED && data != null) {
            if (requestCode == requestProfile) {
                /* Profile was used */
                ShortcutItem item = findShortcut(75);

                Intent intent = buildLaunchIntent(context, item);
                intent.putExtra("ccc71.at.profile.id", data.getLongExtra("ccc71.at.profile.id", -1));

                Intent shortcutIntent = new Intent();
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
                String shortcutName = data.getStringExtra("ccc71.at.profile.name");
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
                shortcutIntent.putExtra("ccc71.shortcut.ID", item.id);

                shortcutIntent.putExtra("ccc71.shortcut.data", data.getLongExtra("ccc71.at.profile.id", -1));

                // Set the icon
                switch (themeIndex) {
                    case 0: //Themed
                        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                                Intent.ShortcutIconResource.fromContext(context, item.iconThemed));
                        break;
                    case 1: //Themed - Alt
                        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                                Intent.ShortcutIconResource.fromContext(context, item.iconAlternate));
                        break;
                    case 3: //Colored from dialog drop down
                        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, HueIcons.tintDrawable(context, item.iconThemed, iconTheme).getBitmap());
                        break;
                    case 4: //Colored from existing icons
                        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, HueIcons.getHueDrawable(context, item.iconDefault).getBitmap());
                        break;
                    default: //Default to colored
                        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                                Intent.ShortcutIconResource.fromContext(context, item.iconDefault));
                }

                setResult(RESULT_OK, shortcutIntent);

                finish();
            } else if (requestCode == requestAppOne || requestCode == requestAppTwo || requestCode == requestAppThree) {
                /* App was selected */
                ShortcutItem item = findShortcut(requestCode == requestAppOne ? 76 :
                        (requestCode == requestAppTwo ? 85 : 84));

                Intent intent = buildLaunchIntent(context, item);
                intent.putExtra("ccc71.at.packagename", data.getStringExtra("ccc71.at.packagename"));

                Intent shortcutIntent = new Intent();
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, data.getStringExtra("ccc71.at.app.name"));
                shortcutIntent.putExtra("ccc71.shortcut.ID", item.id);

                shortcutIntent.putExtra("ccc71.shortcut.data", data.getStringExtra("ccc71.at.packagename"));

                // Draw the shortcut icon over the app icon
                byte[] ico = data.getByteArrayExtra("ccc71.at.icon");
                if (ico != null) {
                    Bitmap b = BitmapFactory.decodeByteArray(ico, 0, ico.length);

                    // BitmapFactory output may be immutable and Canvas needs a mutable bitmap, so
                    // a mutable copy is drawn on and the decoded one recycled.
                    Bitmap icon = b.copy(b.getConfig(), true);

                    b.recycle();

                    Canvas c = new Canvas(icon);
                    Drawable d = null;
                    switch (themeIndex) {
                        case 0: //Themed
                            d = HueIcons.loadDrawable(context, item.iconThemed);
                            break;
                        case 1: //themed Alt
                            d = HueIcons.loadDrawable(context, item.iconAlternate);
                            break;
                        case 3: //colored from drop down
                            d = HueIcons.tintDrawable(context, item.iconThemed, iconTheme);
                            break;
                        case 4: //colored from existing icons
                            d = HueIcons.getTintedDrawableWithColor(context, item.iconDefault, iconTheme);
                            break;
                        default: //Default is colored
                            d = HueIcons.loadDrawable(context, item.iconDefault);
                    }
                    if (d != null) {
                        //draw into the bottom-right quarter
                        d.setBounds(icon.getWidth() >> 1, icon.getHeight() >> 1, icon.getWidth(), icon.getHeight());
                        d.draw(c);
                    }

                    shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
                } else {
                    // This path ignores themeIndex and uses only the app-wide colored-icons
                    // setting.
                    if (at_application.useColoredIcons()) {
                        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, HueIcons.getHueDrawable(context, item.iconDefault).getBitmap());
                    } else {
                        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                                Intent.ShortcutIconResource.fromContext(context, item.iconDefault));
                    }
                }

                setResult(RESULT_OK, shortcutIntent);

                finish();
            }
        }
    }

    /**
     * Opens the shortcut with id 2; any exception from startActivity is swallowed.
     */
    public static void startMainActivity(Context context) {
        try {
            context.startActivity(createShortcutIntent(context, 2));
        } catch (Exception e) {
            //force close
        }
    }

    /**
     * setFlags replaces every flag buildLaunchIntent set, including any flags that depended on the
     * context being an Activity.
     */
    @SuppressLint("InlinedApi")
    public static void launchShortcut(Context context, int data) {
        try {
            Intent intent = createShortcutIntent(context, data);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(intent);
        } catch (Exception e) {
            //force close
        }
    }

    /**
     * Because findShortcut falls back to the first listed entry, an unknown id still yields a
     * launch Intent.
     */
    public static Intent createShortcutIntent(Context context, int id) {
        return buildLaunchIntent(context, findShortcut(id));
    }

    @SuppressLint("InlinedApi")
    private static Intent buildLaunchIntent(Context context, ShortcutItem item) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (item != null && item.activityClass != null) {
            intent.setClass(context, item.activityClass);
            if (item.extraValue != -1)
                intent.putExtra(item.extraKey, item.extraValue);
            else if (item.extraKey != null)
                intent.setAction(item.extraKey);
            if (!Activity.class.isInstance(context))
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
            else
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            // A null item, or one with no activity class, launches AppBaseActivity.
            intent.setClass(context, AppBaseActivity.class);
        }
        if (currentWidgetId != -1)
            intent.putExtra("ccc71.at.current_widget_id", currentWidgetId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @SuppressWarnings("deprecation")
    public static android.app.Notification buildNotification(Context context, String summary, String message, int icon, int id, int priority) {
        boolean ongoing = false;
        if (icon < 0) {
            ongoing = true;
            icon = -icon;
        }
        if (icon == 0)
            icon = R.drawable.widget_label_clear;

        int onColor = at_application.getAccentColor();
        // On dark themes this clears the low 7 bits of each RGB channel and keeps alpha. Example:
        // 0xFF3399CC becomes 0xFF008080.
        if (!at_application.isLightTheme())
            onColor &= ~0x7f7f7f;

        NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
        nb.setAutoCancel(false);
        // Every notification is built ongoing and not auto-cancelled; the local ongoing flag only
        // picks priority, icons and timestamp.
        nb.setOngoing(true);

        // On API 16+ an ongoing notification always gets PRIORITY_MIN here, whatever priority the caller
        // passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && ongoing)
            nb.setPriority(NotificationCompat.PRIORITY_MIN);
        else
            nb.setPriority(priority);

        // Below API 16 an ongoing notification shows widget_label_clear, and the requested icon is
        // loaded as a bitmap into the large icon further down instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && ongoing) {
            nb = nb.setSmallIcon(R.drawable.widget_label_clear).setContentText(message).setContentTitle(summary);
        } else {
            nb = nb.setSmallIcon(icon).setContentText(message).setContentTitle(summary);
        }

        nb.setColor(onColor);
        nb.setContentIntent(PendingIntent.getActivity(context, 1, createShortcutIntent(context, id), PendingIntent.FLAG_IMMUTABLE));
        nb = nb.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        // Below API 16 an ongoing notification loads the requested icon as its large icon; the
        // cast assumes that resource yields a BitmapDrawable.
        if (ongoing) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                Drawable drawable = HueIcons.loadDrawable(context, icon);
                if (drawable != null)
                    nb.setLargeIcon(((BitmapDrawable) drawable).getBitmap());
            }
        } else {
            // Non-ongoing notifications get the current time and no large icon.
            nb.setWhen(System.currentTimeMillis());
            nb.setLargeIcon(null);
        }

        // A when of 0 for ongoing notifications, after the time was set only in the non-ongoing
        // branch.
        if (ongoing)
            nb.setWhen(0L);

        return nb.build();
    }

    /**
     * hid is the value that showNotification returned.
     */
    public static void cancelNotification(Context context, int hid) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(hid);
    }

    /**
     * The notification id is message.hashCode(), so posting the same message text replaces the
     * earlier notification, and message must not be null.
     */
    public static int showNotification(Context context, String summary, String message, int icon, int id, int priority) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(message.hashCode(), buildNotification(context, summary, message, icon, id, priority));

        return message.hashCode();
    }

    @Override
    public final void onItemSelected(ccc71_drop_down view, int itemSelected) {
        themeIndex = itemSelected;

        if (themeIndex >= 3)
            themeIcon.setVisibility(View.VISIBLE);
        else
            themeIcon.setVisibility(View.GONE);

        shortcutList.setAdapter(new NavBarAdapter(at_create_shortcut.this,
                visibleShortcuts, getIntent().getIntExtra("ccc71.shortcut.ID", -1),
                !noInput, themeIndex, iconTheme));
    }

    @Override
    public void onClick(View v) {
        // A chosen color updates iconTheme, the button tint and the list; onDestroy later decides
        // whether it is stored.
        ColorPickerDialog cpd = new ColorPickerDialog(this, new ColorPickerDialog.OnColorChangedListener() {

            @Override
            public final void onColorChanged(int i) {
                iconTheme = i;
                themeIcon.setImageDrawable(HueIcons.tintDrawable(at_create_shortcut.this, at_application.isLightTheme() ? R.drawable.ic_action_edit_light : R.drawable.ic_action_edit, iconTheme));
                shortcutList.setAdapter(new NavBarAdapter(at_create_shortcut.this, visibleShortcuts, getIntent().getIntExtra("ccc71.shortcut.ID", -1),
                        !noInput, themeIndex, iconTheme));
            }
        }, iconTheme);
        cpd.show();
        /* Default to using the app's default color */
        cpd.setMiddleColor(R.string.prefs_screen_theme, at_application.getAccentColor());
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The row id, not the position, indexes the adapter's items, so this relies on
        // NavBarAdapter returning the array index as the row id.
        ShortcutItem lastClicked = ((NavBarAdapter) adapterView.getAdapter()).items[(int) id];

        // Ids 75, 76, 85 and 84 need more input first and finish later in onActivityResult;
        // entries with id -1 do nothing when tapped.
        if (lastClicked.id == 75) {
            Intent i = new Intent(this, SimpleActivity.class);
            i.setAction("ccc71.at.profile.app");
            startActivityForResult(i, requestProfile);
        } else if (lastClicked.id == 76) {
            Intent i = new Intent(this, AppPickerActivity.class);
            i.putExtra("ccc71.at.multi.select", true);
            i.putExtra("ccc71.at.exclude.self", true);
            startActivityForResult(i, requestAppOne);
        } else if (lastClicked.id == 85) {
            Intent i = new Intent(this, AppPickerActivity.class);
            i.putExtra("ccc71.at.multi.select", true);
            i.putExtra("ccc71.at.exclude.self", true);
            startActivityForResult(i, requestAppTwo);
        } else if (lastClicked.id == 84) {
            Intent i = new Intent(this, AppPickerActivity.class);
            i.putExtra("ccc71.at.multi.select", true);
            i.putExtra("ccc71.at.exclude.self", true);
            startActivityForResult(i, requestAppThree);
        } else if (lastClicked.id != -1) {
            Intent intent = buildLaunchIntent(getApplicationContext(), lastClicked);
            Intent shortcutIntent = new Intent();
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            // The summary, not the label, becomes the shortcut name.
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, lastClicked.summary);
            shortcutIntent.putExtra("ccc71.shortcut.ID", lastClicked.id);

            // Any themeIndex above 4 reaches the default case and the result carries no icon.
            switch (themeIndex) {
                case 0: //Themed
                    shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, lastClicked.iconThemed));
                    break;
                case 1: //Themed 2
                    shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, lastClicked.iconAlternate));
                    break;
                case 2: //Default (colored)
                    shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, lastClicked.iconDefault));
                    break;
                case 3: //Colored from hue drop down
                    shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, HueIcons.tintDrawable(getApplicationContext(), lastClicked.iconThemed, iconTheme).getBitmap());
                    break;
                case 4: //Colored from existing icons
                    shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, HueIcons.getTintedDrawableWithColor(getApplicationContext(), lastClicked.iconDefault, iconTheme).getBitmap());
                    break;

                default: //No icon
                    break;
            }
            setResult(RESULT_OK, shortcutIntent);
            finish();
        }
    }

}
