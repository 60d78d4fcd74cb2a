package ccc71.ads;

import static ccc71.start.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.support.PurchaseManager;
import ccc71.admob.full_screen_ads;
import ccc71.at.StartupHelper;
import ccc71.at.activities.tm.at_monitor;
import ccc71.base3.BaseActivity;
import ccc71.pmw2.R;
import ccc71.start.Host;
import ccc71.start.Store;

/**
 * Ads on the task manager as the launcher opens it, with the store installed: the banner's place
 * and the interstitial, and none once remove-ads is bought.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsEnablerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<at_monitor> controller;

    @Before
    public void freshSettings() {
        Host.freshSettings(context);
        StartupHelper.initialized = false;
    }

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private at_monitor open() {
        controller = Robolectric.buildActivity(at_monitor.class).setup().visible();
        return controller.get();
    }

    /** An unpaid install shows the banner's place with its placeholder, which opens the ads screen; pause pauses the banner, resume resumes the same one, destroy takes it off. */
    @Test
    public void anUnpaidInstallShowsTheBannerPlaceWhoseTapOpensTheAdsScreen() {
        Store.install(context);
        at_monitor activity = open();
        waitFor(() -> activity.findViewById(R.id.adView) != null);
        ViewGroup layoutMain = (ViewGroup) activity.findViewById(R.id.layoutMain);
        View frame = activity.findViewById(R.id.frameLayout);
        assertEquals(layoutMain, frame.getParent());
        assertEquals(50, Math.round(activity.findViewById(R.id.adView).getHeight() / activity.getResources().getDisplayMetrics().density));
        View placeholder = activity.findViewById(R.id.imgAdView);
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        assertEquals(activity.findViewById(R.id.adView).getHeight(), placeholder.getHeight());
        assertTrue(placeholder.performClick());
        Intent ads = adsScreen();
        assertTrue((ads.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        WebView ad = Host.find(activity.findViewById(R.id.adView), WebView.class);
        int children = layoutMain.getChildCount();
        controller.pause();
        assertTrue(shadowOf(ad).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(ad).wasOnResumeCalled());
        assertEquals(children, layoutMain.getChildCount());
        assertEquals(1, count(layoutMain, AdView.class));
        controller.pause().stop().destroy();
        controller = null;
        assertTrue(shadowOf(ad).wasDestroyCalled());
        assertNull(activity.findViewById(R.id.adView));
        assertNull(activity.findViewById(R.id.frameLayout));
    }

    /** The full-screen ads screen the app has started since last asked (the version screen aside), or null. */
    private static Intent adsScreen() {
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            if (full_screen_ads.class.getName().equals(next.getComponent().getClassName())) return next;
        return null;
    }

    private static boolean adsScreenStarted() {
        return adsScreen() != null;
    }

    private static int count(View view, Class<?> type) {
        int n = type.isInstance(view) ? 1 : 0;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) n += count(((ViewGroup) view).getChildAt(i), type);
        return n;
    }

    /** The interstitial waits three hours from the first start; then, with no ad to show, the ads screen opens and the wait starts again. */
    @Test
    public void theInterstitialComesThreeHoursAfterTheFirstStartAndWithoutAnAdOpensTheAdsScreen() {
        Store.install(context);
        at_monitor activity = open();
        waitFor(() -> activity.findViewById(R.id.adView) != null);
        long first = PreferenceManager.getDefaultSharedPreferences(context).getLong(AdsEnabler.lastInterstitialKey, 0);
        assertTrue(Math.abs(System.currentTimeMillis() - first) < 60000);
        ShadowLooper.idleMainLooper();
        assertFalse(adsScreenStarted());
        controller.pause().stop().destroy();

        long fourHoursAgo = System.currentTimeMillis() - 4 * 3600 * 1000L;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(AdsEnabler.lastInterstitialKey, fourHoursAgo).commit();
        long before = System.currentTimeMillis();
        open();
        waitFor(AdsEnablerTest::adsScreenStarted);
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(context).getLong(AdsEnabler.lastInterstitialKey, 0) >= before);
    }

    /** Without the store app on the device the check can't be made: the install counts as unpaid and shows the banner. */
    @Test
    public void withoutTheStoreAppTheInstallStaysUnpaid() {
        Store.newProcess(context);
        at_monitor activity = open();
        waitFor(() -> activity.findViewById(R.id.adView) != null);
        assertFalse(PurchaseManager.isPurchased(activity, BaseActivity.removeAdsKey));
    }

    /** The store's own answer that remove-ads is bought turns the ads off: no banner, no interstitial. */
    @Test
    public void aBoughtRemoveAdsTurnsTheAdsOff() {
        Store.install(context).own(BaseActivity.removeAdsKey);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(AdsEnabler.lastInterstitialKey, System.currentTimeMillis() - 4 * 3600 * 1000L).commit();
        at_monitor activity = open();
        waitFor(() -> PurchaseManager.purchased);
        for (int i = 0; i < 10; i++) ShadowLooper.idleMainLooper();
        controller.pause().resume();
        assertTrue(PurchaseManager.isPurchased(activity, BaseActivity.removeAdsKey));
        assertNull(activity.findViewById(R.id.adView));
        assertNull(activity.findViewById(R.id.frameLayout));
        assertFalse(adsScreenStarted());
    }
}
