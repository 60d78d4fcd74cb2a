/*
 * Two nested holders of int constants, ViewIds and StringIds, which AdsEnabler imports by class
 * name. AdsEnabler uses only ViewIds.adView, layoutMain, frameLayout and imgAdView, plus
 * StringIds.text_aid and text_iid.
 */
package ccc71.ads;

/**
 * Resource ids that AdsEnabler uses with findViewById, setId and getString. The ones it uses are
 * the app's own resources (R); the other fixed numbers must equal the value of the matching
 * resource in the app.
 */
public final class ResourceIds {

	public static final class ViewIds {
		public static final int actions=0x7f0e0217;
		public static final int action_container=0x7f0e0207;
		public static final int action_divider=0x7f0e020e;
		public static final int action_image=0x7f0e0208;
		public static final int action_text=0x7f0e0209;
		public static final int end_padder=0x7f0e0219;
		public static final int icon_group=0x7f0e0218;
		public static final int info=0x7f0e0214;
		public static final int italic=0x7f0e005e;
		public static final int media_actions=0x7f0e020d;
		public static final int none=0x7f0e0036;
		public static final int normal=0x7f0e0032;
		public static final int notification_background=0x7f0e0216;
		public static final int notification_main_column=0x7f0e0210;
		public static final int notification_main_column_container=0x7f0e020f;
		public static final int right_icon=0x7f0e0215;
		public static final int right_side=0x7f0e0211;
		public static final int status_bar_latest_event_content=0x7f0e020c;
		public static final int text=0x7f0e0025;
		public static final int text2=0x7f0e0026;
		public static final int time=0x7f0e0212;
		public static final int title=0x7f0e0029;
		public static final int cancel_action=0x7f0e020b;
		/**
		 * attachAdView assigns this id to the AdView it creates with setId, which is how later
		 * attach, pause and detach calls find that same view.
		 */
		public static final int adView = ccc71.pmw2.R.id.adView;
		public static final int chronometer = 0x7f0e0213;
		public static final int blocking= 0x7f0e005c;
		public static final int forever = 0x7f0e005d;
		public static final int async= 0x7f0e005b;
		public static final int center=0x7f0e004a;
		public static final int auto=0x7f0e0048;
		public static final int action0=0x7f0e020a;
		public static final int wrap_content=0x7f0e0047;

		public static final int button = 0x7f0e000f;
		public static final int line1 = 0x7f0e0018;
		public static final int line3 = 0x7f0e0019;
		public static final int icon=0x7f0e0078;
		public static final int radio=0x7f0e008b;
		/**
		 * Must name a LinearLayout in the activity, because attachAdView casts the found view to
		 * LinearLayout and skips everything when it is absent.
		 */
		public static final int layoutMain = ccc71.pmw2.R.id.layoutMain;
		public static final int toolbar=0x7f0e0236;
		/**
		 * attachAdView sets this id on the wrapper RelativeLayout it creates, and detachAdView
		 * uses it to remove that wrapper.
		 */
		public static final int frameLayout = ccc71.pmw2.R.id.frameLayout;
		/**
		 * The placeholder image gets this id, so the banner's onAdLoaded listener can find and
		 * hide it.
		 */
		public static final int imgAdView = ccc71.pmw2.R.id.imgAdView;


	}


	public static final class StringIds {
		public static final int status_bar_notification_info_overflow  = 0x7f08001c;
		public static final int common_google_play_services_unknown_issue = 0x7f080013;

		public static final int  s1 = 0x7f080014;
		public static final int  s2 = 0x7f080015;
		public static final int  s3 = 0x7f080016;
		public static final int  s4 = 0x7f080017;
		public static final int  s5 = 0x7f080018;
		public static final int  s6 = 0x7f080019;
		public static final int  s7 = 0x7f08001a;

		public static final int text_aaid = 0x7f08063d;
		/**
		 * text_aid supplies the banner's ad unit id, and text_iid the interstitial's.
		 */
		public static final int  text_aid = ccc71.pmw2.R.string.text_aid;
		public static final int  text_iid = ccc71.pmw2.R.string.text_iid;
	}

}
