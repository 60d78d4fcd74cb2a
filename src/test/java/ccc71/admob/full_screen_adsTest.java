/*
 * Drives the full-screen ads screen the way a user reaches it. The test opens at_monitor, taps the
 * banner placeholder imgAdView and builds full_screen_ads from the intent that tap started. Setup
 * installs the store and clears the StartupHelper flag, so each test begins as a first start. The
 * tests check the four offer buttons and the links they open. They then follow the remove-ads buy
 * from its intent sender request to the store's purchase intent, and feed a cancelled or completed
 * result back through onActivityResult.
 */
package ccc71.admob;

import static ccc71.start.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.android.vending.billing.StandInBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.support.PurchaseManager;
import ccc71.at.StartupHelper;
import ccc71.at.activities.tm.at_monitor;
import ccc71.base3.BaseActivity;
import ccc71.pmw2.R;
import ccc71.start.Host;
import ccc71.start.Store;

/**
 * The full-screen ads screen as the banner's placeholder opens it on an unpaid install, with the
 * store installed: its four offers and the remove-ads purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class full_screen_adsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept so the After method can tear the monitor down, and so tests can pause and resume it to
     * see whether the ad view remains.
     */
    private ActivityController<at_monitor> monitor;

    @Before
    public void freshSettings() {
        Host.freshSettings(context);
        StartupHelper.initialized = false;
        Store.install(context);
    }

    @After
    public void close() {
        // Null when no test opened the monitor.
        if (monitor != null) monitor.pause().stop().destroy();
    }

    private full_screen_ads openFromTheBanner() {
        monitor = Robolectric.buildActivity(at_monitor.class).setup().visible();
        at_monitor activity = monitor.get();
        // The placeholder appears after setup, not at once, so the test polls for it.
        waitFor(() -> activity.findViewById(R.id.imgAdView) != null);
        activity.findViewById(R.id.imgAdView).performClick();
        // Other activities may be queued before the ads screen, so intents are drained until the
        // one for full_screen_ads. If none comes, open becomes null and the loop fails the test.
        Intent open = shadowOf(activity).getNextStartedActivity();
        while (!full_screen_ads.class.getName().equals(open.getComponent().getClassName()))
            open = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(full_screen_ads.class, open).setup().get();
    }

    private static String clickAndRead(Activity screen, int button) {
        assertTrue(screen.findViewById(button).performClick());
        // Drains queued intents and returns the data URI of the first ACTION_VIEW, skipping the
        // others. Returns null if there is none.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            if (Intent.ACTION_VIEW.equals(next.getAction())) return next.getDataString();
        return null;
    }

    /** Four offers: the paid app, remove ads, and two store pages; the buy is offered only once the store has answered unpaid. */
    @Test
    public void theScreenShowsItsFourOffersAndEachGoesWhereItSays() {
        full_screen_ads early = Robolectric.buildActivity(full_screen_ads.class).setup().get();
        // Built directly rather than from the banner, the screen has no answer from the store yet,
        // so the buy offer stays hidden.
        assertEquals(View.GONE, early.findViewById(R.id.bmw_export_ad2).getVisibility());

        full_screen_ads screen = openFromTheBanner();
        int[] offers = {R.id.bmw_export_ad1, R.id.bmw_export_ad2, R.id.bmw_export_ad3, R.id.bmw_export_ad4};
        int[] texts = {R.string.text_ad_1, R.string.text_ad_2, R.string.text_ad_3, R.string.text_ad_4};
        // Each of the four offers must be visible and labelled with its matching string, in order.
        for (int i = 0; i < 4; i++) {
            assertEquals(View.VISIBLE, screen.findViewById(offers[i]).getVisibility());
            assertEquals(screen.getString(texts[i]), ((Button) screen.findViewById(offers[i])).getText().toString());
        }
        assertEquals(screen.getString(R.string.text_paid_url), clickAndRead(screen, R.id.bmw_export_ad1));
        // ad2 is not clicked here, because it starts the purchase rather than a view intent.
        assertEquals("market://details?id=ccc71.bmw.pro", clickAndRead(screen, R.id.bmw_export_ad3));
        assertEquals("market://details?id=ccc71.at", clickAndRead(screen, R.id.bmw_export_ad4));
    }

    private static ShadowActivity.IntentSenderRequest buy(full_screen_ads screen) {
        // The previous request is kept so waitFor can tell the new one by identity. The click
        // creates it asynchronously.
        ShadowActivity.IntentSenderRequest before = shadowOf(screen).getLastIntentSenderRequest();
        assertTrue(screen.findViewById(R.id.bmw_export_ad2).performClick());
        waitFor(() -> shadowOf(screen).getLastIntentSenderRequest() != before);
        ShadowActivity.IntentSenderRequest request = shadowOf(screen).getLastIntentSenderRequest();
        // Sending the request queues the store's purchase activity, which the loop below looks for
        // among the other queued intents.
        request.send();
        Intent storeScreen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (!StandInBillingService.PURCHASE_ACTION.equals(storeScreen.getAction()))
            storeScreen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The purchase must go to the store's package and ask for the remove-ads SKU.
        assertEquals(Store.PACKAGE, storeScreen.getPackage());
        assertEquals(BaseActivity.removeAdsKey, storeScreen.getStringExtra("sku"));
        return request;
    }

    /** The buy opens the store's buy screen; a buy not completed there leaves the install unpaid and the screen open. */
    @Test
    public void theBuyReachesTheStoreAndABuyNotCompletedStaysUnpaid() {
        full_screen_ads screen = openFromTheBanner();
        ShadowActivity.IntentSenderRequest request = buy(screen);
        // A cancelled result with no data stands for leaving the store without buying.
        shadowOf(screen).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
        assertFalse(PurchaseManager.isPurchased(context, BaseActivity.removeAdsKey));
        assertFalse(screen.isFinishing());
        // Pausing and resuming lets the monitor re-check its ads; the banner must still be there.
        monitor.pause().resume();
        assertNotNull(monitor.get().findViewById(R.id.adView));
    }

    /** A buy completed in the store (the test's own answer) closes the screen, turns the ads off and is remembered by the next start. */
    @Test
    public void aCompletedBuyClosesTheScreenAndTurnsTheAdsOff() {
        full_screen_ads screen = openFromTheBanner();
        ShadowActivity.IntentSenderRequest request = buy(screen);
        // purchaseResult builds the data the store returns for this package and SKU.
        shadowOf(screen).callOnActivityResult(request.requestCode, Activity.RESULT_OK,
                StandInBillingService.purchaseResult(context.getPackageName(), BaseActivity.removeAdsKey));
        assertTrue(PurchaseManager.isPurchased(context, BaseActivity.removeAdsKey));
        assertTrue(screen.isFinishing());
        monitor.pause().resume();
        assertNull(monitor.get().findViewById(R.id.adView));

        // Simulates a restart. The purchase must still be known afterwards, and the static
        // purchased flag must be set again.
        Store.newProcess(context);
        assertTrue(PurchaseManager.isPurchased(context, BaseActivity.removeAdsKey));
        assertTrue(PurchaseManager.purchased);
        // Checked once more with the flag already set, so both the first and later lookups agree.
        assertTrue(PurchaseManager.isPurchased(context, BaseActivity.removeAdsKey));
    }
}
