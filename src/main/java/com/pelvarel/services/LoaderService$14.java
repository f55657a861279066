/*
 * Sends a feed id, an email and the captured epx value to FeedDetailsRequest.authenticateFeed. A
 * failed result goes to access$5300. A good one is handed to access$5600, and then access$7400 is
 * called with the start id, two zero ids and the feed id.
 */
package com.pelvarel.services;

import android.support.v7.FeedDetailsRequest;

/**
 * Unlocks a members-only show with the user's credentials, stores it and reports FEED_LOADED.
 */
final class LoaderService$14 implements Runnable {
	final LoaderService this$0;
	final long val$feedId;
	final String val$email;
	final String val$epx;
	final int val$startId;

	LoaderService$14(LoaderService this$0, long feedId, String email, String epx, int startId) {
		this.this$0 = this$0;
		this.val$feedId = feedId;
		this.val$email = email;
		this.val$epx = epx;
		this.val$startId = startId;
	}

	public void run() {
		FeedDetailsRequest.FeedDetailsResult result = new FeedDetailsRequest().authenticateFeed(this.val$feedId, this.val$email, this.val$epx);
		if(result.getErrorCode() != 0) {
			LoaderService.access$5300(this.this$0, result, this.val$startId);
			return;
		}
		LoaderService.access$5600(this.this$0, result);
		// Only the feed id is known in this task, so the two id arguments ahead of it are 0.
		LoaderService.access$7400(this.this$0, this.val$startId, 0L, 0L, this.val$feedId);
	}
}
