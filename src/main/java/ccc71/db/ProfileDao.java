/*
 * Returns the first "profile" row whose type has any bit of ProcessRule.typeMask set, as a
 * ProcessRule parsed from the rule text; null if none matches or on any error.
 */
package ccc71.db;

import android.content.Context;
import android.database.Cursor;

import tuner.at.data.ProcessRule;

public final class ProfileDao extends ProfileSettings {
    
    public ProfileDao( Context context ) {
        super(context);
    }

    public final ProcessRule getProfile() {
		ProcessRule result = null;
		try {
			Cursor c = getDatabase().query("profile", null, "type <> '0'", null, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						// Columns are read by position: 0 is the last update time, 1 the type
						// (also stored as startTime), and 2 the rule text.
						long type = c.getLong(1);
						if ( (type & ProcessRule.typeMask) != 0) {
							result = new ProcessRule(c.getString(2));
							result.lastUpdate = c.getLong(0);
							result.startTime = type;
							break;
						}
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
