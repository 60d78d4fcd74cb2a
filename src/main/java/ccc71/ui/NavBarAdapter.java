/*
 * Builds and runs the side navigation drawer, an expandable list whose groups are separator
 * shortcuts and whose children are the shortcuts that follow each separator. The constructor
 * splits a flat ShortcutItem array into headers and per-header child arrays, dropping entries
 * marked hidden in UI preferences, and the view methods bind text, icon and selection highlight.
 * Static helpers wrap an activity layout in the drawer frame (addDrawer), then size it and attach
 * listeners (setupDrawer, createToggle), which load shortcuts in a background task and install a
 * fresh adapter. Three preference strings are shared across these paths: the hidden-item list, the
 * expanded-header list and a packed scroll/checked position that is saved on launch or close and
 * restored on open.
 */
package ccc71.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.support.Formatter;
import app.billing.HueIcons;
import ccc71.at.AppBaseActivity;
import ccc71.at.at_application;
import ccc71.at.activities.CustomActivityBase;
import ccc71.at.activities.SupportBase;
import ccc71.at.activities.at_create_shortcut;
import ccc71.at.activities.at_create_shortcut.ShortcutItem;
import ccc71.at.prefs.UiPrefs;
import ccc71.at.prefs.at_settings;
import ccc71.dialogs.BaseDialog;
import ccc71.pmw2.R;
import ccc71.utils.android.BackgroundTask;
import ccc71.utils.widgets.ShadowExpandableAdapter;
import ccc71.utils.widgets.ccc71_drawer_layout;
import ccc71.utils.widgets.ccc71_image_view;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Group views use this adapter as their click listener when it is editable, so a tap on such a
 * header goes to onClick and launches that header's shortcut.
 */
public final class NavBarAdapter extends ShadowExpandableAdapter implements View.OnClickListener {
    /**
     * The array as passed in, unfiltered; headers and childrenMap are built from it in the
     * constructor.
     */
    public ShortcutItem[] shortcuts;
    /**
     * Held weakly so the adapter does not keep the activity or list alive; every callback returns
     * early once the referent is gone.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Holds null when the public constructor is used, since that path passes no list.
     */
    private WeakReference<ExpandableListView> listRef;
    public ShortcutItem[] headers;
    /**
     * After construction every header maps to a non-null array, possibly empty, so
     * getChildrenCount and getChild only see null for a header not in this map.
     */
    private HashMap<ShortcutItem, ShortcutItem[]> childrenMap;
    /**
     * True for the drawer adapter and false for the public constructor; it controls hidden-item
     * filtering, the header click listener and whether group clicks do anything.
     */
    private boolean editable;
    private int iconType; // 0 to 4, selects the icon set used by applyIcon
    /**
     * Only the public constructor sets this, adding a tinted disc behind icons of types 0, 1 and
     * 3.
     */
    private boolean tinted;
    /**
     * A header or child whose id equals this is highlighted; the drawer constructor passes -1,
     * which is also the disabled id and is handled first, so it never highlights.
     */
    private int selectedId;
    private int tintColor;
    /**
     * Only assigned true in the constructor, so bindText shows summary before label.
     */
    private boolean useFirstTitle;

    /**
     * Drawer constructor: no selected id, ignoreDisabled false and editable true, with the icon
     * type derived from the application settings.
     */
    private NavBarAdapter(Activity parent, ExpandableListView drawerList, ShortcutItem[] menu_shortcuts) {
        // Themed icons give 3 when colored, else 1 on a light theme and 0 on a dark one; unthemed
        // icons give 4 when colored, else 2.
        this(parent, drawerList, menu_shortcuts, -1, false, true,
                at_application.useThemedIcons() ?
                (at_application.useColoredIcons() ? 3 : (at_application.isLightTheme() ? 1 : 0)) :
                (at_application.useColoredIcons() ? 4 : 2), at_application.getIconColor());
        // The delegated constructor never sets tinted, so drawer icons get no disc background.
        this.tinted = false;
    }

    /**
     * Public constructor: no list reference and not editable, so every non-separator item that
     * follows a separator is kept.
     */
    public NavBarAdapter(Activity parent, ShortcutItem[] shortcutTags, int selected_id, boolean ignoreDisabled,
                         int icon_type, int color) {
        this(parent, null, shortcutTags, selected_id, ignoreDisabled, false, icon_type, color);
        this.tinted = true;
    }

