/*
 * Keeps one owned item's type, signature and raw JSON as passed, and parses its sku from that
 * JSON.
 */
package ccc71.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned item as the store describes it (its INAPP_PURCHASE_DATA JSON).
 */
public class Purchase {
    public final String itemType;
    public final String sku;
    final String originalJson;
    final String signature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // A missing productId gives an empty sku; malformed JSON has already thrown on the line
        // above.
        this.sku = o.optString("productId");
    }

    @Override
    public String toString() {
        return "Purchase(type:" + itemType + "):" + originalJson;
    }
}
