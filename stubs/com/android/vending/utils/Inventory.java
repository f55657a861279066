/*
 * Stand-in for the in-app billing helper's inventory (see IabHelper): the purchases the user owns,
 * by product.
 */
package com.android.vending.utils;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    public synchronized Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public synchronized boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    synchronized void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    synchronized Inventory copy() {
        Inventory inventory = new Inventory();
        inventory.purchases.putAll(purchases);
        return inventory;
    }
}
