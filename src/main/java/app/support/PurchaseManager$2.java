/*
 * Setup callback for the shared billing session that PurchaseManager.checkPurchase creates. It
 * always marks setup complete. On failure it grants the purchased flag, notifies the listener and
 * disposes and clears the session. On success it starts an inventory query on a new thread, and
 * InventoryCallback receives the result.
 */
package app.support;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import ccc71.billing.AdSession;
import ccc71.billing.AdSession$2;
import ccc71.billing.BillingResult;

final class PurchaseManager$2 implements AdSession.SetupFinishedListener {
	PurchaseManager$2(Context context){
		this.context = context;
	}
	
	final Context context;
	
	@Override
	public final void onSetupFinished(BillingResult result) {
		PurchaseManager.setupComplete = true;
		if (!result.isSuccess()) {
			Log.e("android_tuner", "Problem setting up in-app billing: " + result);
			PurchaseManager.purchased = true;
			if(PurchaseManager.listener != null)
				PurchaseManager.listener.onResult(true);
			if (PurchaseManager.billingHelper != null) {
				PurchaseManager.billingHelper.dispose();
				PurchaseManager.billingHelper = null;
			}
		}
		else {
			if (PurchaseManager.billingHelper != null) {
				AdSession helper = PurchaseManager.billingHelper;
				PurchaseManager.InventoryCallback callback = new PurchaseManager.InventoryCallback(context, PurchaseManager.billingHelper);
				Handler handler = new Handler();
				// These checks and flagStartAsync run on the calling thread before the query
				// thread starts. The Handler is created on this thread, so this thread needs a
				// Looper for new Handler() to succeed.
				helper.checkNotDisposed();
				helper.checkSetupDone("queryInventory");
				helper.flagStartAsync("refresh inventory");
				new Thread(new AdSession$2(helper, callback, handler)).start();
			}
		}
	}
}