    private NavBarAdapter(Activity activity, ExpandableListView drawerList, ShortcutItem[] shortcutTags,
                          int selected_id, boolean ignoreDisabled, boolean editable, int icon_type, int color) {
        // The base adapter receives the application context; the activity itself is only held
        // weakly below.
        super(activity.getApplicationContext());

        this.activityRef = new WeakReference<>(activity);
        this.listRef = new WeakReference<>(drawerList);

        shortcuts = shortcutTags;
        useFirstTitle = true;

        this.editable = editable;
        // The group expand indicator is shown only for the editable drawer.
        this.showIndicator = this.editable;
        selectedId = selected_id;
        iconType = icon_type;
        tintColor = color;

        // Hidden ids come back negated, as loadHiddenItems keeps only negative values.
        int[] hidden = loadHiddenItems(activity);
        int headersCount = 0;
        // First pass only counts separators so headers can be sized exactly; null entries are
        // skipped in both passes.
        for (ShortcutItem tag : shortcutTags) {
            if (tag != null && tag.separator) {
                headersCount++;
            }
        }
        // Stored values are group positions, not ids, so they refer to the order of separators in
        // shortcutTags.
        int[] expandedHeaders = loadExpandedHeaders(context);
        this.headers = new ShortcutItem[headersCount];
        HashMap<ShortcutItem, ArrayList<ShortcutItem>> headerMap = new HashMap<>();
        childrenMap = new HashMap<>();
        // Stays -1 until the first separator, so items that come before any separator belong to no
        // group and are dropped by the headerIndex >= 0 test.
        int headerIndex = -1;
        for (ShortcutItem tag : shortcutTags) {
            if (tag != null) {
                if (tag.separator) {
                    headerIndex++;
                    headers[headerIndex] = tag;
                    // With a stored list of "0,2", the first and third separators get checked =
                    // true and are expanded once the adapter is installed.
                    for (int index : expandedHeaders) {
                        if (index == headerIndex) {
                            tag.checked = true;
                            break;
                        }
                    }
                } else if (headerIndex >= 0) {
                    ArrayList<ShortcutItem> headerChildren = headerMap.get(headers[headerIndex]);
                    if (headerChildren == null) {
                        headerChildren = new ArrayList<>();
                        headerMap.put(headers[headerIndex], headerChildren);
                    }
                    boolean hiddenItem = false;
                    // The hidden list is consulted only for the editable drawer.
                    if (editable) {
                        for (int item : hidden) {
                            // Hidden ids are stored negated, so a stored -12 matches the item
                            // whose id is 12.
                            if (-item == tag.id) {
                                hiddenItem = true;
                                break;
                            }
                        }
                    }

                    // With ignoreDisabled set or a non-editable adapter every item is kept;
                    // otherwise an item is dropped when it is hidden or when bit 128 of its flags
                    // is set.
                    if (ignoreDisabled || !editable || (!hiddenItem && !((tag.flags & 128) != 0))) {
                        headerChildren.add(tag);
                    }
                }
            }
        }

        // Second pass turns each list into an array; a header with no surviving child gets an
        // empty array rather than no entry.
        for (ShortcutItem header : headers) {
            ArrayList<ShortcutItem> headerChildren = headerMap.get(header);
            if (headerChildren != null) {
                Log.d("android_tuner", "Header " + header.label + " contains " + headerChildren.size() + " items");
                childrenMap.put(header, headerChildren.toArray(new ShortcutItem[headerChildren.size()]));
            } else {
                Log.d("android_tuner", "Header " + header.label + " contains no item");
                childrenMap.put(header, new ShortcutItem[0]);
            }

        }
    }

