/*
 * Manages a banner ad and a timed interstitial for an activity. attachAdView builds a
 * RelativeLayout holding a placeholder image, which opens full_screen_ads, with the AdView stacked
 * over it, or resumes a banner that already exists. pauseAdView and detachAdView pause or tear the
 * banner down, walking the view tree to its WebView. The activity reference, the interstitial and
 * the saved WebView are static fields shared by every caller. showInterstitial shows a loaded
 * interstitial at most once per three hours and falls back to full_screen_ads when loading fails.
 */
package ccc71.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Date;

import ccc71.ads.ResourceIds.StringIds;
import ccc71.ads.ResourceIds.ViewIds;

public class AdsEnabler {
    /**
     * Preference key holding the time, in epoch milliseconds, of the last interstitial or fallback
     * page; showInterstitial reads it and saveLastShown writes it.
     */
    public static String lastInterstitialKey = "lastInterstitialAds";
    /**
     * Weak, so this static field does not keep a finished activity alive; the click and ad
     * listeners read it later and skip their work once it has been cleared.
     */
    static WeakReference<Activity> activityRef;
    /**
     * Pending interstitial: set when showInterstitial starts a load, and reset to null after it is
     * shown, after it fails to load, or when the placeholder is tapped.
     */
    static InterstitialAd interstitialAd;


