/*
 * Serves one LOAD_FRONT_PAGE command: run fetches the page, compares it with the episodes already
 * stored, then hands the result to access$5700 and the comparison to access$5000. The stored set
 * is read from access$6700's getAllEpisodes before access$5700 gets the result, so it reflects the
 * front page as it was before this load.
 */
package com.pelvarel.services;

import android.support.v7.FrontPageRequest;

import com.pelvarel.api.classes.Episode;

import java.util.HashSet;
import java.util.Set;

/**
 * Loads the first page of the front page, stores its episodes and reports FRONT_PAGE_LOADED, saying
 * whether it brought episodes that were not stored before.
 */
final class LoaderService$9 implements Runnable {
	final LoaderService this$0;
	final boolean val$userInitiated;
	final boolean val$clearExistingItems;
	final boolean val$canDownloadFeeds;
	final int val$startId;

	LoaderService$9(LoaderService this$0, boolean userInitiated, boolean clearExistingItems, boolean canDownloadFeeds, int startId) {
		this.this$0 = this$0;
		this.val$userInitiated = userInitiated;
		this.val$clearExistingItems = clearExistingItems;
		this.val$canDownloadFeeds = canDownloadFeeds;
		this.val$startId = startId;
	}

	public void run() {
		// A cleared list asks for the full page; otherwise the items since the last load.
		FrontPageRequest.FrontPageResult result = new FrontPageRequest().fetchFrontPage(this.val$clearExistingItems, !this.val$clearExistingItems, false, this.val$userInitiated, true, 0, false);
		if(result.getErrorCode() != 0) {
			LoaderService.access$5300(this.this$0, result, this.val$startId);
			return;
		}
		// New items are those that the stored front page does not hold yet (keyed as saveNewsItems keys them).
		Set<String> stored = new HashSet<String>();
		for (Episode episode : LoaderService.access$6700(this.this$0).getAllEpisodes()) {
			stored.add(episode.getId() + "." + episode.getNewsItemId());
		}
		boolean newItemsWereLoaded = false;
		for (Episode episode : result.episodes) {
			// Example: with stored keys 11.5 and 12.6, a fetch of 12.6 and 13.7 finds 13.7 new, so
			// the flag is true. An empty fetch leaves it false.
			newItemsWereLoaded |= !stored.contains(episode.getId() + "." + episode.getNewsItemId());
		}
		LoaderService.access$5700(this.this$0, result, this.val$clearExistingItems, false);
		LoaderService.access$5000(this.this$0, this.val$startId, newItemsWereLoaded, false);
	}
}
