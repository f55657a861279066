/*
 * Carries one head-unit check from its start to its report. The server call is made inside run,
 * and a failure goes to access$5300 and ends there. A success may first start a separate
 * LOAD_STATION command through LoaderServiceHelper; PROTOCOL_CONNECTION_CHECKED then goes out at
 * once with this start id, without waiting for that load.
 */
package com.pelvarel.services;

import android.support.v7.ProtocolConnectionRequest;

/**
 * Tells the server a car head unit connected; when it names a station to play, loads and plays it. Reports
 * PROTOCOL_CONNECTION_CHECKED.
 */
final class LoaderService$29 implements Runnable {
	final LoaderService this$0;
	final String val$headUnit;
	final int val$startId;

	LoaderService$29(LoaderService this$0, String headUnit, int startId) {
		this.this$0 = this$0;
		this.val$headUnit = headUnit;
		this.val$startId = startId;
	}

	public void run() {
		ProtocolConnectionRequest.ProtocolConnectionResult result = new ProtocolConnectionRequest(this.val$headUnit).getErrorMessage();
		if(result.getErrorCode() != 0) {
			LoaderService.access$5300(this.this$0, result, this.val$startId);
			return;
		}
		// Both the play flag and a nonzero station id are needed: with an id of 0 nothing is
		// loaded, even when playStation is set.
		if(result.playStation && result.stationId != 0L) {
			// A directory station is station 2 with its id as the list id; it is loaded, then played.
			LoaderServiceHelper.loadStation(2L, result.stationId, 0L, true, null, true, false, false);
		}
		LoaderService.access$4900(this.this$0, this.val$startId, "PROTOCOL_CONNECTION_CHECKED", null);
	}
}