    /**
     * Does nothing if the context, preferences or editor is null; apply() updates the in-memory
     * value at once and writes to disk in the background.
     */
    static void saveLastShown(Context ctx, long showTime) {
        if (ctx == null) {
            return;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (pref == null) {
            return;
        }

        SharedPreferences.Editor ed = pref.edit();
        if (ed == null) {
            return;
        }
        ed.putLong(lastInterstitialKey, showTime);

        ed.apply();
    }

    /**
     * WebView paused by pauseAdView, kept so that attachAdView can resume its timers; cleared when
     * a detach destroys it or a resume succeeds.
     */
    private static WebView webView;

    /**
     * Removes both the wrapper layout and the AdView from their parents, so that a later
     * attachAdView builds fresh ones. Does nothing when the activity has no AdView. Exceptions
     * from the ad and WebView calls are swallowed, so the removal still happens.
     */
    public static void detachAdView(final Activity act) {
        View frameView = act.findViewById(ViewIds.frameLayout);
        View view = act.findViewById(ViewIds.adView);
        if (view != null) {
            if (view instanceof AdView) {
                AdView adView = (AdView) view;
                try {
                    adView.pause();
                    adView.destroy();

                    stopWebViews(adView, true);
                } catch (Exception exc) {

                }
            }

            if (frameView != null) {
                ViewGroup parent = (ViewGroup) frameView.getParent();
                if (parent != null) {
                    parent.removeView(frameView);
                }
            }

            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
            System.gc();
        }
    }

    /**
     * Pauses the banner and its WebView timers, and remembers that WebView for resumeWebView.
     */
    public static void pauseAdView(final Activity act) {
        View view = act.findViewById(ViewIds.adView);
        if (view != null) {
            if (view instanceof AdView) {
                AdView adView = (AdView) view;
                try {
                    adView.pause();
                    stopWebViews(adView, false);
                } catch (Exception exc) {

                }
            }
        }
    }

    /**
     * Depth-first search under group. When finish is true, it destroys each WebView found and
     * forgets the saved one; when false, it only pauses timers and saves the view. The break stops
     * scanning a group's later children once a direct WebView child is found, but it does not stop
     * the parent loop after a recursive call returns.
     */
    private static void stopWebViews(ViewGroup group, boolean finish) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof WebView) {
                if (finish) {
                    webView = null;
                    ((WebView) child).pauseTimers();
                    ((WebView) child).destroy();
                } else {
                    webView = (WebView) child;
                    ((WebView) child).pauseTimers();
                }
                break;
            } else if (child instanceof ViewGroup) {
                stopWebViews((ViewGroup) child, finish);
            }
        }
    }

    /**
     * Resumes the saved WebView unless reflection finds its public mWebViewCore field set to null.
     * If the field lookup throws, paused stays true and the resume still runs; webView is cleared
     * only when resumeTimers succeeds.
     */
    private static void resumeWebView() {
        if (webView != null) {
            boolean paused = true;

            // Skip resuming when the WebView core is known to be gone
            try {
                Class<?> webViewClass = webView.getClass();
                Field field = webViewClass.getField("mWebViewCore");
                Object webViewCore = field.get(webView);
                if (webViewCore == null) {
                    paused = false;
                }
            } catch (Exception ex) {

            }

            //Resume the webview
            if (paused) {
                try {
                    webView.resumeTimers();
                    webView = null;
                } catch (Exception ex) {

                }
            }
        }
    }

    /**
     * Does nothing unless the activity has a LinearLayout with id layoutMain. A new AdView is a
     * SMART_BANNER built on the application context with the text_aid unit id.
     */
    public static void attachAdView(final Activity act, boolean largeIcons, final int normalDrawable, final int largeDrawable) {
        activityRef = new WeakReference<Activity>(act);
        LinearLayout layoutMain = (LinearLayout) act.findViewById(ViewIds.layoutMain);
        if (layoutMain != null) {
            AdView adView = (AdView) act.findViewById(ViewIds.adView);

            if (adView == null) {
                Configuration config = act.getResources().getConfiguration();
                // The masked size class counts as a tablet only when it is XLARGE or above, so a
                // LARGE screen still gets normalDrawable.
                int screenSize = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                boolean tabletLayout = screenSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE;

                String id = act.getString(StringIds.text_aid);

                adView = new AdView(act.getApplicationContext());
                AdSize size = AdSize.SMART_BANNER;

                adView.setAdUnitId(id);
                adView.setAdSize(size);
                adView.setId(ViewIds.adView);

                RelativeLayout frameLayout = (RelativeLayout) act.findViewById(ViewIds.frameLayout);
                // The wrapper is created only when it is missing; an existing wrapper just
                // receives the new AdView, with no new placeholder image.
                if (frameLayout == null) {
                    frameLayout = new RelativeLayout(act);
                    frameLayout.setId(ViewIds.frameLayout);

                    ImageView imgView = new ImageView(act);
                    imgView.setImageResource(tabletLayout ? largeDrawable : normalDrawable);
                    // Tapping the placeholder opens full_screen_ads in a new task and drops any
                    // pending interstitial.
                    imgView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {
                                @SuppressWarnings("rawtypes")
                                Class cls = Class.forName("ccc71.admob.full_screen_ads");
                                Activity act = activityRef.get();
                                if (act != null && !act.isFinishing()) {
                                    Intent ads = new Intent(act, cls);
                                    ads.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    act.startActivity(ads);
                                }
                                if (interstitialAd != null) {
                                    interstitialAd.setAdListener(null);
                                    interstitialAd = null;
                                }
                            } catch (Exception ex) {

                            }
                        }
                    });

                    imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imgView.setId(ViewIds.imgAdView);

                    try {
                        frameLayout.addView(imgView);
                        // addView gives the image RelativeLayout params, so the cast holds; the
                        // four ALIGN rules stretch the image over the AdView's bounds once that
                        // view is added below.
                        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) imgView.getLayoutParams();
                        rlp.addRule(RelativeLayout.ALIGN_LEFT, ViewIds.adView);
                        rlp.addRule(RelativeLayout.ALIGN_BOTTOM, ViewIds.adView);
                        rlp.addRule(RelativeLayout.ALIGN_TOP, ViewIds.adView);
                        rlp.addRule(RelativeLayout.ALIGN_RIGHT, ViewIds.adView);
                    } catch (Exception ex) {

                    }

                    layoutMain.addView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                {
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.gravity = Gravity.CENTER;
                    frameLayout.addView(adView, lp);
                }

                AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        Activity act = activityRef.get();
                        if (act != null) {
                            View adView = act.findViewById(ViewIds.adView);
                            View imgView = act.findViewById(ViewIds.imgAdView);
                            if (imgView != null && adView != null && adView.getVisibility() == View.VISIBLE) {
                                imgView.setVisibility(View.INVISIBLE);
                            }
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                    }


                });
                adView.loadAd(adRequest);

                // Both branches resume any WebView that an earlier pauseAdView paused.
                resumeWebView();
            } else {
                // An AdView already in the layout means the banner was only paused, so it is
                // resumed instead of rebuilt.
                adView.resume();

                resumeWebView();
            }

        }
    }


    /**
     * Each call shows a ready interstitial, starts a load, or does nothing. Example: the first
     * call ever finds no stored time, stores now, and so shows nothing for three hours. A call 3 h
     * 1 min later with nothing loaded starts a load, and the next call past the deadline shows the
     * ad and stores its time. While a load is still running (not null and not loaded), a call
     * changes nothing.
     */
    public static void showInterstitial(final Activity act, boolean largeIcons) {

        activityRef = new WeakReference<Activity>(act);
        long lastShown = 0;
        if (act != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(act);
            if (pref != null) {
                lastShown = pref.getLong(lastInterstitialKey, 0);
                if (lastShown == 0) {
                    Date now = new Date();
                    lastShown = now.getTime();
                    saveLastShown(act, lastShown);
                }
            }
        }
        final Date now = new java.util.Date();

        // Three hours in milliseconds: 3 * 60 * 60 * 1000 = 10,800,000.
        long delay = 3 * 60 * 60 * 1000;
        if (now.getTime() > lastShown + delay) {
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
                saveLastShown(act, now.getTime());
                // The listener and the field are cleared right after show(), so the next eligible
                // call starts a fresh load.
                interstitialAd.setAdListener(null);
                interstitialAd = null;
            } else if (interstitialAd == null) {


                interstitialAd = new InterstitialAd(act.getApplicationContext());
                interstitialAd.setAdUnitId(act.getString(StringIds.text_iid));

                AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();


                interstitialAd.setAdListener(

                        new AdListener() {
                            @Override
                            public void onAdOpened() {
                                super.onAdOpened();

                            }

                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();

                            }

                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();


                            }

                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                super.onAdFailedToLoad(errorCode);
                                // On failure the interstitial is dropped so that a later call can
                                // retry, and full_screen_ads is shown instead. The time stored is
                                // the one captured when the load started, which restarts the
                                // three-hour wait.
                                if (interstitialAd != null) {
                                    interstitialAd.setAdListener(null);
                                    interstitialAd = null;
                                }

                                final Activity activity = activityRef.get();
                                if (activity != null && !activity.isFinishing()) {
                                    try {
                                        Class<?> cls = Class.forName("ccc71.admob.full_screen_ads");
                                        Intent ads = new Intent(activity, cls);
                                        ads.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        activity.startActivity(ads);

                                        saveLastShown(activity, now.getTime());
                                    } catch (Exception ex) {

                                    }
                                }


                            }

                            @Override
                            public void onAdLeftApplication() {
                                super.onAdLeftApplication();
                            }
                        }
                );
                interstitialAd.loadAd(adRequest);
            }
        }

    }

}
