/*
 * Serves one share link: the share key and ref id go to fetchFeedFromShareLink, and a failure goes
 * to access$5300. A success goes to access$5600, then playback starts at once or access$7400 ends
 * the command. Both endings use the feed id named in the response, since the link itself carries
 * none.
 */
package com.pelvarel.services;

import android.support.v7.FeedDetailsRequest;

/**
 * Loads the show of a shared link, stores it and plays it from the shared episode (or reports FEED_LOADED).
 */
final class LoaderService$4 implements Runnable {
	final LoaderService this$0;
	final String val$shareKey;
	final String val$refId;
	final boolean val$forcePlay;
	final int val$startId;

	LoaderService$4(LoaderService this$0, String shareKey, String refId, boolean forcePlay, int startId) {
		this.this$0 = this$0;
		this.val$shareKey = shareKey;
		this.val$refId = refId;
		this.val$forcePlay = forcePlay;
		this.val$startId = startId;
	}

	public void run() {
		FeedDetailsRequest.FeedDetailsResult result = new FeedDetailsRequest().fetchFeedFromShareLink(this.val$shareKey, this.val$refId);
		if(result.getErrorCode() != 0) {
			LoaderService.access$5300(this.this$0, result, this.val$startId);
			return;
		}
		LoaderService.access$5600(this.this$0, result);
		if(this.val$forcePlay) {
			// an episode's share key brings that episode alone, a show's brings its episodes newest first
			PlaybackControl.playFeed(result.feed.getId(), result.feed.getEpisodes().isEmpty() ? 0L : result.feed.getEpisodes().get(0).getId(), true);
			// playFeed only sends a command and does not wait for playback, so the start id can be
			// stopped right after it.
			this.this$0.stopSelf(this.val$startId);
			return;
		}
		LoaderService.access$7400(this.this$0, this.val$startId, 0L, 0L, result.feed.getId());
	}
}
