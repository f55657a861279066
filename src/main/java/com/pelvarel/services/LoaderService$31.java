/*
 * Serves one listen later load: the fields carry the command's options, and run fetches the list
 * with the count given. On failure, the sync flag is released when caching was asked for, then the
 * command ends. On success, the result goes to access$6300, the downloads start, the flag is
 * released and access$6900 ends the command with feed id 0.
 */
package com.pelvarel.services;

import android.support.v7.PlaylistParser;

import com.pelvarel.api.classes.CheckableItem;
import com.pelvarel.app.StitcherApp;

/**
 * Loads the listen later list (station 13), stores it, optionally hands it to DownloadService and
 * reports STATION_LOADED.
 */
final class LoaderService$31 implements Runnable {
	final LoaderService this$0;
	final boolean val$isAutoRefresh;
	final int val$count;
	final boolean val$loadEpisodesToCache;
	final long val$stationId;
	final long val$listId;
	final boolean val$alertOnLoadFail;
	final int val$startId;

	LoaderService$31(LoaderService this$0, boolean isAutoRefresh, int count, boolean loadEpisodesToCache, long stationId, long listId, boolean alertOnLoadFail, int startId) {
		this.this$0 = this$0;
		this.val$isAutoRefresh = isAutoRefresh;
		this.val$count = count;
		this.val$loadEpisodesToCache = loadEpisodesToCache;
		this.val$stationId = stationId;
		this.val$listId = listId;
		this.val$alertOnLoadFail = alertOnLoadFail;
		this.val$startId = startId;
	}

	public void run() {
		PlaylistParser.PlaylistResult result = new PlaylistParser(this.val$isAutoRefresh).getPlaylist(new CheckableItem(this.val$stationId, this.val$listId), this.val$count);
		if(result.getErrorCode() != 0) {
			// The sync flag is cleared on failure too, so a failed caching load does not leave a
			// sync marked as running.
			if(this.val$loadEpisodesToCache) {
				LoaderService.access$7300(this.this$0).setSyncInProgress(false);
			}
			// Without the alert the failure is quiet: the start id is stopped, nothing is sent.
			if(this.val$alertOnLoadFail) {
				LoaderService.access$5300(this.this$0, result, this.val$startId);
			} else {
				this.this$0.stopSelf(this.val$startId);
			}
			return;
		}
		LoaderService.access$6300(this.this$0, result);
		if(this.val$loadEpisodesToCache) {
			LoaderService.startListDownload(this.val$stationId, this.val$listId, this.val$isAutoRefresh);
			// The flag is released only after startListDownload has been called, so the sync
			// counts as running until the downloads are handed over.
			LoaderService.access$7300(this.this$0).setSyncInProgress(false);
		}
		LoaderService.access$6900(this.this$0, this.val$startId, this.val$stationId, this.val$listId, 0L);
	}
}
