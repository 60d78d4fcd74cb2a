/*
 * Builds and manages the side navigation drawer: a list adapter that draws shortcut items grouped
 * into collapsible sections, plus static helpers that wrap an activity's content in the drawer
 * layout, size the drawer, and bind its toggle and listeners. Hidden items are stored in shared
 * preferences as a string of ids joined by '_'. The drawer's scroll offset and checked row are
 * packed into one int, and both values are read and rewritten by the static helpers and the
 * listeners. bindDrawerToggle attaches the listeners, then loads shortcuts in a background task
 * and installs a fresh adapter whose constructor filters out hidden ids. Toggling a section's
 * expander updates the stored ids for every item in that section in a background task, then
 * rebinds so the adapter is rebuilt.
 */
package ccc71.base3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.app.ActionBar;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.support.Formatter;
import app.billing.HueIcons;
import ccc71.at.AppBaseActivity;
import ccc71.at.activities.HelperBase;
import ccc71.at.activities.ThemedActivity;
import ccc71.at.activities.at_create_shortcut;
import ccc71.at.activities.at_create_shortcut.ShortcutItem;
import ccc71.at.at_application;
import ccc71.at.prefs.at_settings;
import ccc71.dialogs.BaseDialog;
import ccc71.pmw2.R;
import ccc71.utils.android.BackgroundTask;
import ccc71.utils.widgets.ccc71_drawer_layout;

import java.lang.ref.WeakReference;

/**
 * Serves as both the drawer's list adapter and the click listener for section expanders; getView
 * registers this instance on each expander it shows.
 */
public final class NavBarAdapter extends BaseAdapter implements View.OnClickListener {
	/**
	 * Rows actually shown. After filtering in the constructor this array is shorter than the
	 * source, and any null source entries leave null slots at its end.
	 */
	public ShortcutItem[] items;
	/**
	 * Unfiltered source array, walked by the section toggles to find every member of a section,
	 * including hidden ones.
	 */
	private ShortcutItem[] allItems;
	/**
	 * Held weakly so the adapter or a pending task does not keep a finished activity alive;
	 * getView and onClick bail out once the reference is cleared.
	 */
	private WeakReference<Activity> activityRef;
	/**
	 * Null when built through the six-argument constructor, in which case onClick returns early
	 * and expander taps do nothing.
	 */
	private WeakReference<ListView> listRef;
	private boolean showExpanders;
	/**
	 * Id of the row drawn highlighted; the list-based constructor passes -1.
	 */
	private int currentId;
	/**
	 * Selects which icon field getView uses, 0 to 4; any other value leaves the row's icon
	 * untouched.
	 */
	private int iconMode;
	private int iconTint;
	/**
	 * Set true in the constructor and not changed here, so the label wins over the summary when
	 * both exist.
	 */
	private boolean preferFirstLabel;
	
	/**
	 * Removes every stored entry equal to id from the hidden list and saves the rest together with
	 * the drawer's packed position. If id is not stored at all, the copy loop returns before
	 * anything is written. Negated entries written by setItemHidden are not matched by the plain
	 * id.
	 */
	static void showItem(Activity activity, int id) {
		int[] hiddenIds = loadHiddenIds(activity);
		int iLen = hiddenIds.length;
		
		if(iLen == 0) return; // bail out if there's nothing
	
		int idx = 0;
		// Sized for exactly one removal. The guard below fires when a non-matching entry would
		// land past the end, which means id was absent. Example: stored [4, 9, 12] with id 9 gives
		// [4, 12]; with id 5 the third non-match arrives at idx 2 and the method returns.
		int[] newIds = new int[iLen - 1];
		// create the new array
		for(int i = 0; i < iLen; i++) {
			if(hiddenIds[i] != id) {
				if (idx == iLen - 1) // we didn't find what we're looking for!
					return;
				newIds[idx++] = hiddenIds[i];
			}
		}
		
		// finally, save the new array
		StringBuilder sb = new StringBuilder();
		// Only idx slots were filled, so when id occurred more than once the unfilled tail of
		// newIds is not joined.
		for(int i = 0, iLen2 = idx; i < iLen2; i++) {
			sb.append(newIds[i]);
			if(i < iLen2 - 1) sb.append("_");
		}
		
		SharedPreferences.Editor editor = at_settings.getEditor(activity);
		editor.putString(PREFS_NAV_BAR_HIDDEN_ITEMS, sb.toString());
		
		ListView list = (ListView) activity.findViewById(R.id.left_drawer);
		int pos = list.getFirstVisiblePosition();
		if(pos != AdapterView.INVALID_POSITION) {
			// Packs the first visible row into the upper 16 bits and the checked row into the
			// lower bits. Example: first visible 3 and checked 7 give 3*65536+7 = 196615, which
			// onDrawerOpened splits back with >> 16 and & 0xFFFF.
			pos = (pos << 16) + list.getCheckedItemPosition();
			editor.putInt(PREFS_NAV_BAR_ITEM_POSITIONS, pos);
		}
		at_settings.commit(editor);
	}
	
