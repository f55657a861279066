/*
 * Makes up to two requests and keeps the latest outcome in one variable. Categories are saved
 * first when any are given. Feed ids from both arrays are posted only if that save succeeded or
 * was never made. A failure from whichever request ran last goes to access$5300. Otherwise the
 * static reset runs before FAVORITES_CREATED is sent; with nothing chosen, neither request runs
 * and the task still reports success.
 */
package com.pelvarel.services;

import android.support.v7.ApiXmlParser;
import android.support.v7.PostFavoritesWizardRequest;
import android.support.v7.SaveFavoritesWizardRequest;

import com.pelvarel.api.classes.Genre;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Makes favorites of the wizard's choices (categories, and shows found by search or picked from the
 * cards), clears the refresh times so the lists load anew and reports FAVORITES_CREATED.
 */
final class LoaderService$27 implements Runnable {
	final LoaderService this$0;
	final long[] val$categoryIds;
	final long[] val$searchIds;
	final long[] val$nonSearchIds;
	final int val$startId;

	LoaderService$27(LoaderService this$0, long[] categoryIds, long[] searchIds, long[] nonSearchIds, int startId) {
		this.this$0 = this$0;
		this.val$categoryIds = categoryIds;
		this.val$searchIds = searchIds;
		this.val$nonSearchIds = nonSearchIds;
		this.val$startId = startId;
	}

	public void run() {
		// Stays null when no request runs, which the final check treats as success.
		ApiXmlParser.ErrorInfo result = null;
		if(this.val$categoryIds != null && this.val$categoryIds.length > 0) {
			List<Genre> categories = new ArrayList<Genre>();
			for(long id : this.val$categoryIds) {
				// Only the id is known here, so name and color are passed as null.
				categories.add(new Genre(id, null, null));
			}
			result = new SaveFavoritesWizardRequest().saveCategories(categories);
		}
		// Null arrays become empty ones so the length sums below work.
		long[] searchIds = this.val$searchIds != null ? this.val$searchIds : new long[0];
		long[] nonSearchIds = this.val$nonSearchIds != null ? this.val$nonSearchIds : new long[0];
		if((result == null || result.getErrorCode() == 0) && searchIds.length + nonSearchIds.length > 0) {
			// Search ids come first, then the others: searchIds {1,2} and nonSearchIds {3} give
			// feedIds {1,2,3}.
			long[] feedIds = Arrays.copyOf(searchIds, searchIds.length + nonSearchIds.length);
			System.arraycopy(nonSearchIds, 0, feedIds, searchIds.length, nonSearchIds.length);
			// The two leading arrays are always sent empty; only the feed ids carry choices.
			result = new PostFavoritesWizardRequest().postFavoritesWizard(new long[0], new long[0], feedIds);
		}
		if(result != null && result.getErrorCode() != 0) {
			LoaderService.access$5300(this.this$0, result, this.val$startId);
			return;
		}
		// The reset runs only on success, after every request has finished.
		LoaderService.resetAllState();
		LoaderService.access$4900(this.this$0, this.val$startId, "FAVORITES_CREATED", null);
	}
}
