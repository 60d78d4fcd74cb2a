/*
 * Pager adapter that shows only non-hidden tabs. rebuildTabs walks allTabs, makes sure each
 * TabInfo has a fragment, and collects the visible ones into visibleTabs. Alongside it,
 * visibleTabIndexes maps each pager position to the tab's index in allTabs, and toTabIndex and
 * toPagerPosition convert between the two. setPrimaryItem and instantiateItem send onShown2 and
 * onHidden2 to the fragments. pendingShow defers showing until a fragment has its view.
 */
package ccc71.ui;

import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import ccc71.base3.BaseLicensedActivity;

final class TabPagerAdapter extends android.support.v4.app.FragmentPagerAdapter
{
	ArrayList<TabInfo> allTabs = new ArrayList<TabInfo>();
	ArrayList<TabInfo> visibleTabs = new ArrayList<TabInfo>();
	/**
	 * Parallel to visibleTabs. For example, with four tabs and tab 1 hidden, it holds [0, 2, 3].
	 */
	private ArrayList<Integer> visibleTabIndexes = new ArrayList<Integer>();
	
	WeakReference<BaseLicensedActivity> activityRef;
	/**
	 * When set, fragments are looked up in the parent's child fragment manager instead of the
	 * activity's.
	 */
	WeakReference<SearchableFragment> parentFragmentRef;
	
	TabPagerAdapter(TabActivity activity, ArrayList<TabInfo> infos)
	{
		super(activity.getSupportFragmentManager());
		activityRef = new WeakReference<BaseLicensedActivity>(activity);
		allTabs.addAll(infos);
		rebuildTabs();
	}
	
	@Override
	public final int getCount() 
	{
		return visibleTabs.size();
	}
	
	@Override
	public final long getItemId(int position) 
	{
		// The id is the tab index, not the position. For example, with tab 1 hidden, position 1
		// has id 2, so a page keeps its identity when earlier tabs are hidden.
		return toTabIndex(position);
	}
	
	@Override
	public final CharSequence getPageTitle(int position) 
	{
		TabInfo info = visibleTabs.get(position);
		// A missing title is shown as an empty string.
		if (info == null || info.title == null) return "";
		return info.title;
	}
	
	private SearchableFragment currentFragment = null;
	private int currentPosition = -1;
	
	@Override
	public final void setPrimaryItem(ViewGroup container, int position, Object object) 
	{
		super.setPrimaryItem(container, position, object);
	    SearchableFragment fragment = (SearchableFragment) object;
	    if (fragment == null) 
	    {
	    	return;
	    }
    	// Acts only when the primary page changes. The new fragment is shown only if it has no
    	// parent or its parent is visible, and the previous fragment is then hidden.
    	if (currentFragment != fragment)
    	{
    		// A non-null parent must itself be a SearchableFragment for this cast.
    		SearchableFragment parent = (SearchableFragment) fragment.getParentFragment();
    		if (parent == null || parent.visible) 
    		{
    			// without a view yet, the call is done when the fragment is created
    			if (fragment.contentView != null)
    			{
    				if (!fragment.visible)
    					fragment.onShown2();
    			}
    			else fragment.pendingShow = true;
    		}
    		
    		if (currentFragment != null)
    		{
	    		if (currentFragment.visible)
	    		{
	    			currentFragment.onHidden2();
	    		}
    		}
    		currentFragment = fragment;
    		// Remembered so that instantiateItem can complete a deferred show for this position.
    		currentPosition = position;
    	}
	}

	@Override
	public final Object instantiateItem(ViewGroup container, int position) 
	{
		Object fragment = super.instantiateItem(container, position);
		TabInfo info = visibleTabs.get(position);
		// The fragment manager may return a restored instance that differs from the stored one.
		// TabInfo is pointed at the live instance so later show and hide calls reach it.
		if (info.fragment != fragment)
		{
			Log.v("android_tuner", "New fragment instantiated at position " + toTabIndex(position) + " : " + fragment + " != " + info.fragment);
			info.fragment = (SearchableFragment) fragment;
		}
		else
		{
			Log.v("android_tuner", "Reusing fragment instantiated at position " + toTabIndex(position) + " : " + info.fragment);
		}
		
		// Completes a show that was deferred because the fragment had no view when it became
		// current.
		if (currentPosition == position && info.fragment.pendingShow)
			info.fragment.onShown2();
		
		return fragment;
	}
	
	@Override
	public final Fragment getItem(int position) 
	{
		TabInfo info = visibleTabs.get(position);
		if (info == null || info.fragment == null) {
			Log.e("android_tuner", "getItem() = No fragment!!!");
			// Returns null when the tab has no fragment.
			return null;
		}
		return info.fragment;
	}
	
	final int toTabIndex(int position)
	{
		// Positions outside the map come back unchanged. For example, -1 stays -1, and with [0, 2,
		// 3] the position 1 maps to 2.
		if (position < 0 || position >= visibleTabIndexes.size()) 
			return position;
		return visibleTabIndexes.get(position);
	}
	
	final int toPagerPosition(int index)
	{
		int total = visibleTabIndexes.size();
		for (int i = 0; i < total; i++)
			if (visibleTabIndexes.get(i) == index)
				return i;
		// the given index is not present
		return index;
	}

	@Override
	public final int getItemPosition(Object object) 
	{
		// POSITION_NONE makes notifyDataSetChanged recreate every page, so positions that shift
		// after hiding or adding tabs take effect.
		return POSITION_NONE;
	}

	final void rebuildTabs() 
	{
		BaseLicensedActivity activity = activityRef.get();
		SearchableFragment parent = parentFragmentRef == null ? null : parentFragmentRef.get();
		
		visibleTabs.clear();
	    visibleTabIndexes.clear();
	    
		// Without a parent fragment, the activity must still be reachable through the weak
		// reference.
		android.support.v4.app.FragmentManager fm = parent == null ? activity.getSupportFragmentManager() : parent.getChildFragmentManager();
		
		int total = allTabs.size();
		for (int i = 0; i < total; i++)
		{
			TabInfo info = allTabs.get(i);
			if (info.fragment == null)
			{
				// reuse a fragment already known to the fragment manager
				info.fragment = (SearchableFragment) fm.findFragmentByTag(info.tag);
				if (info.fragment == null) 
				{
					if (info.arguments != null)
						info.fragment = (SearchableFragment) Fragment.instantiate(activity, info.fragmentClass.getName(), info.arguments);
					else info.fragment = (SearchableFragment) Fragment.instantiate(activity, info.fragmentClass.getName());
					Log.v("android_tuner", "Added new " + info.tag + " fragment " + info.fragment + " (" + this + ")");
				}
				else 
				{
					Log.v("android_tuner", "Found existing " + info.tag + " fragment " + info.fragment + " (" + this + ")");
				}
			}
			// Hidden tabs still get a fragment but are left out of the visible lists.
			if (!info.hidden)
			{
				visibleTabIndexes.add(i);
				visibleTabs.add(info);
			}
		}
	}
}
