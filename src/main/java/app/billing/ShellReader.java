/*
 * Reads values and lines from files, retrying through lib3c permission changes and root reads when
 * a plain read gives nothing, and parses the text into ints or arrays. readInt and readSetting use
 * the first line from lib3c.readFile, while readIntArray and readStringArray build on
 * readLinesOrRoot.
 */
package app.billing;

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

public final class ShellReader {
	// Read an integer value from the first line of a setting file
	public static int readInt(Context context, String filename) {
		// Returns 0 when the file gives nothing or its first line is not a number; for example "
		// 1200 " gives 1200 and "abc" gives 0.
		int result = 0;
		String line = null;
		try {
			line = readSetting(context, filename);
			if (line != null) {
				result = Integer.parseInt(line.trim());
			}
		} catch (NumberFormatException ex) {
			Log.e("android_tuner", "Cannot parse integer from " + line + " ("
					+ filename + ")");
		}
		return result;
	}

	public static boolean arraysEqual(int[] a1, int[] a2) {
		// Arrays count as equal only with the same length and every element equal, and a null
		// array throws; the difference is zero only for equal values, even when it overflows.
		int diff = a1.length - a2.length;
		if (diff != 0) {
			return false;
		}
		for (int i = 0; i < a1.length; i++) {
			diff = a1[i] - a2[i];
			if (diff != 0) {
				return false;
			}
		}
		return true;
	}

	public static String readSetting(Context context, String filename) {
		String result = lib3c.readFile(context, false, filename);
		// Only an empty read triggers the retry; a null first result is not retried.
		if (result != null && result.length() == 0) {
			// empty read: open up permissions and retry as root
			lib3c.setPermissions(context, true, false, "644", filename);
			result = lib3c.readFile(context, true, filename);
		}
		// Returns the first line without its newline, or null when both reads are empty.
		if (result != null && result.length() != 0) {
			int cr = result.indexOf('\n');
			if (cr != -1) {
				return result.substring(0, cr);
			}
			return result;
		}
		return null;
	}

	public static int[] readIntArray(String filename, char delimeter) {
		try {
			String[] items = readLinesOrRoot(filename);
			// A single line is split on the delimiter, so "10 20 30" with ' ' gives {10, 20, 30};
			// several lines give one int per line, and any unparsable item makes the whole result
			// empty.
			if (items.length == 1) {
				items = FormatUtils.splitNonEmpty(items[0], delimeter);
				int[] result = new int[items.length];
				for (int i = 0; i < result.length; i++) {
					result[i] = Integer.parseInt(items[i]);
				}
				return result;
			}
			int[] result = new int[items.length];
			for (int i = 0; i < result.length; i++) {
				result[i] = Integer.parseInt(items[i]);
			}
			return result;
		} catch (NumberFormatException ex) {
			Log.e("android_tuner", "Cannot parse int array ", ex);
		}
		return new int[0];
	}

	public static String[] readStringArray(String filename) {
		try {
			String[] items = readLinesOrRoot(filename);
			// A single line is split on spaces; several lines are returned one per element.
			if (items.length == 1) {
				items = FormatUtils.splitNonEmpty(items[0], ' ');
				String[] result = new String[items.length];
				System.arraycopy(items, 0, result, 0, result.length);
				return result;
			}
			String[] result = new String[items.length];
			System.arraycopy(items, 0, result, 0, result.length);
			return result;
		} catch (NumberFormatException ex) {
			Log.e("android_tuner", "Cannot parse int array ", ex);
		}
		return new String[0];
	}

	public static String[] readLinesOrRoot(String filename) {
		BufferedReader reader = null;
		try {
			// A missing file gives an empty array. Otherwise reads are tried in order: lib3c plain
			// read, lib3c root read, a direct FileReader read, then with su a root read and
			// finally a shell cat.
			if (!lib3c.exists(at_application.getContext(), filename)) {
				return new String[0];
			}
			lib3c.setPermissions(at_application.getContext(), ShellRunner.suAvailable, false, "644", filename);
			ArrayList<String> lines = lib3c.readLines(at_application.getContext(), false, filename);
			if (lines == null || lines.size() == 0) {
				lines = lib3c.readLines(at_application.getContext(), true, filename);
			}
			if (lines == null || lines.size() == 0) {
				try {
					// The buffer holds 20 chars; empty lines are skipped here, as in the lib3c
					// branch.
					reader = new BufferedReader(new FileReader(filename), 20);
					ArrayList<String> items = new ArrayList<>();
					String line;
					while ( (line=reader.readLine()) != null) {
						if (line.length() == 0) {
							continue;
						}
						items.add(line);
					}
					String[] result = items.toArray(new String[items.size()]);
					try {
						reader.close();
					} catch (Exception ex) {
					}
					return result;
				} catch (Exception ex) {
					// Without su the failure is logged and the method falls through to an empty
					// array.
					if (ShellRunner.suAvailable) {
						Log.w("android_tuner", "Cannot read file " + filename
								+ " trying with root");
						lib3c.setPermissions(at_application.getContext(), true, false, "644", filename);
						lines = lib3c.readLines(at_application.getContext(), true, filename);
						if (lines == null || lines.size() == 0) {
							lines = new ShellRunner("cat "+filename).setListener(ShellRunner.defaultTimeout).getOutput();
						}
						return lines.toArray(new String[lines.size()]);
					} else {
						Log.e("android_tuner", "Cannot load array from file " + filename, ex);
					}
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (Exception ex) {
						}
					}
				}
			} else {
				ArrayList<String> result = new ArrayList<>();
				for (String line : lines) {
					if (line.length() != 0) {
						result.add(line);
					}
				}
				return result.toArray(new String[result.size()]);
			}
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ex) {
				}
			}
		}
		return new String[0];
	}

	/**
	 * Unlike readLinesOrRoot, this keeps empty lines and tries no permission or root fallback; an
	 * IOException gives an empty array.
	 */
	public static String[] readLines(File file) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF8"),
					20);
			ArrayList<String> result = new ArrayList<>();
			while (true) {
				String line = reader.readLine();
				if (line == null) {
					break;
				}
				result.add(line);
			}
			return result.toArray(new String[result.size()]);
		} catch (IOException ex) {
			Log.e("android_tuner", "Cannot load array from file " + file.getPath());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ex) {
				}
			}
		}
		return new String[0];
	}
}
