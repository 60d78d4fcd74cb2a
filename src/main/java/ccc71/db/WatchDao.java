/*
 * Loads the watch rules whose flags equal 1, in ascending priority order, as WatchRule objects;
 * any error yields whatever was collected, often an empty list.
 */
package ccc71.db;

import android.content.Context;
import android.database.Cursor;

import tuner.at.data.WatchRule;

import java.util.ArrayList;

public final class WatchDao extends ProfileSettings {
    
    public WatchDao( Context context ) {
        super(context);
    }
	
    public final ArrayList<WatchRule> getWatches() {
		ArrayList<WatchRule> result = new ArrayList<WatchRule>();
		try {
			Cursor c = getDatabase().query("watch", null, "flags = '1'", null, null, null, "priority");
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						// Columns are read by position: 0 is id, 1 flags, 2 priority and 3 the
						// rule text.
						WatchRule sr = new WatchRule(c.getString(3));
						sr.id = c.getLong(0);
						sr.flags = c.getInt(1);
						sr.priority = c.getInt(2);
						result.add(sr);
					} while (c.moveToNext());
				}
				c.close();
			}
		} catch (Exception ex) {
			// ignore
		}
		return result;
    }
}
