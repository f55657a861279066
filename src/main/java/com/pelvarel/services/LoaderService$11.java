/*
 * Runs one search page with SearchParser for the captured phrase, start index and size. A failure
 * goes to access$5300 with the start id. On success, access$4100 returns the SearchQuery that
 * access$4800 then reports together with the same start index.
 */
package com.pelvarel.services;

import android.support.v7.SearchParser;

import com.pelvarel.api.classes.SearchQuery;

/**
 * Runs a search, stores the found shows under the phrase and reports SEARCH_LOADED.
 */
final class LoaderService$11 implements Runnable {
	final LoaderService this$0;
	final String val$searchPhrase;
	final int val$startIndex;
	final int val$size;
	final int val$startId;

	LoaderService$11(LoaderService this$0, String searchPhrase, int startIndex, int size, int startId) {
		this.this$0 = this$0;
		this.val$searchPhrase = searchPhrase;
		this.val$startIndex = startIndex;
		this.val$size = size;
		this.val$startId = startId;
	}

	public void run() {
		SearchParser.SearchResult result = new SearchParser().search(this.val$searchPhrase, this.val$startIndex, this.val$size);
		if(result.getErrorCode() != 0) {
			LoaderService.access$5300(this.this$0, result, this.val$startId);
			return;
		}
		// The same start index goes to both storing and reporting, which keeps the two in step
		// across pages.
		SearchQuery searchQuery = LoaderService.access$4100(this.this$0, result, this.val$searchPhrase, this.val$startIndex);
		LoaderService.access$4800(this.this$0, this.val$startId, searchQuery, this.val$startIndex);
	}
}
