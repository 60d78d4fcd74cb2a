/*
 * Adds a swipeable tab pager and an optional tab strip on top of the navigation drawer activity.
 * onCreate loads the hidden tab indexes from UiPrefs under the subclass's getPrefsKey.
 * setContentView then locates the pager and strip, addTab records tabs in tabInfos, and initTabs
 * installs a TabPagerAdapter over those same TabInfo objects. The adapter shows only non-hidden
 * tabs and maps pager positions to tab indexes. The activity uses that mapping to find the current
 * fragment for show and hide notifications, help URLs and the tab strip's long-press menu. Tabs
 * added before initTabs are only recorded, while later ones are also pushed into the live adapter.
 */
package ccc71.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import ccc71.base3.ThemeUtils;
import ccc71.base3.BaseLicensedActivity;
import ccc71.at.activities.RefreshableFragment;
import ccc71.at.at_application;
import ccc71.at.prefs.AppPrefs;
import ccc71.at.prefs.UiPrefs;
import ccc71.at.prefs.at_settings;
import app.billing.AppUtils;
import ccc71.pmw2.R;
import ccc71.utils.widgets.ccc71_pager_tab_strip;
import ccc71.utils.widgets.ccc71_view_pager;

import java.util.ArrayList;

@SuppressLint("InlinedApi")
public abstract class TabActivity extends NavigationActivity implements ViewPager.OnPageChangeListener, View.OnLongClickListener, ThemeUtils.TabCallback
{
	/**
	 * Cleared each time setupViewPager runs and not otherwise used in this class.
	 */
	protected ArrayList<Integer> tabIndexes = new ArrayList<Integer>();
	
	/**
	 * Key under which the hidden tab indexes are read, and which is reset to an empty string by
	 * "show all tabs".
	 */
	protected abstract String getPrefsKey();

