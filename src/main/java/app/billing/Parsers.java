package app.billing;

import android.util.Log;

public final class Parsers {

	public static Boolean parseBoolean(String value) {
		try {
			return Boolean.parseBoolean(value);
		}
		catch (Exception e) {
			Log.w("android_tuner", "Failed to parse boolean: "+value,e);
			// failed to parse as boolean
			return null;
		}
	}
	public static Integer parseInteger(String value) {
		try {
			return Integer.parseInt(value);
		}
		catch (Exception e) {
			// failed to parse as integer
			return null;
		}
	}
	
	public static Long parseLong(String value) {
		try {
			return Long.parseLong(value);
		}
		catch (Exception e) {
			Log.w("android_tuner", "Failed to parse long: "+value,e);
			// failed to parse as long
			return null;
		}
	}
	
}
