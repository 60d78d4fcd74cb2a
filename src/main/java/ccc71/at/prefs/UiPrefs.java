/*
 * Reads and writes user-interface settings kept in the shared at_settings store. Readers first
 * call at_settings.load with their Context, then read at_settings.prefs. Single values sit under
 * their own keys, integer lists are stored as '|'-separated strings and process-name lists as
 * ';'-separated strings. Writers obtain an Editor, put one value and pass it to
 * at_settings.commit. The generic get and save methods log each value under the "android_tuner"
 * tag.
 */
package ccc71.at.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.billing.FormatUtils;

import java.util.ArrayList;

@SuppressLint("CommitPrefEdits")
public final class UiPrefs {

    public static void saveInt(Context ctx, String key, int value) {
        at_settings.load(ctx);
        Log.v("android_tuner", "Saving UI prefs " + key + " = " + value);
        SharedPreferences.Editor editor = at_settings.prefs.edit();
        editor.putInt(key, value);
        at_settings.commit(editor);
    }

    public static void saveString(Context ctx, String key, String value) {
        at_settings.load(ctx);

        Log.v("android_tuner", "Saving UI prefs " + key + " = " + value);
        SharedPreferences.Editor editor = at_settings.prefs.edit();
        editor.putString(key, value);
        at_settings.commit(editor);
    }

    public static int getInt(Context ctx, String key, int defaultValue) {
        at_settings.load(ctx);
        int value = at_settings.prefs.getInt(key, defaultValue);
        Log.v("android_tuner", "Got UI prefs " + key + " = " + value);
        return value;
    }

    public static String getString(Context ctx, String key, String defaultValue) {
        at_settings.load(ctx);

        String value = at_settings.prefs.getString(key, defaultValue);
        Log.v("android_tuner", "Got UI prefs " + key + " = " + value);
        return value;
    }

    /**
     * Unlike the other getters there is no caller default, so a key that was never stored reads as
     * true.
     */
    public static boolean getBoolean(Context ctx, String key) {
        at_settings.load(ctx);

        boolean value = at_settings.prefs.getBoolean(key, true);
        Log.v("android_tuner", "Got UI prefs " + key + " = " + value);
        return value;
    }


    // Drops the first entry equal to 3 and stores the remaining non-zero entries as a '|'-separated list.
    public static int[] removeValueThree(Context ctx, String key) {
        at_settings.load(ctx);

        int[] args = getIntArray(ctx, key);

        // Only the first match is removed and later 3s stay. For example, "5|3|0|3" parses to
        // [5,3,0,3] with a match at index 1, giving newValues [5,0,3]. The string written back is
        // "5|3", while the returned array still holds the 0.
        int i = 0;
        int len = args.length;
        for (i=0; i<len; i++) {
            if (args[i] == 3) {
                int[] newValues = new int[args.length - 1];
                for (int j =0; j<len; j++) {
                    if (j > i)
                        newValues[j-1] = args[j];
                    else if (j != i)
                        newValues[j] = args[j];
                }

                at_settings.load(ctx);
                StringBuilder builder = new StringBuilder(newValues.length * 2);
                for (int value : newValues) {
                    if (value != 0) {
                        if (builder.length() != 0)
                            builder.append('|');
                        builder.append(value);
                    }
                }
                String joined = builder.toString();
                SharedPreferences.Editor editor = at_settings.prefs.edit();
                editor.putString(key, joined);
                at_settings.commit(editor);
                return newValues;
            }	
        }
        // When no entry equals 3, nothing is written and the parsed array is returned unchanged.
        return args;
    }

    public static int[] getIntArray(Context ctx, String key) {
        // A null key returns an empty array before the store is even loaded.
        if (key == null) {
            return new int[0];
        }
        at_settings.load(ctx);

        String value = at_settings.prefs.getString(key, "");
        // An absent or empty value gives an empty array rather than a single zero entry.
        if (value.length() == 0) {
            return new int[0];
        }

        String [] args = FormatUtils.split(value, '|');
        int len = args.length;
        int v = 0;

        int [] values = new int[len];

        // Entries that fail Integer.parseInt become 0, so "4|x" reads as [4,0]. The array length
        // always equals the number of split pieces.
        for (int i =0; i<len; i++) {
            try {
                v = Integer.parseInt(args[i]);
            } catch (Exception e) {
                v = 0;
            }

            values[i] = v;
        }

        return values;
    }

    public static String getLockPin(Context ctx) {
        at_settings.load(ctx);
        // Returns null when no PIN has been stored.
        return at_settings.prefs.getString("lockPin", null);
    }

    public static void setLockPin(Context ctx, String value) {
        SharedPreferences.Editor editor = at_settings.getEditor(ctx);
        editor.putString("lockPin", value);
        at_settings.commit(editor);
    }

    public static boolean getAllowSystemApk(Context ctx) {
        at_settings.load(ctx);
        // Defaults to false when the flag was never set.
        return at_settings.prefs.getBoolean("allowSystemAPK", false);
    }

    public static void setAllowSystemApk(Context ctx, boolean value) {
        SharedPreferences.Editor editor = at_settings.getEditor(ctx);
        editor.putBoolean("allowSystemAPK", value);
        at_settings.commit(editor);
    }

    public static ArrayList<String> getExcludedProcesses(Context ctx) {
        at_settings.load(ctx);
        String stored = at_settings.prefs.getValue("prefKeyExcluded","",true);
        // String.split drops trailing empty pieces but keeps leading and inner ones. The
        // empty-name check below removes those, so ";a;;b" yields [a, b].
        String [] names = stored.split(";");
        ArrayList<String> list = new ArrayList<String>();
        for (String name : names) {
            if (!name.equals(""))
                list.add(name);
        }  		
        Log.d("android_tuner", "Got " + list.size() + " excluded processes" );
        return list;
    }

    public static ArrayList<String> getKnownProcesses(Context ctx) {
        at_settings.load(ctx);
        // A missing key yields "", which splits to one empty piece that the filter then drops,
        // giving an empty list.
        String stored = at_settings.prefs.getString("prefKeyKnown","");
        String [] names = stored.split(";");
        ArrayList<String> list = new ArrayList<String>();
        for (String name : names) {
            if (name != null && !name.equals(""))
                list.add(name);
        }  		
        return list;
    }

    public static void saveExcludedProcesses(Context ctx, ArrayList<String> value) {
        // Any exception, for example from a null list, is caught and ignored, so the caller cannot
        // tell whether the list was saved.
        try {
            String joined = "";
            int len = value.size();
            for (int i = 0; i < len; i++) {
                joined += value.get(i) + ";";
            }
            // Trims the trailing ';' so ["a","b"] is stored as "a;b", and an empty list stores "".
            // A name containing ';' comes back as separate names when read.
            if (value.size() != 0)
                joined = joined.substring(0, joined.length()-1);

            SharedPreferences.Editor editor = at_settings.getEditor(ctx);
            editor.putString("prefKeyExcluded", joined);
            at_settings.commit(editor);
        } catch (Exception e) {

        }
    }

    /**
     * Uses the same format as saveExcludedProcesses but has no catch, so a null list or a commit
     * failure reaches the caller.
     */
    public static void saveKnownProcesses(Context ctx, ArrayList<String> value) {
        String joined = "";
        int len = value.size();
        for (int i = 0; i < len; i++) {
            joined += value.get(i) + ";";
        }
        if (value.size() != 0)
            joined = joined.substring(0, joined.length()-1);

        SharedPreferences.Editor editor = at_settings.getEditor(ctx);
        editor.putString("prefKeyKnown", joined);
        at_settings.commit(editor);
    }

}
