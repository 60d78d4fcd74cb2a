/*
 * Tracks which in-app items the user owns and runs purchases through AdInstance helpers, keeping
 * the results in static fields shared by all callers. checkLicensed starts initBilling. That
 * method first accepts a cached id list from preferences if the list is less than a day old.
 * Otherwise it sets up a helper and runs an InventoryWorker, whose InventoryListener replaces
 * ownedItems, sets initialized and saves the cache. startPurchase sets up a separate helper and
 * launches the buy intent. The activity result goes back through handleActivityResult with that
 * helper, and PurchaseListener then records the bought id and saves the cache.
 */
package app.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import ccc71.iab.AdInstance;
import ccc71.iab.BillingResult;
import ccc71.iab.Inventory;
import ccc71.iab.InventoryWorker;
import ccc71.iab.Purchase;
import ccc71.at.prefs.at_settings;
import ccc71.pmw2.R;
import ccc71.ui.Callback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class InAppBilling {

    /**
     * Set once ownership is known: from a fresh cache, from a completed inventory query or from a
     * failed setup; until then checkLicensed reports every id as licensed.
     */
    public static boolean initialized;
    public static boolean billingReady;
    /**
     * Ids of owned items; filled from the cache, replaced by an inventory query and extended by
     * each successful purchase.
     */
    private static Set<String> ownedItems = new HashSet<>();
    /**
     * Helper used only for the startup inventory query; it is nulled after a failed setup, and the
     * setup callback checks for null to detect that.
     */
    private static AdInstance billingHelper;
    /**
     * Called with true when ownership becomes known; it is assigned only by checkLicensed calls
     * made before initialization.
     */
    private static Callback listener;

    /**
     * Because it passes no callback, calling this before initialization also sets the shared
     * listener to null.
     */
    public static boolean isLicensed(Context context, String idLicence) {
        return checkLicensed(context, idLicence, null);
    }

    public static boolean checkLicensed(Context context, String idLicence, Callback callback) {
        // While ownership is unknown, each call re-runs initBilling, which creates a helper only
        // if none exists yet, and answers true so no id is reported unlicensed during loading.
        if (!initialized) {
            Log.v("android_tuner", "Initializing in-app information " + idLicence);

            listener = callback;

            initBilling(context);

            return true;
        }
        boolean ret = ownedItems.contains(idLicence);
        Log.v("android_tuner", "In-app " + idLicence + " item licensed " + ret);
        return ret;
    }

    // Real call to open the paying activity
    public static AdInstance startPurchase(final Activity activity, final String sku) {
        // need current activity
        if (activity == null || activity.isFinishing()) {
            return null;
        }

        // The helper receives the application context, while the activity is used only to check
        // whether it is finishing and to start the buy intent.
        final Context context = activity.getApplicationContext();

        final String base64PublicKey = context.getString(R.string.google_play);

        // A new helper for each purchase, separate from billingHelper; the caller gets it back for
        // handleActivityResult, and PurchaseListener disposes it when the purchase ends.
        final AdInstance helper = new AdInstance(context, base64PublicKey);
        helper.enableLogging("android_tuner");// Set debug logging

        final Activity myActivity = activity;

        helper.setOnSetupFinished(new AdInstance.OnSetupFinished() {
            public void onSetupFinished(BillingResult result) {
                Log.d("android_tuner", "Setup finished.");

                // A failed setup only clears billingReady; the purchase listener is not called, so
                // no purchase result is reported.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.e("android_tuner", "Problem setting up in-app billing: " + result);
                    billingReady = false;
                    return;
                }
                billingReady = true;
                // Is the activity going away in the meantime? If so, quit.
                if (activity.isFinishing()) {
                    Log.d("android_tuner", "Setup successful, however activity is finishing, cleaning-up.");
                    if (helper != null) helper.dispose();
                    return;
                }

                // IAB is fully set up. Now, let's launch the purchase flow.
                Log.d("android_tuner", "Setup successful. Querying purchase.");
                InAppBilling.PurchaseListener purchaseListener = new InAppBilling.PurchaseListener(context, helper);
                helper.checkNotDisposed();
                helper.checkSetupDone("launchPurchaseFlow");
                // If flagStartAsync returns false, the purchase is dropped without notifying the
                // listener.
                if (!helper.flagStartAsync("launchPurchaseFlow")) {
                    return;
                }
                if ("inapp".equals("subs") && !helper.subscriptionsSupported) {
                    BillingResult notAvailable = new BillingResult(-1009, "Subscriptions are not available.");
                    helper.flagEndAsync();
                    purchaseListener.onPurchaseFinished(notAvailable, null);
                    return;
                }
                try {
                    // The purchase goes ahead only when the bundle's response code is 0; any other
                    // code is passed to the listener unchanged in a BillingResult.
                    Bundle buyIntentBundle = helper.service.getBuyIntent(3, helper.context.getPackageName(), sku, "inapp", "");
                    int response = AdInstance.getResponseCodeFromBundle(buyIntentBundle);
                    if (response != 0) {
                        // Each failure path calls flagEndAsync before notifying the listener,
                        // which closes the flag set by flagStartAsync.
                        helper.flagEndAsync();
                        purchaseListener.onPurchaseFinished(new BillingResult(response, "Unable to buy item"), null);
                        return;
                    }
                    PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
                    // Request code 11011, the listener and the item type are stored on the helper
                    // before the intent starts, for use when the result comes back through
                    // handleActivityResult.
                    helper.requestCode = 11011;
                    helper.purchaseListener = purchaseListener;
                    helper.purchasingItemType = "inapp";
                    myActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), 11011, new Intent(), 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                    helper.flagEndAsync();
                    purchaseListener.onPurchaseFinished(new BillingResult(-1004, "Failed to send intent."), null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    helper.flagEndAsync();
                    purchaseListener.onPurchaseFinished(new BillingResult(-1001, "Remote exception while starting purchase flow"), null);
                }
            }
        });
        // The purchase itself starts from the setup callback, not here.
        return helper;
    }

    public static boolean handleActivityResult(AdInstance helper, int requestCode, int resultCode, Intent data) {
        // Delegates to the helper returned by startPurchase; the boolean is whatever handleResult
        // reports.
        return helper.handleResult(requestCode, resultCode, data);
    }

    public static void dispose() {
        // nothing to release
    }

    private static void initBilling(Context context) {
        // A cache hit finishes at once; otherwise ownership arrives later through
        // InventoryListener on the worker's result.
        final Context appContext = context.getApplicationContext();
        if (initialized) {
            return;

        }

        // try to load from the cached preferences
        if (loadOwnership(appContext)) {
            // A fresh cache sets both flags and notifies the listener without creating any helper.
            Log.v("android_tuner", "In-app information loaded from cache");
            initialized = true;
            billingReady = true;
            if (listener != null) listener.onResult(true);
            return;
        }

        final String base64PublicKey = appContext.getString(R.string.google_play);

        // Only one startup helper exists, so repeated calls while the query is pending create
        // nothing new.
        if (billingHelper == null) {
            // Create the helper, passing it our context and the Google Play key
            billingHelper = new AdInstance(appContext, base64PublicKey);

            // Set debug logging
            billingHelper.enableLogging("android_tuner");

            billingHelper.setOnSetupFinished(new AdInstance.OnSetupFinished() {
                public void onSetupFinished(BillingResult result) {
                    Log.d("android_tuner", "Setup finished.");
                    billingReady = true;

                    // Setup failure still counts as ownership known: initialized is set and the
                    // listener gets true, so later checks consult ownedItems, which holds only ids
                    // that a stale cache added.
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        Log.e("android_tuner", "Problem setting up in-app billing: " + result);
                        initialized = true;
                        if (listener != null) listener.onResult(true);
                        if (billingHelper != null) {
                            billingHelper.dispose();
                            billingHelper = null;
                        }
                        return;
                    }

                    // Have we been disposed of in the meantime? If so, quit.
                    if (billingHelper == null) return;

                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    Log.d("android_tuner", "Setup successful. Querying inventory.");
                    // The query runs on a new thread; new Handler() binds to the Looper of the
                    // thread running this callback and is handed to the worker together with the
                    // listener.
                    AdInstance helper = billingHelper;
                    InAppBilling.InventoryListener inventoryListener = new InAppBilling.InventoryListener(appContext, billingHelper);
                    Handler handler = new Handler();
                    helper.checkNotDisposed();
                    helper.checkSetupDone("queryInventory");
                    helper.flagStartAsync("refresh inventory");
                    new Thread(new InventoryWorker(helper, inventoryListener, handler)).start();
                }
            });
        }
    }

    private static boolean loadOwnership(Context context) {
        at_settings.load(context);
        String ids = at_settings.prefs.getString("ids", null);
        if (ids != null) {
            // Decodes the stored string with the reverse of saveOwnership's encoding, giving ids
            // joined by '-' and followed by a save time, for example "a-b-T" gives ids a and b and
            // time T.
            ids = TouchHandler.scramble(TouchHandler.flip(ids));
            Log.d("android_tuner", "Loaded ownership information: " + ids);
            int count;
            String[] all_ids;
            all_ids = ids.split("-");
            count = all_ids.length - 1;
            // A string with no '-' splits into one element, so count is 0 and it is treated as no
            // cache.
            if (count == 0) return false;
            // Ids are added even when the cache turns out to be stale, so a later failed setup
            // still sees them.
            for (int i = 0; i < count; i++)
                if (!ownedItems.contains(all_ids[i]))
                    ownedItems.add(all_ids[i]);
            long last_query = Long.parseLong(all_ids[count]);
            long today = new Date().getTime();
            // Fresh means saved less than 24*60*60*1000 = 86,400,000 ms ago; a non-numeric last
            // field makes parseLong throw.
            return (today - last_query < 24 * 60 * 60 * 1000L);
        }
        return false;
    }


    /**
     * Listener that's called when we finish querying the items we own
     */
    static final class InventoryListener implements AdInstance.OnInventoryQueried {
        public AdInstance helper;
        public Context context;

        public InventoryListener(Context context, AdInstance helper) {
            this.helper = helper;
            this.context = context;
        }

        /**
         * Runs when the worker finishes. The helper is disposed whether or not the query
         * succeeded, and on failure initialized stays false and nothing is saved.
         */
        public void onInventoryQueried(BillingResult result, Inventory inventory) {
            Log.d("android_tuner", "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (helper == null) return;

            helper.dispose();

            // Is it a failure?
            if (result.isFailure()) {
                Log.e("android_tuner", "Failed to query inventory: " + result);
                return;
            }

            Log.d("android_tuner", "Query inventory was successful.");

            ArrayList<String> ids = new ArrayList<String>(inventory.purchaseMap.keySet());

            // The query result replaces ownedItems entirely, dropping ids loaded from the cache.
            ownedItems.clear();
            ownedItems.addAll(ids);

            // Ok, items finished, let's update UI.
            initialized = true;
            if (listener != null) listener.onResult(true);

            Log.d("android_tuner", "Initial inventory query finished; enabling main UI.");

            // Saves the new list with the current time, so a start within the next day can use the
            // cache.
            saveOwnership(context);
        }
    }

    static final class PurchaseListener implements AdInstance.OnPurchaseFinished {
        public AdInstance helper;
        public Context context;

        public PurchaseListener(Context context, AdInstance helper) {
            this.helper = helper;
            this.context = context;
        }

        /**
         * Disposes this purchase's helper first. On success it adds the bought product id to
         * ownedItems and saves the cache, without changing initialized.
         */
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            Log.d("android_tuner", "Purchase finished: " + result + ", purchase: " + purchase);
            if (helper != null) helper.dispose();

            if (result.isFailure()) {
                Log.e("android_tuner", "Error purchasing: " + result);
                return;
            }

            verifyDeveloperPayload();

            Log.d("android_tuner", "Purchase successful.");

            ownedItems.add(purchase.productId);

            // Ok, purchase finished, let's store it.
            saveOwnership(context);
        }
    }

    // Purchases are accepted without a payload check
    private static boolean verifyDeveloperPayload() {
        return true;
    }

    /**
     * Writes each id followed by '-', then the current time in ms, so {a, b} becomes "a-b-T" in
     * HashSet order. It applies scramble and then flip, the reverse of loadOwnership's decoding
     * order, and writes through the at_settings editor.
     */
    private static void saveOwnership(Context context) {
        SharedPreferences.Editor pedit = at_settings.getEditor(context);
        String[] names = ownedItems.toArray(new String[ownedItems.size()]);
        StringBuilder ids = new StringBuilder();
        for (String name : names) {
            ids.append(name);
            ids.append("-");
        }
        ids.append(new Date().getTime());
        Log.d("android_tuner", "Saving ownership information: " + ids);
        pedit.putString("ids", TouchHandler.flip(TouchHandler.scramble(ids.toString())));
    }
}
