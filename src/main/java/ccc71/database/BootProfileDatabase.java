/*
 * Reads the stored profiles through the shared database and returns the first one whose flags
 * carry EventTrigger.FLAG_1, or null when none match or the query fails.
 */
package ccc71.database;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import ccc71.at.data.EventTrigger;

/*
 * Database access to the stored profiles.
 */
public final class BootProfileDatabase extends DatabaseHolder {
	
	public BootProfileDatabase(Context context) {
		super(context);
	}

	/*
	 * Get the boot profile
	 */
	public final EventTrigger getBootProfile() {
        Cursor cursor = null;
        EventTrigger rec_trigger = null;
        try {
        	cursor = getDatabase().query("profile", null, "type <> '0'", null, null, null, null);
        	if (cursor != null) {
	        	if (cursor.moveToFirst()) {
	        		do {
	        			// Columns come by position in the profile schema (id, type, profile), so
	        			// the type column is read as the flags and the id is stored into lastRun.
	        			long flags = cursor.getLong(1);
	        			if ((EventTrigger.FLAG_1 & flags) != 0) {
		        			rec_trigger = new EventTrigger(cursor.getString(2));
			    			rec_trigger.lastRun = cursor.getLong(0);
		        			rec_trigger.flags = flags;
		        			break;
	        			}
	        		}
	        		while (cursor.moveToNext());
	        	}
	        	cursor.close();
        	}
        }
        catch (Exception e) {
        	Log.w("android_tuner","Failed to get boot profile "+rec_trigger,e);
        }
		return rec_trigger;
	}

}
