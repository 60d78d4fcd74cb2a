/*
 * Reads single values and lists of lines from files through lib3c. When the first read comes back
 * empty, it does chmod 644 and reads again with lib3c's boolean flag set to true. getSetting
 * returns a file's first line, and getIntSetting parses that line. readLines returns the non-empty
 * lines; parseIntArray and parseStringArray take either those lines or the fields of a single
 * line. readFileLines reads a File directly as UTF-8 with no retry.
 */
package app.support;

import android.content.Context;
import android.util.Log;

import ccc71.at.at_application;
import ccc71.cpu.ShellRunner;
import ccc71.lib.lib3c;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public final class SettingsReader {
    /**
     * Returns 0 for a missing or empty file or a non-integer first line, so that case can't be
     * told from a stored zero; " 42 " gives 42 after trimming.
     */
    public static int getIntSetting(Context context, String file) {
        try {
            String setting = getSetting(context, file);
            if (setting != null) {
                return Integer.parseInt(setting.trim());
            }
        } catch (NumberFormatException e) {

        }
        return 0;
    }

    /**
     * True only for equal lengths and equal values in order; a null array throws.
     */
    public static boolean arraysEqual(final int[] a, final int[] b) {
        if (a.length - b.length == 0) {
            for (int i = 0; i < a.length; i++) {
                if ((a[i] - b[i]) != 0) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public static String getSetting(Context context, String file) {
        String setting = lib3c.readFile(context, false, file);
        // An empty first read triggers chmod 644 and a second read with the flag set to true; null
        // from the first read skips this retry.
        if (setting != null && setting.length() == 0) {
            lib3c.chmod(context, true, false, "644", file);
            setting = lib3c.readFile(context, true, file);
        }
        if (setting == null || setting.length() == 0) {
            return null;
        }
        // Only the first line is kept, so "1\n2" yields "1".
        int new_line = setting.indexOf('\n');
        if (new_line != -1) {
            setting = setting.substring(0, new_line);
        }
        return setting;
    }

    /**
     * A one-line file is split on sep, and a file with several lines gives one int per line; "10
     * 20 30" with sep ' ' gives {10, 20, 30}. Any entry that fails to parse makes the whole result
     * an empty array, and so does a missing file.
     */
    public static int[] parseIntArray(String file, char sep) {
        int[] ints;
        try {
            String[] lines = readLines(file);
            if (lines.length == 1) {
                String[] parts = Formatter.splitNonEmpty(lines[0], sep);
                ints = new int[parts.length];
                for (int i = 0; i < ints.length; i++) {
                    ints[i] = Integer.parseInt(parts[i]);
                }
            } else {
                ints = new int[lines.length];
                for (int i = 0; i < ints.length; i++) {
                    ints[i] = Integer.parseInt(lines[i]);
                }
            }
        } catch (NumberFormatException e) {
            Log.e("android_tuner", "Cannot parse int array ", e);
            ints = new int[0];
        }
        return ints;
    }

    /**
     * Works like parseIntArray but keeps the strings, and it always splits a single line on
     * spaces.
     */
    public static String[] parseStringArray(String file) {
        String[] freq_strings;
        try {
            String[] lines = readLines(file);
            if (lines.length == 1) {
                String[] parts = Formatter.splitNonEmpty(lines[0], ' ');
                freq_strings = new String[parts.length];
                System.arraycopy(parts, 0, freq_strings, 0, freq_strings.length);
            } else {
                freq_strings = new String[lines.length];
                System.arraycopy(lines, 0, freq_strings, 0, freq_strings.length);
            }
        } catch (NumberFormatException e) {
            Log.e("android_tuner", "Cannot parse int array ", e);
            freq_strings = new String[0];
        }
        return freq_strings;
    }

    /**
     * Read an array of lines from a file
     *
     * @return the array, won't be null
     */
    public static String[] readLines(String filename) {
        // A missing file gives an empty array. Otherwise it does chmod 644, using the flag from
        // ShellRunner.suAvailable, and tries catFile first without and then with the flag. It
        // reads the file directly only when both return nothing.
        String[] ret = null;
        if (!lib3c.exists(at_application.getInstance(), filename)) {
            return new String[0];
        }
        lib3c.chmod(at_application.getInstance(), ShellRunner.suAvailable, false, "644", filename);
        ArrayList<String> cached_result = lib3c.catFile(at_application.getInstance(), false, filename);
        if (cached_result == null || cached_result.size() == 0) {
            cached_result = lib3c.catFile(at_application.getInstance(), true, filename);
        }
        if (cached_result != null && cached_result.size() != 0) {
            // Blank lines are dropped here and in the direct read, but the fallback below keeps
            // them.
            ArrayList<String> result = new ArrayList<>();
            for (String line : cached_result) {
                if (line.length() != 0) {
                    result.add(line);
                }
            }
            return result.toArray(new String[result.size()]);
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(filename), 20);
            ArrayList<String> result = new ArrayList<String>();
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.length() != 0) {
                    result.add(line);
                }
            }
            ret = result.toArray(new String[result.size()]);
        } catch (Exception e) {
            try {
                if (ShellRunner.suAvailable) {
                    lib3c.chmod(at_application.getInstance(), true, false, "644", filename);
                    ArrayList<String> array = lib3c.catFile(at_application.getInstance(), true, filename);
                    if (array == null || array.size() == 0) {
                        array = new ShellRunner("cat " + filename).runCommand(ShellRunner.defaultTimeout).getOutput();
                    }
                    ret = array.toArray(new String[array.size()]);
                } else {
                    Log.e("android_tuner", "Cannot load array from file " + filename, e);
                    ret = new String[0];
                }
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e2) {
                    }
                }
            }
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e2) {
                }
            }
        }
        return ret;
    }

    /**
     * Read an array of lines from a file
     *
     * @return the array, won't be null
     */
    public static String[] readFileLines(File filename) {
        // Unlike readLines, it keeps blank lines and decodes UTF-8. Any IOException yields an
        // empty array, even if some lines were already read.
        String[] ret;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(filename), "UTF8"), 20);
            ArrayList<String> result = new ArrayList<String>();
            String line;
            while ((line = reader.readLine()) != null)
                result.add(line);
            ret = result.toArray(new String[result.size()]);
        } catch (IOException e) {
            Log.e("android_tuner", "Cannot load array from file " + filename.getPath());
            ret = new String[0];
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e2) {
                }
            }
        }
        return ret;
    }
}
