/*
 * Handles a listen later refresh that needs no fetch. Nothing is requested from the server. The
 * only work is an optional startListDownload with the same station, list and refresh flag that a
 * full load would pass.
 */
package com.pelvarel.services;


import com.pelvarel.app.StitcherApp;

/**
 * An auto refresh that finds listen later not yet due: only the caching part runs. It has no start id,
 * so it stops the service itself.
 */
final class LoaderService$32 implements Runnable {
	final LoaderService this$0;
	final boolean val$loadEpisodesToCache;
	final long val$stationId;
	final long val$listId;
	final boolean val$isAutoRefresh;

	LoaderService$32(LoaderService this$0, boolean loadEpisodesToCache, long stationId, long listId, boolean isAutoRefresh) {
		this.this$0 = this$0;
		this.val$loadEpisodesToCache = loadEpisodesToCache;
		this.val$stationId = stationId;
		this.val$listId = listId;
		this.val$isAutoRefresh = isAutoRefresh;
	}

	public void run() {
		// With caching off, this runnable does nothing but stop the service.
		if(this.val$loadEpisodesToCache) {
			LoaderService.startListDownload(this.val$stationId, this.val$listId, this.val$isAutoRefresh);
		}
		this.this$0.stopSelf();
	}
}
