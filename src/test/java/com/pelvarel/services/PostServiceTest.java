/*
 * Runs PostService intents synchronously against a local ApiServer. The results are checked
 * through the server's own data and through the database's store of unsent posts. setUp resets the
 * app singletons, starts the server on a free port, points ApiXmlParser at it and sets a user id;
 * tearDown undoes the host and stops the server.
 */
package com.pelvarel.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.ApiXmlParser;
import android.support.v7.FavoritesListsRequest;
import android.support.v7.DeviceStatusMonitor;
import android.support.v7.UserSessionPrefs;

import com.pelvarel.api.classes.CheckableItem;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.utils.StitcherDatabase;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/**
 * PostService against the API server stand-in: a post reaches the server, and one that cannot is
 * kept and sent with the next.
 */
@RunWith(RobolectricTestRunner.class)
public class PostServiceTest {
	private ApiServer server;

	@Before
	public void setUp() throws Exception {
		setStatic(StitcherApp.class, "instance", RuntimeEnvironment.getApplication());
		setStatic(StitcherDatabase.class, "instance", null);
		setStatic(UserSessionPrefs.class, "instance", null);
		setStatic(DeviceStatusMonitor.class, "sInstance", null);
		// Port 0 leaves the choice of port to the server, and port() gives back the one it took.
		server = ApiServer.start(0);
		ApiXmlParser.setApiHost("http://127.0.0.1:" + server.port());
		UserSessionPrefs.getInstance().setUserId(1);
	}

	@After
	public void tearDown() {
		ApiXmlParser.setApiHost(null);
		server.stop();
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private static void post(Intent intent) {
		// Calling onHandleIntent directly runs the post on the test thread, so its effect is in
		// place when post returns.
		Robolectric.buildIntentService(PostService.class, intent).create().get().onHandleIntent(intent);
	}

	private static String listName(long listId) {
		for(CheckableItem list : new FavoritesListsRequest(false).fetchLists(false).lists) {
			if(list.getListId() == listId) {
				return list.getName();
			}
		}
		return null;
	}

	@Test
	public void postsReachTheServerAndUnsentOnesAreKeptForTheNext() throws Exception {
		post(new Intent("RENAME_CUSTOM_LIST").putExtra("lid", 102L).putExtra("name", "Drive"));
		assertEquals("Drive", listName(102L));
		assertTrue(StitcherDatabase.getInstance().getPostUsages().isEmpty());

		// the server is gone: the post is kept
		int port = server.port();
		server.stop();
		post(new Intent("RENAME_CUSTOM_LIST").putExtra("lid", 102L).putExtra("name", "Evening"));
		assertEquals(1, StitcherDatabase.getInstance().getPostUsages().size());

		// back (with its data as at the start): the kept post goes first, then the new one
		server = ApiServer.start(port);
		// Only the favorite edit is posted here. The list coming back as "Evening" and the empty
		// store show that the kept rename was sent as well.
		post(new Intent("EDIT_FAVORITE_STATIONS").putExtra("feedId", 3L).putExtra("stationId", 1L).putExtra("slids", "100_102"));
		assertTrue(StitcherDatabase.getInstance().getPostUsages().isEmpty());
		assertEquals("Evening", listName(102L));
		boolean inList = false;
		// Only the first list the server returns is searched for feed 3.
		for(Feed feed : new FavoritesListsRequest(false).fetchLists(false).lists.get(0).getFeeds()) {
			inList |= feed.getId() == 3L;
		}
		assertTrue(inList);
	}
}
