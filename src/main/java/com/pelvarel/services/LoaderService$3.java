/*
 * Calls requestStationPlaylist with the alert id inside run. Only when its error code is 0 does
 * access$6800 get the start id; any other code sends the result to access$5300 instead, and
 * nothing plays.
 */
package com.pelvarel.services;

import android.support.v7.StationPlaylistParser;

/**
 * Reports an opened push alert to the server, which readies the alert's playlist, then starts playback.
 */
final class LoaderService$3 implements Runnable {
	final LoaderService this$0;
	final String val$alertId;
	final int val$startId;

	LoaderService$3(LoaderService this$0, String alertId, int startId) {
		this.this$0 = this$0;
		this.val$alertId = alertId;
		this.val$startId = startId;
	}

	public void run() {
		StationPlaylistParser.StationPlaylistResult result = new StationPlaylistParser().requestStationPlaylist(this.val$alertId);
		if(result.getErrorCode() != 0) {
			LoaderService.access$5300(this.this$0, result, this.val$startId);
			return;
		}
		LoaderService.access$6800(this.this$0, this.val$startId);
	}
}