    /**
     * Chooses the drawable by iconType: 0 and 3 use iconThemed, 1 uses iconAlternate, 2 and 4 use
     * iconDefault. Type 3 also applies tintColor as a color filter and type 4 hands the hue change
     * to HueIcons. A zero resource clears image and background so a recycled view keeps no stale
     * icon.
     */
    private void applyIcon(Context ctx, ccc71_image_view imageView, ShortcutItem tag) {
        switch (iconType) {
            case 0:
                if (tag.iconThemed != 0) {
                    imageView.setImageResource(tag.iconThemed);
                    // Tinted adapters draw the icon over a disc background tinted with a fixed
                    // color in MULTIPLY mode.
                    if (tinted) {
                        imageView.setBackgroundResource(R.drawable.disc);
                        ViewCompat.setBackgroundTintList(imageView, new ColorStateList(new int[][]{{0}}, new int[]{0xff00be21}));
                        ViewCompat.setBackgroundTintMode(imageView, PorterDuff.Mode.MULTIPLY);
                    }
                } else {
                    imageView.setBackgroundResource(0);
                    imageView.setImageResource(0);
                }
                break;
            case 1:
                if (tag.iconAlternate != 0) {
                    imageView.setImageResource(tag.iconAlternate);
                    if (tinted) {
                        imageView.setBackgroundResource(R.drawable.disc);
                        ViewCompat.setBackgroundTintList(imageView, new ColorStateList(new int[][]{{0}}, new int[]{0xff00be21}));
                        ViewCompat.setBackgroundTintMode(imageView, PorterDuff.Mode.MULTIPLY);
                    }
                } else {
                    imageView.setBackgroundResource(0);
                    imageView.setImageResource(0);
                }
                break;
            case 2:
                if (tag.iconDefault != 0) {
                    imageView.setImageResource(tag.iconDefault);
                } else {
                    imageView.setBackgroundResource(0);
                    imageView.setImageResource(0);
                }
                break;
            case 3:
                //color
                if (tag.iconThemed != 0) {
                    imageView.setImageResource(tag.iconThemed);
                    // Colored themed icons are recolored with tintColor as a color filter.
                    imageView.setColorFilter(tintColor);
                    if (tinted) {
                        imageView.setBackgroundResource(R.drawable.disc);
                        ViewCompat.setBackgroundTintList(imageView, new ColorStateList(new int[][]{{0}}, new int[]{0xff00be21}));
                        ViewCompat.setBackgroundTintMode(imageView, PorterDuff.Mode.MULTIPLY);
                    }
                } else {
                    imageView.setBackgroundResource(0);
                    imageView.setImageResource(0);
                }
                break;
            case 4:
                if (tag.iconDefault != 0) {
                    // The hued icon is set asynchronously, so the view may show its previous image
                    // until HueIcons delivers.
                    HueIcons.setHueIconAsync(ctx, imageView, tag.iconDefault, tintColor);
                } else {
                    imageView.setBackgroundResource(0);
                    imageView.setImageResource(0);
                }
                break;
        }
        // Made visible in every case, including after the image was cleared.
        imageView.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing for a null view; a missing summary falls back to label, and a missing label to
     * summary.
     */
    private void bindText(TextView textView, ShortcutItem tag) {
        if (textView != null) {
            textView.setPadding(5, 2, 5, 2);
            if (useFirstTitle) {
                textView.setText(tag.summary != null ? tag.summary : tag.label);
            } else {
                textView.setText(tag.label != null ? tag.label : tag.summary);
            }
            textView.setTextSize(16);
        }
    }

    /**
     * Binds one child row, reusing convertView when given, and marks it disabled, highlighted or
     * plain by its id.
     */
    @Override
    public final View createChildView(int groupPosition, int childPosition,
                                      View convertView, ViewGroup parent) {
        Activity activity = activityRef.get();
        ShortcutItem tag = (ShortcutItem) getChild(groupPosition, childPosition);
        // When the activity is gone or the position has no item, an empty placeholder is returned
        // so the list never receives null for a fresh row.
        if (activity == null || tag == null) {
            if (convertView == null && parent != null) {
                return new View(parent.getContext());
            }
            return convertView;
        }

        // create a new TextView
        View frame = convertView;
        // Inflates only when there is no view to recycle; the padding is set once for newly
        // inflated rows.
        if (frame == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            frame = inflater.inflate(R.layout.at_nav_bar_item, parent, false);
            frame.setPadding(5, 2, 5, 2);
        }

        // add bind the text
        TextView textView = frame.findViewById(R.id.text);
        bindText(textView, tag);

        ccc71_image_view imageView = frame.findViewById(R.id.img);
        applyIcon(activity, imageView, tag);

        // The ShortcutItem is stored on the row so the click, long-click and context-menu
        // listeners can read it back from the view.
        frame.setTag(tag);

        // Id -1 marks a disabled entry; it is tested before selectedId so it is never highlighted.
        if (tag.id == -1) {
            Log.d("android_tuner", "Item " + tag.label + " is disabled");
            frame.setEnabled(false);
        } else {
            Log.d("android_tuner", "Item " + tag.label + " is enabled");
            frame.setEnabled(true);
            if (tag.id == selectedId) {
                frame.setBackgroundColor(0x80808080);
                // Returns early to keep the highlight; every other path resets the background
                // because a recycled row may still carry a previous highlight.
                return frame;
            }
        }

        frame.setBackgroundColor(0x00000000);
        return frame;
    }

    /**
     * Binds one header row like createChildView, then decides whether the header handles its own
     * clicks.
     */
    @Override
    public final View createGroupView(int groupPosition, View convertView, ViewGroup parent) {
        Activity activity = activityRef.get();
        ShortcutItem header = (ShortcutItem) getGroup(groupPosition);
        if (activity == null || header == null) {
            if (convertView == null && parent != null) {
                return new View(parent.getContext());
            }
            return convertView;
        }

        // create a new TextView
        View frame = convertView;
        if (frame == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            frame = inflater.inflate(R.layout.at_nav_bar_header, parent, false);
            frame.setPadding(5, 2, 5, 2);
        }

        // add bind the text
        TextView textView = frame.findViewById(R.id.text);
        bindText(textView, header);

        ccc71_image_view imageView = frame.findViewById(R.id.img);
        applyIcon(activity, imageView, header);

        frame.setTag(header);

        // Both branches set the background explicitly so a recycled header loses any earlier
        // highlight.
        if (header.id == -1) {
            frame.setEnabled(false);
            frame.setBackgroundColor(0);
        } else {
            frame.setEnabled(true);
            if (header.id == selectedId) {
                frame.setBackgroundColor(0x80808080);
            } else {
                frame.setBackgroundColor(0);
            }
        }

        // Disabled headers and non-editable adapters clear the listener and clickability, so taps
        // reach the list's group-click handling; otherwise this adapter's onClick receives them.
        if (header.id == -1 || !editable) {
            frame.setOnClickListener(null);
            frame.setFocusable(false);
            frame.setClickable(false);
        } else {
            frame.setOnClickListener(this);
        }

        return frame;
    }

    @Override
    public final int getGroupCount() {
        return headers.length;
    }

    @Override
    public final int getChildrenCount(int groupPosition) {
        // Children are looked up by the header object, so the position must lie within headers.
        ShortcutItem[] children = childrenMap.get(headers[groupPosition]);
        if (children != null) return children.length;

        return 0;
    }

    @Override
    public final Object getGroup(int groupPosition) {
        return headers[groupPosition];
    }

    @Override
    public final Object getChild(int groupPosition, int childPosition) {
        ShortcutItem[] children = childrenMap.get(headers[groupPosition]);
        if (children != null) return children[childPosition];
        return null;
    }

    /**
     * Group ids are plain positions and child ids are item hash codes, reported as stable below.
     */
    @Override
    public final long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public final long getChildId(int groupPosition, int childPosition) {
        ShortcutItem[] children = childrenMap.get(headers[groupPosition]);
        if (children != null) return children[childPosition].hashCode();
        else return 0;
    }

    @Override
    public final boolean hasStableIds() {
        return true;
    }

    /**
     * Every child is selectable, including id -1 rows, whose frames are disabled in
     * createChildView instead.
     */
    @Override
    public final boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Handles taps on editable header views: launches the header's shortcut, saves the drawer
     * position and closes the drawer.
     */
    @Override
    public final void onClick(View v) {
        Log.d("android_tuner", "Group clicked " + v.getTag());

        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }

        ExpandableListView drawerList = listRef.get();
        ShortcutItem tag = (ShortcutItem) v.getTag();
        if (tag != null && tag.id != -1) {
            at_create_shortcut.launchShortcut(activity, tag.id);
            // Window and pending transitions are zeroed so the switch to the launched screen
            // happens without animation.
            activity.getWindow().setWindowAnimations(0);
            activity.overridePendingTransition(0, 0);
            // Saved before closing so the next opening restores the same scroll and checked row.
            saveDrawerPosition(activity);
            ccc71_drawer_layout drawerLayout = activity.findViewById(R.id.drawer_layout);
            if (drawerLayout != null) {
                drawerLayout.closeDrawer(drawerList);
            }
        }
    }

