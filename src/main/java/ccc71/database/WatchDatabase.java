/*
 * Reads the watch rows whose flags equal 1, in ascending priority order, and turns each into a
 * WatchEntry. Any query failure is logged, and the entries collected so far are returned, possibly
 * none.
 */
package ccc71.database;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import ccc71.at.data.WatchEntry;

import java.util.ArrayList;

/*
 * Database access to the stored watch entries.
 */
public final class WatchDatabase extends DatabaseHolder {
	
	public WatchDatabase(Context context) {
		super(context);
	}

	/*
	 * Load the enabled watch entries ordered by priority
	 */
	public final ArrayList<WatchEntry> getWatchEntries() {
		ArrayList<WatchEntry> rec_list = new ArrayList<WatchEntry>();
        Cursor cursor = null;

        try {
        	cursor = getDatabase().query("watch", null, "flags = '1'", null, null, null, "priority");
        	if (cursor != null) {
	        	if (cursor.moveToFirst()) {
	        		do {
	        			// Columns are read by position in the watch schema (id, priority, flags,
	        			// watch). The id fills startTime, priority fills level, and the flags
	        			// value, which the filter limits to 1, fills repeat.
	        			WatchEntry e = new WatchEntry(cursor.getString(3));
	        			e.startTime = cursor.getLong(0);
	        			e.level = cursor.getInt(1);
	        			e.repeat = cursor.getInt(2);
	        			rec_list.add(e);
	        		}
	        		while (cursor.moveToNext());
	        	}
	        	cursor.close();
        	}
        }
        catch (Exception e) {
        	Log.w("android_tuner","Failed to get profiles",e);
        	if (cursor != null && !cursor.isClosed()) cursor.close();
        }
		return rec_list;
	}

}
