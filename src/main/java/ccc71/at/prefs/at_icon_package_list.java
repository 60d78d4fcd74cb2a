/*
 * Lets the user choose among installed icon-pack packages and keep a list of activated ones, saved
 * through AppPrefs. On each resume a background task reloads the saved entries. It drops any entry
 * whose prefix does not fit this app or whose package is gone, and collects the matching installed
 * packages sorted by label. onPostExecute then swaps both lists in and rebuilds the two tables.
 * Every row carries its index into packages as a tag, and the click listeners, buildRow and
 * onActivityResult all read that index. packages must therefore stay unchanged between rebuilds.
 * Tapping a row in the full table appends the pack to the activated table, and tapping an
 * activated row removes it.
 */
package ccc71.at.prefs;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import ccc71.at.activities.at_create_shortcut;
import ccc71.at.at_application;
import ccc71.at.services.at_service;
import ccc71.base3.BaseActivity;
import ccc71.base3.ThemeUtils;
import ccc71.notify.NotificationUpdater;
import ccc71.pmw2.R;
import app.billing.AppUtils;
import ccc71.utils.android.BackgroundTask;
import ccc71.utils.widgets.ccc71_text_view;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class at_icon_package_list extends BaseActivity {

    /**
     * Full table of matching packs and table of activated ones; both are looked up and cleared in
     * onPostExecute, so they are null until the first background load completes.
     */
    private TableLayout packageTable;
    private TableLayout activatedTable;

    /**
     * Installed packs sorted by label; row tags, request codes and listeners index into this list,
     * so it is replaced as a whole in onPostExecute rather than edited.
     */
    private ArrayList<IconPackage> packages = new ArrayList<IconPackage>();

    /**
     * Activated entries; every add, remove or shortcut change is written straight back with
     * AppPrefs.saveIconPacks.
     */
    private ArrayList<AppPrefs.IconPackEntry> activatedPrefs = new ArrayList<AppPrefs.IconPackEntry>();

    /**
     * Multiplies the fixed dp sizes used in buildRow into pixels.
     */
    private float density;
    private int iconSize;

    /**
     * Row last touched, kept so its highlight can be cleared when another row is touched.
     */
    private View selectedRow;

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public final boolean onTouch(View view, MotionEvent event) {
            // Moves the highlight to the touched row; returning false leaves the event unconsumed
            // so the row's click listener still fires.
            if (selectedRow != null && selectedRow != view) {
                selectedRow.setBackgroundColor(Color.TRANSPARENT);
            }
            selectedRow = view;
            selectedRow.setBackgroundColor(0x40FFFFFF);
            return false;
        }
    };

    private View.OnClickListener addListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            // Index into packages, set as the row tag in buildRow.
            final int id = (Integer) view.getTag();
            // Drops the touch highlight, since this row stays in the full table.
            view.setBackgroundColor(Color.TRANSPARENT);
            // Guards against a tag beyond the current list.
            if (packages.size() > id) {
                String pack_name = packages.get(id).packageName;
                // Duplicate adds are ignored, so a package appears at most once in activatedPrefs
                // and the activated table.
                if (containsPackage(activatedPrefs, pack_name) == false) {
                    AppPrefs.IconPackEntry iconPackEntry = new AppPrefs.IconPackEntry();
                    iconPackEntry.packageName = pack_name;
                    activatedPrefs.add(iconPackEntry);
                    AppPrefs.saveIconPacks(at_icon_package_list.this, activatedPrefs);
                    PackageManager pm = getPackageManager();
                    // Scaling is applied to this one row because the table-wide applyScaling in
                    // onPostExecute has already run.
                    View row = buildRow(pm, id, true);
                    ThemeUtils.applyScaling(at_icon_package_list.this, (ViewGroup) row);
                    activatedTable.addView(row);
                }
            }
        }
    };
    private View.OnClickListener removeListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            // The row leaves the view first; the saved list is rewritten only when an entry with
            // that name was found and removed.
            activatedTable.removeView(view);
            IconPackage pack = packages.get((Integer) view.getTag());
            if (removePackage(activatedPrefs, pack.packageName)) {
                AppPrefs.saveIconPacks(at_icon_package_list.this, activatedPrefs);
            }
        }
    };

    private View.OnClickListener proListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            // Tag is the index-and-entry array set on the shortcut button in buildRow; the click
            // only shows the pro-only message and a full-screen ad.
            Object[] tags = (Object[]) view.getTag();
            @SuppressWarnings("unused")
            final int id = (Integer) tags[0];
            AppUtils.showMessageRes(at_icon_package_list.this,
                    R.string.pro_version_only);
            AppUtils.showFullScreenAds(at_icon_package_list.this);
        }
    };

    private View.OnClickListener settingsListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            // Any failure, such as an index beyond packages, is logged instead of escaping the
            // click handler.
            try {
                int id = (Integer) view.getTag();
                String packageName = packages.get(id).packageName;

                // Tries the first known preference activity class in the pack, then the second; ia
                // stays null if neither resolves.
                ActivityInfo ia = null;
                try {
                    ComponentName compName = new ComponentName(packageName,
                            "ccc71.pmw.icons.pmw_preferences");
                    ia = at_icon_package_list.this.getPackageManager()
                            .getActivityInfo(compName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    try {
                        ComponentName compName = new ComponentName(packageName,
                                "ccc71.bmw.icons.bmw_preferences");
                        ia = at_icon_package_list.this.getPackageManager()
                                .getActivityInfo(compName, 0);
                    } catch (PackageManager.NameNotFoundException e2) {
                    }
                }

                if (ia != null) {
                    // Explicit launch of the pack's settings activity, passing the current theme
                    // flag and an integer "rate" extra of 30.
                    Intent intent = new Intent();
                    intent.setClassName(ia.packageName, ia.name);
                    intent.putExtra("light", at_application.isLightTheme());
                    intent.putExtra("rate", 30);
                    startActivity(intent);
                } else {
                    android.util.Log.e("android_tuner",
                            "Cannot launch configuration for icon package");
                }
            } catch (Exception e) {
                android.util.Log.e("android_tuner",
                        "Failed to launch configuration for icon package", e);
            }
        }
    };

    /**
     * Display data for one installed pack; sdk21 is true when the pack targets Lollipop or later
     * and selects the circled icon layout in buildRow.
     */
    private static final class IconPackage {
        Drawable icon;
        String label;
        String packageName;
        boolean sdk21;
    }

    /**
     * Linear search by name; calls equals on each entry's packageName, so entries need a non-null
     * name.
     */
    private static boolean containsPackage(ArrayList<AppPrefs.IconPackEntry> list, String packageName) {
        for (int i = 0, size = list.size(); i < size; i++) {
            if (list.get(i).packageName.equals(packageName))
                return true;
        }
        return false;
    }

    /**
     * Removes only the first entry with that name and reports whether one was found.
     */
    private static boolean removePackage(ArrayList<AppPrefs.IconPackEntry> list, String packageName) {
        for (int i = 0, size = list.size(); i < size; i++) {
            if (list.get(i).packageName.equals(packageName)) {
                list.remove(i);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.at_icon_package_list);

        density = getResources().getDisplayMetrics().density;
        // Icon size of 32 dp in pixels, e.g. 48 px at density 1.5 or 64 px at density 2.0.
        iconSize = (int) (32 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Final so both backgroundBuild and onPostExecute can use the same manager.
        final PackageManager pkgMgr = getPackageManager();

        // backgroundBuild fills newPackages and newPrefs off the UI thread; onPostExecute installs
        // them, so the lists read by listeners are only swapped on the UI thread.
        new BackgroundTask() {
            // Set once any installed pack is accepted; if it stays false the download screen is
            // opened and this activity finishes.
            boolean found = false;
            ArrayList<IconPackage> newPackages = new ArrayList<IconPackage>();
            ArrayList<AppPrefs.IconPackEntry> newPrefs;

            @Override
            protected final Object doInBackground(Object[] params) {
                return backgroundBuild();
            }

            @Override
            protected final void onPostExecute(Object result) {
                // Nothing is rebuilt once the activity is finishing, which includes the case where
                // backgroundBuild called finish.
                if (!isFinishing()) {
                    packages = newPackages;
                    activatedPrefs = newPrefs;
                    packageTable = (TableLayout) findViewById(R.id.package_list);
                    packageTable.removeAllViews();

                    activatedTable = (TableLayout) findViewById(R.id.package_activated);
                    activatedTable.removeAllViews();

                    // Each pack gets a row in the full table and, when its name is in
                    // activatedPrefs, a second row in the activated table, so after a reload
                    // activated rows follow label order rather than the order they were added.
                    for (int i = 0, size = packages.size(); i < size; i++) {
                        View row = buildRow(pkgMgr, i, false);
                        packageTable.addView(row);

                        String pack_name = packages.get(i).packageName;
                        if (containsPackage(activatedPrefs, pack_name)) {
                            row = buildRow(pkgMgr, i, true);
                            activatedTable.addView(row);
                        }
                    }

                    // Only the activated table is scaled here.
                    ThemeUtils.applyScaling(at_icon_package_list.this,
                            activatedTable);
                }
            }

            // Builds new activatedPrefs and packages lists, which onPostExecute installs for the
            // row listeners.
            private Void backgroundBuild() {
                // Settings are loaded before the saved icon-pack entries are read.
                at_settings.load(at_icon_package_list.this);
                // update activatedPrefs
                final ArrayList<AppPrefs.IconPackEntry> loadedPrefs = AppPrefs.loadIconPacks(at_icon_package_list.this);
                newPrefs = loadedPrefs;
                List<PackageInfo> packs = pkgMgr.getInstalledPackages(0);
                // drop entries that are not icon packs for this app or are no longer installed
                if (loadedPrefs.size() != 0) {
                    int n = loadedPrefs.size();
                    boolean changed = false;
                    // On each removal both n and i are decremented so the element that shifted
                    // into slot i is checked next; e.g. dropping the first of three entries sets i
                    // to -1 then 0 and n to 2.
                    for (int i = 0; i < n; i++) {
                        AppPrefs.IconPackEntry iconPackEntry = loadedPrefs.get(i);
                        String pack = iconPackEntry.packageName;
                        // An entry is dropped if it matches neither prefix, or if this app's own
                        // package name selects one family and the entry belongs to the other.
                        if (!pack.startsWith("ccc71.pmw.icons")
                                && !pack.startsWith("ccc71.bmw.icons.")) {
                            loadedPrefs.remove(iconPackEntry);
                            n--;
                            i--;
                            changed = true;
                        } else if (getPackageName().startsWith("ccc71.bmw")
                                && !pack.startsWith("ccc71.bmw.icons.")) {
                            loadedPrefs.remove(iconPackEntry);
                            n--;
                            i--;
                            changed = true;
                        } else if (getPackageName().startsWith("ccc71.pmw")
                                && !pack.startsWith("ccc71.pmw.icons")) {
                            loadedPrefs.remove(iconPackEntry);
                            n--;
                            i--;
                            changed = true;
                        } else {
                            // check if we still have it
                            try {
                                // Used only as an existence check: NameNotFoundException means the
                                // package is no longer installed.
                                pkgMgr.getPackageGids(pack);
                            } catch (PackageManager.NameNotFoundException e) {
                                loadedPrefs.remove(iconPackEntry);
                                n--;
                                i--;
                                changed = true;
                            }
                        }
                    }
                    // Saves only when something was pruned.
                    if (changed) {
                        AppPrefs.saveIconPacks(at_icon_package_list.this, loadedPrefs);
                    }
                }

                // Update full list

                // first get all packages
                // Same prefix rules as the pruning above, so both lists accept the same packages.
                for (int i = 0, size = packs.size(); i < size; i++) {
                    PackageInfo pi = packs.get(i);
                    // Skips packages outside both prefixes and, as above, those from the family
                    // that does not match this app's own package name.
                    if (pi.packageName.startsWith("ccc71.pmw.icons") == false
                            && pi.packageName.startsWith("ccc71.bmw.icons.") == false)
                        continue;
                    if (getPackageName().startsWith("ccc71.bmw")) {
                        if (!pi.packageName.startsWith("ccc71.bmw.icons."))
                            continue;
                    }

                    if (getPackageName().startsWith("ccc71.pmw")) {
                        if (!pi.packageName.startsWith("ccc71.pmw.icons"))
                            continue;
                    }

                    // A package that fails to load between listing and lookup is silently skipped.
                    try {
                        ApplicationInfo info = pkgMgr.getApplicationInfo(
                                pi.packageName, 0);
                        IconPackage ip = new IconPackage();
                        // The label is cast to String and several fixed prefixes are stripped, so
                        // tables and sorting both use the shortened name.
                        ip.label = (String) pkgMgr.getApplicationLabel(info);
                        ip.label = ip.label.replace("ST - ", "");
                        ip.label = ip.label.replace("ST Icons - ", "");
                        ip.label = ip.label.replace("BMW - ", "");
                        ip.label = ip.label.replace("BMW Icons - ", "");
                        ip.label = ip.label.replace("AT Icons - ", "");
                        ip.label = ip.label.replace("3C - ", "");
                        ip.icon = pkgMgr.getApplicationIcon(pi.packageName);
                        ip.packageName = pi.packageName;
                        ip.sdk21 = info.targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP;
                        newPackages.add(ip);
                        found = true;
                    } catch (Exception pe) {
                    }
                }
                // Sorting fixes the indices used as row tags and as request codes in
                // onActivityResult.
                Collections.sort(newPackages, new Comparator<IconPackage>() {
                    @Override
                    public int compare(IconPackage lhs, IconPackage rhs) {
                        return lhs.label.compareTo(rhs.label);
                    }
                });
                // With no matching pack installed, the download screen is requested, the task is
                // cancelled and this activity is finished.
                if (found == false) {
                    openDownloadPacks(true);
                    cancel(false);
                    finish();
                }

                return null;
            }
        }.execute2(new Void[0]);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // On every pause the notification updater is reloaded and the service gets two updates,
        // with codes 1 and 7.
        NotificationUpdater.reload(getApplicationContext());
        at_service.update(getApplicationContext(), 1);
        at_service.update(getApplicationContext(), 7);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        packages.clear();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu items for use in the action bar
        if (at_application.isLightTheme()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.at_icon_pack_menu_light, menu);
        } else {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.at_icon_pack_menu, menu);
        }
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_download:
                openDownloadPacks(false);
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code is used as an index into packages, so it is ignored when out of range
        // or when no data came back.
        if (requestCode >= 0 && requestCode < packages.size()) {
            if (data != null) {
                IconPackage pack = packages.get(requestCode);
                AppPrefs.IconPackEntry entry = findEntry(activatedPrefs, pack.packageName);
                if (entry != null) {
                    // Shortcut ID defaults to 0 if the extra is absent, and is stored only for
                    // packs already in activatedPrefs.
                    entry.shortcutId = data.getIntExtra("ccc71.shortcut.ID", 0);
                    AppPrefs.saveIconPacks(at_icon_package_list.this, activatedPrefs);
                }
            }
        }
    }


    /**
     * Builds one row for packages[index]: an icon, a label filling the remaining width, and for
     * activated rows optional settings and shortcut buttons. The row tag is the index read back by
     * the add and remove listeners.
     */
    private View buildRow(PackageManager pkgMgr, int index, boolean activated) {
        TableRow.LayoutParams params;

        TableRow row = new TableRow(this);

        // The circled layout needs both the pack and the device at Lollipop or later: a 30 dp
        // circle with the pack icon at 15 dp centered on top, stacked in a FrameLayout.
        if (packages.get(index).sdk21 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            params = new TableRow.LayoutParams((int) (30 * density),
                    (int) (30 * density));
            params.gravity = Gravity.CENTER;
            params.setMargins((int) (9 * density), (int) (9 * density), (int) (9 * density), (int) (9 * density));

            FrameLayout frame = new FrameLayout(this);
            row.addView(frame, params);

            FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(
                    (int) (30 * density), (int) (30 * density));
            fp.gravity = Gravity.CENTER;
            ImageView imv = new ImageView(this);
            imv.setScaleType(ScaleType.CENTER);
            imv.setImageResource(R.drawable.notification_circle);
            frame.addView(imv, fp);


            fp = new FrameLayout.LayoutParams((int) (15 * density),
                    (int) (15 * density));
            fp.gravity = Gravity.CENTER;
            imv = new ImageView(this);
            imv.setScaleType(ScaleType.FIT_CENTER);
            imv.setImageDrawable(packages.get(index).icon);
            frame.addView(imv, fp);

        } else {
            // Otherwise a plain icon of iconSize with 8 dp margins on every side.
            params = new TableRow.LayoutParams(iconSize, iconSize);
            params.gravity = Gravity.CENTER;
            params.setMargins((int) (8 * density), (int) (8 * density),
                    (int) (8 * density), (int) (8 * density));

            ImageView imv = new ImageView(this);
            imv.setImageDrawable(packages.get(index).icon);
            imv.setScaleType(ScaleType.FIT_CENTER);
            row.addView(imv, params);
        }

        TextView label = new ccc71_text_view(this);
        label.setPadding((int) (5 * density), (int) (2 * density),
                (int) (5 * density), (int) (2 * density));
        label.setTextSize(18);
        label.setText(packages.get(index).label);
        label.setGravity(Gravity.CENTER);
        // Weight 1 makes the label take all width left over by the icon and buttons.
        row.addView(label, new TableRow.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));

        row.setTag(index);
        ((TableRow.LayoutParams) (label.getLayoutParams())).gravity = Gravity.CENTER_VERTICAL;
        row.setOnTouchListener(touchListener);
        if (activated) {
            row.setOnClickListener(removeListener);

            // Same two-step preference activity lookup as settingsListener; the settings button is
            // added only when one resolves.
            ActivityInfo ia = null;
            try {
                ComponentName compName = new ComponentName(
                        packages.get(index).packageName,
                        "ccc71.pmw.icons.pmw_preferences");
                ia = pkgMgr.getActivityInfo(compName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                try {
                    ComponentName compName = new ComponentName(packages
                            .get(index).packageName,
                            "ccc71.bmw.icons.bmw_preferences");
                    ia = pkgMgr.getActivityInfo(compName, 0);
                } catch (PackageManager.NameNotFoundException e2) {
                }
            }

            if (ia != null) {
                ImageView imv = new ImageButton(this);
                imv.setTag(index);
                imv.setImageResource(R.drawable.settings);
                imv.setOnClickListener(settingsListener);
                row.addView(imv, new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            }

            AppPrefs.IconPackEntry iconPackEntry = findEntry(activatedPrefs, packages
                    .get(index).packageName);
            if (iconPackEntry != null) {
                at_create_shortcut.ShortcutItem si = at_create_shortcut.findShortcut(iconPackEntry.shortcutId);
                ImageView imv = new ImageButton(this);
                // Array tag because proListener casts the tag to Object[] and reads the index from
                // slot 0.
                imv.setTag(new Object[]{index, iconPackEntry});
                // Falls back to the app icon when the shortcut has no default icon.
                imv.setImageResource(si.iconDefault != 0 ? si.iconDefault : R.drawable.icon);
                imv.setScaleType(ScaleType.FIT_CENTER);
                imv.setOnClickListener(proListener);
                row.addView(imv, new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            }
        } else {
            row.setOnClickListener(addListener);
        }
        return row;
    }

    /**
     * Returns the first entry with the given name, or null when none matches.
     */
    private static AppPrefs.IconPackEntry findEntry(ArrayList<AppPrefs.IconPackEntry> array, String packageName) {
        for (int i = 0, size = array.size(); i < size; i++) {
            final AppPrefs.IconPackEntry entry = array.get(i);
            if (entry.packageName.equals(packageName))
                return entry;
        }
        return null;
    }

    /**
     * When comeBack is true and this activity was itself started with come_back set, nothing is
     * launched; otherwise come_back is added to the new intent. Launch failures are ignored.
     */
    private void openDownloadPacks(boolean comeBack) {
        try {
            Intent intent = new Intent(at_icon_package_list.this,
                    at_download_packs.class);
            if (comeBack) {
                if (getIntent().getBooleanExtra("come_back", false))
                    return;
                intent.putExtra("come_back", true);
            }
            startActivity(intent);
        } catch (Exception e) {
        }
    }
}