    /**
     * Appends the negated id to the hidden list; hiding id 12 when "-5" is stored gives "-5_-12".
     * Only positive ids survive loadHiddenItems, which keeps negative values only.
     */
    static void hideItem(Activity activity, int itemId) {
        String item = UiPrefs.getString(activity, "PREFS.NAV.BAR.HIDDEN.ITEMS", "");

        // The separator is added only when the list already holds an entry.
        item += (item.length() == 0 ? "" : "_");
        // hidden items are stored as negated ids
        item += -itemId;

        UiPrefs.saveString(activity, "PREFS.NAV.BAR.HIDDEN.ITEMS", item);

        // Also saves the drawer position so reopening returns to the same place.
        saveDrawerPosition(activity);
    }

    /**
     * Packs the first visible position into the high 16 bits and the checked position into the low
     * 16 bits; nothing is saved when the list has no valid first position.
     */
    private static void saveDrawerPosition(Activity activity) {
        if (activity != null) {
            ListView drawerList = activity.findViewById(R.id.left_drawer);
            if (drawerList != null) {
                int firstPos = drawerList.getFirstVisiblePosition();
                if (firstPos != ListView.INVALID_POSITION) {
                    int itemPos = drawerList.getCheckedItemPosition();
                    // First position 3 and checked position 7 give 3 * 65536 + 7 = 196615, which
                    // onDrawerOpened splits back into 3 and 7; the checked position must lie in
                    // 0..65535 for the halves to unpack unchanged.
                    int selectedPos = (firstPos << 16) + itemPos;
                    UiPrefs.saveInt(activity, "PREFS.NAV.BAR.ITEM.POSITIONS", selectedPos);
                }
            }
        }
    }

