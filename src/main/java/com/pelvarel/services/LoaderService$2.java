/*
 * Turns a Playlist into a list of episode ids, then asks PlaylistParser for those episodes under a
 * station built from the station and list ids. The outcome goes back to the LoaderService. Errors
 * go to access$5300. Success passes the result to access$7500 and then calls access$4400 with the
 * start id and both ids.
 */
package com.pelvarel.services;

import android.support.v7.PlaylistParser;

import com.pelvarel.api.classes.CheckableItem;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Playlist;
import com.pelvarel.api.classes.Station;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the episodes of a playlist as an episode station, stores it and plays it.
 */
final class LoaderService$2 implements Runnable {
	final LoaderService this$0;
	final long val$stationId;
	final long val$listId;
	final Playlist val$playlist;
	final int val$startId;

	LoaderService$2(LoaderService this$0, long stationId, long listId, Playlist playlist, int startId) {
		this.this$0 = this$0;
		this.val$stationId = stationId;
		this.val$listId = listId;
		this.val$playlist = playlist;
		this.val$startId = startId;
	}

	public void run() {
		// The playlist holds episode ids, or the episodes themselves once resolved.
		List<Long> episodeIds = new ArrayList<Long>();
		// A null playlist leaves the id list empty instead of failing, and the request still goes
		// out with no ids.
		for(int i = 0; this.val$playlist != null && i < this.val$playlist.size(); i++) {
			Object item = this.val$playlist.getItem(i);
			// Items of any other type are skipped, so a playlist of 5 items with 1 unrecognised
			// entry yields 4 ids.
			if(item instanceof Long) {
				episodeIds.add((Long) item);
			} else if(item instanceof Episode) {
				episodeIds.add(((Episode) item).getId());
			}
		}
		// A station id of exactly 2 builds a plain Station; any other id builds a CheckableItem
		// from the same two ids.
		Station station = this.val$stationId == 2L ? new Station(this.val$stationId, this.val$listId) : new CheckableItem(this.val$stationId, this.val$listId);
		PlaylistParser.PlaylistResult result = new PlaylistParser(false).getEpisodeList(station, episodeIds);
		if(result.getErrorCode() != 0) {
			LoaderService.access$5300(this.this$0, result, this.val$startId);
			return;
		}
		LoaderService.access$7500(this.this$0, result);
		LoaderService.access$4400(this.this$0, this.val$startId, this.val$stationId, this.val$listId);
	}
}
