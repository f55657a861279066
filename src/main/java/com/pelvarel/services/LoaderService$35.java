/*
 * Serves one LOAD_FEED command: run fetches the show's details by feed id and sends a failure to
 * access$5300. Otherwise the result goes to access$5600, and the command ends in one of two ways.
 * The station and list ids play no part in the fetch; they only travel on to the ending step. The
 * welcome ad cart flag goes only to the play ending, access$4600.
 */
package com.pelvarel.services;

import android.support.v7.FeedDetailsRequest;

/**
 * Loads a show with its episodes, stores it and plays it (or reports FEED_LOADED).
 */
final class LoaderService$35 implements Runnable {
	final LoaderService this$0;
	final long val$feedId;
	final boolean val$isAutoPlay;
	final int val$startId;
	final long val$stationId;
	final long val$listId;
	final boolean val$allowWelcomeAdCart;

	LoaderService$35(LoaderService this$0, long feedId, boolean isAutoPlay, int startId, long stationId, long listId, boolean allowWelcomeAdCart) {
		this.this$0 = this$0;
		this.val$feedId = feedId;
		this.val$isAutoPlay = isAutoPlay;
		this.val$startId = startId;
		this.val$stationId = stationId;
		this.val$listId = listId;
		this.val$allowWelcomeAdCart = allowWelcomeAdCart;
	}

	public void run() {
		FeedDetailsRequest.FeedDetailsResult result = new FeedDetailsRequest().fetchFeedDetails(this.val$feedId);
		if(result.getErrorCode() != 0) {
			LoaderService.access$5300(this.this$0, result, this.val$startId);
			return;
		}
		LoaderService.access$5600(this.this$0, result);
		if(this.val$isAutoPlay) {
			LoaderService.access$4600(this.this$0, this.val$startId, this.val$stationId, this.val$listId, this.val$feedId, this.val$allowWelcomeAdCart);
			return;
		}
		LoaderService.access$7400(this.this$0, this.val$startId, this.val$stationId, this.val$listId, this.val$feedId);
	}
}
