/*
 * Checks that a LOAD_AD_CART job, given a station and the episodes before and after the break,
 * fetches a cart from a local ApiServer and broadcasts AD_CART_LOADED with the number of ads. It
 * also checks that the cart's shows are stored as feeds of AdCartParser.AD_CART_STATION_ID. The
 * database singleton is cleared by reflection after the reset, so that none carries over from
 * another test.
 */
package com.pelvarel.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.AdCartParser;
import android.support.v7.ApiXmlParser;

import com.pelvarel.api.classes.Feed;
import com.pelvarel.app.FreshApp;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.utils.StitcherDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AdCartTest {

	@Test
	public void theAdCartLoadsItsShows() throws Exception {
		FreshApp.resetAll();
		Field db = StitcherDatabase.class.getDeclaredField("instance");
		db.setAccessible(true);
		db.set(null, null);
		ApiServer server = ApiServer.start(0);
		ApiXmlParser.setApiHost("http://127.0.0.1:" + server.port());
		// The finally block restores the default host and stops the server even when an assertion
		// fails.
		try {
			final List<Intent> got = new ArrayList<Intent>();
			LocalBroadcastManager.getInstance(StitcherApp.getAppContext()).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					got.add(intent);
				}
			}, new IntentFilter("AD_CART_LOADED"));
			// the cart between two episodes of station 555
			Intent load = new Intent(StitcherApp.getAppContext(), LoaderService.class).setAction("LOAD_AD_CART").putExtra("stationId", 555L)
					.putExtra("previousFeedId", 1L).putExtra("previousEpisodeId", 1003L).putExtra("nextFeedId", 2L).putExtra("nextEpisodeId", 2002L);
			// The service is created and started with start id 1, and its work finishes off the
			// main thread, so the loop below polls for the broadcast.
			Robolectric.buildService(LoaderService.class, load).create().startCommand(0, 1);
			long end = System.currentTimeMillis() + 20000;
			// The loop polls for up to 20 seconds, idling the main looper every 10 ms; if nothing
			// arrives, got.get(0) below throws instead of asserting.
			while (got.isEmpty() && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertEquals(2, got.get(0).getIntExtra("adCount", 0));
			List<Long> ids = new ArrayList<Long>();
			// The ads are read back as feeds of the ad-cart station, and comparing the list as
			// "[900, 901]" checks their order as well as their ids.
			for (Feed feed : StitcherDatabase.getInstance().getStationFeeds(AdCartParser.AD_CART_STATION_ID, 0L, false)) {
				ids.add(feed.getId());
			}
			assertEquals("[900, 901]", ids.toString());
			assertEquals("A word from our sponsor", StitcherDatabase.getInstance().getFeed(900L).getName());
		} finally {
			ApiXmlParser.setApiHost(null);
			server.stop();
		}
	}
}