    /**
     * Reads the comma-separated group positions written by onGroupClick; an empty or missing value
     * gives an empty array.
     */
    private static int[] loadExpandedHeaders(Context ctx) {
        String strItemIds = UiPrefs.getString(ctx, "PREFS.NAV.BAR.HIDDEN.EXPANDED", null);
        if (strItemIds == null || strItemIds.length() == 0) {
            return new int[0];
        }

        String[] items = Formatter.split(strItemIds, ',');
        int[] result = new int[items.length];
        for (int i = 0; i < result.length; i++) {
            try {
                result[i] = Integer.parseInt(items[i]);
            } catch (NumberFormatException e) {
                // An unparsable entry becomes -1, which matches no header index and so expands
                // nothing.
                result[i] = 0xffffffff;
            }

        }
        return result;
    }

    /**
     * Reads the underscore-separated hidden list; non-numeric parts such as the '*' marker fail
     * parsing and are skipped.
     */
    private static int[] loadHiddenItems(Context ctx) {
        String strItemIds = UiPrefs.getString(ctx, "PREFS.NAV.BAR.HIDDEN.ITEMS", null);
        if (strItemIds == null || strItemIds.length() == 0) {
            return new int[0];
        }

        String[] items = Formatter.split(strItemIds, '_');
        ArrayList<Integer> arrayList = new ArrayList<>();
        for (String item : items) {
            try {
                int val = Integer.parseInt(item);
                // Only negative values are kept, matching the negated storage used by hideItem.
                if (val < 0) arrayList.add(val);
            } catch (NumberFormatException ignored) {
            }

        }
        int[] result = new int[arrayList.size()];
        for (int i = 0; i < result.length; i++) result[i] = arrayList.get(i);

        return result;
    }

