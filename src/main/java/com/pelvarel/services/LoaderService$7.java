/*
 * Runs a caching request from start to end. The optional preload fetch comes first, so its
 * download records are written before DownloadService is started with the list id, force flag,
 * count and refresh flag. access$4200 then runs, the sync flag is released and the service stops.
 */
package com.pelvarel.services;

import android.content.Intent;
import android.support.v7.AudioPreLoadRequest;

import com.pelvarel.app.StitcherApp;

/**
 * Offline caching: records the episodes that the server asks to preload, hands the list to
 * DownloadService, cleans up the store and ends the sync. It has no start id, so it stops the service
 * itself.
 */
final class LoaderService$7 implements Runnable {
	final LoaderService this$0;
	final boolean val$forceDownload;
	final boolean val$shouldPreload;
	final boolean val$isAutoRefresh;
	final int val$maxNumberOfFeeds;
	final long val$listId;

	LoaderService$7(LoaderService this$0, boolean forceDownload, boolean shouldPreload, boolean isAutoRefresh, int maxNumberOfFeeds, long listId) {
		this.this$0 = this$0;
		this.val$forceDownload = forceDownload;
		this.val$shouldPreload = shouldPreload;
		this.val$isAutoRefresh = isAutoRefresh;
		this.val$maxNumberOfFeeds = maxNumberOfFeeds;
		this.val$listId = listId;
	}

	public void run() {
		if(this.val$shouldPreload) {
			AudioPreLoadRequest.AudioPreLoadResult result = new AudioPreLoadRequest().getErrorMessage();
			// A failed preload fetch is skipped: no report is sent and the downloads still start.
			if(result.getErrorCode() == 0) {
				for(AudioPreLoadRequest.AudioItem item : result.items) {
					LoaderService.access$6700(this.this$0).insertDownloadRecord(item.url, item.size, item.id, false);
				}
			}
		}
		Intent download = new Intent(StitcherApp.getAppContext(), DownloadService.class).setAction("DOWNLOAD_EPISODES");
		download.putExtra("listId", this.val$listId);
		download.putExtra("forceDownload", this.val$forceDownload);
		download.putExtra("count", this.val$maxNumberOfFeeds);
		download.putExtra("KEY_IS_AUTO_REFRESH", this.val$isAutoRefresh);
		StitcherApp.startServiceSafely(download);
		LoaderService.access$4200(this.this$0);
		// Released on every path, since nothing in run returns early.
		LoaderService.access$7300(this.this$0).setSyncInProgress(false);
		this.this$0.stopSelf();
	}
}
