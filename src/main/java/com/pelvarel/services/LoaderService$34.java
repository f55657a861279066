/*
 * Fetches the banned list as a playlist, with the refresh flag off and the count given. A failure
 * goes to access$5300. A success passes only the feeds of result.station to access$6500, then
 * BANNED_FEEDS_LOADED goes out with this start id and no extras.
 */
package com.pelvarel.services;

import android.support.v7.PlaylistParser;

import com.pelvarel.api.classes.CheckableItem;

/**
 * Loads the banned shows (station 7), stores them and reports BANNED_FEEDS_LOADED.
 */
final class LoaderService$34 implements Runnable {
	final LoaderService this$0;
	final int val$count;
	final int val$startId;

	LoaderService$34(LoaderService this$0, int count, int startId) {
		this.this$0 = this$0;
		this.val$count = count;
		this.val$startId = startId;
	}

	public void run() {
		PlaylistParser.PlaylistResult result = new PlaylistParser(false).getPlaylist(new CheckableItem(7L, 0L), this.val$count);
		if(result.getErrorCode() != 0) {
			LoaderService.access$5300(this.this$0, result, this.val$startId);
			return;
		}
		LoaderService.access$6500(this.this$0, result.station.getFeeds());
		LoaderService.access$4900(this.this$0, this.val$startId, "BANNED_FEEDS_LOADED", null);
	}
}
