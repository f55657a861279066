/*
 * Fetches the subscription status and copies its four fields into the prefs object returned by
 * access$7600 before SUBSCRIPTION_LOADED is sent. A nonzero error code goes to access$5300 and
 * nothing is written.
 */
package com.pelvarel.services;

import android.support.v7.SubscriptionStatusRequest;
import android.support.v7.UserSessionPrefs;
import android.text.TextUtils;

import com.pelvarel.api.classes.Episode;

/**
 * Loads the user's subscription status, keeps it and reports SUBSCRIPTION_LOADED.
 */
final class LoaderService$25 implements Runnable {
	final LoaderService this$0;
	final int val$startId;

	LoaderService$25(LoaderService this$0, int startId) {
		this.this$0 = this$0;
		this.val$startId = startId;
	}

	public void run() {
		SubscriptionStatusRequest.SubscriptionStatus result = new SubscriptionStatusRequest().getErrorMessage();
		if(result.getErrorCode() != 0) {
			LoaderService.access$5300(this.this$0, result, this.val$startId);
			return;
		}
		UserSessionPrefs userPrefs = LoaderService.access$7600(this.this$0);
		// The state arrives as an ordinal and is stored through the setter that takes an ordinal.
		userPrefs.setSubscriptionStateByOrdinal(result.subscriptionState);
		userPrefs.setSubscriptionPlatform(result.subscriptionPlatform);
		userPrefs.setSubscriptionSource(result.subscriptionSource);
		// A null or empty expiration string clears the stored expiration to null instead of being
		// parsed.
		userPrefs.setSubscriptionExpiration(TextUtils.isEmpty(result.subscriptionExpiration) ? null : Episode.parseDate(result.subscriptionExpiration));
		LoaderService.access$4900(this.this$0, this.val$startId, "SUBSCRIPTION_LOADED", null);
	}
}
