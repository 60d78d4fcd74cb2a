/*
 * Writes preference values as text rows into the shared_prefs table of DatabasePrefs and keeps the
 * owner's cache in step. On the main thread putValue only updates the cache and queues the row in
 * a static map shared by every editor. commit later drains that map into the database, and apply
 * runs commit on a background task when it is called from the main thread. Off the main thread
 * each put goes straight to the table with retries, and removals and clears act on the table and
 * the cache at once.
 */
package ccc71.prefs;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import ccc71.utils.android.BackgroundTask;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class PrefsEditor implements SharedPreferences.Editor {
    private DatabasePrefs owner;
    /**
     * Static, so rows queued by one editor are written by whichever editor calls commit next.
     */
    private static ConcurrentHashMap<String, String> pendingWrites = new ConcurrentHashMap<String, String>();

	PrefsEditor(DatabasePrefs owner) {
		this.owner = owner;
	}

	@Override
	protected final void finalize() throws Throwable {
		super.finalize();
		// Warns when queued rows are still unwritten as an editor is collected; because the map is
		// shared, those rows may belong to another editor.
		if (pendingWrites.size() != 0) {
			Log.w("android_tuner", "Lost " + pendingWrites.size() + " shared preferences - no commit");
		}
	}

	private final String tableName = "shared_prefs";

	@Override
	public final Editor putString(String key, String value) {
		return putValue(key, value);
	}

	/**
	 * A null value removes the key, and a value equal to the cached one, tested first by reference
	 * and then with equals, does nothing.
	 */
	final Editor putValue(String key, String value) {
		if (DatabasePrefs.database == null || key == null)
			return this;
		if (value == null) {
			return remove(key);
		}
		String original = owner.cache.get(key);
		if (original == value)
			return this;
		if (original != null && original.equals(value)) {
			// nothing changed
			return this;
		}
		// avoid locking in MAIN thread!
		if (Looper.getMainLooper() != null && Looper.getMainLooper().getThread() == Thread.currentThread()) {
			// add to the pending queue only if we're on the UI thread
			pendingWrites.put(key, value);
			// The cache takes the value at once, so reads see it before commit writes the row.
			owner.cache.put(key, value);
			return this;
		}
		else {
			// not on the UI thread, write directly
			// Up to 6 attempts in all, 100 ms apart.
			writeToDatabase(key, value, 5);
		}
		return this;
	}

	/** Returns whether a row was written. */
	private boolean writeToDatabase(String key, String value, int tries) {
		// An update that matches no row together with an insert that returns -1 ends as false
		// without a retry; only an exception leads to another try.
		while (true) {
			ContentValues data = new ContentValues();
			data.put("key", key);
			data.put("value", value);
			try {
				boolean keyExists = owner.contains(key);
				int inserted = 0;
				// A key present in the cache is updated first and inserted if no row matched; a
				// new key is inserted first and updated if the insert returned -1, so a row the
				// cache does not know about is still overwritten.
				if (keyExists) {
					if ((inserted = DatabasePrefs.database.update(tableName, data, "key = ?", new String[]{key})) == 0)
						if (DatabasePrefs.database.insert(tableName, null, data) != -1)
							inserted = 1;
				} else {
					if (DatabasePrefs.database.insert(tableName, null, data) != -1)
						inserted = 1;
					if (inserted == 0){
						inserted = DatabasePrefs.database.update(tableName, data, "key = ?", new String[]{key});
					}
				}
				if (inserted > 0) {
					owner.cache.put(key, value);
					Log.d("android_tuner", "Save shared preference " + key + " = " + value);
				}
				else {
					Log.e("android_tuner", "Failed to save shared preference " + key + " = " + value);
				}
				return inserted > 0;
			} catch (Exception e) {
				// retry after a short pause while tries remain
				if (tries > 0) {
					// With tries set to 5 this allows up to six attempts, with a 100 ms pause
					// before each retry, about 500 ms of waiting in all.
					SystemClock.sleep(100);
					tries--;
					continue;
				}
				Log.e("android_tuner", "Failed to save shared preference " + key + " = " + value, e);
				return false;
			}
		}
	}

	@Override
	public final Editor putInt(String key, int value) {
		return putValue(key, String.valueOf(value));
	}

	@Override
	public final Editor putLong(String key, long value) {
		return putValue(key, String.valueOf(value));
	}

	@Override
	public final Editor putFloat(String key, float value) {
		return putValue(key, String.valueOf(value));
	}

	@Override
	public final Editor putBoolean(String key, boolean value) {
		return putValue(key, String.valueOf(value));
	}

	@Override
	public final Editor remove(String key) {
		// Also drops any queued value, so a later commit cannot bring the key back.
		if (key != null)
			pendingWrites.remove(key);
		if (DatabasePrefs.database != null) {
			if (DatabasePrefs.database.delete(tableName, "key = ?", new String[]{String.valueOf(key)}) > 0) {
				Log.v("android_tuner", "Removed key " + key);
			}
			owner.cache.remove(key);
		}
		return this;
	}

	@Override
	public final Editor clear() {
		// Queued rows are dropped even when database is null, but in that case the table and cache
		// are left untouched.
		pendingWrites.clear();
		if (DatabasePrefs.database != null) {
			DatabasePrefs.database.delete(tableName, null, null);
			owner.cache.clear();
		}
		return this;
	}

	@Override
	public final Editor putStringSet(String key, Set<String> values) {
		return this;
	}

	@Override
	public final boolean commit() {
		// Takes a snapshot of the shared queue and empties it before writing the rows.
		HashMap<String, String> pendingMap = new HashMap<String, String>(pendingWrites);
		pendingWrites.clear();

		boolean saved = true;
		// Returns true when nothing was queued; with rows queued it returns false if database is
		// null or if any row fails, though every row is still tried.
		if (pendingMap.size() != 0) {
			if (DatabasePrefs.database != null) {
				Log.w("android_tuner", "Commiting " + pendingMap.size() + " shared preferences");
				for (String key : pendingMap.keySet()) {
					String value = pendingMap.get(key);
					if (!writeToDatabase(key, value, 5))
						saved = false;
				}
				pendingMap.clear();
			}
			else {
				Log.e("android_tuner", "Could not commit " + pendingMap.size() + " shared preferences");
				return false;
			}
		}
		return saved;
	}

	@Override
	public final void apply() {
		// if we're on UI thread, do the commit on a background thread
		if (Looper.getMainLooper() != null && Looper.getMainLooper().getThread() == Thread.currentThread()) {
			// Runs commit off the main thread, and its result is not reported back to the caller.
			new BackgroundTask(-1) {

				@Override
				public final Object doInBackground(Object[] params) {
					commit();
					return null;
				}

				@Override
				public final void onPostExecute(Object result) {
				}
			}.executePool(new Void[0]);
		}
		else {
			// not on the UI thread, commit directly
			commit();
		}
	}
}
