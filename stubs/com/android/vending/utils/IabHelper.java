/*
 * Stand-in for the store's in-app billing helper, which no registry serves and whose store service
 * can't be had here. It talks to no store: setup succeeds, and the user owns a subscription only
 * when a test's own call has put one in (addPurchase); otherwise a purchase flow ends as cancelled
 * and the inventory holds nothing.
 */
package com.android.vending.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    private static final Inventory owned = new Inventory();

    private boolean disposed = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /**
     * Both arguments are ignored here; the real IabHelper keeps them to bind the billing service
     * and verify purchases.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests: the user owns this purchase from now on. */
    public static void addPurchase(Purchase purchase) {
        owned.addPurchase(purchase);
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    /** There is no store to buy from: only a purchase the user already owns comes back. */
    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        Purchase purchase = owned.getPurchase(sku);
        if (purchase != null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
        }
    }

    /**
     * The listener is called at once on the caller's thread, whereas the real IabHelper runs the
     * query on a background thread and posts the result.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus, QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), owned.copy());
    }

    /** Purchase flows finish at once here, so no activity result is ever one of this helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void disposeWhenFinished() {
        disposed = true;
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }
}
