package app.support;

/**
 * Stand-in for the app's string transforms, which are missing. The real transforms would turn
 * the code's hidden strings (AppUtils, SystemUtils) back into plain text, so they are not rebuilt: each
 * method hands its text back unchanged. The purchase cache (PurchaseManager "ids") still
 * round-trips, as it is written and read through the same calls; the hidden strings stay hidden,
 * so the reflective calls built on them fail and the checks that use them stay in force.
 */
public final class StringReverser {
	public static String reverse(String text) {
		return text;
	}

	public static String scramble(String text) {
		return text;
	}

	public static String shiftChars(String text) {
		return text;
	}
}
