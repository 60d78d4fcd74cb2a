/*
 * Holds fixed resource constants for the ad code: an attribute array with index constants into it,
 * and string resource IDs.
 */
package ccc71.ads2;

public final class AdsResources {

	public static final class AdsAttrsStyleable {
		/**
		 * Each index selects an entry of AdsAttrs, so AdsAttrs_adUnitId = 2 picks its third value;
		 * indices and array order must stay aligned.
		 */
		public static final int AdsAttrs_adSize = 0;
		
		public static final int AdsAttrs_adSizes = 1;
		
		public static final int AdsAttrs_adUnitId = 2;
		
		public static final int[] AdsAttrs = new int[] { 2130772054, 2130772055, 2130772056 };
	}

	// String resource IDs
	public static final class PlayServicesIds {
		public static final int common_google_play_services_unknown_issue = 2131230739;
		public static final int s1 = 2131230740;
		public static final int s2 = 2131230741;
		public static final int s3 = 2131230742;
		public static final int s4 = 2131230743;
		public static final int s5 = 2131230744;
		public static final int s6 = 2131230745;
		public static final int s7 = 2131230746;
	}
}