	/**
	 * Builds an adapter with no list reference and no expanders, so only items flagged 0x80 are
	 * filtered out, and reinit skips filtering altogether.
	 */
	public NavBarAdapter(Activity activity, ShortcutItem[] items, int currentId, boolean reinit, int iconMode, int iconTint) {
		this(activity, null, items, currentId, reinit, false, iconMode, iconTint);
	}
	
	/**
	 * Drawer form: expanders on, no current row, and the icon mode taken from the app's icon
	 * settings. Modern icons give 3 when tinted, otherwise 1 on a light theme or 0; classic icons
	 * give 4 when tinted, otherwise 2.
	 */
	public NavBarAdapter(Activity activity, ListView list, ShortcutItem[] items) {
		this(activity, list, items, -1, false, true, (at_application.useModernIcons() ? (at_application.useTintedIcons() ? 3 :
			(at_application.isLightTheme() ? 1 : 0)) : (at_application.useTintedIcons() ? 4 : 2)), 
				at_application.getAccentColor());
	}
	
	private NavBarAdapter(Activity activity, ListView list, ShortcutItem[] items, 
			int currentId, boolean reinit, boolean showExpanders, int iconMode, int iconTint) {
		activityRef = new WeakReference<Activity>(activity);		
		listRef = new WeakReference<ListView>(list);
		this.items = items;
		// Both fields start as the same array; allItems keeps the unfiltered one after items is
		// replaced below.
		this.allItems = items;
		this.preferFirstLabel = true;
		this.showExpanders = showExpanders;
		this.currentId = currentId;
		this.iconMode = iconMode;
		this.iconTint = iconTint;
		
		// Read even when reinit is set, because the first read can write a default hidden list.
		// With reinit the caller's array is shown as is, unfiltered.
		int[] hiddenIds = loadHiddenIds(activity);
		
		// populate the items
		if(!reinit) {
			ShortcutItem separator = null;
			int n, iLen = items.length, hidden = 0, hiddenAtSeparator = 0;
			ShortcutItem item;
			int sepIdx = 0;
			boolean isHidden;
			// first, calculate the number of hidden items
			for(int i = 0; i < iLen; i++) {
				item = items[i];
				if(item == null)
					continue;
				
				if(item.separator) {
					// At each separator the previous section's expanded state is settled. hidden -
					// hiddenAtSeparator counts hidden entries from the previous separator on, and
					// i - sepIdx - 1 is the number of rows in between. Example: separators at 2
					// and 6 with rows 3 to 5 all hidden give 3 + 1 == 4, so checked becomes false
					// and the section shows collapsed. The last separator gets no such update
					// here.
					if(separator != null && showExpanders) {
						separator.checked = (hidden - hiddenAtSeparator + 1 != i - sepIdx);
					}
					separator = item;
					hiddenAtSeparator = hidden;
					sepIdx = i;
				}
					
				isHidden = false;
				if(showExpanders) {
					n = hiddenIds.length;
					for(int j = 0; j < n; j++) {
						// Matches either sign, so ids stored negated by setItemHidden also hide
						// the item.
						if (hiddenIds[j] == item.id || -hiddenIds[j] == item.id) {
							isHidden = true;
							break;
						}
					}
				}
				
				// Items with flag 0x80 are always excluded, whether or not expanders are on.
				if(isHidden || (item.flags & 0x80) != 0) hidden++;
			}
			
			// now the rest of it
			this.items = new ShortcutItem[iLen - hidden];
			// The array was sized from a count that did not subtract null entries. The pass below
			// applies the same hidden test, so it keeps exactly the entries not counted, and each
			// skipped null leaves a null slot at the end.
			int next = 0;
			for(ShortcutItem theItem : items) {
				if(theItem == null) continue;
				isHidden = false;
				
				if(showExpanders) {
					n = hiddenIds.length;
					for(int j = 0; j < n; j++) {
						if (hiddenIds[j] == theItem.id || -hiddenIds[j] == theItem.id) {
							isHidden = true;
							break;
						}
					}
					
					if(isHidden) {
						continue; // skip hidden items
					}
				}
				
				// skip flagged items
				if((theItem.flags & 0x80) != 0) {
					continue;
				}
				
				this.items[next++] = theItem;
			}
					
		}
	}

