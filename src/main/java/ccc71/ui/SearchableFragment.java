/*
 * Base fragment for tab pages that need a search box in the options menu. The host calls onShown2
 * and onHidden2 to track visibility; a show that arrives before the view or activity exists is
 * replayed from onResume. The filter text lives in the static searchFilter, and for TabActivity
 * hosts it is also saved per screen in filtersByScreen. When a page is shown, the saved value is
 * loaded back and used to restore the search view when the menu is rebuilt. Submitted text is also
 * written to a search history table that supplies the suggestions. Suggestion cursors are closed
 * on pause, on destroy and before the menu is rebuilt, and background tasks registered through
 * addTask are cancelled on destroy.
 */
package ccc71.ui;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;

import ccc71.base3.BaseLicensedActivity;
import ccc71.base3.ThemeUtils;
import ccc71.at.activities.IdProvider;
import ccc71.at.at_application;
import ccc71.at.prefs.AppPrefs;
import app.billing.AppUtils;
import ccc71.database.SearchHistoryDatabase;
import ccc71.pmw2.R;
import ccc71.utils.android.BackgroundTask;
import ccc71.utils.android.SearchCursorAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Fragment whose options menu carries a search view. The filter text is kept per screen, keyed by
 * the TabActivity prefs key, and background tasks registered here are cancelled together in onDestroy().
 */
public class SearchableFragment extends Fragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener {
    /**
     * Set by setView2 or updateView2; while it is null, onShown2 cannot complete and leaves
     * pendingShow set instead.
     */
    public ViewGroup contentView;
    /**
     * True when a show request could not complete yet; onResume replays onShown2 while this is set
     * and visible is false.
     */
    public boolean pendingShow = false;
    /**
     * True between a completed onShown2 and the next onHidden2 or setView2; context menu clicks
     * are dropped while it is false.
     */
    public boolean visible = false;
    /**
     * Passed as the flag to ThemeUtils.applyScalingWithFlag whenever a layout is inflated.
     */
    protected boolean useAds = false;
    /**
     * The filter this page last applied, compared with searchFilter in onShown2.
     */
    protected String lastFilter;
    /**
     * Static, so every instance shares one current filter. Null means no filter; submitted values
     * are stored lowercased.
     */
    protected static String searchFilter;
    /**
     * Static map from a TabActivity prefs key to its last filter; a null value means the filter
     * was cleared for that screen.
     */
    protected static HashMap<String, String> filtersByScreen = new HashMap<String, String>();
    /**
     * Set to true whenever a layout is inflated.
     */
    public boolean needsRefresh = true;
    private Context appContext;
    /**
     * Filled by addTask and emptied by removeTask or onDestroy.
     */
    private ArrayList<BackgroundTask<?, ?, ?>> tasks = new ArrayList<BackgroundTask<?, ?, ?>>();

    public SearchableFragment() {
        lastFilter = null;
    }

    public final boolean isActivityFinishing() {
        Activity activity = getActivity();
        // A fragment with no activity is treated as finishing.
        return activity == null || activity.isFinishing();
    }

    public final Context getAppContext() {
        // Cached lazily; while no activity is attached this returns null and the next call tries
        // again.
        if (appContext == null) {
            appContext = getActivity();
            if (appContext != null)
                appContext = appContext.getApplicationContext();
        }
        return appContext;
    }

    /**
     * Tasks added here are cancelled in onDestroy() unless removed first with removeTask.
     */
    public final void addTask(BackgroundTask<?, ?, ?> task) {
        tasks.add(task);
    }

    public final void removeTask(BackgroundTask<?, ?, ?> task) {
        tasks.remove(task);
    }

    @Override
    public final void onAttach(Context activity) {
        super.onAttach(activity);
        // Attaching replaces any cached value with the application context of the new host.
        appContext = activity.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getAppContext();
        AppUtils.setLanguage(context, AppPrefs.getLanguage(context));
    }

