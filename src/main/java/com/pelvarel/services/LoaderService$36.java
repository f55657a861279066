/*
 * Serves one request for a further page of a show's episodes. The start index, page size and
 * season id go straight into fetchFeedDetailsWithEpisodes, and a failure goes to access$5300. A
 * success goes to access$5600, then access$4300 reports with the feed id.
 */
package com.pelvarel.services;

import android.support.v7.FeedDetailsRequest;

/**
 * Loads more episodes of a show (of one season when seasonId is set), stores them and reports
 * FEED_LOADED_ADDITIONAL_EPISODES with their count.
 */
final class LoaderService$36 implements Runnable {
	final LoaderService this$0;
	final long val$feedId;
	final int val$firstEpisode;
	final int val$numberOfEpisodes;
	final long val$seasonId;
	final int val$startId;

	LoaderService$36(LoaderService this$0, long feedId, int firstEpisode, int numberOfEpisodes, long seasonId, int startId) {
		this.this$0 = this$0;
		this.val$feedId = feedId;
		this.val$firstEpisode = firstEpisode;
		this.val$numberOfEpisodes = numberOfEpisodes;
		this.val$seasonId = seasonId;
		this.val$startId = startId;
	}

	public void run() {
		// The server reads s as the index of the first episode and max_epi as how many to send.
		FeedDetailsRequest.FeedDetailsResult result = new FeedDetailsRequest().fetchFeedDetailsWithEpisodes(this.val$feedId, this.val$firstEpisode, this.val$numberOfEpisodes, this.val$seasonId);
		if(result.getErrorCode() != 0) {
			LoaderService.access$5300(this.this$0, result, this.val$startId);
			return;
		}
		LoaderService.access$5600(this.this$0, result);
		// The count reported is the number of episodes this response carried, not what the show
		// holds in all: asking for 10 and receiving 7 reports 7.
		LoaderService.access$4300(this.this$0, this.val$startId, this.val$feedId, result.feed.getEpisodes().size());
	}
}
