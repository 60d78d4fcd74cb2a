package ccc71.billing;

import android.os.Handler;
import android.util.Log;

/**
 * Queries the store's inventory off the main thread, then hands the result to the listener on
 * the handler's thread. Started by the purchase check once the session is set up (after
 * flagStartAsync).
 */
public final class AdSession$2 implements Runnable {
    final AdSession helper;
    final AdSession.QueryInventoryFinishedListener listener;
    final Handler handler;

    public AdSession$2(AdSession helper, AdSession.QueryInventoryFinishedListener listener, Handler handler) {
        this.helper = helper;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {
        BillingResult result = new BillingResult(0, "Inventory refresh successful.");
        Inventory inventory = null;
        try {
            inventory = helper.queryInventory();
        } catch (BillingException e) {
            result = e.result;
        } catch (IllegalStateException e) {
            result = new BillingResult(-1008, e.getMessage());
        }
        helper.flagEndAsync();
        Log.d(helper.debugTag, "Inventory query: " + result);
        final BillingResult finalResult = result;
        final Inventory finalInventory = inventory;
        if (!helper.disposed && listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onQueryInventoryFinished(finalResult, finalInventory);
                }
            });
        }
    }
}