    /**
     * If the content view or activity isn't ready yet, showing is deferred through pendingShow and
     * replayed from onResume().
     */
    public void onShown2() {
        Log.v("android_tuner", getClass().getSimpleName() + ".onShown() - " + visible + " - " + pendingShow + " - " + contentView + " - " + getActivity());
        // Without a view or an activity the show is only marked pending; the filter lookup below
        // still runs.
        if (contentView == null || getActivity() == null) {
            pendingShow = true;
        } else {
            visible = true;
            pendingShow = false;
        }
        android.support.v4.app.FragmentActivity activity = getActivity();
        if (activity instanceof TabActivity) {
            String screenId = ((TabActivity) activity).getPrefsKey();
            // A screen with no entry gives null and clears the shared filter. Hosts that are not a
            // TabActivity keep whatever value another page left behind.
            searchFilter = filtersByScreen.get(screenId);
            Log.v("android_tuner", "Retrieved filter information " + searchFilter + " from screen id " + screenId);
        }
        // Compared with != (by reference), so a different String object holding the same text also
        // counts as a change.
        if (lastFilter != searchFilter) {
            Log.v("android_tuner", "Text filter changed, updating view with " + searchFilter);
            lastFilter = searchFilter;
        }

        // Only IdProvider pages build a search menu, so only they ask the activity to rebuild the
        // options menu, which restores the search text from searchFilter.
        if (this instanceof IdProvider) {
            if (activity != null && !activity.isFinishing())
                activity.supportInvalidateOptionsMenu();
        }
    }

    public void onHidden2() {
        visible = false;
        Log.d("android_tuner", this.getClass().getSimpleName() + ".onHidden()");
        // Clearing focus stops a hidden page's search box from keeping input focus.
        if (searchView != null)
            searchView.clearFocus();
    }

    @Override
    public final void onResume() {
        Log.v("android_tuner", getClass().getSimpleName() + ".onResume() - " + visible + " - " + pendingShow);
        // Replays a show that was deferred because the view or activity was not ready.
        if (!visible && pendingShow) {
            onShown2();
        }
        super.onResume();
    }

    @Override
    public final void onPause() {
        // Suggestion cursors are released whenever the page pauses; the menu rebuild supplies a
        // new adapter.
        clearSuggestionCursor2();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        clearSuggestionCursor2();
        // The loop walks a snapshot and tasks is cleared first, so the field ends up empty
        // whatever cancel does.
        ArrayList<BackgroundTask<?, ?, ?>> pendingTasks = new ArrayList<BackgroundTask<?, ?, ?>>();
        pendingTasks.addAll(tasks);
        tasks.clear();
        int cancelled = 0;
        int size = pendingTasks.size();
        if (size != 0) {
            for (int i = 0; i < size; ++i) {
                BackgroundTask<?, ?, ?> task = pendingTasks.get(i);
                if (task != null) {
                    // Unfinished tasks are cancelled with false; finished ones still registered
                    // are only logged as leaked, and null entries are skipped.
                    if (task.status != BackgroundTask.Status.FINISHED) {
                        task.cancel(false);
                        ++cancelled;
                    } else {
                        Log.w("android_tuner", "Leaked task " + task);
                    }
                }
            }
            if (cancelled != 0) { // Cancelled all attached background tasks
                Log.v("android_tuner", "Cancelled " + cancelled + " background tasks");
            }
        }

        // super.onDestroy() only runs while an activity is attached, and any exception from it is dropped.
        if (getActivity() != null) {
            try {
                super.onDestroy();
            } catch (Exception ex) {

            }
        }
    }

    private void clearSuggestionCursor2() {
        if (searchView != null) {
            Log.d("android_tuner", "clearSuggestionCursor(" + this + ")");
            // The cast holds because onCreateOptionsMenu installs a SearchCursorAdapter, and only
            // for TabActivity hosts; otherwise the adapter may be null.
            SearchCursorAdapter adapter = (SearchCursorAdapter) searchView.getSuggestionsAdapter();
            if (adapter != null) {
                Log.d("android_tuner", this.getClass().getName() + ".releaseCursor()");
                adapter.closeCursors();
            }
        }
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        Log.v("android_tuner", getClass().getSimpleName() + ".onContextItemSelected()");

        //discard all the button clicks for the non-visible pages
        if (!visible) return false;
        Log.d("android_tuner", getClass().getSimpleName() + ".onContextItemSelected() - visible, calling onMenuItemSelected");
        return super.onContextItemSelected(item);
    }

