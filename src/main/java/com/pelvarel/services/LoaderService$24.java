/*
 * Chains three asynchronous billing steps through listeners on the shared BillingManager instance.
 * initialize runs first, its setup callback calls queryInventory, and the inventory callback calls
 * postReceipt once per owned purchase. Each step starts only when the one before reports success,
 * and no failure is reported anywhere.
 */
package com.pelvarel.services;

import android.content.Intent;
import android.support.v7.BillingManager;

import com.android.vending.utils.IabHelper;
import com.android.vending.utils.IabResult;
import com.android.vending.utils.Inventory;
import com.android.vending.utils.Purchase;

/**
 * loadSubscriptionInventory: posts the receipt of every subscription the store says the user owns, so
 * the server knows of purchases whose receipt did not reach it. Runs on the app handler, with no start
 * id.
 */
final class LoaderService$24 implements Runnable {
	final LoaderService this$0;

	LoaderService$24(LoaderService this$0) {
		this.this$0 = this$0;
	}

	public void run() {
		// Declared final so the nested listeners below use this same instance.
		final BillingManager billing = BillingManager.getInstance();
		billing.initialize(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult setupResult) {
				if(setupResult.isFailure()) {
					// A failed setup ends the chain: nothing is queried and no receipt is posted.
					return;
				}
				billing.queryInventory(new IabHelper.QueryInventoryFinishedListener() {
					public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
						// A null inventory is treated like a failed query.
						if(result.isFailure() || inventory == null) {
							return;
						}
						// Every known subscription sku is checked, so two owned skus post two
						// receipts, and skus with no purchase are skipped.
						for(BillingManager.SubscriptionSku sku : BillingManager.SubscriptionSku.values()) {
							Purchase purchase = inventory.getPurchase(sku.getSku());
							if(purchase != null) {
								// Each receipt is posted with a new empty Intent.
								billing.postReceipt(purchase, new Intent());
							}
						}
					}
				});
			}
		});
	}
}
