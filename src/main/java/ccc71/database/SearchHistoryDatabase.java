package ccc71.database;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

/*
 * Database access to the search history.
 */
public final class SearchHistoryDatabase extends DatabaseHolder {
 
	public SearchHistoryDatabase(Context context) {
		super(context);
	}

	/*
	 * Querry the search history for the specified group, for strings that match condition.
	 */
	public final Cursor querySearchHistory(String group_id, String condition) {
        Cursor cursor = null;
        try {
        	cursor = getDatabase().query("search_history", new String [] { "_id", "search_string" }, "group_id = ? and search_string like ?", new String [] { String.valueOf(group_id), "%"+condition+"%" }, null, null, "_id DESC");
        	Log.d("android_tuner","Loaded search history for group "+group_id+" with "+cursor.getCount()+" strings");
        }
        catch (Exception e) {
        	return null;
        }
		return cursor;
	}

}
