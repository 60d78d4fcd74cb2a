/*
 * Fragment base that gives subclasses implementing Identifiable a search box in the options menu.
 * The submitted query is kept in static fields shared by all instances, keyed by the
 * TabbedActivity prefs key, and written to a search_history table that supplies suggestions.
 * resumed and pendingRefresh track whether the content is live: onFragmentResumed sets resumed
 * only when both content and an activity exist, and otherwise leaves a pending refresh that the
 * p() override retries. BackgroundTasks registered with addTask are cancelled in the r() override
 * if still unfinished. inflateContent and setContentLayout both apply scaling and the custom
 * theme, and both set contentChanged.
 */
package ccc71.base3;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;

import ccc71.at.activities.Identifiable;
import ccc71.at.at_application;
import ccc71.db.SearchHistoryDao;
import ccc71.pmw2.R;
import ccc71.utils.android.BackgroundTask;
import ccc71.utils.android.SuggestionsAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class SearchFragment extends Fragment implements SearchView.b, SearchView.c, SearchView.d {
    /**
     * Shared by every instance: null means no filter; otherwise it holds the lowercased last
     * query.
     */
    protected static String searchQuery = null;
    /**
     * Last query for each tab-group key; a key maps to null after its search is closed.
     */
    protected static HashMap<String,String> searchQueries = new HashMap<String,String>();
    public ViewGroup contentView;
    private Context appContext;
    private SearchView searchView;

	public boolean pendingRefresh = false;
    public boolean resumed = false;
	protected boolean bindFlag = false;
	/**
	 * Set to true every time content is inflated by either helper.
	 */
	public boolean contentChanged = true;

	public final boolean isActivityGone() {
		Activity activity = c();
		// Counts as gone when there is no activity or the activity is finishing.
		boolean isGone = activity == null || activity.isFinishing();
		return isGone;
	}

    public final Context getAppContext() {
        // Lazily resolved from the activity when not attached yet.
        if (appContext == null) {
            appContext = c();
            if (appContext != null) {
                appContext = appContext.getApplicationContext();
            }
        }
        return appContext;
    }

    /**
     * Tasks registered by subclasses; r() empties the list and cancels unfinished ones.
     */
    private ArrayList<BackgroundTask<?,?,?>> asyncTasks = new ArrayList<BackgroundTask<?,?,?>>();

	public final void addTask(BackgroundTask<?,?,?> task) {
		asyncTasks.add(task);
	}
	
	public final void removeTask(BackgroundTask<?,?,?> task) {
		asyncTasks.remove(task);
	}

    @Override
    public final void a(Context appContext) {
        super.a(appContext);
        // The application context of the given context is stored, not the context itself.
        this.appContext = appContext.getApplicationContext();
    }

	public void onFragmentResumed() {
        // Example: if called before the content is inflated, pendingRefresh becomes true and
        // resumed stays false, so the p() override calls this again later.
        if (this.contentView != null && c() != null) {
            resumed = true;
			pendingRefresh = false;
        } else {
            pendingRefresh = true;
        }
        //check if search is cleared
        Activity activity = c();
        // The query saved for this tab group is restored; a key with no entry gives null, which
        // clears the filter.
        if (activity instanceof TabbedActivity) {
            String key = ((TabbedActivity)activity).getPrefsKey();
            searchQuery = searchQueries.get(key);
        }
        if (currentQuery != searchQuery) {
            currentQuery = searchQuery;
        }
        if (this instanceof Identifiable) {
            android.support.v4.app.f activity2 = c();
            if (activity2 != null && !activity2.isFinishing()) {
                activity2.c();
            }
        }
	}
	
	public void onFragmentPaused() {
        resumed = false;
		// The search box loses focus when the fragment pauses.
		if (searchView != null) {
			searchView.clearFocus();
		}
	}
	
	@Override 
	public final void p() {
		// A deferred resume is retried only if it is still outstanding.
		if (!resumed && pendingRefresh) {
            onFragmentResumed();
        }
		super.p();
    }

	@Override
    public final void q() {
		clearSuggestions();
		super.q();
	}

	@Override
	public void r() {
		clearSuggestions();
		// The loop runs over a copy, and the shared list is emptied first, so the loop is
		// unaffected if cancel leads to removeTask.
		ArrayList<BackgroundTask<?,?,?>> tasks = new ArrayList<BackgroundTask<?,?,?>>();
		tasks.addAll(asyncTasks);
		asyncTasks.clear();
		for (int i = 0, len = tasks.size(); i<len; i++) {
			BackgroundTask<?,?,?> task = tasks.get(i);
			// Null entries and finished tasks are skipped; the rest are cancelled with
			// interruption.
			if (task!=null && task.status!=BackgroundTask.Status.FINISHED) {
				task.cancel(true);
			}
		}
		// super.r() runs only while an activity exists, and exceptions from it are ignored.
		if (c()!=null) {
			try {
				super.r();
			} catch (Exception ex) {
            }
		}
	}
	
	private void clearSuggestions() {
		if (searchView!=null) {
			SuggestionsAdapter adapter = (SuggestionsAdapter) searchView.getSuggestionsAdapter();
			if (adapter!=null)
				adapter.clear();
		}
	}

	@Override
	public final boolean a(MenuItem item) {
		// Menu item events return false without handling while the fragment is not resumed.
		return !this.resumed ? false : super.a(item);
	}

    protected final void setContentLayout(int resource) {
    	Activity activity = c();
        if (activity!=null) {
        	// The parent's children are replaced by the new layout. Without an activity or a
        	// parent, nothing happens.
        	ViewGroup parent = (ViewGroup) this.H;
        	if (parent!=null) {
        		parent.removeAllViews();
        		this.contentView = (ViewGroup) activity.getLayoutInflater().inflate(resource, parent, true);
                ThemeUtils.applyScalingWithFlag(activity,this.contentView,this.bindFlag);
                if (at_application.isCustomTheme()) ThemeUtils.applyCustomTheme();
        		contentChanged = true;
        	}
        }        
    }
    
    protected final void inflateContent(LayoutInflater inflater, ViewGroup container,
            int resource) {
        Activity activity = c();
        // The activity's inflater is preferred when present, so the content gets the activity
        // theme; the view is not attached to the container.
        LayoutInflater inflater2 = activity == null ? inflater : activity.getLayoutInflater();
        this.contentView = (ViewGroup)inflater2.inflate(resource, container, false);
        ThemeUtils.applyScalingWithFlag(getAppContext(), this.contentView, bindFlag);
        if (at_application.isCustomTheme()) {
            getAppContext();
            ThemeUtils.applyCustomTheme();
        }
        // If content is replaced while resumed, resumed is cleared and a refresh marked pending,
        // so the next p() call re-runs onFragmentResumed for the new view.
        if (this.resumed) {
            pendingRefresh = true;
            this.resumed = false;
        }
        this.contentChanged = true;
    }

	@Override
    public final void a(Menu menu, MenuInflater inflater) {
        // Only Identifiable fragments get the search menu; other fragments go straight to super.
        if (this instanceof Identifiable) {
            Identifiable fragment = (Identifiable) this;
            if (at_application.isLightTheme()) {
                inflater.inflate(R.menu.at_process_menu_light, menu);
            } else {
                inflater.inflate(R.menu.at_process_menu, menu);
            }

            MenuItem searchItem = menu.findItem(R.id.menu_filter);
            
            final Context appContext = getAppContext();
            clearSuggestions();
            
            // A new SearchView is built each time the menu is created, after suggestions on the
            // old one are cleared.
            searchView = new SearchView(c());
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
            
            Activity activity = c();
            if (activity != null) {
                SearchManager searchManager = (SearchManager) getAppContext()
                        .getSystemService(Context.SEARCH_SERVICE);
                if (null != searchManager) {
                    searchView.setSearchableInfo(searchManager
                            .getSearchableInfo(activity.getComponentName()));
                }
            }
            // The input is plain text with keyboard suggestions turned off.
            searchView.setInputType(
            		InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            );
            searchView.setQueryHint(appContext.getString(fragment.getSearchHint()));
            searchView.setOnSuggestionListener(this);
            searchView.setImeOptions(searchView.getImeOptions()|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			// Within a TabbedActivity, suggestions come from that tab group's stored history, and
			// the DAO is closed once the adapter holds the rows.
			if (activity!=null && activity instanceof TabbedActivity) {
				String group = ((TabbedActivity)activity).getPrefsKey();
				SearchHistoryDao dao = new SearchHistoryDao(getAppContext());
				searchView.setSuggestionsAdapter(new SuggestionsAdapter(getAppContext(), dao.searchHistory(group,"")));
				dao.close();
			}

	        // The query field uses the default typeface at the app's font scale.
	        AutoCompleteTextView searchEdit = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
	        if (searchEdit != null) {
                searchEdit.setTypeface(Typeface.DEFAULT);
	            searchEdit.setTextSize(at_application.getScale());
	        }
	        
	        android.support.v4.view.e.a(searchItem, searchView);
            android.support.v4.view.e.a(searchItem, 2); // always show
    		
			// With an active query, the search item is expanded and filled in without submitting.
			// Otherwise it is collapsed, emptied and iconified. Focus is cleared in both cases.
			if (searchQuery!=null) {
	    		android.support.v4.view.e.a(searchItem);
	    		searchView.setIconified(false);
	    		searchView.setQuery(searchQuery, false);
	            searchView.clearFocus();
	        }
	        else {
                android.support.v4.view.e.b(searchItem);
                android.support.v4.view.e.a(searchItem, 10); // collapse action view, always show
                android.support.v4.view.e.a(searchItem, 2); // always show
	            searchView.setIconified(true);
	            searchView.setQuery(null, false);
	            searchView.clearFocus();
	        }

	        ThemeUtils.updateSearchIcons(searchView);
	    }
        super.a(menu, inflater);
    }

    /**
     * Is called when an item in the suggestion list gets selected.
     *
     * @param position
     *            The position of the selected item.
     * @return always true.
     */
    @Override
    public final boolean a(int position) {
        SuggestionsAdapter adapter = (SuggestionsAdapter) searchView.getSuggestionsAdapter();
        String suggest = adapter.getSuggestion(position);
        searchView.setQuery(suggest, false);
        return true;
    }

    @Override
    public final boolean b(int position) {
        SuggestionsAdapter adapter = (SuggestionsAdapter) searchView.getSuggestionsAdapter();
        String suggest = adapter.getSuggestion(position);
        // Unlike a(int), which only fills in the text, this passes true so the chosen suggestion
        // is submitted.
        searchView.setQuery(suggest, true);
        return true;
    }
    
    protected String currentQuery = null;

    @Override
    public final boolean a(String query) {
    	// An empty query becomes null, meaning no filter; otherwise it is lowercased in the
    	// default locale, so "Foo" becomes "foo".
    	String q = query.length()==0 ? null : query.toLowerCase(Locale.getDefault());
        searchQuery = q;
        currentQuery = q;
        
        Activity activity = c();
        if (activity instanceof TabbedActivity) {
            String key = ((TabbedActivity)activity).getPrefsKey();
			// The query is remembered for this tab key. Its row is deleted before insertion, so a
			// repeated query is not stored twice; database errors are ignored.
			searchQueries.put(key, searchQuery);
			SearchHistoryDao dao = new SearchHistoryDao(getAppContext());
			String searchString = searchQuery;

			try {
				dao.getDatabase().delete("search_history", "group_id=? and search_string=?", new String[] {key, searchString});
			} catch (Exception ex) {
			}
	        ContentValues values = new ContentValues();
	        values.put("group_id", key);
	        values.put("search_string", searchString);
	        try {
	            dao.getDatabase().insert("search_history", null, values);
	        } catch (Exception ex) {
	        }
	        dao.close();
        }
        if (searchView!=null) 
        	searchView.clearFocus();
        return true;
    }

    @Override
    public final boolean c_() {
    	// Closing the search clears the shared query and this tab's entry; the method returns
    	// false in every case.
    	if (searchQuery!=null) {
            searchQuery = null;
            currentQuery = null;
            Activity activity = c();
            if (activity instanceof TabbedActivity) {
                String key = ((TabbedActivity)activity).getPrefsKey();
                searchQueries.put(key,null);
            }
        }
        return false;
    }
}
