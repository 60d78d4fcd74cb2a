/*
 * Stores graph samples for each widget in a table of its own named WIDGET_GFX_ plus the widget id,
 * with an optional _source suffix. Inserting creates the table on first failure, or rebuilds it
 * when creation fails too, and then retries. Loading turns rows into points and remembers the last
 * row's timestamp. A read error drops the whole table.
 */
package ccc71.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import ccc71.widgetdata.GraphPoint;

import java.util.ArrayList;

public final class WidgetHistory extends DatabaseHolder {
	public WidgetHistory(Context context) {
		super(context);
	}
	
	/**
	 * Set by loadHistory to the first column of the last row read; it keeps its old value when the
	 * table is empty.
	 */
	public long lastTimestamp;

	public ArrayList<GraphPoint> loadHistory(int widgetId) {
		
		Cursor cursor = null;
		try {
			// Widget 7 reads table WIDGET_GFX_7; no sort order is given, so points come back in
			// the order the database returns them.
			cursor = getDatabase().query("WIDGET_GFX_"+widgetId, null, null, null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
				int count = cursor.getCount();
				ArrayList<GraphPoint> points = new ArrayList<GraphPoint>();
				for (int i=0; i<count; i++) {
					GraphPoint point = new GraphPoint();
					// The point's x comes from val and y from val2; the timestamp is not part of
					// the point.
					point.x = cursor.getInt(cursor.getColumnIndex("val"));
					point.y = cursor.getInt(cursor.getColumnIndex("val2"));
					points.add(point);
					lastTimestamp = cursor.getLong(0);
					cursor.moveToNext();
				}
				cursor.close();
				return points;
			}
		} catch(Exception e) {
			// A table that cannot be read is dropped, so the next saveSample starts a fresh one,
			// and the caller gets an empty list.
			if (cursor != null) cursor.close();
			Log.e("android_tuner", "Error loading widget history "+e.getMessage());
			try {
				clearHistory(widgetId);
			} catch(Exception ex) {/* ignored */}
		}
		return new ArrayList<GraphPoint>();
	}
	
	public void saveSample(int widgetId, long timestamp, int val, int val2) {
		// A null source keeps the table name without a suffix, matching the table that loadHistory
		// and clearHistory use.
		insertSample(widgetId, null, timestamp, val, val2);
	}
	
	private void insertSample(int widgetId, String source, long timestamp, int val, int val2) {
		try {
			//add to history db
			ContentValues initialValues = new ContentValues();
			initialValues.put("timestamp", timestamp);
			initialValues.put("val", val);
			initialValues.put("val2", val2);
			// SQLiteDatabase.insert returns -1 instead of throwing, which is taken as a sign that
			// the table is missing or has the wrong shape.
			if (getDatabase().insert("WIDGET_GFX_"+widgetId+(source != null?("_"+source):""), null, initialValues) == -1) {
				Log.w("android_tuner", "History table not ready for widget id "+widgetId+(source != null?(" key "+source):""));
				// With widget 7 and source cpu, the table is WIDGET_GFX_7_cpu with three columns,
				// none of which may be null.
				String create = "create table WIDGET_GFX_"+widgetId+(source != null?("_"+source):"")+" (timestamp long not null, val integer not null, val2 integer not null);";
				
				try {
					Log.v("android_tuner", "Creating history table for widget id "+widgetId+(source != null?(" key "+source):""));
					getDatabase().execSQL(create);
					Log.d("android_tuner", "Created history table for widget id "+widgetId+(source != null?(" key "+source):""));
					// After the table is created, the same sample is inserted again by calling
					// this method once more.
					insertSample(widgetId, source, timestamp, val, val2);
				} catch(SQLException ee) {
					Log.v("android_tuner", "Updating history table for widget id "+widgetId+(source != null?(" key "+source):""));
					try {
						// Creation failing means a table of that name already exists, so it is
						// rebuilt with this schema while its three columns are kept.
						recreateTable(getDatabase(), create, "WIDGET_GFX_"+widgetId+(source != null?("_"+source):""), "timestamp, val, val2");
						Log.d("android_tuner", "Updated history table for widget id "+widgetId+(source != null?(" key "+source):""));
						insertSample(widgetId, source, timestamp, val, val2);
					} catch(SQLException eee) {
						Log.e("android_tuner", "Error adding to widget history "+widgetId+" - "+eee.getMessage());
					}
				}
			}
		} catch(Exception ee) {
			Log.e("android_tuner", "Cannot save history for widget id "+widgetId+(source != null?(" key "+source):""));
		}
	}

	public void clearHistory(int widgetId) {
		try {
			// Only the table without a suffix is dropped; tables with a source suffix stay.
			getDatabase().execSQL("DROP TABLE WIDGET_GFX_"+widgetId+";");
			Log.v("android_tuner", "Cleared widget history "+widgetId);
		} catch(Exception e) {
			Log.e("android_tuner", "Error clearing widget history "+widgetId+" - "+e.getMessage());
		}
	}
	/**
	 * Replaces a table's schema while keeping the columns listed in field. The old table is
	 * renamed first so the new one can take its name. Data is copied across before the old table
	 * is dropped. A failing step throws SQLException to the caller.
	 */
	private static void recreateTable(SQLiteDatabase db, String SQL_CREATE, String table, String field) {
		// Save Old Data
		String SQL_RENAME_OLD_TABLE = "ALTER TABLE "+table+" RENAME TO "+table+"_old;";
		
		// Drop Old Table
		String SQL_DROP_OLD_TABLE = "DROP TABLE "+table +"_old;";
		
		String SQL_COPY_DATA = 
			"INSERT INTO "+table+"("+field+") " +
			"SELECT "+field+" FROM "+table+"_old;";
		
		db.execSQL(SQL_RENAME_OLD_TABLE);
		db.execSQL(SQL_CREATE);
		db.execSQL(SQL_COPY_DATA);
		db.execSQL(SQL_DROP_OLD_TABLE);
	}
	
}