    /**
     * Acts only after shortcuts have been loaded. It replaces the whole hidden list with the "_*"
     * marker that addDrawer checks, removes the drawer view at once and adjusts the action bar
     * home options.
     */
    public static void hideDrawer(Activity parent) {
        if (at_create_shortcut.visibleShortcuts != null) {
            String itemId = "_*";

            UiPrefs.saveString(parent, "PREFS.NAV.BAR.HIDDEN.ITEMS", itemId);
            ViewGroup drawerLayout = parent.findViewById(R.id.drawer_layout);
            if (drawerLayout != null) {
                View left_drawer = parent.findViewById(R.id.left_drawer);
                if (left_drawer != null) drawerLayout.removeView(left_drawer);
            }

            if (parent instanceof AppCompatActivity) {
                AppCompatActivity appCompatActivity = (AppCompatActivity) parent;
                // SupportBase activities lose logo, home and up; other AppCompat activities keep
                // home shown but lose logo and up.
                if (appCompatActivity instanceof SupportBase) {
                    ActionBar actionBar = appCompatActivity.getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
                    }
                    return;
                }
                ActionBar actionBar = appCompatActivity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME, ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
                }

            }
        }
    }

    /**
     * Clearing the string removes both individual hidden items and the "_*" marker, so addDrawer
     * installs the drawer again.
     */
    public static void resetHiddenItems(Activity parent) {
        UiPrefs.saveString(parent, "PREFS.NAV.BAR.HIDDEN.ITEMS", null);
        saveDrawerPosition(parent);
    }

    /**
     * Resets the hidden list and stores position 0, which unpacks to first position 0 and checked
     * position 0; the expanded-header list is left as it is.
     */
    public static void resetPreferences(Context ctx) {
        SharedPreferences.Editor editor = at_settings.getEditor(ctx);

        editor.putString("PREFS.NAV.BAR.HIDDEN.ITEMS", null);
        editor.putInt("PREFS.NAV.BAR.ITEM.POSITIONS", 0);

        at_settings.commit(editor);
    }

    /**
     * Returns the layout to use as content view: unchanged for AppBaseActivity and
     * CustomActivityBase or when the drawer is turned off, otherwise a drawer layout with
     * menuLayout inside its content frame.
     */
    @SuppressLint("InflateParams")
    static View addDrawer(final AppCompatActivity activity, View menuLayout) {
        if (activity instanceof AppBaseActivity || activity instanceof CustomActivityBase) {
            return menuLayout;
        }

        final ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // Shows home and title and clears logo and up before the turned-off check below may
            // hide home again.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        }

        String hidden = UiPrefs.getString(activity, "PREFS.NAV.BAR.HIDDEN.ITEMS", "");
        // The "_*" suffix written by hideDrawer means the drawer is turned off, so home and up are
        // hidden and no drawer is added.
        if (hidden.endsWith("_*")) {
            if (actionBar != null) {
                actionBar.setDisplayOptions(0, ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
            }
            return menuLayout;
        }

        Log.d("android_tuner", "addDrawer on " + activity + " / " + menuLayout);

        final View baseLayout;
        // TabActivity and BaseDialog get the plain drawer layout; all other activities get the
        // variant with a toolbar shadow.
        if (activity instanceof TabActivity || activity instanceof BaseDialog) {
            baseLayout = activity.getLayoutInflater().inflate(R.layout.at_navigation_bar, null);
        } else {
            Log.d("android_tuner", "Adding toolbar with shadow because of activity " + activity + "!");
            baseLayout = activity.getLayoutInflater().inflate(R.layout.at_navigation_bar_with_shadow, null);
        }

        FrameLayout contentFrame = baseLayout.findViewById(R.id.content_frame);
        if (contentFrame != null) {
            Log.d("android_tuner", "in content frame = " + contentFrame);
            // Index 0 places the content before any other children of the frame.
            contentFrame.addView(menuLayout, 0);
            return baseLayout;
        }

        // Without a content frame the drawer cannot host the content, so the original layout is
        // returned unwrapped.
        Log.w("android_tuner", "NOT in content frame = null");

        return menuLayout;
    }

    /**
     * Must run after addDrawer has installed the layout, since it looks up the drawer views by id;
     * returns null when no drawer list exists.
     */
    static ActionBarDrawerToggle setupDrawer(final AppCompatActivity activity) {
        ActionBarDrawerToggle drawerToggle = null;
        ccc71_drawer_layout drawerLayout = activity.findViewById(R.id.drawer_layout);
        ExpandableListView drawerList = activity.findViewById(R.id.left_drawer);
        if (drawerList != null) {
            resizeDrawer(activity.getApplicationContext(), drawerList);

            if (at_application.isLightTheme()) {
                // Opaque white on light themes and opaque black otherwise, so the list is not
                // transparent over the content.
                drawerList.setBackgroundColor(-1);
            } else {
                drawerList.setBackgroundColor(-16777216);
            }

            drawerToggle = createToggle(activity, drawerLayout, drawerList);
        }
        return drawerToggle;
    }

    /**
     * Passes no drawer layout, so createToggle skips the toggle and listener setup and only
     * reloads shortcuts into a new adapter; the returned toggle is discarded.
     */
    static void refreshDrawer(final AppCompatActivity activity) {
        ExpandableListView drawerList = activity.findViewById(R.id.left_drawer);
        createToggle(activity, null, drawerList);
    }

    /**
     * Sets the drawer width to a fraction of the screen width chosen by screen size and
     * orientation: xlarge 30% landscape or 40% portrait, large 35% or 60%, others 40% or 80%.
     */
    static void resizeDrawer(Context context, ListView drawerList) {
        int screen_width = context.getResources().getDisplayMetrics().widthPixels;
        Log.d("android_tuner", "new screenWidth = " + screen_width);
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            int orientation = context.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // The compound assignment truncates back to int; a 1080-pixel portrait phone width
                // times 0.80 gives 864.
                screen_width *= 0.30;
            } else {
                screen_width *= 0.40;
            }
        } else if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            int orientation = context.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                screen_width *= 0.35;
            } else {
                screen_width *= 0.60;
            }
        } else {
            int orientation = context.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                screen_width *= 0.40;
            } else {
                screen_width *= 0.80;
            }
        }
        Log.d("android_tuner", "result new screenWidth = " + screen_width);
        ViewGroup.LayoutParams layoutParams = drawerList.getLayoutParams();
        // Width is written into the existing layout params object in place.
        layoutParams.width = screen_width;
    }

    /**
     * With both views present it builds the drawer toggle and attaches context-menu, long-click,
     * group-click and child-click listeners; in every case with a list it then reloads shortcuts
     * and installs a new adapter.
     */
    private static ActionBarDrawerToggle createToggle(final AppCompatActivity activity, ccc71_drawer_layout drawerLayout, final ExpandableListView drawerList) {
        final Context context = activity.getApplicationContext();
        ActionBarDrawerToggle drawerToggle = null;
        // Listeners hold the activity weakly and use the application context for preferences, so a
        // destroyed activity is not kept by the list.
        final WeakReference<Activity> activityRef = new WeakReference<>(activity);
        if (drawerLayout != null && drawerList != null) {
            // The toggle is built with zero open and close description resources.
            drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, 0, 0) {

                /**
                 * Called when a drawer has been closed.
                 */
                @Override
                public void onDrawerClosed(View view) {
                    Log.d("android_tuner", "Closed drawer " + view + " @ position " + drawerList.getFirstVisiblePosition() + " checked @ position " + drawerList.getCheckedItemPosition());
                    // Saving on every close keeps the stored position in step with the last scroll
                    // and check.
                    saveDrawerPosition(activityRef.get());
                }

                /**
                 * Called when a drawer is opening; restores the saved positions.
                 */
                @Override
                public void onDrawerOpened(View view) {
                    // Unpacks the value from saveDrawerPosition; 196615 gives checked position 7
                    // and first position 3.
                    int selectedPos = UiPrefs.getInt(context, "PREFS.NAV.BAR.ITEM.POSITIONS", 0);
                    int itemPos = selectedPos & 0x0000ffff;
                    int firstPos = selectedPos >> 16;
                    Log.d("android_tuner", "Opening drawer " + drawerList + " @ position " + firstPos + " checked @ position " + itemPos);
                    Log.d("android_tuner", "       old drawer " + drawerList + " @ position " + drawerList.getFirstVisiblePosition() + " checked @ position " + drawerList.getCheckedItemPosition());

                    // Checked row and scroll are changed only when they differ, so an unchanged
                    // list is not disturbed.
                    if (drawerList.getCheckedItemPosition() != itemPos) {
                        drawerList.setItemChecked(itemPos, true);
                    }
                    if (drawerList.getFirstVisiblePosition() != firstPos) {
                        drawerList.setSelectionFromTop(firstPos, 0);
                    }
                }
            };

            drawerList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    Log.w("android_tuner", "Opening context menu for shortcut " + v.getTag() + " ("+v+") - ");

                    Activity activity = activityRef.get();
                    if (activity != null) {
                        // The activity's own handler runs first, then its entries are cleared and
                        // replaced by the nav-bar item menu.
                        activity.onCreateContextMenu(menu, (ListView) v, menuInfo);
                        menu.clear();
                        MenuInflater inflater = activity.getMenuInflater();
                        inflater.inflate(R.menu.at_menu_nav_bar_item, menu);

                        ShortcutItem tag = (ShortcutItem)v.getTag();
                        // Disabled entries (id -1) get no hide option.
                        if ((tag != null) && (tag.id == -1)) {
                            menu.removeItem(R.id.menu_hide_item);
                        }
                    }

                }
            });

            //respond to when the item in the list is long-clicked
            drawerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view,
                                               int position, long id) {
                    Log.d("android_tuner", "Item long-clicked " + view.getTag() + " @ position " + position + " from view " + parent);
                    // Marks the pressed row checked and stores its ShortcutItem on the list
                    // itself, where the pressed item stays readable after the long press.
                    ListView list = (ListView) parent;
                    if (list != null) {
                        list.clearChoices();
                        list.setItemChecked(position, true);
                        list.setTag(view.getTag());
                    }
                    // Returning false leaves the long press unconsumed so the list goes on to open
                    // the context menu.
                    return false;
                }
            });

            //respond to when the item in the list is clicked
            drawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View view,
                                            int groupPosition, long id) {
                    Log.d("android_tuner", "Group clicked " + view.getTag() + " @ position " + groupPosition + " from view " + parent);

                    Activity activity = activityRef.get();
                    if (activity == null) {
                        return false;
                    }

                    // For a non-editable adapter the click is consumed, so groups neither launch
                    // nor expand or collapse.
                    NavBarAdapter adapter = (NavBarAdapter) parent.getExpandableListAdapter();
                    if ((adapter != null) && (!adapter.editable)) {
                        return true;
                    }

                    ShortcutItem tag = (ShortcutItem)view.getTag();


                    // A header with no children acts as a plain entry and launches its shortcut; a
                    // header with children falls through to the expand toggle.
                    if ((tag != null) && (tag.id != -1) && (adapter.getChildrenCount(groupPosition) == 0)) {
                        ExpandableListAdapter baseAdapter = parent.getExpandableListAdapter();
                        at_create_shortcut.launchShortcut(activity, tag.id);

                        activity.getWindow().setWindowAnimations(0);
                        activity.overridePendingTransition(0, 0);

                        saveDrawerPosition(activity);

                        drawerList.setSelectedGroup(groupPosition);
                        drawerLayout.closeDrawer(drawerList);
                    } else if ((tag != null) && (tag.separator)) {
                        // The checked flag mirrors the expanded state and the group position is
                        // added to or removed from the stored list.
                        tag.checked = !tag.checked;
                        Log.d("android_tuner", "Header " + (tag.label != null ? tag.label : tag.summary) + " state changed to expanded: " + tag.checked);
                        String oldExpanded = UiPrefs.getString(context, "PREFS.NAV.BAR.HIDDEN.EXPANDED", "");
                        String newExpanded;
                        if (tag.checked) {
                            if (oldExpanded.length() != 0) oldExpanded += ",";
                            // Expanding group 5 with "0,2" stored gives "0,2,5".
                            newExpanded = oldExpanded + groupPosition;
                        } else if (!oldExpanded.contains(",")) newExpanded = "";
                        else {
                            // Collapsing group 2 from "0,2,5" wraps it as ",0,2,5,", removes ",2,"
                            // to give ",0,5," and trims the outer commas to "0,5".
                            newExpanded = ("," + oldExpanded + ",").replace("," + groupPosition + ",", ",").replaceAll("^,|,$", "");
                        }
                        UiPrefs.saveString(context, "PREFS.NAV.BAR.HIDDEN.EXPANDED", newExpanded);
                        Log.d("android_tuner", "New headers expanded list: " + newExpanded);
                    }

                    // Returning false lets the list perform its own expand or collapse for this
                    // group.
                    return false;
                }
            });

            //respond to when the item in the list is clicked
            drawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View view,
                                            int groupPosition, int childPosition, long id) {
                    Log.d("android_tuner", "Child clicked " + view.getTag() + " @ position " + childPosition + " from view " + parent);

                    Activity activity = activityRef.get();
                    if (activity == null) {
                        return false;
                    }

                    ShortcutItem tag = (ShortcutItem)view.getTag();
                    // Id -1 entries are ignored; any other child launches its shortcut, records
                    // its selection and closes the drawer.
                    if ((tag != null) && (tag.id != -1)) {

                        at_create_shortcut.launchShortcut(activity, tag.id);

                        activity.getWindow().setWindowAnimations(0);
                        activity.overridePendingTransition(0, 0);

                        Log.d("android_tuner", "Closing drawer " + drawerList + " @ position " + drawerList.getFirstVisiblePosition() + " checked @ position " + drawerList.getCheckedItemPosition());
                        saveDrawerPosition(activity);

                        drawerList.setSelectedChild(groupPosition, childPosition, true);

                        drawerLayout.closeDrawer(drawerList);
                        // Returning true marks the click handled so the list does no further
                        // processing.
                        return true;
                    }
                    return false;
                }
            });

            // The toggle receives drawer open and close events, which save and restore the packed
            // position.
            drawerLayout.setDrawerListener(drawerToggle);

        }
        // Runs even when no drawer layout was given, which is how refreshDrawer reloads the list.
        if (drawerList != null) {
            new BackgroundTask<Void, Void, Object>() {
                @Override
                public Object doInBackground(Void... params) {
                    // Shortcut loading runs in doInBackground; onPostExecute then reads
                    // at_create_shortcut.visibleShortcuts.
                    at_create_shortcut.loadShortcuts(context);
                    return null;
                }

                @Override
                public void onPostExecute(Object result) {
                    AppCompatActivity activity = (AppCompatActivity) activityRef.get();
                    // Nothing is installed once the activity is gone or finishing.
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    ShortcutItem[] menu_shortcuts = at_create_shortcut.visibleShortcuts;

                    // The new adapter replaces any earlier one, so filtering and expanded headers
                    // reflect the current preferences.
                    NavBarAdapter adapter = new NavBarAdapter(activity, drawerList, menu_shortcuts);
                    adapter.iconLeft = true;

                    drawerList.setAdapter(adapter);

                    // Groups whose headers were marked checked from the stored expanded list are
                    // expanded after the adapter is set.
                    for (int i = 0, size = adapter.headers.length; i < size; i++) {
                        if (adapter.headers[i].checked) {
                            drawerList.expandGroup(i);
                        }
                    }

                    drawerList.setDividerHeight(1);
                    // The divider comes from the activity theme's listDivider attribute; the
                    // TypedArray is recycled after reading it.
                    TypedArray a = activity.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
                    drawerList.setDivider(a.getDrawable(0));
                    a.recycle();

                    ActionBar actionBar = activity.getSupportActionBar();
                    if (actionBar != null) {
                        // Home and up are shown for the drawer once the adapter is in place.
                        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
                    }

                    // Restores checked row and scroll from the same packed value that
                    // onDrawerOpened reads.
                    int selectedPos = UiPrefs.getInt(context, "PREFS.NAV.BAR.ITEM.POSITIONS", 0);
                    int itemPos = selectedPos & 0x0000ffff;
                    int firstPos = selectedPos >> 16;
                    Log.d("android_tuner", "Preparing drawer " + drawerList + " @ position " + firstPos + " checked @ position " + itemPos);


                    drawerList.setItemChecked(itemPos, true);
                    drawerList.setSelectionFromTop(firstPos, 0);
                }
            }.executeSerial();
        }
        return drawerToggle;
    }
}
