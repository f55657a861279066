/*
 * Serves one create-list request: the name and feed id go to addFavoritesList, and a failure goes
 * to access$5300 with the start id. A success goes to access$5400, then FAVORITE_STATIONS_LOADED
 * goes out with no extras.
 */
package com.pelvarel.services;

import android.support.v7.AddFavoritesListRequest;

/**
 * Creates a favorites list (with a show in it when feedId is set), stores it and reports
 * FAVORITE_STATIONS_LOADED.
 */
final class LoaderService$8 implements Runnable {
	final LoaderService this$0;
	final String val$stationName;
	/**
	 * 0 when the new list should start empty.
	 */
	final long val$feedId;
	final int val$startId;

	LoaderService$8(LoaderService this$0, String stationName, long feedId, int startId) {
		this.this$0 = this$0;
		this.val$stationName = stationName;
		this.val$feedId = feedId;
		this.val$startId = startId;
	}

	public void run() {
		AddFavoritesListRequest.AddFavoritesListResult result = new AddFavoritesListRequest().addFavoritesList(this.val$stationName, this.val$feedId);
		if(result.getErrorCode() != 0) {
			LoaderService.access$5300(this.this$0, result, this.val$startId);
			return;
		}
		LoaderService.access$5400(this.this$0, result);
		LoaderService.access$4900(this.this$0, this.val$startId, "FAVORITE_STATIONS_LOADED", null);
	}
}