    protected final void updateView2(int layout) {
        Log.v("android_tuner", getClass().getSimpleName() + ".updateView()");
        Activity activity = getActivity();
        if (activity == null) return;
        // The fragment's root view is emptied and the new layout is inflated into it, so getView
        // must be a ViewGroup.
        ViewGroup container = (ViewGroup) getView();
        if (container != null) {
            container.removeAllViews();
            contentView = (ViewGroup) activity.getLayoutInflater().inflate(layout, container, true);
            ThemeUtils.applyScalingWithFlag(activity, contentView, useAds);
            if (at_application.isCustomTheme())
                ThemeUtils.reset();
            // Marks the freshly inflated view as needing its data loaded.
            needsRefresh = true;
        }
    }

    protected final void setView2(LayoutInflater inflater, ViewGroup container, int layout) {
        Log.v("android_tuner", getClass().getSimpleName() + ".setView()");
        Activity activity = getActivity();
        LayoutInflater localInflater = inflater;
        if (activity != null) {
            // When attached, the activity's inflater is used in preference to the one passed in.
            localInflater = activity.getLayoutInflater();
        }
        // Not attached to the container; the caller returns contentView for the framework to
        // attach.
        contentView = (ViewGroup) localInflater.inflate(layout, container, false);
        ThemeUtils.applyScalingWithFlag(getAppContext(), contentView, useAds);
        if (at_application.isCustomTheme()) {
            getAppContext();
            ThemeUtils.reset();
        }
        // A page that was visible is flipped back to pending, so the next onResume() runs onShown2 again
        // for the new view.
        if (visible) {
            pendingShow = true;
            visible = false;
        }
        needsRefresh = true;
    }

    /**
     * The cast requires the host to be a BaseLicensedActivity. With no host, a fixed help page is
     * returned.
     */
    public final String getHelpUrl() {
        // The cast needs the host to be a BaseLicensedActivity; the host's own help URL is used
        // when one exists.
        BaseLicensedActivity theActivity = (BaseLicensedActivity) getActivity();
        if (theActivity != null) {
            return theActivity.getHelpUrl();
        }

        return "http://www.help-site.example/android/?q=node/456#main-content-area";
    }

    ///////// search view code

    private SearchView searchView;

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Pages that do not implement IdProvider get no search view and keep only the superclass
        // menu.
        if (this instanceof IdProvider) {
            IdProvider idp = (IdProvider) this;

            //inflate the search view
            Log.v("android_tuner", "Updating search view");
            inflater.inflate(R.menu.at_process_menu, menu);
            MenuItem item = menu.findItem(R.id.menu_filter);

            //clear cached suggestion cursor
            Context context = getAppContext();
            // Cursors of the previous search view's adapter are closed before that view is
            // replaced by a new one.
            clearSuggestionCursor2();
            searchView = new SearchView(getActivity());
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
            Activity activity = getActivity();

            //set resource string searchable info from manifest file
            if (activity != null) {
                // Searchable info is looked up for the host activity's component and skipped when
                // the search service is unavailable.
                SearchManager mSearchManager = (SearchManager) getAppContext().getSystemService(Context.SEARCH_SERVICE);
                if (mSearchManager != null) {
                    SearchableInfo info = mSearchManager.getSearchableInfo(activity.getComponentName());
                    searchView.setSearchableInfo(info);
                }
            }

            //disable autocompletion and the extract UI
            searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // The hint text comes from the string resource id that the IdProvider page returns.
            searchView.setQueryHint(context.getString(idp.provideId()));
            searchView.setOnSuggestionListener(this);
            // OR-ing the flag keeps the IME options the search view already had.
            searchView.setImeOptions(searchView.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

            //update filter list with recently applied values
            if (activity != null && activity instanceof TabActivity) {
                String screenId = ((TabActivity) activity).getPrefsKey();
                Log.v("android_tuner", "Using filter history from screen id " + screenId);
                // Suggestions come from this screen's stored history, so each tab sees only its
                // own past filters.
                SearchHistoryDatabase db = new SearchHistoryDatabase(getAppContext());
                SearchCursorAdapter adapter = new SearchCursorAdapter(getAppContext(), db.querySearchHistory(screenId, ""));
                searchView.setSuggestionsAdapter(adapter);
                db.close2();
            }

            //customize the view to match current theme
            AutoCompleteTextView textView = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
            // The inner text field is looked up by id and only restyled when it is found.
            if (textView != null) {
                textView.setTypeface(Typeface.DEFAULT);
                textView.setTextSize(at_application.getTextSize());
            }
            item.setActionView(searchView);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // An active filter restores an expanded search box showing the text. For example, a
            // filter of "chrome" expands the item, sets the query without submitting it and clears
            // focus.
            if (searchFilter != null) {
                Log.v("android_tuner", "Updating search view with text " + searchFilter);
                //just in case, reset the state of search view for collapsed action items
                item.expandActionView();
                searchView.setIconified(false);
                searchView.setQuery(searchFilter, false);
                searchView.clearFocus();
            } else {
                //set up the settings for action item that needs to be collapsed
                item.collapseActionView();
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                searchView.setIconified(true);
                // No filter: the search box is collapsed to its icon, the text is cleared without
                // submitting, and focus is cleared.
                searchView.setQuery(null, false);
                searchView.clearFocus();
            }
            ThemeUtils.updateSearchIcons(searchView);
        }
        // The superclass menu is built for every page, with or without a search view.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final boolean onSuggestionSelect(int position) {
        // Highlighting a suggestion only fills in its text; returning true keeps the search view's
        // default suggestion handling from running.
        SearchCursorAdapter adapter = (SearchCursorAdapter) searchView.getSuggestionsAdapter();
        searchView.setQuery(adapter.getSearchString(position), false);
        return true;
    }

