/*
 * Hosts SearchFragment tabs in a view pager with an optional tab strip, and forwards resume and
 * pause to the fragment of the current page. The expected order is onCreate, which loads the
 * visible tab indexes stored under getPrefsKey, then setContentView, which binds the pager and
 * strip, then addTab for each tab, then setupPager. Tabs added before setupPager only join the
 * list the adapter is built from; later ones also go into the live adapter with their fragment
 * created at once. Pager positions become indexes into tabs through the adapter's getTabIndex.
 */
package ccc71.base3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import app.billing.AppUtils;
import ccc71.at.activities.ContentFragment;
import ccc71.at.at_application;
import ccc71.at.prefs.AppPrefs;
import ccc71.at.prefs.Prefs;
import ccc71.at.prefs.at_settings;
import ccc71.pmw2.R;
import ccc71.utils.widgets.ccc71_pager_tab_strip;
import ccc71.utils.widgets.ccc71_view_pager;

import java.util.ArrayList;

@SuppressLint("InlinedApi")
public abstract class TabbedActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener, View.OnLongClickListener, ThemeUtils.TabCallback {

    /**
     * Indexes into tabs, in add order, of the tabs flagged visible: loaded from preferences with
     * extraVisibleTabs appended, and reset to an empty array by the show-all action.
     */
    private int[] visibleTabIndexes;
    protected ArrayList<Integer> pageIds = new ArrayList<>();
    /**
     * Tabs in the order addTab received them; a tab's position here is the index that
     * visibleTabIndexes lists and getTabIndex returns.
     */
    private ArrayList<TabInfo> tabs = new ArrayList<>();
    public ccc71_view_pager viewPager = null;
    protected ccc71_pager_tab_strip tabStrip = null;
    /**
     * Appended each time updateTabVisibility runs, so a subclass must set it before onCreate;
     * these indexes also survive the show-all reset.
     */
    protected int[] extraVisibleTabs = null;
    /**
     * Tab index chosen by the last long press on the strip, or -1 when none is pending; only then
     * does onCreateContextMenu show the tab menu.
     */
    private int contextMenuTab = -1;

    public abstract String getPrefsKey();

    @Override
    public String getHelpUrl() {
        return "http://www.app-help.example/android/?q=node/456#main-content-area";
    }

    @Override
    public void onCreate(Bundle paramBundle) {
        // Loaded before super.onCreate so the indexes are in place for every addTab call that
        // follows.
        visibleTabIndexes = Prefs.getTabIndexes(this, getPrefsKey());
        // tabs is still empty here, so this call only merges extraVisibleTabs into the loaded
        // indexes.
        updateTabVisibility();

        super.onCreate(paramBundle);
    }

