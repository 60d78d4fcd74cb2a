/*
 * Loads every row of the schedule table as ScheduleEntry objects with their ids and returns them
 * in cursor order, except that the entry of kind PRIMARY is moved to the front.
 */
package ccc71.database;

import android.content.Context;
import android.database.Cursor;

import ccc71.at.data.ScheduleEntry;

import java.util.ArrayList;

/*
 * Database access to the stored schedules.
 */
public final class ScheduleDatabase extends DatabaseHolder {
	
	public ScheduleDatabase(Context context) {
		super(context);
	}

	/*
	 * Load all schedules, the primary one first
	 */
	public final ArrayList<ScheduleEntry> getSchedules() {
		ArrayList<ScheduleEntry> rec_list = new ArrayList<ScheduleEntry>();
		ScheduleEntry primary = null;
        Cursor cursor = null;
        try {
        	cursor = getDatabase().query("schedule", null, null, null, null, null, null);
        	if (cursor != null) {
	        	if (cursor.moveToFirst()) {
	        		do {
		    			ScheduleEntry e = new ScheduleEntry(cursor.getString(cursor.getColumnIndex("schedule")));
		    			e.id = cursor.getLong(cursor.getColumnIndex("id"));
		    			// When several rows are PRIMARY, only the last one read is kept and the
		    			// earlier ones are dropped from the list.
		    			if (e.kind == ScheduleEntry.Kind.PRIMARY) {
		    				primary = e;
		    			}
		    			else {
		    				rec_list.add(e);
		    			}
	        		}
	        		while (cursor.moveToNext());
	        	}
	        	cursor.close();
        	}
        	// With rows A, P (primary) and B, the loop collects [A, B] and this step gives [P, A,
        	// B]. A failure before this point returns the entries gathered so far without the
        	// primary one.
        	if (primary != null) {
        		rec_list.add(0, primary);
        	}
        }
        catch (Exception e) {
        	if (cursor != null) {
        		cursor.close();
        	}
        }
		return rec_list;
	}

}
