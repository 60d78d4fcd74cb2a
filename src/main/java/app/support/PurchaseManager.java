/*
 * Tracks whether in-app items were bought, using a scrambled list of ids cached in the settings.
 * When that cache is missing or older than a day, it asks a billing session instead. checkPurchase
 * reads the cache or starts the shared billingHelper session, whose setup callback queries
 * inventory and reports through InventoryCallback. purchase opens a separate session, launches the
 * buy flow and reports through PurchaseCallback. Both callbacks rewrite the cache in one format:
 * ids joined by dashes, then the save time in milliseconds, reversed and then scrambled;
 * checkPurchase undoes this by scrambling and then reversing. All state lives in static fields
 * shared by every caller.
 */
package app.support;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import ccc71.at.prefs.at_settings;
import ccc71.base3.PermissionCallback;
import ccc71.billing.AdSession;
import ccc71.billing.BillingResult;
import ccc71.billing.Inventory;
import ccc71.billing.Purchase;
import ccc71.pmw2.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class PurchaseManager {
	/**
	 * Set by a fresh cache, a successful inventory query or a failed shared setup. While it is
	 * false, checkPurchase returns true without looking at the sku.
	 */
	public static boolean purchased = false;
	public static boolean setupComplete = false;

	/**
	 * Last callback given to checkPurchase, replaced on every call made while nothing is
	 * purchased; it is notified with true when access is granted.
	 */
	static PermissionCallback listener = null;
	/**
	 * Ids from the cache or from the last inventory query; checkPurchase only consults them once
	 * purchased is true.
	 */
	private static Set<String> purchasedIds = new HashSet<String>();
	/**
	 * Shared session from checkPurchase; while it is non-null, no second session is started, and
	 * only a failed setup sets it back to null.
	 */
	static AdSession billingHelper = null;

	public static void init() {
	}

	/**
	 * Calls checkPurchase with no callback, so before a purchase is known it also replaces any
	 * stored listener with null.
	 */
	public static boolean isPurchased(Context ctx,String sku) {
		return checkPurchase(ctx, sku, null);
	}

	/**
	 * Returns true whenever purchased is false, even before any check finishes, and reports
	 * per-sku ownership only afterwards. Example: a cache that decodes to "a-b-T", saved less than
	 * a day ago, makes purchased true; a later call with sku c then returns false.
	 */
	public static boolean checkPurchase(Context ctx, String sku,PermissionCallback callback) {
		if (!PurchaseManager.purchased) {
			listener = callback;
			final Context context = ctx.getApplicationContext();
			if(!PurchaseManager.purchased) {
				at_settings.load(context);
				String store = at_settings.prefs.getString("ids", null);
				boolean ok = false;
				if (store != null) {
					store = StringReverser.reverse(StringReverser.scramble(store));
					String[] split = store.split("-");
					// len counts the ids, and the last dash-separated part is the save time. A
					// value with no dash splits into one part, so len is 0 and the cache is
					// ignored. A non-numeric last part makes Long.parseLong throw out of this
					// method.
					int len = split.length - 1;
					if(len != 0) {
						for(int i = 0; i < len; i++) {
							if(!((Set<String>)PurchaseManager.purchasedIds).contains(split[i])) {
								((Set<String>)PurchaseManager.purchasedIds).add(split[i]);
							}
						}
						// the last entry is the time the ids were saved
						long delta = new Date().getTime() - Long.parseLong(split[len]);
						// 86400000 ms is one day; a save time 90000000 ms old fails this test, and
						// the billing session is used instead.
						if(delta < 86400000L)
							ok = true;
					}
				}
				if(ok) {
					PurchaseManager.purchased = true;
					PurchaseManager.setupComplete = true;
					if(PurchaseManager.listener != null)
						PurchaseManager.listener.onResult(true);
				}
				else {
					// Only one shared session is created; while it exists, later calls return true
					// without starting another query.
					if(PurchaseManager.billingHelper == null) {
						String token = context.getString(R.string.google_play);
						billingHelper = new AdSession(context, token);
						billingHelper.setDebugTag("android_tuner");
						billingHelper.startSetup(new PurchaseManager$2(context));
					}
				}
			}
		}
		else {
			return purchasedIds.contains(sku);
		}
		
		return true;
	}

	/**
	 * Completes a buy flow started by purchase: it disposes that session, and on success it adds
	 * the bought sku to purchasedIds and rewrites the cache from the whole set.
	 */
	private static final class PurchaseCallback implements AdSession.PurchaseFinishedListener {
		public PurchaseCallback(Context context,AdSession helper) {
			this.helper = helper;
			this.context = context;
		}

		public AdSession helper;
		public Context context;

		@Override
		public final void onPurchaseFinished(BillingResult result, Purchase info) {
			if ( helper != null )
				helper.dispose();
			if (result.isFailure()) {
				Log.e("android_tuner", "Error purchasing: " + result);
			} else {
				((Set<String>)purchasedIds).add(info.sku);
				int len = purchasedIds.size();
				SharedPreferences.Editor e1 = at_settings.getEditor(context);
				String ret[] = purchasedIds.toArray(new String[len]);
				// Builds "id-id-...-time", e.g. ids a and b at time T give "a-b-T", which is
				// reversed and then scrambled before it is stored.
				StringBuilder b = new StringBuilder();
				for(int i = 0; i < len; i++) {
					b.append(ret[i]);
					b.append("-");
				}
				b.append(String.valueOf(new Date().getTime()));
				e1.putString("ids", StringReverser.scramble(StringReverser.reverse(b.toString())));
				at_settings.commit(e1);
			}
		}
    }

	/**
	 * Handles the shared session's inventory result. On success it replaces purchasedIds with the
	 * owned skus, sets purchased, notifies the listener and rewrites the cache with a fresh time.
	 * On failure it only logs, so purchased stays false.
	 */
	static final class InventoryCallback implements AdSession.QueryInventoryFinishedListener {
		public InventoryCallback(Context context,AdSession helper) {
			this.helper = helper;
			this.context = context;
		}

		public AdSession helper;
		public Context context;

		@Override
		public final void onQueryInventoryFinished(BillingResult result, Inventory inv) {
			if ( helper != null ) {
				if ( helper != null )
					helper.dispose();
				if (result.isFailure()) {
					Log.e("android_tuner", "Failed to query inventory: " + result);
				} else {
					ArrayList<String> ids = new ArrayList<String>(inv.purchaseMap.keySet());
					purchasedIds.clear();
					purchasedIds.addAll(ids);
					purchased = true;
					if(listener != null)
						listener.onResult(true);
					int len = purchasedIds.size();
					SharedPreferences.Editor e1 = at_settings.getEditor(context);
					String ret[] = purchasedIds.toArray(new String[len]);
					StringBuilder b = new StringBuilder();
					for(int i = 0; i < len; i++) {
						b.append(ret[i]);
						b.append("-");
					}
					b.append(String.valueOf(new Date().getTime()));
					e1.putString("ids", StringReverser.scramble(StringReverser.reverse(b.toString())));
					at_settings.commit(e1);
				}
			}
		}
	}

	/**
	 * Hands the buy activity's result to the session returned by purchase, which holds the
	 * listener that purchase stored on it.
	 */
	public static boolean handleActivityResult(AdSession helper, int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		return helper.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Creates a new session on each call, separate from billingHelper, and returns it at once,
	 * before setup finishes. Returns null if the activity is missing or finishing. The caller
	 * passes this session to handleActivityResult when the buy activity returns with request code
	 * 11011.
	 */
	public static AdSession purchase(final Activity activity, final String sku) {
		if (activity == null || activity.isFinishing())
			return null;
		final Context ctx = activity.getApplicationContext();
		String token = ctx.getString(R.string.google_play);
		final AdSession ownSession = new AdSession(ctx, token);
		ownSession.setDebugTag("android_tuner");

		ownSession.startSetup(new AdSession.SetupFinishedListener() {

			@Override
			public void onSetupFinished(BillingResult result) {
				if (!result.isSuccess()) {
					Log.e("android_tuner", "Problem setting up in-app billing: " + result);
					// A failed setup here clears setupComplete, whereas the shared session's setup
					// callback sets it on failure too.
					setupComplete = false;
					return;
				}
				setupComplete = true;
				if (!activity.isFinishing()) {
					AdSession.PurchaseFinishedListener callback = new PurchaseCallback(ctx, ownSession);
					ownSession.checkNotDisposed();
					ownSession.checkSetupDone("launchPurchaseFlow");
					if (ownSession.flagStartAsync("launchPurchaseFlow")) {
						if ("inapp".equals("subs") && !ownSession.subscriptionsSupported) {
							BillingResult error = new BillingResult(-1009, "Subscriptions are not available.");
							ownSession.flagEndAsync();
							callback.onPurchaseFinished(error, null);
						}
						else {
							try {
								new StringBuilder("Constructing buy intent for ").append(sku)
										.append(", item type: ").append("inapp");
								// Requests a buy intent through billing API version 3 with an
								// empty developer payload. A nonzero response clears the async
								// flag and reports the failure to the callback, which also
								// disposes the session.
								Bundle buyIntentBundle = ownSession.billingService.getBuyIntent(3,
										ownSession.context.getPackageName(), sku, "inapp", "");
								int response = AdSession.getResponseCodeFromBundle(buyIntentBundle);
								if (response != 0) {
									new StringBuilder("Unable to buy item, Error response: ")
											.append(AdSession.getResponseDesc(response));
									ownSession.flagEndAsync();
									callback.onPurchaseFinished(new BillingResult(response, "Unable to buy item"), null);
								}
								else {
									PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
									new StringBuilder("Launching buy intent for ").append(sku)
											.append(". Request code: 11011");
									// The request code, listener and item type are stored on the
									// session before launching; 11011 is also the request code
									// passed to startIntentSenderForResult.
									ownSession.requestCode = 11011;
									ownSession.purchaseListener = callback;
									ownSession.purchasingItemType = "inapp";
									activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 11011,
											new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
								}
							}
							catch (IntentSender.SendIntentException e) {
								e.printStackTrace();
								ownSession.flagEndAsync();
								callback.onPurchaseFinished(new BillingResult(-1004, "Failed to send intent."), null);
							}
							catch (RemoteException e) {
								e.printStackTrace();
								ownSession.flagEndAsync();
								callback.onPurchaseFinished(new BillingResult(-1001, "Remote exception while starting purchase flow"), null);
							}
						}
					}
				}
				else {
					// If the activity finished during setup, the session is disposed and no
					// purchase starts.
					if ( ownSession != null )
						ownSession.dispose();
				}
			}
		});
		return ownSession;
	}
}
