/*
 * Sends the captured sbid, guid, expiration date and subscription source through
 * UserAccountRequest. A nonzero error code goes to access$5300. Otherwise access$6400 receives
 * result.a, and the HOWL_USER_LOADED event is sent with no extras.
 */
package com.pelvarel.services;

import android.support.v7.UserAccountRequest;

import java.util.Date;

/**
 * Moves a partner subscription over to the user, stores the updated account and reports
 * HOWL_USER_LOADED.
 */
final class LoaderService$20 implements Runnable {
	final LoaderService this$0;
	final int val$sbid;
	final String val$guid;
	final Date val$expiration;
	final String val$subscriptionSource;
	final int val$startId;

	LoaderService$20(LoaderService this$0, int sbid, String guid, Date expiration, String subscriptionSource, int startId) {
		this.this$0 = this$0;
		this.val$sbid = sbid;
		this.val$guid = guid;
		this.val$expiration = expiration;
		this.val$subscriptionSource = subscriptionSource;
		this.val$startId = startId;
	}

	public void run() {
		// The task holds a reference to the caller's Date, so a change made to that Date before
		// run starts changes what is sent.
		UserAccountRequest.a result = new UserAccountRequest().a(this.val$sbid, this.val$guid, this.val$expiration, this.val$subscriptionSource);
		if(result.getErrorCode() != 0) {
			LoaderService.access$5300(this.this$0, result, this.val$startId);
			return;
		}
		LoaderService.access$6400(this.this$0, result.a);
		LoaderService.access$4900(this.this$0, this.val$startId, "HOWL_USER_LOADED", null);
	}
}
