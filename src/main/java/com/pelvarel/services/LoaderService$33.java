/*
 * Serves one LOAD_STATION command. run resolves the list id, builds the Station or CheckableItem
 * to request and fetches its playlist with the given count. A failure clears the sync flag when
 * caching was asked for, then reports or stops the start id. A success goes to access$7200, then
 * to access$4500 when auto play is set, or to access$6900 otherwise.
 */
package com.pelvarel.services;

import android.support.v7.FavoritesListsRequest;
import android.support.v7.PlaylistParser;

import com.pelvarel.api.classes.CheckableItem;
import com.pelvarel.api.classes.Station;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.utils.StitcherDatabase;

/**
 * Loads one station or favorites list, stores it, optionally hands it to DownloadService and plays it
 * (or reports STATION_LOADED).
 */
final class LoaderService$33 implements Runnable {
	final LoaderService this$0;
	final long val$stationId;
	final long val$listId;
	final boolean val$isAutoRefresh;
	final int val$count;
	final boolean val$loadEpisodesToCache;
	final boolean val$isAutoPlay;
	final int val$startId;
	final long val$feedId;
	final boolean val$alertOnLoadFail;

	LoaderService$33(LoaderService this$0, long stationId, long listId, boolean isAutoRefresh, int count, boolean loadEpisodesToCache, boolean isAutoPlay, int startId, long feedId, boolean alertOnLoadFail) {
		this.this$0 = this$0;
		this.val$stationId = stationId;
		this.val$listId = listId;
		this.val$isAutoRefresh = isAutoRefresh;
		this.val$count = count;
		this.val$loadEpisodesToCache = loadEpisodesToCache;
		this.val$isAutoPlay = isAutoPlay;
		this.val$startId = startId;
		this.val$feedId = feedId;
		this.val$alertOnLoadFail = alertOnLoadFail;
	}

	public void run() {
		// A local copy, because the final field cannot take the list id resolved below, and every
		// later step must use the resolved one.
		long listId = this.val$listId;
		// The favorites list asked for before the user's lists are stored (list 0: car mode's Play
		// Favorites on a fresh start) is the user's own, known once the lists are loaded.
		if(this.val$stationId == 1L && listId == 0L) {
			LoaderService.access$5500(this.this$0, new FavoritesListsRequest(true).fetchLists(true));
			// Example: a request for station 1 with list 0 fetches the lists first. Whatever id
			// getSlidForSid(1L) then returns is used for the playlist, the downloads and the
			// ending step.
			listId = StitcherDatabase.getInstance().getSlidForSid(1L);
		}
		// Station 2 is a directory station (its id is the list id); favorites lists are items.
		Station station = this.val$stationId == 2L ? new Station(this.val$stationId, listId) : new CheckableItem(this.val$stationId, listId);
		PlaylistParser.PlaylistResult result = new PlaylistParser(this.val$isAutoRefresh).getPlaylist(station, this.val$count);
		if(result.getErrorCode() != 0) {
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
		LoaderService.access$7200(this.this$0, result);
		if(this.val$loadEpisodesToCache) {
			// Downloads start only after access$7200 has the result, and the sync flag is released
			// right after they are handed over.
			LoaderService.startListDownload(this.val$stationId, listId, this.val$isAutoRefresh);
			LoaderService.access$7300(this.this$0).setSyncInProgress(false);
		}
		if(this.val$isAutoPlay) {
			LoaderService.access$4500(this.this$0, this.val$startId, this.val$stationId, listId, this.val$feedId);
			return;
		}
		LoaderService.access$6900(this.this$0, this.val$startId, this.val$stationId, listId, this.val$feedId);
	}
}
