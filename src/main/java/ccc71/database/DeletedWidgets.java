/*
 * Keeps a set of widget ids marked as deleted, both in a database table and in a lazily loaded
 * static list. On KitKat and later every method returns at once, and isDeleted always answers
 * false there. Delete and undelete update the cached list right away. Each also builds a thread
 * object whose run() writes the table and then reloads the cache.
 */
package ccc71.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import ccc71.at.services.at_service;
import ccc71.utils.android.PriorityThread;

import java.util.ArrayList;

public final class DeletedWidgets extends DatabaseHolder {
	/**
	 * Null means not loaded yet or the last load failed, so the next loadDeletedIds call tries
	 * again.
	 */
	private static ArrayList<Integer> deletedIds = null;
	
	public DeletedWidgets(Context context) {
		super(context);
	}
	
	/**
	 * Synchronized so two callers cannot both see null and each build the list; once the list is
	 * set, the table is never read again.
	 */
	private static synchronized void loadDeletedIds(Context context) {
		if (deletedIds == null) {
			DeletedWidgets deletedWidgets = new DeletedWidgets(context);
			try {
				Cursor cursor = deletedWidgets.getDatabase().query("deleted_widgets", null, null, null, null, null, null);
				if (cursor != null) {
					deletedIds = new ArrayList<Integer>();
					if (cursor.moveToFirst())
						do {
							int wid = cursor.getInt(cursor.getColumnIndex("id"));
							deletedIds.add(wid);
						} while(cursor.moveToNext());
					cursor.close();
				}
			} catch(Exception e) {
				Log.e("android_tuner", "Failed to read deleted widgets");
			}
			// The holder is closed whether or not the query succeeded, since the exception is
			// caught above.
			deletedWidgets.close2();
		}
		
	}
	
	public static boolean isDeleted(final Context context, int widgetId) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			return false;
		}
		loadDeletedIds(context);
		// The list can still be null after a failed load, and such an id then counts as not
		// deleted.
		if (deletedIds != null)
			return deletedIds.contains(widgetId);
		return false;
	}
	
	public static void deleteWidget(final Context context, final int widgetId) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			return;
		}
		// The in-memory list is updated only when it is already loaded; otherwise the later load
		// picks the id up from the table.
		if (deletedIds != null)
			deletedIds.add(widgetId);
		
		new PriorityThread(Thread.NORM_PRIORITY) {
			@Override
			public void run() {
				try {
					DeletedWidgets deleted_widgets = new DeletedWidgets(context);
					
					try {
						ContentValues initialValues = new ContentValues();
						initialValues.put("id", widgetId);
						deleted_widgets.getDatabase().insert("deleted_widgets", null, initialValues);
						Log.d("android_tuner", "Deleted widget "+widgetId);
					} catch(Exception e) {
						Log.e("android_tuner", "Failed to add widget "+widgetId);
					}
					// Loaded after the write, so a cache built here holds the new id.
					loadDeletedIds(context);
					deleted_widgets.close2();
				} catch(Exception e) {}
			}
		};
	}

	public static void undeleteWidget(final Context context, final int widgetId) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			return;
		}
		if (deletedIds != null)
			deletedIds.remove(Integer.valueOf(widgetId));
		
		// The widget is asked to refresh straight away, before the table row is deleted.
		at_service.updateWidget(context, widgetId);
		
		new PriorityThread(Thread.NORM_PRIORITY) {
			@Override
			public void run() {
				try {
					DeletedWidgets deleted_widgets = new DeletedWidgets(context);
					
					try {
						
						// The id is written into the SQL text as a quoted literal; the log line
						// appears only if at least one row was removed.
						if (deleted_widgets.getDatabase().delete("deleted_widgets", "id = '"+widgetId+"'", null) != 0) {
							Log.d("android_tuner", "Undeleted widget "+widgetId);
						}
					} catch(Exception e) {
						Log.e("android_tuner", "Failed to undelete widget "+widgetId);
					}
					// Loaded after the delete, so a cache built here no longer holds the id.
					loadDeletedIds(context);
					deleted_widgets.close2();
				} catch(Exception e) {}
			}
		};
		
	}
	
}
