package ccc71.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.util.Log;

import ccc71.lib.lib3c;

/*
 * This class is a holding class that facilitates usage of the shared database.
 *
 * At any time call getDatabase() to obtain a reference to a database singleton.
 */
public class DatabaseHolder {
	/*
	 * The class keeps a singleton database and keeps it open until all objects are done with it.
	 */
    private static DatabaseOpenHelper helper = null;
    /**
     * Shared by every holder of any subclass. The first holder opens it and the last close2()
     * closes it.
     */
    private static SQLiteDatabase database = null;

    private static final Object lock = new Object();
    /**
     * Number of holders currently open; guarded by lock.
     */
    private static int lock_count = 0;

    protected final Context context;
    private Exception leak_trace;
    private boolean open;

    public DatabaseHolder(Context context) {
    	// Keep only the application context so the shared helper does not hold on to an activity.
    	if (context!=null)
    		this.context = context.getApplicationContext();
    	else
    		this.context = null;
    	
    	// Created here so the finalizer's warning shows where the unclosed holder was built;
    	// close2() clears it.
    	leak_trace = new Exception("Process has leaked "+this.getClass().getName());
        
        synchronized (lock) {
	        // Only the first holder opens the database; later holders just raise the count.
	        if (lock_count++==0) {
	    		Log.d("android_tuner", "Opening DB from "+this.getClass().getName());
	    		openDatabase();
	    	}
	        open = true;
		}
    }

    /*
     * The finalizer catches any instance that was never closed with close2().
     *
     * THis helps providing sane log messages that indicate leaks.
     */
	@Override
	public void finalize() throws Throwable {
		super.finalize();
		// close2() clears leak_trace and open together, so either one still set means close2()
		// never ran.
		if (leak_trace != null || open) {
			Log.w("android_tuner",getClass().getName()+".close() was never called to clean-up resources",leak_trace);
			this.close2(); //just to make sure
		}
	}

	/*
	 * Open database readable+writable.
     *
     * THe function will try to ensure the DB is usable!
	 */
	private void openDatabase() {
		helper = new DatabaseOpenHelper(context);

		try {
			database = helper.getWritableDatabase();

			// A read-only handle is treated as a permission problem on the data directory. Close
			// it, reset owner and mode as root, then retry once.
			if (database.isReadOnly()) {
				Log.e("android_tuner","DB is READ-ONLY, attempting to repair");

				database.close();

				int uid = context.getApplicationInfo().uid;
				String dir = context.getApplicationInfo().dataDir;

				//fix ownership
				lib3c.chown(context,lib3c.ensureRoot(context), true, uid, uid, dir);
				
				//force permissions
				lib3c.chmod(context, lib3c.ensureRoot(context), true, "755", dir);

				database = helper.getWritableDatabase();
				if (database.isReadOnly()) {
					Log.e("android_tuner", "Can't open WRITABLE DB");
				}
			}
			else {
				// Retries recursively after a 500 ms pause, making a new helper each time, until
				// the handle reports open or an exception is caught.
				if (!database.isOpen()) {
					Log.e("android_tuner","DB is NOT actually opened, attempting again in 1 second");
					database.close();

					SystemClock.sleep(500);
					openDatabase();
				}
			}

			Log.v("android_tuner","DB created and ready!");
        } catch (Exception e) {
            Log.e("android_tuner", "Can't open DB", e);
        }
	}

	/*
	 * Close the singleton database if no other instance holds it opened.
	 */
    public void close2() {
		if (open) {
			leak_trace = null;
			open = false;
			synchronized (lock) {
				// Only the last holder to close releases the database and the helper.
				if (--lock_count==0) {
					Log.d("android_tuner","Closing DB from "+this.getClass().getName());
					if (database != null) {
						database.close();
						database = null;
					}
					if (helper != null) {
						helper.close();
						helper = null;
					}
				}
			}
		}
	}

	/*
	 * Gets current database for other classes to use.
	 *
	 * The database is reopened if it is not currently available.
	 */
    public final SQLiteDatabase getDatabase() {
    	// Reopens under lock when the shared handle is null; lock_count is not changed by this.
    	if (database == null) {
    		Log.e("android_tuner", "Error DB is NULL, lock_count="+lock_count, new Exception("DB is NULL"));
    		synchronized (lock) {
    			openDatabase();
    		}
    	}
    	return database;
	}
}