	/**
	 * The TabInfo objects here are shared with the adapter's allTabs, so hidden flags and fragment
	 * references set on either side are visible to both.
	 */
	private ArrayList<TabInfo> tabInfos = new ArrayList<TabInfo>();
	public ccc71_view_pager viewPager = null;
	protected ccc71_pager_tab_strip tabStrip = null;
	/**
	 * Indexes hidden in addition to the stored ones, merged in refreshTabVisibility; to affect
	 * startup they must be set before onCreate runs.
	 */
	protected int[] extraHiddenTabIndexes = null;
	/**
	 * Indexes into tabInfos; must be loaded before any addTab call, which iterates it.
	 */
	private int[] hiddenTabIndexes; 
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// Loaded before super.onCreate. At this point tabInfos is still empty, so
    	// refreshTabVisibility only merges the extra indexes and returns.
    	hiddenTabIndexes = UiPrefs.getIntArray(this, getPrefsKey());
		refreshTabVisibility();
        super.onCreate(savedInstanceState);
    }

	private void refreshTabVisibility() 
	{
		if (extraHiddenTabIndexes != null)
		{
			int orig = hiddenTabIndexes.length;
			int add = extraHiddenTabIndexes.length;
			// Concatenates the stored and extra indexes, for example stored {1} and extra {3} give
			// {1, 3}.
			int[] newArray = new int[orig+add];
			System.arraycopy(hiddenTabIndexes, 0, newArray, 0, orig);
			System.arraycopy(extraHiddenTabIndexes, 0, newArray, orig, add);
			hiddenTabIndexes = newArray;
		}
		if (tabInfos.size() == 0) return;
		int total = tabInfos.size();
		Log.v("android_tuner", "Refreshing " + total + " visible and hidden tabs flag from " + hiddenTabIndexes.length + " hidden tabs");
		for (int i = 0; i < total; i++)
		{
			TabInfo tabInfo = tabInfos.get(i);
			boolean hidden = false;
			// A tab is hidden if its position appears anywhere in the array. For example, {1, 3}
			// over four tabs hides tabs 1 and 3 and shows tabs 0 and 2.
			for(int idx : hiddenTabIndexes)
				if (idx == i)
				{
					tabInfo.hidden = true;
					hidden = true;
					break;
				}
			// not in the hidden list: make it visible
			if (hidden == false)
				tabInfo.hidden = false;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The pager exists only after a content view has been set.
		if (viewPager != null)
			updateCurrentFragment();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		if (viewPager != null)
		{
			int idx = viewPager.getCurrentItem();
			TabPagerAdapter adapter = (TabPagerAdapter) viewPager.getAdapter();
			if (adapter != null)
			{
				Log.v("android_tuner", "Current position: " + idx + " viewPager: " + adapter.toPagerPosition(idx) + " Tab: " + adapter.toTabIndex(idx));
				// Converts the pager position to an index in tabInfos; without an adapter the
				// position is used as it is.
				idx = adapter.toTabIndex(idx);
			}
			// Out-of-range indexes end the method before the current tab's fragment is told it is
			// hidden.
			if (idx < 0 || idx >= tabInfos.size()) return;
			SearchableFragment fragment = idx == -1 ? null : tabInfos.get(idx).fragment;
			if (fragment != null)
			{
				if (fragment != null)
					fragment.onHidden2();
			}
		}
	}
	
	@Override
	public void onDestroy() 
	{
		// The search filter state is static on SearchableFragment, so it is cleared here to stop
		// it carrying over to the next activity instance.
		SearchableFragment.searchFilter = null;
		SearchableFragment.filtersByScreen.clear();
		if (viewPager != null)
			viewPager.removeOnPageChangeListener(this);
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
	    // Workaround for Issue 19917
	    savedInstanceState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
	    super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void setContentView(int layoutResID) 
	{		
		// The base class wraps the layout in the drawer first, so the pager lookup searches the
		// wrapped hierarchy.
		super.setContentView(layoutResID);
		setupViewPager();
	}
	
	@Override
	public void setContentView(View view) 
	{
		super.setContentView(view);
		setupViewPager();
	}

	private void setupViewPager() 
	{
		// Remembers whether this is the first setup, because only then is the current fragment
		// shown from here.
		boolean isNull = viewPager == null;
		viewPager = (ccc71_view_pager) super.findViewById(R.id.realtabcontent);
		
		// tab strip position: 0 top, 1 bottom, 2 none
	    Context context=getApplicationContext();
		int where = AppPrefs.getTabStripPosition(context);
		if (where != 2)
		{
			// Position 0 picks the top strip and 1 the bottom strip. With 2, tabStrip is left
			// untouched.
			tabStrip = (ccc71_pager_tab_strip) (where == 0 ? super.findViewById(R.id.pager_title_strip) : super.findViewById(R.id.pager_title_strip_bottom));
			if (tabStrip != null) 
			{
				if (where == 1) 
					tabStrip.setBottomStrip(true);
				tabStrip.setBackgroundColor(at_application.getPrimaryColor());
			}
		}
		
		tabIndexes.clear();
		// On the first setup the adapter usually does not exist yet, so the position is used
		// directly as the tab index.
		if (isNull)
			if (viewPager != null)
				updateCurrentFragment();
	}

	private void updateCurrentFragment()
	{
		if (viewPager == null) return;
		int idx = viewPager.getCurrentItem();
		TabPagerAdapter adapter = (TabPagerAdapter) viewPager.getAdapter();
		if (adapter != null)
		{
			Log.v("android_tuner", "Current position: " + idx + " viewPager: " + adapter.toPagerPosition(idx) + " Tab: " + adapter.toTabIndex(idx));
			// Maps the pager position to the tab index, so that hidden tabs before the current one
			// are skipped.
			idx = adapter.toTabIndex(idx);
		}
		if (idx < 0) return;
		else if (idx >= tabInfos.size()) return;
		SearchableFragment fragment = idx == -1 ? null : tabInfos.get(idx).fragment;
		if (fragment != null)
		{
			// Without a content view the fragment cannot show yet. pendingShow lets
			// TabPagerAdapter.instantiateItem call onShown2 once the fragment is attached at the
			// current position.
			if (fragment.contentView != null)
				fragment.onShown2();
			else
			{
				Log.w("android_tuner", "resume - call_onshow set to fragment " + fragment);
				fragment.pendingShow = true;
			}
		}
	}
	
	/**
	 * Requires viewPager to be set by setContentView, since its adapter is read below, and
	 * hiddenTabIndexes to be loaded by onCreate.
	 */
	public final void addTab(String tag, String title, Class<?> fragmentClass, Bundle arguments)
	{
		TabInfo newTab = new TabInfo(tag, title, fragmentClass, arguments);
		tabInfos.add(newTab);
		// The new tab's index is its position in tabInfos, so the third tab added is index 2 and
		// is hidden if 2 is stored.
		int index = tabInfos.size() - 1;
			for(int idx : hiddenTabIndexes)
				if (idx == index)
				{
					newTab.hidden = true;
					break;
				}

		// When the adapter already exists, the tab is also added to allTabs and its fragment
		// created and committed at once.
		TabPagerAdapter adapter = (TabPagerAdapter) viewPager.getAdapter();
		if (adapter != null)
		{
			adapter.allTabs.add(newTab);
			BaseLicensedActivity activity = adapter.activityRef.get();
			SearchableFragment parent = adapter.parentFragmentRef == null ? null : adapter.parentFragmentRef.get();
			// A nested adapter uses its parent fragment's child manager; otherwise it uses the
			// activity's manager.
			android.support.v4.app.FragmentManager fm = parent == null ? activity.getSupportFragmentManager() : parent.getChildFragmentManager();
			
			if (activity != null && newTab.fragment == null)
			{
				android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
				if (newTab.arguments != null)
					newTab.fragment = (SearchableFragment) Fragment.instantiate(activity, newTab.fragmentClass.getName(), newTab.arguments);
				else newTab.fragment = (SearchableFragment) Fragment.instantiate(activity, newTab.fragmentClass.getName());
				Log.v("android_tuner", "Adding new fragment " + newTab.fragment);
				ft.show(newTab.fragment);
				ft.commit();
			}
			// rebuildTabs recomputes the visible list, and notifyDataSetChanged, together with the
			// adapter's POSITION_NONE, makes the pager rebuild its pages.
			adapter.rebuildTabs();
			Log.v("android_tuner", "Adding new tab to existing adapter, total " + adapter.visibleTabs.size());
			adapter.notifyDataSetChanged();
		}
	}
	
	public final void initTabs()
	{
		// The adapter copies the current contents of tabInfos into its allTabs list.
		viewPager.setAdapter(new TabPagerAdapter(this, tabInfos));
		// Only the first page's neighbours are built at first. The limit is raised to 3 after 500
		// ms so the other pages are prebuilt without delaying startup.
		viewPager.setOffscreenPageLimit(1);
		if (tabStrip != null)
		{
			tabStrip.setViewPager(viewPager);
			// With a strip, the listeners go on the strip; otherwise the page change listener is
			// attached to the pager directly.
			tabStrip.setOnPageChangeListener(this);
			tabStrip.setOnLongClickListener(this);
		}
		else viewPager.addOnPageChangeListener(this);		

		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		  @Override
		  public void run() {
			  // Skipped when the activity is already finishing.
			  if (isFinishing()) return;
			  // prebuild other fragments
			  try
			  {
				  viewPager.setOffscreenPageLimit(3);
			  }
			  catch(Exception e)
			  {
				  Log.e("android_tuner", "Failed to set off screen limit", e);
			  }
		  }
		}, 500);

	}

	@Override
	public final void onPageSelected(int position) {}
	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
	@Override
	public final void onPageScrollStateChanged(int state) {}
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		Log.v("android_tuner", "Changing configuration to " + newConfig);
		super.onConfigurationChanged(newConfig);
		
		if (tabStrip != null)
		{
			// Re-registers the strip's layout listener so the tabs are laid out again for the new
			// configuration.
			tabStrip.addLayoutListener();
		}
	}

	/**
	 * Tab index of the tab last long-pressed in the strip, or -1 when no tab menu is pending.
	 */
	private int pendingLongClickTab = -1;
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		// Menus not started by a tab long-press go to the drawer's context menu handling.
		if (pendingLongClickTab == -1)
		{
			super.onCreateContextMenu(menu, v, menuInfo);
			return;
		}
		// this is the context menu on PagerStrip
		getMenuInflater().inflate(R.menu.at_menu_tabs, menu);
		// "Show all" is offered only when something is hidden.
		if (hiddenTabIndexes.length == 0)
		{
			menu.removeItem(R.id.menu_show_all_tabs);
		}
		// Hide is removed when hiding would leave no visible tab. For example, with four tabs and
		// three hidden, or with a single tab, it is removed.
		if (hiddenTabIndexes.length == tabInfos.size() - 1 || tabInfos.size() == 1)
		{
			menu.removeItem(R.id.menu_hide_tab);
		}
	}
	
	@Override
	public void onContextMenuClosed(Menu menu) 
	{
		super.onContextMenuClosed(menu);
		pendingLongClickTab = -1;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		if (item.getItemId() == R.id.menu_hide_tab)
		{
			// Hiding a tab is not performed here; a message and a full-screen ad are shown
			// instead.
			AppUtils.showMessageRes(this, R.string.pro_version_only);
			AppUtils.showFullScreenAds(this);
			return true;
		}
		if (item.getItemId() == R.id.menu_show_all_tabs)
		{
			// Show all pages again
			String key = getPrefsKey();
			Context context = this;
			at_settings.load(context);
			SharedPreferences.Editor editor = at_settings.prefs.edit();
			editor.putString(key, "");
			at_settings.commit(editor);
			hiddenTabIndexes = new int[0];
			refreshTabVisibility();
			TabPagerAdapter adapter = (TabPagerAdapter) viewPager.getAdapter();
			if (adapter != null)
			{
				int total = tabInfos.size();
				for (int i = 0; i < total; i++)
				{
					if (tabInfos.get(i).hidden) continue;
					tabInfos.get(i).hidden = false;
					adapter.rebuildTabs();
				}
				// Notifying the adapter, together with its POSITION_NONE, makes the pager rebuild
				// its pages, and the strip is then repopulated to match.
				adapter.notifyDataSetChanged();
			}
			if (tabStrip != null) tabStrip.populateTabs();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public String getHelpUrl()
	{
		// Default help page, used through NavigationActivity when no tab fragment supplies one.
		return "http://www.helpsite.example/android/?q=node/456#main-content-area";
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		if (item.getItemId() == R.id.menu_help)
		{
			// Prefers the help URL of the fragment in the current tab. When no fragment is found,
			// the item falls through to NavigationActivity's handler.
			SearchableFragment fragment = null;
			if (viewPager != null)
			{
				int idx = viewPager.getCurrentItem();
				TabPagerAdapter adapter = (TabPagerAdapter) viewPager.getAdapter();
				if (adapter != null)
				{
					idx = adapter.toTabIndex(idx);
				}
				if (idx != -1 && idx < tabInfos.size())
					fragment = tabInfos.get(idx).fragment;
				if (fragment != null)
				{
					Log.v("android_tuner", "Using current fragment #" + idx + " to show help page");
					String url;
					try
					{
						url = fragment.getHelpUrl();
						// Same anchor rule as the base class: it is appended once, and any
						// failure, including a null URL, falls back to the fixed page.
						if (!url.endsWith("#main-content-area"))
							url += "#main-content-area";
					}
					catch(Exception e)
					{
						url = "http://www.helpsite.example/android/?q=node/456#main-content-area";
					}
					AppUtils.openUrl(getApplicationContext(), url);
					return true;
				}
				else
				{
					Log.w("android_tuner", "Could not find current fragment for help page");
				}
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Only sets needsRefresh on the matching fragment. Tabs are searched first, and the first tab
	 * whose tag matches ends the search, even if it has no fragment yet.
	 */
	public final void updateFragment(String tag) 
	{
		Log.i("android_tuner", "Updating fragment - tag " + tag);
		if (tabInfos != null)
		{
			ArrayList<TabInfo> infos = tabInfos;
			int total = infos.size();
			for (int i = 0; i < total; i++)
			{
				TabInfo info = infos.get(i);
				// Each tab's tag must be non-null, because equals is called on it.
				if (info.tag.equals(tag))
				{
					SearchableFragment fragment = info.fragment;
					if (fragment != null)
					{
						Log.i("android_tuner", "Found tab fragment to update - tag " + tag + " - " + fragment.visible + " - " + fragment);
						fragment.needsRefresh = true;
						if (fragment.visible)
							if (fragment instanceof RefreshableFragment)
								runOnUiThread(new Runnable() { 
									@Override
									public void run() {
									}
								});
					}
					return;
				}
			}
		}
		
		// Fragments that are not tabs are found by tag in the activity's fragment manager, and the
		// cast requires them to be SearchableFragments.
		SearchableFragment fragment = (SearchableFragment) getSupportFragmentManager().findFragmentByTag(tag);
		if (fragment != null)
		{
			Log.i("android_tuner", "Found fragment to update - tag " + tag + " - " + fragment.visible + " - " + fragment);
			fragment.needsRefresh = true;
			if (fragment.visible)
				if (fragment instanceof RefreshableFragment)
					runOnUiThread(new Runnable() { 
						@Override
						public void run() {
						}
					});
			return;
		}
		Log.e("android_tuner", "Cannot find fragment to update - tag " + tag);
	}

	@Override
	public boolean onLongClick(View v) 
	{
		if (tabStrip == null) return false;
		// The clicked view's child index in the strip is treated as a pager position and mapped to
		// a tab index. showContextMenuFor then triggers onCreateContextMenu, which sees the
		// recorded tab.
		pendingLongClickTab = tabStrip.indexOfChild(v);
	    TabPagerAdapter adapter = (TabPagerAdapter) viewPager.getAdapter();
		pendingLongClickTab = adapter.toTabIndex(pendingLongClickTab);
		Log.v("android_tuner", "Received long-click on " + v + " - selected tab " + pendingLongClickTab);
		AppUtils.showContextMenuFor(this,  v);
		return true;
	}
	

}
