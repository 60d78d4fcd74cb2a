/*
 * Implements SharedPreferences on top of a single SQLite table, shared_prefs, holding a text key
 * and a text value, with each instance reading from its own in-memory map of strings. The database
 * and its helper are static and reference counted under dbLock. The first constructed instance
 * opens the database and fills its map through loadAll, and finalize gives back the count for an
 * instance still marked open, closing both when the count reaches zero. Typed getters parse the
 * cached strings, while all writes go through PrefsEditor, which updates both the table and the
 * map.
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

/**
 * Shared preferences stored in an SQLite database.
 */
public final class DatabasePrefs implements SharedPreferences, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Static, so every instance uses the same helper and database; set by openDatabase and cleared
     * only when openCount returns to zero.
     */
    private static DatabaseHelper helper;
    protected static SQLiteDatabase database;
    /**
     * Copied from DatabaseHelper.created inside openDatabase, so it is true only on the instance
     * whose open ran DatabaseHelper.onCreate.
     */
    public boolean created = false;
    public final static Object dbLock = new Object();
    /**
     * Number of instances currently counted as open; read and changed only while holding dbLock.
     */
    private static int openCount = 0;
    public boolean open = false;
    /**
     * Maps each key to its string value; the getters read only from here, and go to the table only
     * when getValue is asked to refresh.
     */
    protected HashMap<String, String> cache = new HashMap<String, String>();
    protected final Context context;
    /**
     * Created at construction so that a warning logged from finalize carries the stack of where
     * this instance was made.
     */
    private Exception leakTrace = null;

    public DatabasePrefs(Context ctx) {
        if (ctx != null)
            context = ctx.getApplicationContext();
        else
            context = null;

        // Counting and opening happen together under the lock, so two instances built at once
        // cannot both see a zero count and both open the database.
        synchronized (dbLock) {
            leakTrace = new Exception("Process has leaked " + getClass().getName());
            // Post-increment means only the call that finds the count at zero opens the database:
            // going from 0 to 1 opens it, going from 1 to 2 does not.
            if (openCount++ == 0) {
                Log.d("android_tuner", "Opening DB from " + getClass().getName());
                openDatabase();
            }
            open = true;
        }
    }

    @Override
    public final void finalize() throws Throwable {
        super.finalize();
        // Runs only for an instance still open when it is collected: it logs the creation stack,
        // then gives back this instance's share of the count.
        if (leakTrace != null && open) {
            Log.w("android_tuner", this.getClass().getName() + ".close() was never called to clean-up resources", leakTrace);
            if (open) {
                leakTrace = null;
                open = false;
                synchronized (dbLock) {
                    // The last counted instance closes the database and helper and nulls them, so
                    // the next constructor opens them afresh.
                    if (--openCount == 0) {
                        Log.d("android_tuner", "Closing DB from " + getClass().getName());
                        if (database != null) {
                            database.close();
                            database = null;
                        }
                        if (helper != null) {
                            helper.close();
                            helper = null;
                        }
                        cache.clear();
                    }
                }
            }
        }
    }

    private void openDatabase() {
        // Creating the helper does not open the file; getWritableDatabase below does, and may run
        // onCreate or onUpgrade first.
        helper = new DatabaseHelper(context);
        try {
            database = helper.getWritableDatabase();
            created = helper.created;
            // When the handle comes back read-only, it is closed, lib3c.chown is given the app's
            // uid and data directory and lib3c.chmod the mode 755, and the database is opened
            // again.
            if (database.isReadOnly()) {
                Log.e("android_tuner", "DB is READ-ONLY, attempting to repair");
                database.close();
                int uid = context.getApplicationInfo().uid;
                String uidText = String.valueOf(uid);

                // If either call made with the result of ensureRoot returns false, both calls are
                // repeated with true in that argument.
                if (!lib3c.chown(context, lib3c.ensureRoot(context), true, uidText, uidText, context.getApplicationInfo().dataDir) ||
                        !lib3c.chmod(context, lib3c.ensureRoot(context), true, "755", context.getApplicationInfo().dataDir)) {
                    lib3c.chmod(context, true, true, "755", context.getApplicationInfo().dataDir);
                    lib3c.chown(context, true, true, uid, uid, context.getApplicationInfo().dataDir);
                }

                database = helper.getWritableDatabase();

                // This is only logged; the read-only handle stays in use.
                if (database.isReadOnly()) {
                    Log.e("android_tuner", "Can't open WRITABLE DB");
                }
            } else if (!database.isOpen()) {
                Log.e("android_tuner", "DB is NOT actually opened, attempting again in 1 second");
                database.close();
                SystemClock.sleep(500);
                openDatabase();
            }
            Log.v("android_tuner", "Prefs DB created and ready!");
            loadAll();
        } catch (Exception e1) {
            Log.e("android_tuner", "Can't open DB", e1);
        }
    }

    /**
     * Reads one row into the cache, with column 1 being value as laid out by the create statement;
     * a key with no row leaves any cached value in place.
     */
    private void refreshKey(String key) {
        Cursor _cursor = null;
        try {
            _cursor = database.query("shared_prefs", null, "KEY = ?", new String[]{String.valueOf(key)}, null, null, null);
            if (_cursor != null) {
                if (_cursor.moveToFirst()) {
                    String value = _cursor.getString(1);
                    cache.put(key, value);
                }
                _cursor.close();
            }

        } catch (Exception e) {
            Log.e("android_tuner", "Failed to update shared preferences KEY", e);
        }
    }

    /**
     * Reads every row into the cache, column 0 as key and column 1 as value, overwriting entries
     * already cached.
     */
    public final void loadAll() {
        Cursor _cursor = null;
        try {
            _cursor = database.query("shared_prefs", null, null, null, null, null, null);
            if (_cursor != null) {
                if (_cursor.moveToFirst()) {
                    do {
                        String key = _cursor.getString(0);
                        String value = _cursor.getString(1);
                        cache.put(key, value);
                    } while (_cursor.moveToNext());
                }
                _cursor.close();
            }
        } catch (Exception e) {
            Log.e("android_tuner", "Failed to get shared preferences", e);
        }
        Log.w("android_tuner", "Loaded " + cache.size() + " shared preference settings");
        // An empty table after loading is treated as first use: every entry in the package's
        // regular preferences file is copied in as its string form, so a boolean true becomes
        // "true".
        if (cache.size() == 0) {
            // import settings from old file 
            Map<String, ?> prefs_map = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).getAll();
            PrefsEditor editor = (PrefsEditor) edit();
            for (String key : prefs_map.keySet()) {
                Object value = prefs_map.get(key);
                editor.putValue(key, value == null ? null : String.valueOf(value));
            }
            // apply commits on a background task when called on the main thread, because putValue
            // there only queues the rows.
            editor.apply();
            Log.w("android_tuner", "Imported " + prefs_map.size() + " shared preference settings");
        }
    }

    @Override
    public final Map<String, ?> getAll() {
        // Returns the live cache map itself, so later writes through the editor show up in it.
        return cache;
    }

    @Override
    public final String getString(String key, String defValue) {
        return getValue(key, defValue, false);
    }

    /**
     * With alwaysRead the row is reloaded from the table before the cache lookup; otherwise only
     * the cache is consulted.
     */
    public final String getValue(String key, String defValue, boolean alwaysRead) {
        if (alwaysRead)
            refreshKey(key);
        String value = cache.get(key);
        return value == null ? defValue : value;
    }

    /**
     * A stored value that does not parse returns defValue; for example "abc" or "1.5" both give
     * defValue here.
     */
    @Override
    public final int getInt(String key, int defValue) {
        try {
            String value = cache.get(key);
            return value == null ? defValue : Integer.parseInt(value);
        } catch (Exception e) {
            return defValue;
        }
    }

    @Override
    public final long getLong(String key, long defValue) {
        try {
            String value = cache.get(key);
            return value == null ? defValue : Long.parseLong(value);
        } catch (Exception e) {
            return defValue;
        }
    }

    @Override
    public final float getFloat(String key, float defValue) {
        try {
            String value = cache.get(key);
            return value == null ? defValue : Float.parseFloat(value);
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * Boolean.parseBoolean does not throw: any text other than "true" in any letter case yields
     * false, so defValue is returned only for a missing key.
     */
    @Override
    public final boolean getBoolean(String key, boolean defValue) {
        try {
            String value = cache.get(key);
            return value == null ? defValue : Boolean.parseBoolean(value);
        } catch (Exception e) {
            return defValue;
        }
    }

    @Override
    public final boolean contains(String key) {
        return cache.containsKey(key);
    }

    @Override
    public final Editor edit() {
        // Each call returns a new editor, but queued writes live in a static map shared by all
        // editors.
        return new PrefsEditor(this);
    }

    @Override
    public final Set<String> getStringSet(String key, Set<String> defValues) {
        return null;
    }

    @Override
    public final void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
    }

    @Override
    public final void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
    }

    /**
     * Mirrors one changed key from another SharedPreferences into the table: a missing or null
     * value deletes the row, and any other value is stored as its string form.
     */
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.e("android_tuner", "Received changed shared preference " + key);
        Map<String, ?> all = sharedPreferences.getAll();
        Object value = all.get(key);
        PrefsEditor editor = (PrefsEditor) edit();
        if (value == null)
            editor.putValue(key, null);
        else
            editor.putValue(key, String.valueOf(value));
        editor.apply();
    }

    /**
     * Opens at_prefs.db at schema version 2 using the application context.
     */
    final static class DatabaseHelper extends SQLiteOpenHelper {
        public boolean created = false;
        private Context context = null;

        public DatabaseHelper(Context context) {
            super(context.getApplicationContext(), "at_prefs.db", null, 2);
            this.context = context.getApplicationContext();
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // Set before the table is made, so created is true even when the create statement
            // fails.
            created = true;
            try {
                db.execSQL("create table shared_prefs (" + "key text primary key, " + "value text);");
            } catch (Exception e) {
                Log.e("android_tuner", "Failed to create database");
            }
        }

        @SuppressLint("CommitPrefEdits")
        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only databases older than version 2 have anything copied.
            if (oldVersion >= 2)
                return;
            // upgrade the DB to store into shared preferences boolean values
            // from String
            Cursor _cursor = null;
            try {
                _cursor = db.query("shared_prefs", null, null, null, null, null, null);
                if (_cursor != null) {
                    if (_cursor.moveToFirst()) {
                        // Rows whose value is exactly "true" or "false" are written as real
                        // booleans into the default SharedPreferences; other rows and null values
                        // are skipped, and the table is left unchanged.
                        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        do {
                            String key = _cursor.getString(0);
                            String value = _cursor.getString(1);
                            // value may be null 
                            if (value != null) {
                                // transform boolean values from string to real shared preferences
                                if (value.equals("false")) {
                                    editor.putBoolean(key, false);
                                } else if (value.equals("true")) {
                                    editor.putBoolean(key, true);
                                }
                            }
                        }
                        while (_cursor.moveToNext());
                        // Commits once, after the whole cursor has been walked.
                        editor.commit();
                    }
                    _cursor.close();
                }
            } catch (Exception e) {
                Log.e("android_tuner", "Failed to get shared preferences", e);
            }
        }
    }
}
