/*
 * Stand-in for the store's in-app billing service (com.android.vending's
 * IInAppBillingService, version 3), which is not on this machine. It answers unpaid: billing is
 * supported, nothing is owned, and a buy gives the store's buy screen (an intent no app here
 * answers), so the buy is never completed. Only a test's own call changes that: own(sku) makes
 * the store report the item as owned, and purchaseResult(sku) is the result a completed buy
 * screen would return.
 *
 * A test makes the app reach it the way Android would: a service for
 * "com.android.vending.billing.InAppBillingService.BIND" in package com.android.vending is added
 * to the package manager, and bindService is answered with this binder (Robolectric:
 * ShadowPackageManager / ShadowApplication.setComponentNameAndServiceForBindService).
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import ccc71.billing.IInAppBillingService;

public class StandInBillingService extends IInAppBillingService.Stub {
    public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

    private final Context context;
    private final ArrayList<String> owned = new ArrayList<String>();

    public StandInBillingService(Context context) {
        this.context = context.getApplicationContext();
    }

    /** A test's own call: the store reports the item as owned from now on. */
    public synchronized void own(String sku) {
        if (!owned.contains(sku))
            owned.add(sku);
    }

    static String purchaseData(String packageName, String sku) {
        try {
            JSONObject o = new JSONObject();
            o.put("packageName", packageName);
            o.put("productId", sku);
            o.put("purchaseState", 0);
            o.put("purchaseToken", "stand-in." + sku);
            return o.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A test's own call: the data a completed buy screen returns for the item. */
    public static Intent purchaseResult(String packageName, String sku) {
        Intent data = new Intent();
        data.putExtra("RESPONSE_CODE", 0);
        data.putExtra("INAPP_PURCHASE_DATA", purchaseData(packageName, sku));
        data.putExtra("INAPP_DATA_SIGNATURE", "");
        return data;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        Intent buy = new Intent(PURCHASE_ACTION).setPackage("com.android.vending").putExtra("sku", sku);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        if ("inapp".equals(type)) {
            for (String sku : owned) {
                items.add(sku);
                data.add(purchaseData(packageName, sku));
                signatures.add("");
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }
}
