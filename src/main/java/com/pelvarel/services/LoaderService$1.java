/*
 * Captures the arguments of one ad cart request, along with the owning LoaderService and the start
 * id, and does all its work in run. run fetches the cart with AdCartParser and then takes one of
 * three paths. A nonzero error code hands the result and the start id to
 * LoaderService.access$5300. On success the result first goes to access$5200. After that, a forced
 * next rebuilds the playlist and ends through access$6800, and any other call sends AD_CART_LOADED
 * through access$4900. Every path ends in one call that carries the start id.
 */
package com.pelvarel.services;

import android.os.Bundle;
import android.support.v7.AdCartParser;

import com.pelvarel.api.classes.Feed;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the ad cart that the player plays between two episodes of a station, stores its ads and either
 * starts playback with the cart ahead of the next show (a forced next) or reports AD_CART_LOADED.
 */
final class LoaderService$1 implements Runnable {
	final LoaderService this$0;
	/**
	 * When true, the cart is played at once and no AD_CART_LOADED message is sent.
	 */
	final boolean val$isForceNext;
	final long val$previousEpisodeId;
	final boolean val$isWelcomeAdCart;
	final boolean val$isNewStation;
	final long val$stationId;
	final long val$previousFeedId;
	final long val$nextFeedId;
	final long val$nextEpisodeId;
	/**
	 * Passed back on every ending path: error, forced playback and report alike.
	 */
	final int val$startId;

	LoaderService$1(LoaderService this$0, boolean isForceNext, long previousEpisodeId, boolean isWelcomeAdCart, boolean isNewStation, long stationId, long previousFeedId, long nextFeedId, long nextEpisodeId, int startId) {
		this.this$0 = this$0;
		this.val$isForceNext = isForceNext;
		this.val$previousEpisodeId = previousEpisodeId;
		this.val$isWelcomeAdCart = isWelcomeAdCart;
		this.val$isNewStation = isNewStation;
		this.val$stationId = stationId;
		this.val$previousFeedId = previousFeedId;
		this.val$nextFeedId = nextFeedId;
		this.val$nextEpisodeId = nextEpisodeId;
		this.val$startId = startId;
	}

	public void run() {
		AdCartParser.AdCartResult result = new AdCartParser().fetchAdCart(this.val$stationId, this.val$previousFeedId, this.val$previousEpisodeId, this.val$nextFeedId, this.val$nextEpisodeId, this.val$isWelcomeAdCart, this.val$isNewStation);
		// Any nonzero code skips storing, playback and the report; only the failed result goes on.
		if(result.getErrorCode() != 0) {
			LoaderService.access$5300(this.this$0, result, this.val$startId);
			return;
		}
		// Runs before the branch, so the forced playlist and the report both follow the same cart.
		LoaderService.access$5200(this.this$0, result);
		if(this.val$isForceNext) {
			// The playlist becomes the cart's ads, then the next show's latest episodes, and plays from the first ad.
			List<Feed> feeds = new ArrayList<Feed>(result.feeds);
			// The next show's feed is appended after the cart's ads, so a cart of 3 ads gives a
			// list of 4 feeds with the show last.
			feeds.add(LoaderService.access$8100().getFeed(this.val$nextFeedId));
			LoaderService.access$8100().countItemsAfter(0L, false, feeds, 0, false);
			// the cart plays: the next roadblock waits the cart interval of listening from here
			LoaderService.access$7700(this.this$0).markAdCartSeen();
			// Only the start id is passed here; this path ends without any message bundle.
			LoaderService.access$6800(this.this$0, this.val$startId);
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putLong("stationId", this.val$stationId);
		// adCount is the number of feeds in the cart, so a cart with no ads reports 0 rather than
		// failing.
		bundle.putInt("adCount", result.feeds.size());
		LoaderService.access$4900(this.this$0, this.val$startId, "AD_CART_LOADED", bundle);
	}
}
