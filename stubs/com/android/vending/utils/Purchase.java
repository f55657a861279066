/*
 * Stand-in for the in-app billing helper's purchase (see IabHelper): the product and the store's
 * receipt JSON.
 */
package com.android.vending.utils;

public class Purchase {
    private final String sku;
    private final String originalJson;

    /**
     * The real Purchase parses its product from the JSON; here it is passed in.
     */
    public Purchase(String sku, String originalJson) {
        this.sku = sku;
        this.originalJson = originalJson;
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    @Override
    public String toString() {
        return "Purchase: " + originalJson;
    }
}
