/*
 * Serves one episode link: fetchStationPlaylist brings the episode's show by episode id and ref
 * id, and a failure goes to access$5300. On success the start offset is applied before the result
 * goes to access$5600. With forcePlay, the episode is played by its own id. Otherwise access$7400
 * ends the command with the show's id and no station or list.
 */
package com.pelvarel.services;

import android.support.v7.FeedDetailsRequest;

import com.pelvarel.api.classes.Episode;

/**
 * Loads an episode with its show, keeps the offset to start from, stores it and plays that episode (or
 * reports FEED_LOADED).
 */
final class LoaderService$5 implements Runnable {
	final LoaderService this$0;
	final long val$episodeId;
	final String val$refId;
	final int val$offset;
	final boolean val$forcePlay;
	final int val$startId;

	LoaderService$5(LoaderService this$0, long episodeId, String refId, int offset, boolean forcePlay, int startId) {
		this.this$0 = this$0;
		this.val$episodeId = episodeId;
		this.val$refId = refId;
		this.val$offset = offset;
		this.val$forcePlay = forcePlay;
		this.val$startId = startId;
	}

	public void run() {
		FeedDetailsRequest.FeedDetailsResult result = new FeedDetailsRequest().fetchStationPlaylist(this.val$episodeId, this.val$refId);
		if(result.getErrorCode() != 0) {
			LoaderService.access$5300(this.this$0, result, this.val$startId);
			return;
		}
		// The offset is set on the result before it goes to access$5600, so what that step
		// receives already has it. Episodes other than the linked one keep their own offsets.
		for(Episode episode : result.feed.getEpisodes()) {
			if(episode.getId() == this.val$episodeId) {
				episode.setOffset(this.val$offset);
			}
		}
		LoaderService.access$5600(this.this$0, result);
		if(this.val$forcePlay) {
			PlaybackControl.playFeed(result.feed.getId(), this.val$episodeId, true);
			this.this$0.stopSelf(this.val$startId);
			return;
		}
		LoaderService.access$7400(this.this$0, this.val$startId, 0L, 0L, result.feed.getId());
	}
}
