/*
 * Fetches the station list with StationListParser. A nonzero error code goes to access$5300 with
 * the start id; otherwise access$6200 takes the result before STATION_GROUPS_LOADED is sent with
 * no extras.
 */
package com.pelvarel.services;

import android.support.v7.StationListParser;

/**
 * Loads the station directory, stores the groups and stations and reports STATION_GROUPS_LOADED.
 */
final class LoaderService$23 implements Runnable {
	final LoaderService this$0;
	final int val$startId;

	LoaderService$23(LoaderService this$0, int startId) {
		this.this$0 = this$0;
		this.val$startId = startId;
	}

	public void run() {
		StationListParser.StationListResult result = new StationListParser().fetchStationList();
		if(result.getErrorCode() != 0) {
			LoaderService.access$5300(this.this$0, result, this.val$startId);
			return;
		}
		LoaderService.access$6200(this.this$0, result);
		LoaderService.access$4900(this.this$0, this.val$startId, "STATION_GROUPS_LOADED", null);
	}
}
