/*
 * Fetches the favorites lists with a FavoritesListsRequest built with shouldLoad and asked for
 * loadLive. An error code goes to access$5300; otherwise access$5500 takes the result before
 * FAVORITE_STATIONS_LOADED is sent.
 */
package com.pelvarel.services;

import android.support.v7.FavoritesListsRequest;

/**
 * Loads the user's favorites lists, stores them and reports FAVORITE_STATIONS_LOADED.
 */
final class LoaderService$12 implements Runnable {
	final LoaderService this$0;
	final boolean val$shouldLoad;
	final boolean val$loadLive;
	final int val$startId;

	LoaderService$12(LoaderService this$0, boolean shouldLoad, boolean loadLive, int startId) {
		this.this$0 = this$0;
		this.val$shouldLoad = shouldLoad;
		this.val$loadLive = loadLive;
		this.val$startId = startId;
	}

	public void run() {
		FavoritesListsRequest.FavoritesListsResult result = new FavoritesListsRequest(this.val$shouldLoad).fetchLists(this.val$loadLive);
		if(result.getErrorCode() != 0) {
			LoaderService.access$5300(this.this$0, result, this.val$startId);
			return;
		}
		LoaderService.access$5500(this.this$0, result);
		// With a null bundle, receivers get only the event name and no extras.
		LoaderService.access$4900(this.this$0, this.val$startId, "FAVORITE_STATIONS_LOADED", null);
	}
}
