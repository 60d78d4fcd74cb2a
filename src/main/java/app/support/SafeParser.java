/*
 * Parses strings into boxed values and returns null instead of throwing when parsing fails.
 */
package app.support;

public final class SafeParser {
	public static Boolean parseBooleanOrNull(String val) {
		Boolean bool;
		try {
			// Boolean.parseBoolean never throws: any text other than a case-insensitive "true",
			// including null, gives false rather than null.
			bool = Boolean.parseBoolean(val);
		}
		catch (Exception e) {
			bool = null;
		}
		return bool;
	}

	public static Integer parseIntOrNull(String val) {
		Integer num;
		try {
			// Null, empty or out-of-range input such as "2147483648" gives null.
			num = Integer.parseInt(val);
		}
		catch (Exception e) {
			num = null;
		}
		return num;
	}

	public static Long parseLongOrNull(String val) {
		Long num;
		try {
			num = Long.parseLong(val);
		}
		catch (Exception e) {
			num = null;
		}
		return num;
	}
}
