/*
 * Loads every "schedule" row as a ScheduleRule parsed from its schedule column, with its id set;
 * any error yields whatever was collected, often an empty list.
 */
package ccc71.db;

import android.content.Context;
import android.database.Cursor;

import tuner.at.data.ScheduleRule;

import java.util.ArrayList;

public final class ScheduleDao extends ProfileSettings {
    
    public ScheduleDao( Context context) {
        super(context);
    }
    
    public final ArrayList<ScheduleRule> getSchedules() {
		ArrayList<ScheduleRule> result = new ArrayList<ScheduleRule>();
		try {
			Cursor c = getDatabase().query("schedule", null, null, null, null, null, null);
			// the last NONE-type rule goes first in the list
			ScheduleRule onedaily = null;
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						ScheduleRule sr = new ScheduleRule(c.getString(c.getColumnIndex("schedule")));
						sr.id = c.getLong(c.getColumnIndex("id"));
						// Only the last NONE rule read is kept, so earlier ones are dropped: rows
						// A(NONE), B, C(NONE) give [C, B].
						if (sr.type == ScheduleRule.Type.NONE)
							onedaily = sr;
						else result.add(sr);
					} while (c.moveToNext());
				}
				c.close();
			}
			if (onedaily != null)
				result.add(0, onedaily);
		} catch (Exception ex) {
			// ignore
		}
		return result;
    }
}
