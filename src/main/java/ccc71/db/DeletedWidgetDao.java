/*
 * Keeps a set of widget ids marked as deleted, both in a "deleted_widgets" table and in a static
 * in-memory list loaded lazily from it, but only on Android versions before KitKat; from KitKat
 * on, every method does nothing and isDeleted answers false. markDeleted and unmarkDeleted change
 * the list at once under the class lock. They then hand the table write to a PriorityThread
 * subclass, which loads the list before writing.
 */
package ccc71.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import ccc71.at.services.at_service;
import ccc71.utils.android.PriorityThread;

import java.util.ArrayList;

public final class DeletedWidgetDao extends ProfileSettings {
    
    public DeletedWidgetDao( Context context ) {
        super(context);
    }
    
	/**
	 * Shared by all callers and null until loadDeleted has read the table. It stays null if the
	 * query throws or gives no cursor, and isDeleted then answers false.
	 */
	private static ArrayList<Integer> deletedWidgetIds = null;
    /**
     * Synchronized on the class, the same monitor that the mark and unmark blocks use, so a load
     * and an edit of the list cannot interleave.
     */
    private static synchronized void loadDeleted(Context context) {
    	if (deletedWidgetIds == null) {
    		DeletedWidgetDao db = new DeletedWidgetDao(context);
    		try {
    			Cursor cursor = db.getDatabase().query("deleted_widgets", null, null, null, null, null, null);
    			if (cursor != null) {
    				try {
    					deletedWidgetIds = new ArrayList<Integer>();
    					if (cursor.moveToFirst()) {
    						do {
    							deletedWidgetIds.add(cursor.getInt(cursor.getColumnIndex("id")));
    						} while (cursor.moveToNext());
    					}
    				} finally {
    					cursor.close();
    				}
    			}
    		} catch (Exception ex) {
    			Log.e("android_tuner", "Failed to read deleted widgets");
    		}
    		// Reached even when the query throws, because the catch swallows the exception, so the
    		// database is always released.
    		db.release();
    	}
    }
    
    public static boolean isDeleted(Context context, int widgetId) {
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
	    	loadDeleted(context);
	    	
	    	if (deletedWidgetIds != null)
	    		return deletedWidgetIds.contains(widgetId);
	    }
    	return false;
    }
    
    public static void markDeleted(final Context context, final int widgetId) {
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
	    	synchronized (DeletedWidgetDao.class) {
	    		// If the list is still null, the id is only written to the table; the check at the
	    		// insert below then adds it once the thread has loaded the list.
	    		if (deletedWidgetIds != null)
	    			deletedWidgetIds.add(widgetId);
	    	}
	    	
	    	new PriorityThread(5) {
	    		@Override
	    		public final void run() {
	    			try {
		    			DeletedWidgetDao db = new DeletedWidgetDao(context);
		    			loadDeleted(context);
		    		
		    			try {
		    				ContentValues v = new ContentValues();
		    				v.put("id", widgetId);
		    				db.getDatabase().insert("deleted_widgets", null, v);
		    				synchronized (DeletedWidgetDao.class) {
		    					// The contains check avoids a second copy when the id was already
		    					// added above, before the thread ran.
		    					if (deletedWidgetIds != null && !deletedWidgetIds.contains(widgetId))
		    						deletedWidgetIds.add(widgetId);
		    				}
		    			} catch (Exception ex) {
		    				Log.e("android_tuner", "Failed to add widget " + widgetId);
		    			}
		    			db.release();
	    			} catch (Exception ex) {
	    				// ignore
	    			}
	    		}
	    	};
    	}
    }
    
    public static void unmarkDeleted(final Context context, final int widgetId) {
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
	    	synchronized (DeletedWidgetDao.class) {
	    		if (deletedWidgetIds != null)
	    			deletedWidgetIds.remove(new Integer(widgetId));
	    	}
	    	
	    	// Asks the service to refresh the widget before the table row is removed.
	    	at_service.updateWidget(context, widgetId);
	    	
	    	new PriorityThread(5) {
	    		@Override
	    		public final void run() {
	    			try {
		    			DeletedWidgetDao db = new DeletedWidgetDao(context);
		    			loadDeleted(context);
		    			try {
		    				db.getDatabase().delete("deleted_widgets", "id = '" + widgetId + "'", null);
		    				synchronized (DeletedWidgetDao.class) {
		    					if (deletedWidgetIds != null)
		    						deletedWidgetIds.remove(new Integer(widgetId));
		    				}
		    			} catch (Exception ex) {
		    				Log.e("android_tuner", "Failed to undelete widget " + widgetId);
		    			}
		    			db.release();
	    			} catch (Exception ex) {
	    				// ignore
	    			}
	    		}
	    	};
    	}
    }
}
