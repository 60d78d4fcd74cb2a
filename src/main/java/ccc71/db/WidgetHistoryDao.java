/*
 * Stores a time series of value pairs for each widget in its own table, named WIDGET_GFX_ followed
 * by the widget id, created on the first insert. getHistory reads every row as a Point and records
 * the last row's timestamp; if the read fails, the table is dropped. insertRecord creates the
 * table when an insert fails, or rebuilds it with the old rows copied over when creation fails,
 * and then retries the insert.
 */
package ccc71.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import stats.Point;

import java.util.ArrayList;

public final class WidgetHistoryDao extends ProfileSettings {
    /**
     * Timestamp of the last row read by getHistory; it keeps its old value when the table is empty
     * or missing.
     */
    public long lastTimestamp = 0;
    
    public WidgetHistoryDao( Context context ) {
        super(context);
    }

	public final ArrayList<Point> getHistory(int widgetId) {
		try {
			Cursor c = getDatabase().query("WIDGET_GFX_" + widgetId, null, null, null, null, null, null);
			if (c != null) {
				// The loop is bounded by getCount rather than by moveToNext; val becomes left and
				// val2 becomes top.
				c.moveToFirst();
				int len = c.getCount();
				ArrayList<Point> result = new ArrayList<Point>();
				for (int i = 0; i < len; i++) {
					Point p = new Point();
					p.left = c.getInt(c.getColumnIndex("val"));
					p.top = c.getInt(c.getColumnIndex("val2"));
					result.add(p);
					// Column 0 is timestamp, the first column in the create statement below.
					lastTimestamp = c.getLong(0);
					c.moveToNext();
				}
				c.close();
				return result;
			}
		} catch (Exception ex) {
			Log.e("android_tuner","Error loading widget history " + ex.getMessage());
			try {
		    	// A history that cannot be read is dropped, so the next addEntry creates a fresh
		    	// table.
		    	clearHistory(widgetId);
			} catch (Exception ex1) {
				//ignore
			}
		}
		return new ArrayList<Point>();
	}
	
	public final void addEntry(int widgetId, long timestamp, int value1, int value2) {
		insertRecord(widgetId, null, timestamp, value1, value2);
	}
	private void insertRecord(int widgetId, String key, long timestamp, int value1, int value2) {
		try {
	        ContentValues values = new ContentValues();
	        values.put("timestamp",timestamp);
	        values.put("val", value1);
	        values.put("val2", value2);
	        // SQLiteDatabase.insert returns -1 on failure, such as a missing table. addEntry
	        // always passes a null key, so widget 7 writes to WIDGET_GFX_7.
	        long id = getDatabase().insert("WIDGET_GFX_" + widgetId + (key != null ? "_" + key : ""), null, values);
        	if (id == -1) {
        		//create table
        		String query = "create table WIDGET_GFX_" + widgetId + (key != null ? "_" + key : "") + 
        				" (timestamp long not null, val integer not null, val2 integer not null);";
        		try {
        			getDatabase().execSQL(query);
        			Log.d("android_tuner","Created history table for widget id " + widgetId + (key != null ? " key " + key : ""));
        			// Retries now that the table exists.
        			insertRecord(widgetId, key, timestamp, value1, value2);
        		} catch (android.database.SQLException ex) {
        			//table exists: recreate it and copy the saved history
        			try {
        	    		// Rename, create, copy and drop keep the saved rows while replacing the
        	    		// table with the three-column layout.
        	    		SQLiteDatabase db = getDatabase();
						String tbl = "WIDGET_GFX_" + widgetId + (key != null ? "_" + key : "");
						//rename old history table
						db.execSQL("ALTER TABLE " + tbl + " RENAME TO " + tbl + "_old;");
						//create new history table
						db.execSQL(query);
						//copy saved history into new table
						db.execSQL("INSERT INTO " + tbl + "(timestamp, val, val2) SELECT timestamp, val, val2 FROM " + tbl + "_old;");
						//drop old history table
						db.execSQL("DROP TABLE " + tbl + "_old;");
						
						insertRecord(widgetId, key, timestamp, value1, value2);
					} catch (android.database.SQLException ex1) {
						Log.e("android_tuner","Error adding to widget history " + widgetId + " - " + ex1.getMessage());
					}
        		}
        	}
		} catch (Exception ex) {
			Log.e("android_tuner","Cannot save history for widget id " + widgetId + (key != null ? " key " + key : ""));
		}
	}
	
	public final void clearHistory(int widgetId) {
		try {
			SQLiteDatabase db = getDatabase();
    		// Only the table without a key suffix is dropped; SQL errors are logged, not thrown.
    		db.execSQL("DROP TABLE WIDGET_GFX_" + widgetId + ";");
    		Log.v("android_tuner","Cleared widget history " + widgetId);
	    } catch (Exception ex) {
			Log.e("android_tuner","Error clearing widget history " + widgetId + " - " + ex.getMessage());
			return;
	    }
	}
}
