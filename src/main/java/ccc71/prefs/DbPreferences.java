/*
 * SharedPreferences backed by a SQLite table of string key/value rows, read through an in-memory
 * cache that every getter uses. The first instance, counted under LOCK, opens the static database
 * through DbHelper and fills its cache. Later instances share that database and only load their
 * own cache. Writes go through DbEditor, which updates this cache, and onSharedPreferenceChanged
 * copies changes from another SharedPreferences into the table. When the cache is still empty
 * after loading, loadCache imports the older XML preferences file.
 */
package ccc71.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import ccc71.lib.lib3c;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class DbPreferences implements SharedPreferences, SharedPreferences.OnSharedPreferenceChangeListener {
	public static final Object LOCK = new Object();
	private static int openCount = 0;
	protected final Context context;
	protected static SQLiteDatabase database = null;
	public boolean initialized = false;
	public boolean created = false;

	public DbPreferences(Context c) {
		if (c != null)
			context = c.getApplicationContext();
		else
			context = null;

		synchronized (LOCK) {
			// Only the construction that finds openCount at 0 opens the database. Later ones reuse
			// the static handle and load this instance's cache only if the handle is non-null.
			if (openCount++ == 0) {
				openDatabase();
			} else if (database != null) {
				loadCache();
			}
			initialized = true;
		}

	}

	@Override
	public final void finalize() throws Throwable {
		super.finalize();
	}

	private static DbHelper helper = null;

	private void openDatabase() {
		helper = new DbHelper(context);
		try {
			database = helper.getWritableDatabase();
			created = helper.created;
			// A read-only handle is closed, and lib3c is asked to chown the app data directory to
			// the app's uid and chmod it to 755. If that fails, it tries again in the reverse
			// order. The database is then opened once more.
			if (database.isReadOnly()) {
				Log.e("android_tuner", "DB is READ-ONLY, attempting to repair");
				database.close();
				boolean result = false;
				// get uid
				int uid = context.getApplicationInfo().uid;
				String uids = String.valueOf(uid);
				String target = context.getApplicationInfo().dataDir;
				result = lib3c.chown(context, lib3c.hasRoot(context), true, uids, uids, target);
				if (result)
					result = lib3c.chmod(context, lib3c.hasRoot(context), true, "755", target);
				if (!result) {
					// try other way round
					lib3c.chmod(context, true, true, "755", context.getApplicationInfo().dataDir);
					lib3c.chown(context, true, true, uid, uid, context.getApplicationInfo().dataDir);
				}
				database = helper.getWritableDatabase();
				if (database.isReadOnly()) {
					Log.e("android_tuner", "Can't open WRITABLE DB");
				}
			} else if (!database.isOpen()) {
				// A handle that is not open is closed, and the method calls itself after a 500 ms
				// pause.
				Log.e("android_tuner", "DB is NOT actually opened, attempting again in 1 second");
				database.close();
				SystemClock.sleep(500);
				openDatabase();
			}
			loadCache();
		} catch (Exception e) {
			Log.e("android_tuner", "Can't open DB", e);
		}

	}

	protected HashMap<String, String> cache = new HashMap<String, String>();

	public final void loadCache() {
		try {
			Cursor cursor = database.query("shared_prefs", null, null, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						// Column 0 is key and column 1 is value, matching the table created in
						// DbHelper.onCreate.
						String key = cursor.getString(0);
						String value = cursor.getString(1);
						cache.put(key, value);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		} catch (Exception e) {
			Log.e("android_tuner", "Failed to get shared preferences", e);
		}
		// An empty cache triggers an import from the "<package>_preferences" file, with each value
		// converted by String.valueOf. As in DbEditor.putValue, the edits are queued or written
		// directly depending on the calling thread.
		if (cache.size() == 0) {
			// try to import old XML file
			SharedPreferences oldPrefs = context.getSharedPreferences(context.getPackageName() + "_preferences", 0);
			Map<String, ?> map = oldPrefs.getAll();
			Editor edit = edit();
			for (String key : map.keySet()) {
				Object objval = map.get(key);
				String value = objval == null ? null : String.valueOf(objval);
				((DbEditor) edit).putValue(key, value);
			}
			edit.apply();
		}
	}

	@Override
	public final Map<String, ?> getAll() {
		// Returns the cache map itself, so callers see later edits made through DbEditor.
		return cache;
	}

	@Override
	public final String getString(String key, String defValue) {
		return getStringInternal(key, defValue, false);
	}

	public final String getStringInternal(String key, String defValue, boolean update) {
		// With update set, the row is read again from the table, so a value written by another
		// instance replaces the cached one. A missing row leaves the cache as it is.
		if (update) {
			try {
				String selection = "KEY = ?";
				Cursor cursor = database.query("shared_prefs", null, selection, new String[] { key }, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						String value = cursor.getString(1);
						cache.put(key, value);
					}
					cursor.close();
				}
			} catch (Exception e) {
				Log.e("android_tuner", "Failed to update shared preferences KEY", e);
			}
		}
		String value = cache.get(key);
		if (value == null)
			return defValue;
		return value;
	}

	@Override
	public final Set<String> getStringSet(String key, Set<String> defValues) {
		return null;
	}

	@Override
	public final int getInt(String key, int defValue) {
		// Unparseable values fall back to the default: a stored "true" makes getInt return
		// defValue.
		try {
			String value = cache.get(key);
			if (value != null)
				return Integer.parseInt(value);
		} catch (Exception e) {
		}
		return defValue;
	}

	@Override
	public final long getLong(String key, long defValue) {
		try {
			String value = cache.get(key);
			if (value != null)
				return Long.parseLong(value);
		} catch (Exception e) {
		}
		return defValue;
	}

	@Override
	public final float getFloat(String key, float defValue) {
		try {
			String value = cache.get(key);
			if (value != null)
				return Float.parseFloat(value);
		} catch (Exception e) {
		}
		return defValue;
	}

	@Override
	public final boolean getBoolean(String key, boolean defValue) {
		try {
			String value = cache.get(key);
			// Boolean.parseBoolean does not throw, so any stored value other than "true" (ignoring
			// case) returns false rather than defValue.
			if (value != null)
				return Boolean.parseBoolean(value);
		} catch (Exception e) {
		}
		return defValue;
	}

	@Override
	public final boolean contains(String key) {
		// Only the cache is checked; DbEditor relies on this to choose between update and insert.
		return cache.containsKey(key);
	}

	@Override
	public final Editor edit() {
		return new DbEditor(this);
	}

	@Override
	public final void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		// there's no listeners
	}

	@Override
	public final void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
	}

	@Override
	public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Log.e("android_tuner", "Received changed shared preference "+key);
			
		// A key removed from the source is absent from getAll, giving null, which putValue turns
		// into a remove.
		Map<String, ?> all = sharedPreferences.getAll();
		Object objval = all.get(key);

		DbEditor editor = (DbEditor) edit();
		if (objval == null) {
			editor.putValue(key, null);
		} else {
			editor.putValue(key, String.valueOf(objval));
		}
		editor.apply();		
	}

	private static final class DbHelper extends SQLiteOpenHelper {
		public boolean created = false;
		private Context appContext = null;
		public DbHelper(Context context) {
			// Database file at_prefs.db at schema version 2; opening an older file runs onUpgrade.
			super(context.getApplicationContext(), "at_prefs.db", null, 2);
			appContext = context.getApplicationContext();
		}

		@Override
		public final void onCreate(SQLiteDatabase db) {
			created = true;
			try {
				String newTable = "create table shared_prefs (key text primary key, value text);";
				db.execSQL(newTable);
			} catch (Exception e) {
				Log.e("android_tuner", "Failed to create database");
			}
		}

		@SuppressLint("CommitPrefEdits")
		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			try {
				// Upgrading from version 1 copies each row whose value is exactly "true" or
				// "false" into the default SharedPreferences as a boolean. Other rows are not
				// copied, and the table itself is unchanged.
				if (oldVersion < 2) {
					// 1 -> 2 : fix boolean
					Cursor cursor = db.query("shared_prefs", null, null, null, null, null, null);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
							Editor edit = defaultPrefs.edit();
							do {
								String key = cursor.getString(0);
								String value = cursor.getString(1);
								if (value != null) {
									if (value.equals("false")) {
										edit.putBoolean(key, false);
									} else if (value.equals("true")) {
										edit.putBoolean(key, true);
									}
								}
							} while (cursor.moveToNext());
							edit.commit();
						}
						cursor.close();
					}
				}
			} catch (Exception e) {
				Log.e("android_tuner", "Failed to get shared preferences", e);
			}
		}
	}

}
