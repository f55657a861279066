/*
 * Fetches the roadblock through XmlAdParser inside run. A failed result goes to access$5300 with
 * the start id. Otherwise, the feed id that access$3900 takes from the result goes in the bundle
 * sent with ROADBLOCK_LOADED.
 */
package com.pelvarel.services;

import android.os.Bundle;
import android.support.v7.XmlAdParser;

/**
 * Loads the roadblock ad, hands it to AdManager and reports ROADBLOCK_LOADED.
 */
final class LoaderService$28 implements Runnable {
	final LoaderService this$0;
	final int val$startId;

	LoaderService$28(LoaderService this$0, int startId) {
		this.this$0 = this$0;
		this.val$startId = startId;
	}

	public void run() {
		XmlAdParser.XmlAdResult result = new XmlAdParser().fetchRoadblock();
		if(result.getErrorCode() != 0) {
			LoaderService.access$5300(this.this$0, result, this.val$startId);
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putLong("feedId", LoaderService.access$3900(this.this$0, result));
		LoaderService.access$4900(this.this$0, this.val$startId, "ROADBLOCK_LOADED", bundle);
	}
}
