package ccc71.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Items the store says are owned, by sku.
 */
public class Inventory {
    public final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.sku, purchase);
    }
}