    @Override
    public final boolean onSuggestionClick(int position) {
        SearchCursorAdapter adapter = (SearchCursorAdapter) searchView.getSuggestionsAdapter();
        // Clicking a suggestion fills in its text and submits it, which runs onQueryTextSubmit.
        searchView.setQuery(adapter.getSearchString(position), true);
        return true;
    }

    @Override
    public final boolean onQueryTextSubmit(String newText) {
        // Empty text clears the filter; anything else is lowercased with the default locale, so
        // "Chrome" is stored as "chrome".
        searchFilter = newText.length() == 0 ? null : newText.toLowerCase(Locale.getDefault());

        //update screen identifier and save the option
        lastFilter = searchFilter;
        android.support.v4.app.FragmentActivity activity = getActivity();
        if (activity instanceof TabActivity) {
            String screenId = ((TabActivity) activity).getPrefsKey();
            Log.v("android_tuner", "Saving filter information " + searchFilter + " from screen id " + screenId);
            // Saved under the current screen's key, so onShown2 restores it when this tab is shown
            // again.
            filtersByScreen.put(screenId, searchFilter);

            //save current search string to the history after removing
            //duplicate entry value from search options
            SearchHistoryDatabase db = new SearchHistoryDatabase(getAppContext());
            String searchText = searchFilter;
            try {
                // Deleting the same group and text before inserting keeps one row per value. With
                // empty text searchText is null, so the delete matches the text "null" while the
                // insert stores a null search_string.
                db.getDatabase().delete("search_history", "group_id=? and search_string=?", new String[] { String.valueOf(screenId), String.valueOf(searchText) });
            } catch (Exception ex) {
                Log.d("android_tuner", "Failed to delete search string " + screenId + " / " + searchText, ex);
            }
            ContentValues values = new ContentValues();
            values.put("group_id", screenId);
            values.put("search_string", searchText);
            try {
                db.getDatabase().insert("search_history", null, values);
                Log.d("android_tuner", "Insert " + searchText + " into search history for " + screenId);
            } catch (Exception ex) {
                Log.w("android_tuner", "Failed to store search string " + screenId + " / " + searchText, ex);
            }
            // The database is closed whether or not the delete and insert succeeded.
            db.close2();
        }

        //remove the elements from focus
        if (searchView != null) {
            searchView.clearFocus();
        }
        return true;
    }

    @Override
    public final boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to the search view's default behaviour; the filter only
        // changes on submit or close.
        return false;
    }

    @Override
    public final boolean onClose() {
        //clear the results and filter manually on the close button
        if (searchFilter != null) {
            // Clears the shared filter and the saved entry for this screen; when no filter is set,
            // closing changes nothing here.
            searchFilter = null;
            lastFilter = null;
            android.support.v4.app.FragmentActivity activity = getActivity();
            if (activity instanceof TabActivity) {
                String screenId = ((TabActivity) activity).getPrefsKey();
                Log.v("android_tuner", "Clearing filter information from screen id " + screenId);
                filtersByScreen.put(screenId, null);
            }
        }
        // Returning false lets the search view carry out its default close behaviour after the
        // filter is cleared.
        return false;
    }
}
