/*
 * Serves one recommendations request: fetchRecommendedFeeds gets the feed id and the wizard flag,
 * and a failure goes to access$5300. A success goes to access$6000. The same four values then go
 * to access$4700 when auto play is set, or to access$7000 otherwise: the start id, feed id,
 * parent-included flag and wizard flag.
 */
package com.pelvarel.services;

import android.support.v7.RecommendedFeedListRequest;

/**
 * Loads the shows recommended for a show, stores them under it and plays them (or reports
 * RECO_LIST_LOADED).
 */
final class LoaderService$6 implements Runnable {
	final LoaderService this$0;
	final long val$feedId;
	final boolean val$wizardRecoPlaylist;
	final boolean val$isAutoPlay;
	/**
	 * Whether the parent show belongs in the list. It is not sent to the server, only to the
	 * ending step.
	 */
	final boolean val$parentFeedIncluded;
	final int val$startId;

	LoaderService$6(LoaderService this$0, long feedId, boolean wizardRecoPlaylist, boolean isAutoPlay, boolean parentFeedIncluded, int startId) {
		this.this$0 = this$0;
		this.val$feedId = feedId;
		this.val$wizardRecoPlaylist = wizardRecoPlaylist;
		this.val$isAutoPlay = isAutoPlay;
		this.val$parentFeedIncluded = parentFeedIncluded;
		this.val$startId = startId;
	}

	public void run() {
		RecommendedFeedListRequest.RecommendedFeedListResult result = new RecommendedFeedListRequest().fetchRecommendedFeeds(this.val$feedId, this.val$wizardRecoPlaylist);
		if(result.getErrorCode() != 0) {
			LoaderService.access$5300(this.this$0, result, this.val$startId);
			return;
		}
		LoaderService.access$6000(this.this$0, result);
		if(this.val$isAutoPlay) {
			LoaderService.access$4700(this.this$0, this.val$startId, this.val$feedId, this.val$parentFeedIncluded, this.val$wizardRecoPlaylist);
			return;
		}
		LoaderService.access$7000(this.this$0, this.val$startId, this.val$feedId, this.val$parentFeedIncluded, this.val$wizardRecoPlaylist);
	}
}
