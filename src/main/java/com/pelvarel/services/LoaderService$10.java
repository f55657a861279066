/*
 * Holds the front-page request's arguments and fetches one page of items with FrontPageRequest,
 * then hands the outcome back to the LoaderService. A nonzero error code goes to access$5300.
 * Otherwise the result goes to access$5700, and the completion call access$5000 learns whether any
 * episodes came back.
 */
package com.pelvarel.services;

import android.support.v7.FrontPageRequest;

/**
 * Loads the front page's items from itemStartIndex on, appends them to the stored ones and reports
 * FRONT_PAGE_LOADED.
 */
final class LoaderService$10 implements Runnable {
	final LoaderService this$0;
	final boolean val$userInitiated;
	final int val$itemStartIndex;
	final boolean val$canDownloadFeeds;
	final int val$startId;

	LoaderService$10(LoaderService this$0, boolean userInitiated, int itemStartIndex, boolean canDownloadFeeds, int startId) {
		this.this$0 = this$0;
		this.val$userInitiated = userInitiated;
		this.val$itemStartIndex = itemStartIndex;
		this.val$canDownloadFeeds = canDownloadFeeds;
		this.val$startId = startId;
	}

	public void run() {
		// Only userInitiated and itemStartIndex vary per task; every other flag passed here is
		// fixed.
		FrontPageRequest.FrontPageResult result = new FrontPageRequest().fetchFrontPage(false, false, false, this.val$userInitiated, true, this.val$itemStartIndex, true);
		if(result.getErrorCode() != 0) {
			LoaderService.access$5300(this.this$0, result, this.val$startId);
			return;
		}
		// A start index of 0 replaces the stored items.
		LoaderService.access$5700(this.this$0, result, LoaderService.access$6600(this.this$0, this.val$itemStartIndex), true);
		// The third argument is false exactly when this page held no episodes.
		LoaderService.access$5000(this.this$0, this.val$startId, !result.episodes.isEmpty(), true);
	}
}
