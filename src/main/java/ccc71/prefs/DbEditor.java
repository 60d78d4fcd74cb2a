/*
 * Editor for DbPreferences that stores every value as a string in the shared_prefs table and
 * mirrors it in the preferences' cache. Writes from a background thread go straight to the
 * database through saveToDatabase. Writes from the main thread only update the cache and wait in
 * pendingValues until commit or apply. commit drains that queue and saves each entry, and apply
 * runs commit on a background task when called on the main thread.
 */
package ccc71.prefs;

import android.content.ContentValues;
import android.content.SharedPreferences.Editor;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import ccc71.utils.android.BackgroundTask;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class DbEditor implements Editor {
	/**
	 * Static, so values queued through any editor instance are written by whichever editor commits
	 * next.
	 */
	private static ConcurrentHashMap<String, String> pendingValues = new ConcurrentHashMap<String, String>();
	private DbPreferences dbPrefs = null;
	
	DbEditor(DbPreferences prefs) {
		dbPrefs = prefs;
	}

	@Override
	protected final void finalize() throws Throwable {
		super.finalize();
	}

	@Override
	public final Editor putString(String key, String value) {
		return putValue(key, value);
	}

	final Editor putValue(String key, String value) {
		if (DbPreferences.database == null || key == null) {
			return this;
		}
		if (value == null) {
			return remove(key);
		}

		String old = dbPrefs.cache.get(key);
		// Unchanged values are skipped: putInt("x", 3) when the cache already holds "3" neither
		// writes nor queues anything.
		if (old == value || (old != null && old.equals(value)))
			return this;
		
		// on the main thread only queue the value, it is written on commit
		if (Looper.getMainLooper() == null || Looper.getMainLooper().getThread() != Thread.currentThread()) {
			saveToDatabase(key, value, 5);
		} else {
			pendingValues.put(key, value);
			dbPrefs.cache.put(key, value);
		}		
		return this;
	}

	private final String fileName = "shared_prefs";

	/**
	 * Up to retries + 1 attempts, 100 ms apart, retried only on exceptions; with 5 that is 6
	 * attempts. Returns whether a row was written.
	 */
	private boolean saveToDatabase(String key, String value, int retries) {
		int updated = 0;
		do {
			ContentValues values = new ContentValues();
			values.put("key", key);
			values.put("value", value);
			try {
				// contains reads the cache, so the first choice between update and insert follows
				// the cache. The fallback covers a cache that disagrees with the table.
				if (dbPrefs.contains(key)) {
					updated = DbPreferences.database.update(fileName, values, "key = ?", new String[] { key });
					if (updated == 0) {
						if (DbPreferences.database.insert(fileName, null, values) != -1)
							updated = 1;
					}
				} else {
					if (DbPreferences.database.insert(fileName, null, values) != -1)
						updated = 1;
					else {
						updated = DbPreferences.database.update(fileName, values, "key = ?", new String[] { key });
					}
				}
				// The cache changes only after a row was written, so a failed background save
				// leaves the old cached value in place.
				if (updated > 0)
					dbPrefs.cache.put(key, value);
				else {
					Log.e("android_tuner", "Failed to save shared preference " + key + " = " + value);
				}
			} catch (Exception e) {
				if (retries > 0) {
					SystemClock.sleep(100);
					retries -= 1;
					continue;
				}
				Log.e("android_tuner", "Failed to save shared preference " + key + " = " + value, e);
			}
			break;
		} while (true);
		return updated > 0;
	}

	@Override
	public final Editor putStringSet(String key, Set<String> values) {
		return this;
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
		// remove and clear act on the database directly on any thread and are never queued; they
		// drop what is queued for the key, so a later commit does not write it back.
		if (key != null)
			pendingValues.remove(key);
		if (DbPreferences.database != null) {
			DbPreferences.database.delete(fileName, "key = ?", new String[] { key });
			dbPrefs.cache.remove(key);
		}
		return this;
	}

	@Override
	public final Editor clear() {
		pendingValues.clear();
		if (DbPreferences.database != null) {
			DbPreferences.database.delete(fileName, null, null);
			dbPrefs.cache.clear();
		}
		return this;
	}

	@Override
	public final boolean commit() {
		// The queue is copied and then cleared; values queued after the clear stay for the next
		// commit.
		HashMap<String, String> values = new HashMap<String, String>(pendingValues);
		pendingValues.clear();

		// An empty queue gives true. The result is false if the database is null or any key fails
		// to save, and failed entries are not queued again.
		boolean result = true;
		if (values.size() != 0) {
			if (DbPreferences.database != null) {
				for (String key : values.keySet()) {
					String value = values.get(key);
					if (!saveToDatabase(key, value, 5))
						result = false;
				}
				values.clear();
			} else {
				result = false;
				Log.e("android_tuner", "Could not commit " + values.size() + " shared preferences");
			}
		}

		return result;
	}

	@Override
	public final void apply() {
		// Off the main thread the commit runs synchronously. On it, the commit runs in a
		// BackgroundTask whose result is ignored.
		if (Looper.getMainLooper() == null || Looper.getMainLooper().getThread() != Thread.currentThread()) {
			commit();
		} else {
			@SuppressWarnings("rawtypes")
			BackgroundTask task = new BackgroundTask(-1) {
				@Override
				protected final Object runInBackground(Object[] params) {
					DbEditor.this.commit();
					return null;
				}
				
				@Override
				protected final void onResult(Object result) {
				}
			};
			task.executeTask(new Void[0]);
		}
	}
}
