/*
 * Returns a cursor over search_history rows for one group whose search_string contains the term,
 * newest _id first, or null if the query fails.
 */
package ccc71.db;

import android.content.Context;
import android.database.Cursor;

public final class SearchHistoryDao extends ProfileSettings {
    
    public SearchHistoryDao( Context context ) {
        super(context);
    }

    public final Cursor searchHistory(String group_id, String term) {
    	Cursor result = null;
    	try {
    		// The term is wrapped in % wildcards, so "ab" matches "xaby"; the caller owns the
    		// cursor and must close it.
    		result = getDatabase().query("search_history", new String [] { "_id", "search_string" }, "group_id = ? and search_string like ?", new String [] { group_id, "%" + term + "%" }, null, null, "_id DESC");
    	} catch (Exception ex) {
    		// failed
		}
    	return result;
    }
}