	@Override
	public final int getCount() {
		return items.length;
	}

	@Override
	public final Object getItem(int position) {
		return items[position];
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	/**
	 * Builds or refreshes one row. A layout is inflated only for a new view, but text, expander,
	 * icon, tag and background are always rebound, because recycled views carry the previous row's
	 * state.
	 */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		Activity activity = activityRef.get();
		ShortcutItem item = items[position];
		// A cleared activity or a null slot yields a bare placeholder view, so the list can still
		// lay out.
		if(activity == null || item == null) {
			if(convertView == null && parent != null)
				convertView = new View(parent.getContext());
			return convertView;
		}
		
		if(convertView == null) {
			// The layout depends on separator, as getItemViewType does, so the list only hands
			// back a recycled view of the same kind.
			convertView = activity.getLayoutInflater().inflate(
					item.separator ? R.layout.at_nav_bar_header : R.layout.at_nav_bar_item, null);
			
			convertView.setPadding(5, 2, 5, 2);
			
			final ImageView iconView = (ImageView) convertView.findViewById(R.id.img);
			iconView.setPadding(5, 2, 5, 2);
			
			final float scale = activity.getResources().getDisplayMetrics().density;
			// Fixes the icon width at 32 density-independent pixels, for example 64 px at density
			// 2.0. The params object is changed in place and takes effect at the next layout.
			int mWidth = (int) (32 * scale);
	        final ViewGroup.LayoutParams lp =  (iconView.getLayoutParams());
	        lp.width = mWidth;
		}
		
		TextView textView = (TextView) convertView.findViewById(R.id.text);
		textView.setPadding(5, 2, 5, 2);
		// Falls back to the other field when the preferred one is null.
		if(preferFirstLabel) {
			textView.setText(item.label != null ? item.label : item.summary);
		} else {
			textView.setText(item.summary != null ? item.summary : item.label);
		}
		
		textView.setTextSize(16f);
		
		if(item.separator) { 
			// The expander carries the item as its tag so onClick can find the section, and this
			// adapter is its click listener.
			if(showExpanders) {
				View separator = convertView.findViewById(R.id.separator);
				ImageView expander = (ImageView) convertView.findViewById(R.id.expand);
				expander.setOnClickListener(this);
				expander.setTag(item);
				expander.setVisibility(View.VISIBLE);
				// The last row has nothing below it to fold, so its expander is hidden.
				if(position < items.length - 1) {
					// checked means expanded, so the collapse icon and the separator line are
					// shown.
					if(item.checked) {
						if(at_application.isLightTheme()) {
							expander.setImageResource(R.drawable.navigation_collapse_light);
						} else {
							expander.setImageResource(R.drawable.navigation_collapse);
						}	
						separator.setVisibility(View.VISIBLE);
					} else {
						if(at_application.isLightTheme()) {
							expander.setImageResource(R.drawable.navigation_expand_light);
						} else {
							expander.setImageResource(R.drawable.navigation_expand);
						}
						separator.setVisibility(View.GONE);
					}
				} else {
					expander.setVisibility(View.GONE);
				}
			} else {
				ImageView expander = (ImageView) convertView.findViewById(R.id.expand);
				expander.setVisibility(View.GONE);
			}
		}
		
		ImageView imageView = (ImageView) convertView.findViewById(R.id.img);
		// Example: the drawer constructor on a light theme with modern, untinted icons picks mode
		// 1, the alternate icon. A row whose chosen icon id is 0 keeps whatever icon the recycled
		// view had.
		switch(iconMode) {
		case 0:
			if(item.iconDefault != 0) imageView.setImageResource(item.iconDefault);
			break;
		case 1:
			if(item.iconAlternate != 0) imageView.setImageResource(item.iconAlternate);
			break;
		case 2:
			if(item.iconThemed != 0) imageView.setImageResource(item.iconThemed);
			break;
		case 3:
			if(item.iconDefault != 0) {
				imageView.setImageResource(item.iconDefault);
				imageView.setColorFilter(iconTint);
			}
			break;
		case 4: // need to process the icons for tint
			if(item.iconThemed != 0) {
				// Themed icons are recolored asynchronously by HueIcons rather than with a color
				// filter as in mode 3.
				HueIcons.setHueIconAsync(activity, imageView, item.iconThemed, iconTint);
			}
			break;
		default:
			break;
		}
		imageView.setVisibility(View.VISIBLE);
		
		// The row's tag is what the click, long-click and context-menu listeners read back.
		convertView.setTag(item);
		// Id -1 marks a row that cannot be acted on: it is disabled and never highlighted.
		if(item.id == -1) {
			convertView.setEnabled(false);
			convertView.setBackgroundColor(Color.TRANSPARENT);
		} else {
			convertView.setEnabled(true);
			// 0x80808080 is an ARGB value with half alpha, a translucent grey behind the current
			// activity's row.
			if(item.id == currentId)
				convertView.setBackgroundColor(0x80808080);
			else convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		
		return convertView;
	}

	@Override
	public final boolean hasStableIds() {
		return true;
	}

	/**
	 * Null slots count as type 0; the two types agree with getViewTypeCount.
	 */
	@Override
	public final int getItemViewType(int position) {
		if(items == null || items[position] == null)
			return 0;
		
		return (items[position].separator ? 1 : 0);
	}

	@Override
	public final int getViewTypeCount() {
		return 2;
	}

	/**
	 * Hidden ids joined with '_'. Entries may be negated, and a trailing '_*' marks the whole
	 * drawer as hidden.
	 */
	private static final String PREFS_NAV_BAR_HIDDEN_ITEMS = "PREFS.NAV.BAR.HIDDEN.ITEMS";
	/**
	 * Holds (first visible << 16) + checked row, as packed in showItem.
	 */
	private static final String PREFS_NAV_BAR_ITEM_POSITIONS = "PREFS.NAV.BAR.ITEM.POSITIONS";
	
	/**
	 * Appends id, negated when negate is set, to the stored list without checking for duplicates,
	 * then saves the drawer position. A negated entry still hides the item in the constructor,
	 * which matches both signs, but persistHiddenItems drops it.
	 */
	public static void setItemHidden(Activity activity, int id, boolean negate) {
		at_settings.load(activity);
		String previous = at_settings.prefs.getString(PREFS_NAV_BAR_HIDDEN_ITEMS, "");
		if(negate) id = -id;
		
		// append the item
		if(previous.length() == 0) {
			previous += String.valueOf(id);
		} else {
			previous += "_" + String.valueOf(id);
		}
		
		SharedPreferences.Editor editor = at_settings.getEditor(activity);
		editor.putString(PREFS_NAV_BAR_HIDDEN_ITEMS, previous);
		
		ListView list = (ListView) activity.findViewById(R.id.left_drawer);
		int pos = list.getFirstVisiblePosition();
		if(pos != AdapterView.INVALID_POSITION) {
			pos = (pos << 16) + list.getCheckedItemPosition();
			editor.putInt(PREFS_NAV_BAR_ITEM_POSITIONS, pos);
		}
		at_settings.commit(editor);
	}
	
	/**
	 * Returns the stored hidden ids. It first writes a default list when the preference has never
	 * been set, or was removed by resetPrefs, and shortcuts are already loaded.
	 */
	private static int[] loadHiddenIds(Context context) {
		at_settings.load(context);
		String disabledIds = at_settings.prefs.getString(PREFS_NAV_BAR_HIDDEN_ITEMS, null);
		if(disabledIds == null && at_create_shortcut.visibleShortcuts != null) {
				// hide everything after the first separator by default
				disabledIds = "";
				// The default hides every non-separator after the first separator, in all later
				// sections. Example: A, S1, B, C, S2, D stores the ids of B, C and D; A and the
				// separators stay visible.
				boolean isSecond = false;
				for(ShortcutItem item : at_create_shortcut.visibleShortcuts) {
					if(!isSecond && item.separator) isSecond = true;
					else if(isSecond && !item.separator) {
						if(disabledIds.length() != 0) disabledIds += "_";
						disabledIds += item.id;
					}
				}
				SharedPreferences.Editor editor = at_settings.getEditor(context);
				editor.putString(PREFS_NAV_BAR_HIDDEN_ITEMS, disabledIds);
				at_settings.commit(editor);
		}
			
		int[] hiddenIds;
		if(disabledIds == null || disabledIds.length() == 0) {
			hiddenIds = new int[0];
		} else {
			// Tokens that are not integers, such as the '*' marker from hideNavBar, become -1.
			String[] split = Formatter.split(disabledIds, '_');
			hiddenIds = new int[split.length];
			for(int i = 0, iLen = split.length; i < iLen; i++) {
				try {
					hiddenIds[i] = Integer.parseInt(split[i]);
				} catch (NumberFormatException e) {
					hiddenIds[i] = -1;
				}
			}
		}
		return hiddenIds;
	}
	
	/**
	 * Hides every visible shortcut and appends the '_*' marker that wrapWithNavBar checks. It then
	 * removes the drawer from the current activity's layout and adjusts its action bar. Nothing
	 * happens if shortcuts have not been loaded.
	 */
	public static void hideNavBar(Activity activity) {
		if(at_create_shortcut.visibleShortcuts != null) {
			// disable ALL shortcuts
			String disabledIds = "";
			int si = 0;
			int iLen = at_create_shortcut.visibleShortcuts.length;
			for(si = 0; si < iLen; si++) {
				if(si != 0) disabledIds += "_";
				disabledIds += at_create_shortcut.visibleShortcuts[si].id;
			}
			
			// a hack to save that the nav bar is hidden
			disabledIds += "_*";
			
			SharedPreferences.Editor editor = at_settings.getEditor(activity);
			editor.putString(NavBarAdapter.PREFS_NAV_BAR_HIDDEN_ITEMS, disabledIds);
			at_settings.commit(editor);
					
			// force the nav bar removal from the current activity
			ViewGroup root = (ViewGroup) activity.findViewById(R.id.drawer_layout);
			if(root != null) {
				View leftDrawer = activity.findViewById(R.id.left_drawer);
				if(leftDrawer != null) root.removeView(leftDrawer);
			}
			
			if (activity instanceof android.support.v7.app.AppCompatActivity) {
				android.support.v7.app.AppCompatActivity support = (android.support.v7.app.AppCompatActivity) activity;
				// setDisplayOptions(options, mask) changes only the masked flags. HelperBase
				// activities clear logo, home and up; other activities keep home but drop logo and
				// up.
				if(support instanceof HelperBase) {
					ActionBar ab = support.getSupportActionBar();
					if(ab != null) ab.setDisplayOptions(0, ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
				} else {
					ActionBar ab = support.getSupportActionBar();
					if(ab != null) ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME, ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
				}
			}
		}
	}
	
	/**
	 * Rewrites the hidden list keeping only non-negative entries. This drops negated ids and the
	 * '*' marker, which parses as -1, so the drawer shows again at the next wrapWithNavBar. The
	 * position is stored too when the drawer list exists.
	 */
	public static void persistHiddenItems(Activity activity) {
		int[] hiddenIds = loadHiddenIds(activity);
		StringBuilder sb = new StringBuilder();
		for(int n : hiddenIds) {
			if(n < 0) continue;//skip this item
			sb.append(n).append("_");
		}
		if(sb.length() > 0)
			sb.setLength(sb.length() - 1);  // remove the last _

		SharedPreferences.Editor editor = at_settings.getEditor(activity);
		editor.putString(PREFS_NAV_BAR_HIDDEN_ITEMS, sb.toString());
		ListView list = (ListView) activity.findViewById(R.id.left_drawer);
		if(list != null) {
			int pos = list.getFirstVisiblePosition();
			if(pos != AdapterView.INVALID_POSITION) {
				pos = (pos << 16) + list.getCheckedItemPosition();
				editor.putInt(PREFS_NAV_BAR_ITEM_POSITIONS, pos);
			}
		}
		at_settings.commit(editor);		
	}
	
	/**
	 * Putting a null string removes the key, so the next loadHiddenIds regenerates the default
	 * list; the position resets to the top row.
	 */
	public static void resetPrefs(Context context) {
		SharedPreferences.Editor editor = at_settings.getEditor(context);
		editor.putString(PREFS_NAV_BAR_HIDDEN_ITEMS, null);
		editor.putInt(PREFS_NAV_BAR_ITEM_POSITIONS, 0);
		at_settings.commit(editor);	
	}
		
	/**
	 * Returns root wrapped in the drawer layout. root comes back unchanged for a null activity, an
	 * AppBaseActivity or ThemedActivity, a hidden drawer, or a layout without content_frame.
	 */
	@SuppressLint("InflateParams")
	public static View wrapWithNavBar(android.support.v7.app.AppCompatActivity activity, View root) {
		if(activity == null) return root;
		if(activity instanceof AppBaseActivity) return root;
		if(activity instanceof ThemedActivity) return root;
		
		ActionBar ab = activity.getSupportActionBar();
		if(ab != null) {
			// Shows home and title and clears logo and up before the drawer state is known; the
			// hidden-drawer branch below then clears home as well.
			ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		}
		
		at_settings.load(activity);	
		String disabledItemIds = at_settings.prefs.getString(NavBarAdapter.PREFS_NAV_BAR_HIDDEN_ITEMS, "");
		
		// if everything was hidden in the UI, abort quickly
		if(disabledItemIds.endsWith("_*")) { // nav bar is hidden
			if(ab != null) ab.setDisplayOptions(0, ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
			return root;
		}
				
		View newRoot;
		// TabActivity and BaseDialog get the layout without the shadow. It is inflated
		// without a parent, hence the lint suppression, and the content becomes the first child of
		// content_frame.
		if((activity instanceof ccc71.ui.TabActivity) || (activity instanceof BaseDialog))
			newRoot = activity.getLayoutInflater().inflate(R.layout.at_navigation_bar, null); 
		else
			newRoot = activity.getLayoutInflater().inflate(R.layout.at_navigation_bar_with_shadow, null);
		
		// root is inserted at index 0, so it is drawn beneath any other children of content_frame.
		FrameLayout childContainer = (FrameLayout) newRoot.findViewById(R.id.content_frame); 
		if(childContainer != null) {
			childContainer.addView(root, 0);
			root = newRoot;
		}
		return root;
	}
	
	/**
	 * Sizes and colors the drawer list and binds the toggle and listeners; returns null when the
	 * layout has no left_drawer.
	 */
	public static android.support.v7.app.ActionBarDrawerToggle setupDrawer(android.support.v7.app.AppCompatActivity activity) {
		ccc71_drawer_layout drawerLayout = (ccc71_drawer_layout) activity.findViewById(R.id.drawer_layout);
		ListView listSidebar = (ListView) activity.findViewById(R.id.left_drawer);
		android.support.v7.app.ActionBarDrawerToggle drawerToggle = null;
		if(listSidebar != null) {
			setDrawerWidth(activity.getApplicationContext(), listSidebar);
						
			if(at_application.isLightTheme()) {
				listSidebar.setBackgroundColor(Color.WHITE);
			} else {
				listSidebar.setBackgroundColor(Color.BLACK);
			}
			drawerToggle = bindDrawerToggle(activity, drawerLayout, listSidebar);
		}
		return drawerToggle;
	}
	
	/**
	 * Rebuilds only the adapter from freshly loaded shortcuts and leaves the existing listeners in
	 * place.
	 */
	public static void refreshDrawer(final android.support.v7.app.AppCompatActivity activity) {
		ListView listSidebar = (ListView) activity.findViewById(R.id.left_drawer);
		bindDrawerToggle(activity, null, listSidebar);
	}
	
	/**
	 * The width is a fraction of the screen set by size class and orientation: large 0.35 in
	 * landscape and 0.6 in portrait, xlarge 0.3 and 0.4, anything else 0.4 and 0.8. Example: a
	 * normal phone 1080 px wide in portrait gets 864 px.
	 */
	public static void setDrawerWidth(Context context, ListView listSidebar) {
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		int widthMode = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		int targetWidth;;
		if(widthMode == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				targetWidth = (int) (screenWidth * 0.35);
			else
				targetWidth = (int) (screenWidth * 0.6);
		} else if(widthMode == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				targetWidth = (int) (screenWidth * 0.3);
			else
				targetWidth = (int) (screenWidth * 0.4);
		} else {
			// anything smaller
			if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				targetWidth = (int) (screenWidth * 0.4);
			else
				targetWidth = (int) (screenWidth * 0.8);			
		}
		
		final ViewGroup.LayoutParams lp = (listSidebar.getLayoutParams());
		lp.width = targetWidth;
	}
	
	/**
	 * With a null drawerLayout, as from refreshDrawer and the section toggles, no listeners or
	 * toggle are created and null is returned; only the adapter is rebuilt from freshly loaded
	 * shortcuts. The activity is held weakly so the listeners and background tasks do not keep it
	 * from being collected.
	 */
	private static android.support.v7.app.ActionBarDrawerToggle bindDrawerToggle(final android.support.v7.app.AppCompatActivity activity, final ccc71_drawer_layout drawerLayout, final ListView listSidebar) {
		android.support.v7.app.ActionBarDrawerToggle drawerToggle = null;
		// The listeners capture the application context for preference access, so they do not need
		// to hold the activity.
		final Context context = activity.getApplicationContext();
		
		final WeakReference<Activity> activityRef = new WeakReference <Activity> (activity);
		
		if(drawerLayout != null && listSidebar != null) {
			drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(activity, drawerLayout, 0, 0) {
				// Saves the scroll and checked row as the drawer closes; onDrawerOpened restores
				// them from the same packed int.
				@Override
				public final void onDrawerClosed(View drawerView) {
					super.onDrawerClosed(drawerView);
					int pos = listSidebar.getFirstVisiblePosition();
					if(pos != AdapterView.INVALID_POSITION) {
						pos = (pos << 16) + listSidebar.getCheckedItemPosition();
						SharedPreferences.Editor editor = at_settings.getEditor(context);
						editor.putInt(PREFS_NAV_BAR_ITEM_POSITIONS, pos);
						at_settings.commit(editor);
					}
				}
				
				@Override
				public final void onDrawerOpened(View drawerView) {
					super.onDrawerOpened(drawerView);
					at_settings.load(context);
					int pos = at_settings.prefs.getInt(PREFS_NAV_BAR_ITEM_POSITIONS, 0);
					int checked = pos & 0xFFFF;
					int offset = pos >> 16;
					// The list is moved only when its state differs from the stored one, so it
					// does not jump when it already matches.
					if(listSidebar.getCheckedItemPosition() != checked) listSidebar.setItemChecked(checked, true);
					if(listSidebar.getFirstVisiblePosition() != offset) listSidebar.setSelectionFromTop(offset, 0);
				}
			};

			listSidebar.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
					Activity activity = activityRef.get();
					if(activity != null) {
						// Lets the activity build its menu first, then discards those entries and
						// shows only the nav bar item menu.
						activity.onCreateContextMenu(menu, v, menuInfo);
						menu.clear();
						
						activity.getMenuInflater().inflate(R.menu.at_menu_nav_bar_item, menu);
						ShortcutItem item = (ShortcutItem) v.getTag();
						// Rows with id -1 cannot be hidden, so that option is removed.
						if(item != null && item.id == -1)
							menu.removeItem(R.id.menu_hide_item);
					}
				}
			});
			
			listSidebar.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public final boolean onItemLongClick(AdapterView<?> parent, View v,
						int position, long id) {
					ListView list = (ListView) parent;
					if(list != null) {
						// Marks the long-pressed row and stores its item as the list's tag.
						// Returning false lets the long press go on to open the context menu.
						list.clearChoices();
						list.setItemChecked(position, true);
						list.setTag(v.getTag());
					}
					return false;
				}
			});
			
