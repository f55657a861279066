package com.pelvarel.services;

import android.support.v7.FrontPageRequest;

/**
 * Loads the first page of the front page, stores its episodes and reports FRONT_PAGE_LOADED.
 */
final class LoaderService$9 implements Runnable {
	final LoaderService this$0;
	final boolean val$userInitiated;
	final boolean val$clearExistingItems;
	final boolean val$canDownloadFeeds;
	final int val$startId;

	LoaderService$9(LoaderService this$0, boolean userInitiated, boolean clearExistingItems, boolean canDownloadFeeds, int startId) {
		this.this$0 = this$0;
		this.val$userInitiated = userInitiated;
		this.val$clearExistingItems = clearExistingItems;
		this.val$canDownloadFeeds = canDownloadFeeds;
		this.val$startId = startId;
	}

	public void run() {
		// A cleared list asks for the full page; otherwise the items since the last load.
		FrontPageRequest.FrontPageResult result = new FrontPageRequest().fetchFrontPage(this.val$clearExistingItems, !this.val$clearExistingItems, false, this.val$userInitiated, true, 0, false);
		if(result.getErrorCode() != 0) {
			LoaderService.access$5300(this.this$0, result, this.val$startId);
			return;
		}
		LoaderService.access$5700(this.this$0, result, this.val$clearExistingItems, false);
		LoaderService.access$5000(this.this$0, this.val$startId, !result.episodes.isEmpty(), false);
	}
}
