/*
 * Requests one page or carousel through PageJsonParser by station id and carousel id. On success,
 * the raw resultJson is saved through the object returned by access$6700 under the same two ids.
 * The report then carries both ids, so a receiver can look the saved carousel up again. Errors go
 * to access$5300 and nothing is saved.
 */
package com.pelvarel.services;

import android.os.Bundle;
import android.support.v7.PageJsonParser;

/**
 * Loads a page or carousel, stores it and reports CAROUSEL_LOADED.
 */
final class LoaderService$13 implements Runnable {
	final LoaderService this$0;
	final long val$stationId;
	final long val$carouselId;
	final int val$startId;

	LoaderService$13(LoaderService this$0, long stationId, long carouselId, int startId) {
		this.this$0 = this$0;
		this.val$stationId = stationId;
		this.val$carouselId = carouselId;
		this.val$startId = startId;
	}

	public void run() {
		PageJsonParser.PageParseResult result = new PageJsonParser().requestPageOrCarousel(this.val$stationId, this.val$carouselId);
		if(result.getErrorCode() != 0) {
			LoaderService.access$5300(this.this$0, result, this.val$startId);
			return;
		}
		// Saving comes before the report, so the report is never sent for a carousel that was not
		// handed over.
		LoaderService.access$6700(this.this$0).saveCarousel(this.val$stationId, this.val$carouselId, result.resultJson);
		Bundle bundle = new Bundle();
		bundle.putLong("stationId", this.val$stationId);
		bundle.putLong("carouselId", this.val$carouselId);
		LoaderService.access$4900(this.this$0, this.val$startId, "CAROUSEL_LOADED", bundle);
	}
}