			listSidebar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public final void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
					Activity activity = activityRef.get();
					if(activity == null) return;
					final ShortcutItem item = (ShortcutItem) view.getTag();
					// A row that can be acted on launches its shortcut without window animations
					// and records the position before the drawer closes.
					if(item != null && item.id != -1) {
						at_create_shortcut.launchShortcut(activity, item.id);
						activity.getWindow().setWindowAnimations(0);
						activity.overridePendingTransition(0, 0);
						// save the position
						int pos = (listSidebar.getFirstVisiblePosition() << 16) + listSidebar.getCheckedItemPosition();
						SharedPreferences.Editor editor = at_settings.getEditor(context);
						editor.putInt(PREFS_NAV_BAR_ITEM_POSITIONS, pos);
						at_settings.commit(editor);
						listSidebar.setItemChecked(position, true);
						drawerLayout.closeDrawer(listSidebar);
					} else if(item != null && item.separator) {
						// A tapped header toggles its section, the same way the expander does
						// through onClick.
						item.checked = !item.checked;

						new BackgroundTask(){
							@Override
							protected final Object doInBackground(Object[] params) {
								Activity activity = activityRef.get();
								if(activity == null) { 
									cancel(false);
									return null;
								}
								NavBarAdapter adapter = (NavBarAdapter) listSidebar.getAdapter();
								int isMine = 0;
								// Walks the unfiltered list. Members after the tapped separator
								// are shown when it is now expanded, or hidden when collapsed,
								// stopping at the next separator. Example: S1, A, B, S2, C with S1
								// expanded shows A and B and leaves C alone.
								for(ShortcutItem cursor : adapter.allItems) {
									if(cursor.separator) {
										if(cursor == item) {
											if(isMine == 0)
												isMine = 1;
										} else {
											if(isMine != 0)
												break; // we are done
										}
									} else {
										if(isMine == 0) continue; // not my section yet
										else {
											if(item.checked)
												NavBarAdapter.showItem(activity, cursor.id);
											else NavBarAdapter.setItemHidden(activity, cursor.id, false);
										}
									}
								}
								return null;
							}

							@Override
							protected final void onPostExecute(Object result) {
								android.support.v7.app.AppCompatActivity support = (android.support.v7.app.AppCompatActivity) activityRef.get();
								if(support == null) { 
									return;
								}
								// Rebinding with a null layout reloads shortcuts and installs a
								// new adapter, so the changed hidden list takes effect.
								bindDrawerToggle(support, null, listSidebar);						
							}
							
						}.execute2(new Void[0]);
					}
				}
			});
			
			drawerLayout.setDrawerListener(drawerToggle);
		}

		if(listSidebar != null) {
			// Shortcuts load in doInBackground; the adapter, divider, action bar options and saved
			// position are applied in onPostExecute.
			new BackgroundTask(){
				@Override
				protected final Object doInBackground(Object[] params) {
					at_create_shortcut.loadShortcuts(context);
					return null;
				}

				@Override
				protected final void onPostExecute(Object result) {
					android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) activityRef.get();
					// Skips the update if the activity is gone or finishing.
					if(activity == null || activity.isFinishing()) return;
					
					ShortcutItem[] items = at_create_shortcut.visibleShortcuts;
					NavBarAdapter listAdapter = new NavBarAdapter(activity,listSidebar, items);
					listSidebar.setAdapter(listAdapter );
					// safe to set divider height and color here
					listSidebar.setDividerHeight(1);
					// Uses the theme's listDivider drawable, and the typed array is recycled after
					// reading.
					TypedArray array = activity.obtainStyledAttributes( new int[] { android.R.attr.listDivider } );
					listSidebar.setDivider(array.getDrawable(0));
					array.recycle();
					
					ActionBar ab = activity.getSupportActionBar();
					if(ab != null) ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
					
					at_settings.load(activity);
					int pos = at_settings.prefs.getInt(PREFS_NAV_BAR_ITEM_POSITIONS, 0);
					// Restores the packed position: the low 16 bits hold the checked row and the
					// high bits the first visible row.
					listSidebar.setItemChecked(pos & 0xFFFF, true);
					listSidebar.setSelectionFromTop(pos >> 16, 0);
				}
			}.executePool(new Void[0]);
		}
		return drawerToggle;
	}
	
	/**
	 * Handles the expander taps registered in getView. Both the activity and the list reference
	 * must be alive, so adapters built without a list ignore taps.
	 */
	@Override
	public final void onClick(final View v) {
		Activity activity = activityRef.get();
		if(activity == null) return;
		ListView list = listRef.get();
		if(list == null) return;
		
		final ShortcutItem item = (ShortcutItem) v.getTag();
		if(item != null && item.separator) {
			item.checked = !item.checked;
			new BackgroundTask(){
				@Override
				protected final Object doInBackground(Object[] params) {
					Activity activity = activityRef.get();
					ListView list = listRef.get();
					if(activity == null || list == null) { 
						cancel(false);
						return null;
					}
					NavBarAdapter adapter = (NavBarAdapter) list.getAdapter();
					int isMine = 0;
					// Same section walk as the header tap in bindDrawerToggle; each showItem or
					// setItemHidden call loads and commits preferences on its own.
					for(ShortcutItem cursor : adapter.allItems) {
						if(cursor.separator) {
							if(cursor == item) {
								if(isMine == 0)
									isMine = 1;
							} else {
								if(isMine != 0)
									break; // we are done
							}
						} else {
							if(isMine == 0) continue; // not my section yet
							else {
								if(item.checked)
									NavBarAdapter.showItem(activity, cursor.id);
								else NavBarAdapter.setItemHidden(activity, cursor.id, false);
							}
						}
					}
					return null;
				}

				@Override
				protected final void onPostExecute(Object result) {
					android.support.v7.app.AppCompatActivity support = (android.support.v7.app.AppCompatActivity) activityRef.get();
					if(support == null) { 
						return;
					}
					ListView list = listRef.get();
					if(list == null) { 
						return;
					}
					// Reinstalls a freshly built adapter so the updated hidden list and expander
					// state are shown.
					bindDrawerToggle(support, null, list);						
				}
				
			}.execute2(new Void[0]);
		}
	}
}
