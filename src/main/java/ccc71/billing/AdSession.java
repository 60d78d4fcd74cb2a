/*
 * Binds to the store's billing service, confirms in-app support and records subscription support,
 * then serves inventory queries and turns buy-screen results into Purchase objects. startSetup
 * must finish successfully, setting setupDone, before queryInventory or handleActivityResult, both
 * of which throw on a disposed or unready session. asyncInProgress and asyncOperation allow one
 * operation at a time: callers call flagStartAsync before it, and handleActivityResult or the
 * inventory runnable calls flagEndAsync. dispose unbinds and clears the service and listener,
 * after which checkNotDisposed throws. Failures reach listeners as BillingResult, with store codes
 * from 0 up or the negative helper codes that getResponseDesc describes.
 */
package ccc71.billing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * A session with the store's in-app billing service (version 3): binds to it, checks that it
 * supports in-app items, queries what the user owns and finishes a purchase from the result of
 * the store's buy screen. The callers run the buy flow themselves (getBuyIntent through
 * billingService, then requestCode / purchaseListener / purchasingItemType for the result).
 */
public class AdSession {

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inv);
    }

    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String STORE_PACKAGE = "com.android.vending";

    /**
     * The application context, so binding and unbinding don't depend on an activity staying alive.
     */
    public Context context;
    /**
     * Set on connect and cleared on disconnect and dispose, so readers must expect null.
     */
    public IInAppBillingService billingService;
    public boolean subscriptionsSupported = false;
    /**
     * handleActivityResult ignores any result whose request code differs from this one.
     */
    public int requestCode;
    public PurchaseFinishedListener purchaseListener;
    /**
     * Stored on the Purchase built from the buy-screen result.
     */
    public String purchasingItemType;

    final String publicKey;
    String debugTag = "AdSession";
    boolean setupDone = false;
    boolean disposed = false;
    boolean asyncInProgress = false;
    String asyncOperation = "";
    private Connection connection;
    private boolean bound = false;

    public AdSession(Context ctx, String base64PublicKey) {
        context = ctx.getApplicationContext();
        publicKey = base64PublicKey;
    }

    public void setDebugTag(String tag) {
        debugTag = tag;
    }

    /** Binds to the store; the listener hears whether billing can be used. */
    public void startSetup(SetupFinishedListener listener) {
        checkNotDisposed();
        if (setupDone)
            throw new IllegalStateException("AdSession is already set up.");
        Log.d(debugTag, "Starting in-app billing setup.");
        connection = new Connection(listener);
        Intent intent = new Intent(BIND_ACTION);
        intent.setPackage(STORE_PACKAGE);
        // Checks that a matching store service exists before binding; without one the listener
        // hears code 3 synchronously, before startSetup returns.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services != null && !services.isEmpty()) {
            // Recorded so dispose unbinds only after a bind that succeeded.
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            if (bound)
                return;
        }
        // Reached when no service matches or bindService returns false.
        listener.onSetupFinished(new BillingResult(3, "Billing service unavailable on device."));
    }

    final class Connection implements ServiceConnection {
        final SetupFinishedListener listener;

        Connection(SetupFinishedListener listener) {
            this.listener = listener;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A connection arriving after dispose is ignored, and the listener is never called.
            if (disposed)
                return;
            Log.d(debugTag, "Billing service connected.");
            billingService = IInAppBillingService.Stub.asInterface(service);
            if (billingService == null) {
                listener.onSetupFinished(new BillingResult(3, "Billing service unavailable on device."));
                return;
            }
            String packageName = context.getPackageName();
            try {
                // A non-zero answer for in-app items is passed to the listener unchanged, and
                // setupDone stays false.
                int response = billingService.isBillingSupported(3, packageName, "inapp");
                if (response != 0) {
                    subscriptionsSupported = false;
                    listener.onSetupFinished(new BillingResult(response, "Error checking for billing v3 support."));
                    return;
                }
                // Lack of subscription support isn't an error; queryInventory just skips
                // subscriptions.
                subscriptionsSupported = billingService.isBillingSupported(3, packageName, "subs") == 0;
                setupDone = true;
            } catch (RemoteException e) {
                // setupDone is still false here, because it is set only after both support checks
                // return.
                listener.onSetupFinished(new BillingResult(-1001, "RemoteException while setting up in-app billing."));
                return;
            }
            listener.onSetupFinished(new BillingResult(0, "Setup successful."));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(debugTag, "Billing service disconnected.");
            // setupDone stays true, so later queries find no service and queryPurchases returns
            // -1001.
            billingService = null;
        }
    }

    /** Unbinds from the store; the session can't be used afterwards. Safe to call twice. */
    public void dispose() {
        Log.d(debugTag, "Disposing.");
        setupDone = false;
        if (bound && connection != null && context != null) {
            try {
                context.unbindService(connection);
            } catch (IllegalArgumentException e) {
                Log.w(debugTag, "Billing service was not bound", e);
            }
        }
        bound = false;
        disposed = true;
        connection = null;
        billingService = null;
        purchaseListener = null;
    }

    public void checkNotDisposed() {
        if (disposed)
            throw new IllegalStateException("AdSession was disposed of, so it cannot be used.");
    }

    public void checkSetupDone(String operation) {
        if (!setupDone) {
            Log.e(debugTag, "Illegal state for operation (" + operation + "): billing is not set up.");
            throw new IllegalStateException("Billing is not set up. Can't perform operation: " + operation);
        }
    }

    /** Marks an operation in progress; false if another one is still running. */
    public boolean flagStartAsync(String operation) {
        // Returns false without touching the fields, so the running operation keeps its name for
        // the logs.
        if (asyncInProgress) {
            Log.e(debugTag, "Can't start async operation (" + operation + ") because another async operation (" + asyncOperation + ") is in progress.");
            return false;
        }
        asyncOperation = operation;
        asyncInProgress = true;
        Log.d(debugTag, "Starting async operation: " + operation);
        return true;
    }

    public void flagEndAsync() {
        Log.d(debugTag, "Ending async operation: " + asyncOperation);
        asyncOperation = "";
        asyncInProgress = false;
    }

    /** Takes the result of the store's buy screen; false if it is not the one this session asked for. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Compared before the disposed and setup checks, so results meant for another request
        // never throw here.
        if (requestCode != this.requestCode)
            return false;
        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        // The flag is cleared before any listener runs, so a listener may start another operation.
        flagEndAsync();
        PurchaseFinishedListener listener = purchaseListener;
        if (data == null) {
            if (listener != null)
                listener.onPurchaseFinished(new BillingResult(-1002, "Null data in IAB result"), null);
            return true;
        }
        // An absent RESPONSE_CODE counts as 0.
        int responseCode = getResponseCodeFromBundle(data.getExtras());
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        BillingResult result;
        Purchase purchase = null;
        // OK with response 0 builds a purchase; OK with another response passes the store's code
        // on; cancel gives -1005; any other result code gives -1006.
        if (resultCode == Activity.RESULT_OK && responseCode == 0) {
            if (purchaseData == null || dataSignature == null) {
                result = new BillingResult(-1008, "IAB returned null purchaseData or dataSignature");
            } else {
                try {
                    // Purchase parses the JSON data; a parse failure becomes -1002 and purchase
                    // stays null.
                    purchase = new Purchase(purchasingItemType, purchaseData, dataSignature);
                    result = new BillingResult(0, "Success");
                } catch (JSONException e) {
                    result = new BillingResult(-1002, "Failed to parse purchase data.");
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            result = new BillingResult(responseCode, "Problem purchasing item.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new BillingResult(-1005, "User canceled.");
        } else {
            result = new BillingResult(-1006, "Unknown purchase response.");
        }
        Log.d(debugTag, "Purchase result: " + result);
        if (listener != null)
            listener.onPurchaseFinished(result, purchase);
        return true;
    }

    /** Asks the store for every owned item (in-app, and subscriptions where supported). */
    Inventory queryInventory() throws BillingException {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        Inventory inventory = new Inventory();
        // In-app items are queried first, and a failure there throws before subscriptions are
        // tried.
        int response = queryPurchases(inventory, "inapp");
        if (response != 0)
            throw new BillingException(response, "Error refreshing inventory (querying owned items).");
        if (subscriptionsSupported) {
            response = queryPurchases(inventory, "subs");
            if (response != 0)
                throw new BillingException(response, "Error refreshing inventory (querying owned subscriptions).");
        }
        return inventory;
    }

    private int queryPurchases(Inventory inventory, String itemType) {
        String continuationToken = null;
        try {
            // Fetches page after page while the store returns a non-empty continuation token.
            do {
                // Read into a local, because onServiceDisconnected may clear the field between
                // pages.
                IInAppBillingService service = billingService;
                if (service == null)
                    return -1001;
                Bundle owned = service.getPurchases(3, context.getPackageName(), itemType, continuationToken);
                if (owned == null)
                    return -1002;
                int response = getResponseCodeFromBundle(owned);
                if (response != 0)
                    return response;
                ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The item list must be present even though its contents aren't read.
                if (dataList == null || signatureList == null || !owned.containsKey("INAPP_PURCHASE_ITEM_LIST"))
                    return -1002;
                for (int i = 0; i < dataList.size(); i++) {
                    // A data entry without a matching signature gets an empty string instead of an
                    // index error.
                    String signature = i < signatureList.size() ? signatureList.get(i) : "";
                    inventory.addPurchase(new Purchase(itemType, dataList.get(i), signature));
                }
                continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continuationToken));
        } catch (RemoteException e) {
            return -1001;
        } catch (JSONException e) {
            return -1002;
        }
        return 0;
    }

    /** RESPONSE_CODE of a store answer; absent means OK. */
    public static int getResponseCodeFromBundle(Bundle bundle) {
        // A null bundle or a missing key both count as 0.
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (code == null)
            return 0;
        if (code instanceof Integer)
            return (Integer) code;
        // A Long code is narrowed to int.
        if (code instanceof Long)
            return (int) ((Long) code).longValue();
        // Any other type is an unchecked error that reaches the caller.
        throw new RuntimeException("Unexpected type for bundle response code: " + code.getClass().getName());
    }

    /**
     * Indexed directly by store codes 0 to 8.
     */
    private static final String[] storeCodes = {"OK", "User Canceled", "Unknown", "Billing Unavailable",
            "Item unavailable", "Developer Error", "Error", "Item Already Owned", "Item not owned"};
    private static final String[] helperCodes = {"0:OK", "-1001:Remote exception during initialization",
            "-1002:Bad response received", "-1003:Purchase signature verification failed",
            "-1004:Send intent failed", "-1005:User cancelled", "-1006:Unknown purchase response",
            "-1007:Missing token", "-1008:Unknown error", "-1009:Subscriptions not available",
            "-1010:Invalid consumption attempt"};

    public static String getResponseDesc(int code) {
        if (code <= -1000) {
            // Helper codes map as index = -1000 - code, e.g. -1005 gives index 5, "-1005:User
            // cancelled"; codes -1011 and below fall outside the table.
            int index = -1000 - code;
            if (index < helperCodes.length)
                return helperCodes[index];
            return code + ":Unknown IAB Helper Error";
        }
        // Codes from -999 to -1, and 9 or more, have no description.
        if (code < 0 || code >= storeCodes.length)
            return code + ":Unknown";
        return code + ":" + storeCodes[code];
    }
}