    /**
     * Example: stored indexes {0, 2} with extras {4} become {0, 2, 4}; with three tabs the flags
     * then come out true, false, true.
     */
    private void updateTabVisibility() {
        if (extraVisibleTabs != null) {
            int visible[] = visibleTabIndexes;
            int extra[] = extraVisibleTabs;
            visibleTabIndexes = new int[visible.length + extra.length];
            System.arraycopy(visible, 0, visibleTabIndexes, 0, visible.length);
            System.arraycopy(extra, 0, visibleTabIndexes, visible.length, extra.length);
        }

        if (tabs.size() != 0) {
            // flag tabs whose index is listed in the preferences
            for (int i=0, tindex = tabs.size(); i<tindex; i++) {
                TabInfo info = tabs.get(i);

                boolean found = false;
                // A tab whose index is absent gets its flag cleared, so flags set earlier by
                // addTab are overwritten.
                for (int j : visibleTabIndexes) {
                    if (j == i) {
                        info.visible = true;
                        found = true;
                        break;
                    }
                }
                if (! found) {
                    info.visible = false;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // viewPager stays null until a layout holding the pager id is bound, so nothing is
        // forwarded before that.
        if (viewPager != null)
            resumeCurrentTab();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (viewPager != null) {
            // forward onPause to current fragment
            int curTab = viewPager.getCurrentItem();

            // map with selected page
            TabPagerAdapter adapter = ((TabPagerAdapter)viewPager.getAdapter());
            // Before setupPager there is no adapter, and the raw page position is used as the tab
            // index.
            if (adapter != null) {
                curTab = adapter.getTabIndex(curTab);
            }

            // A mapped index outside tabs, such as -1, pauses nothing, and a tab whose fragment is
            // not created yet is skipped.
            if (curTab >= 0 && curTab < tabs.size()) {
                SearchFragment curFragment = null;
                if (curTab != -1 && curTab < tabs.size())
                    curFragment = tabs.get(curTab).fragment;

                if (curFragment != null)
                    curFragment.onFragmentPaused();
            }
        }
    }

    @Override
    public void onDestroy() {
        // clear saved search query
        SearchFragment.searchQuery = null;
        // Both fields are static on SearchFragment, so they outlive this activity unless reset
        // here.
        SearchFragment.searchQueries.clear();

        if (viewPager != null) {
            viewPager.b(this);
        }

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

        super.onSaveInstanceState(outState);
    }

    @Override
    public void setContentView(final int layoutResID) {
        super.setContentView(layoutResID);
        // Both overloads bind the pager and strip right after the layout is set, so addTab and
        // setupPager find viewPager.
        bindViews();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        bindViews();
    }

    private void bindViews() {
        // True only while no pager is bound, so only the first successful bind resumes the current
        // tab; if the layout lacks the pager id, the next bind counts as a first one again.
        boolean activityStarting = viewPager == null;

        viewPager = (ccc71_view_pager) super.findViewById(R.id.realtabcontent);

        // tab strip position: 0 top, 1 bottom, 2 none
        int strip = AppPrefs.getTabStripPosition(getApplicationContext());
        // Position 2 binds no strip; any value other than 0 looks up the bottom strip view, but
        // only 1 also calls setBottomStrip.
        if (strip != 2) {
            tabStrip = (ccc71_pager_tab_strip) super.findViewById(strip == 0 ? R.id.pager_title_strip : R.id.pager_title_strip_bottom);
            // A layout without the chosen strip view leaves tabStrip null, and setupPager then
            // works with the pager alone.
            if (tabStrip != null) {
                if (strip == 1)
                    tabStrip.setBottomStrip(true);
                tabStrip.setBackgroundColor(at_application.getColor());
            }
        }

        // forget all
        pageIds.clear();

        if (activityStarting) {
            if (viewPager != null) {
                resumeCurrentTab();
            }
        }
    }

    /**
     * A fragment whose contentView is still null only gets pendingRefresh set, since
     * onFragmentResumed is called here only once that view exists.
     */
    private void resumeCurrentTab() {
        if (viewPager == null) return;
        // forward onResume to current fragment
        int curTab = viewPager.getCurrentItem();

        // map with selected page
        TabPagerAdapter adapter = ((TabPagerAdapter)viewPager.getAdapter());
        if (adapter != null) {
            curTab = adapter.getTabIndex(curTab);
        }

        if (curTab >= 0 && curTab < tabs.size()) {
            SearchFragment curFragment = null;
            if (curTab != -1 && curTab < tabs.size())
                curFragment = tabs.get(curTab).fragment;

            if (curFragment != null) {
                if (curFragment.contentView != null)
                    curFragment.onFragmentResumed();
                else {
                    curFragment.pendingRefresh = true;
                }
            }
        }
    }

    /**
     * The new tab's index is the list size minus one, so the third tab gets index 2 and is visible
     * only if 2 is listed. It reads viewPager and visibleTabIndexes, so setContentView and
     * onCreate must have run first.
     */
    public final void addTab(final String tag, final String title, final Class<?> tabFragment, final Bundle arguments) {
        TabInfo tabInfo = new TabInfo(tag, title, tabFragment, arguments);
        tabs.add(tabInfo);

        int tabIndex = tabs.size()-1;
        for (int j : visibleTabIndexes) {
            if (j == tabIndex) {
                tabInfo.visible = true;
                break;
            }
        }
        TabPagerAdapter adapter = ((TabPagerAdapter) this.viewPager.getAdapter());
        if (adapter != null) {
            adapter.tabs.add(tabInfo);

            BaseLicensedActivity bactivity = adapter.activityRef.get();
            SearchFragment parent = null;
            if (adapter.parentFragmentRef != null) {
                parent = adapter.parentFragmentRef.get();
            }

            // With a live parent fragment in the adapter the manager is obtained from that parent;
            // otherwise getSupportFragmentManager of the adapter's activity is used.
            FragmentManager manager = null;
            if (parent != null) {
                manager = parent.e();
            } else {
                manager = bactivity.getSupportFragmentManager();
            }

            if (bactivity != null && tabInfo.fragment == null) {

                FragmentTransaction mTransaction = manager.a();
                // Arguments are passed only when given; the class must extend SearchFragment or
                // the cast fails.
                if (tabInfo.arguments != null)
                    tabInfo.fragment = (SearchFragment) Fragment.instantiate(bactivity, tabInfo.fragmentClass.getName(), tabInfo.arguments);
                else tabInfo.fragment = (SearchFragment) Fragment.instantiate(bactivity, tabInfo.fragmentClass.getName());
                mTransaction.c(tabInfo.fragment);
                mTransaction.c();
            }

            adapter.notifyTabsChanged();
        }
    }

    /**
     * Pager offscreen limit 1 keeps one page on each side at start; 500 ms later it rises to 3
     * unless the activity is finishing.
     */
    public final void setupPager() {
        viewPager.setAdapter(new TabPagerAdapter(this, tabs));
        viewPager.setOffscreenPageLimit(1);

        if (tabStrip != null) {
            tabStrip.setViewPager(viewPager);
            tabStrip.setOnPageChangeListener(this);
            tabStrip.setOnLongClickListener(this);
        } else {
            viewPager.a(this);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (TabbedActivity.this.isFinishing()) return;

                try {
                    viewPager.setOffscreenPageLimit(3);
                } catch (Exception e) {
                    // On failure the limit stays at 1 and the error is only logged.
                    Log.e("android_tuner", "Failed to set off screen limit", e);
                }


            }
        }, 500);
    }

    @Override
    public void onConfigurationChanged(final android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (tabStrip != null)
            tabStrip.b();
    }


    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        if (contextMenuTab != -1) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.at_menu_tabs, menu);
            // An empty array is what show-all leaves, so that item is dropped then; with four tabs
            // and three listed indexes, or a single tab, the hide item is removed instead.
            if (visibleTabIndexes.length == 0)
                menu.removeItem(R.id.menu_show_all_tabs);
            else if (visibleTabIndexes.length == tabs.size()-1 || tabs.size() == 1) {
                menu.removeItem(R.id.menu_hide_tab); //do not allow to remove last tab!
            }
        } else {
            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    @Override
    public void onContextMenuClosed(final Menu menu) {
        super.onContextMenuClosed(menu);
        // Reset so a later context menu for another view is not treated as a tab menu.
        contextMenuTab = -1;
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_hide_tab) {
            // No tab is hidden here; the item only shows a message resource and a full-screen ad.
            AppUtils.showMessageRes(this, R.string.pro_version_only);
            AppUtils.showFullScreenAds(this);
        } else if (itemId == R.id.menu_show_all_tabs) {
            String prefsKey = getPrefsKey();

            at_settings.load(this);
            SharedPreferences.Editor settings =  at_settings.prefs.edit();
            // Storing an empty string clears the saved tab list before the in-memory array is
            // reset to match.
            settings.putString(prefsKey, "");
            at_settings.commit(settings);

            visibleTabIndexes = new int[0];

            // Re-merges extraVisibleTabs into the empty array and recomputes every flag before the
            // adapter is told.
            updateTabVisibility();
            TabPagerAdapter adapter = ((TabPagerAdapter) this.viewPager.getAdapter());
            if (adapter != null) {
                for (int j=0, tindex = tabs.size(); j<tindex; j++) {
                    if (! tabs.get(j).visible) {
                        tabs.get(j).visible = false;
                        adapter.updateVisibleTabs();
                    }
                }
                adapter.notifyTabsChanged();
            }
            if (tabStrip != null)
                tabStrip.a();
        } else
            return super.onContextItemSelected(item);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handled here only when the current page maps to a tab with a fragment; otherwise the
        // superclass gets the item.
        if (item.getItemId() == R.id.menu_help && viewPager != null) {
            int curTab = viewPager.getCurrentItem();
            TabPagerAdapter adapter = ((TabPagerAdapter)viewPager.getAdapter());
            if (adapter != null) {
                curTab = adapter.getTabIndex(curTab);
            }

            SearchFragment frag = null;
            if (curTab != -1 && curTab < tabs.size())
                frag = tabs.get(curTab).fragment;
            if (frag != null) {
                String url = null;
                try {
                    // getHelpUrl is used when the value from c() is a BaseLicensedActivity, else
                    // the fixed default; the anchor suffix is added if missing, and any exception
                    // falls back to the default.
                    Activity act = frag.c();
                    if (act != null && act instanceof BaseLicensedActivity) {
                        url = ((BaseLicensedActivity)act).getHelpUrl();
                    }

                    if (url == null)
                            url = "http://www.app-help.example/android/?q=node/456#main-content-area";

                    if (! url.endsWith("#main-content-area"))
                        url += "#main-content-area";

                } catch (Exception e) {
                    url = "http://www.app-help.example/android/?q=node/456#main-content-area";
                }
                AppUtils.openUrl(getApplicationContext(),url);

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets contentChanged on the fragment of the first tab whose tag matches, stopping there even
     * if that fragment is null; only a tag found in no tab falls back to a lookup by tag, and an
     * unknown tag changes nothing.
     */
    public final void activateTab(String tag) {
        if (this.tabs != null) {
            int tindex = this.tabs.size();
            for (int j=0; j<tindex; j++) {
                TabInfo tabInfo = this.tabs.get(j);
                if (tabInfo.tag.equals(tag)) {
                    if (tabInfo.fragment != null) {
                        SearchFragment fragment = tabInfo.fragment;
                        fragment.contentChanged = true;
                        if (fragment.resumed && fragment instanceof ContentFragment) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }
                    }
                    return;
                }
            }
        }

        // not found in tabs, look it up by tag
        SearchFragment fragment = (SearchFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            fragment.contentChanged = true;
            if (fragment.resumed && fragment instanceof ContentFragment) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }
    }

    /********************
     * ViewPager.OnPageChangeListener (pager)
     ********************/

    @Override
    public final void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        // Do Nothing
    }

    @Override
    public final void b(final int position) {
        // Do Nothing
    }

    @Override
    public final void a(final int arg0) {
        // Do Nothing
    }

    /**
     * Maps the pressed view's child index in the strip through the adapter to a tab index, so
     * setupPager must have run; without a strip it returns false and the press is not consumed.
     */
    @Override
    public boolean onLongClick(final View v) {
        if (tabStrip != null) {
            contextMenuTab = tabStrip.indexOfChild(v);
            contextMenuTab = ((TabPagerAdapter)this.viewPager.getAdapter()).getTabIndex(contextMenuTab);
            AppUtils.showContextMenuFor(this, v);

            return true;
        }

        return false;
    }

}
