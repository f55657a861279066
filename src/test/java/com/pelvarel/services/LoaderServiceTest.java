/*
 * Drives LoaderService through each load action against a local ApiServer and checks two things:
 * what the job stored through StitcherDatabase, UserSessionPrefs or AdManager, and the broadcast
 * it ended with. setUp clears the singletons by reflection, points ApiXmlParser at the server and
 * signs in user 1. start builds and starts a service with a new start id. await polls until a
 * broadcast has arrived and the service has stopped itself; it then checks the last broadcast's
 * action and that the stopped id is the latest start id. receiver listens the way a named app
 * receiver does, listen by one bare action, and tearDown unregisters both kinds.
 */
package com.pelvarel.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.ApiXmlParser;
import android.support.v7.DeviceStatusMonitor;
import android.support.v7.UserSessionPrefs;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.utils.AdManager;
import com.pelvarel.utils.StitcherDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/**
 * Each job of the loader: the service started with its action against the API server stand-in, then
 * what it stored and what it broadcast, received the way the app's own receivers receive it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoaderServiceTest {
	private ApiServer server;
	/**
	 * Collects every receiver registered during a test; the named kind is a BroadcastReceiver as
	 * well, so both kinds are unregistered through LocalBroadcastManager.
	 */
	private final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
	/**
	 * Incremented before each start, so the jobs of a test get ids 1, 2 and so on, and await
	 * requires the latest of them to be the one stopped.
	 */
	private int startId = 0;
	/**
	 * Only the most recent service is kept, because each start builds a new instance and await
	 * inspects just that one.
	 */
	private LoaderService service;

	@Before
	public void setUp() throws Exception {
		// each test has its own app and data folder; the singletons are pointed at them
		setStatic(StitcherApp.class, "instance", RuntimeEnvironment.getApplication());
		setStatic(StitcherDatabase.class, "instance", null);
		setStatic(UserSessionPrefs.class, "instance", null);
		setStatic(DeviceStatusMonitor.class, "sInstance", null);
		setStatic(AdManager.class, "instance", null);
		// Port 0 lets the system pick a free port, which port() then reads back to build the host.
		server = ApiServer.start(0);
		ApiXmlParser.setApiHost("http://127.0.0.1:" + server.port());
		// the data's account: listener@example.com
		UserSessionPrefs.getInstance().setUserId(1);
	}

	@After
	public void tearDown() {
		for(BroadcastReceiver receiver : receivers) {
			LocalBroadcastManager.getInstance(StitcherApp.getAppContext()).unregisterReceiver(receiver);
		}
		ApiXmlParser.setApiHost(null);
		server.stop();
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** What the app's receiver of this name gets (its actions come from StitcherBroadcastReceiver). */
	private List<Intent> receiver(String name) {
		final List<Intent> got = new ArrayList<Intent>();
		StitcherBroadcastReceiver receiver = new StitcherBroadcastReceiver(name) {
			@Override
			protected void onReceive(Intent intent) {
				got.add(intent);
			}
		};
		receiver.registerLocalReceiver();
		receivers.add(receiver);
		return got;
	}

	/** For results that no screen of the app waits for yet. */
	private List<Intent> listen(String action) {
		final List<Intent> got = new ArrayList<Intent>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		};
		LocalBroadcastManager.getInstance(StitcherApp.getAppContext()).registerReceiver(receiver, new IntentFilter(action));
		receivers.add(receiver);
		return got;
	}

	private void start(String action, Intent extras) {
		Intent intent = new Intent(StitcherApp.getAppContext(), LoaderService.class).setAction(action);
		if(extras != null) {
			intent.putExtras(extras);
		}
		// create() runs first, then onStartCommand with flags 0 and the new start id; the service
		// returned is the one that await inspects.
		service = Robolectric.buildService(LoaderService.class, intent).create().startCommand(0, ++startId).get();
	}

	/** Waits for the broadcast, checks its action and that the task stopped its start id. */
	private Intent await(List<Intent> got, String action) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		// the task stops its start id right after it sends the broadcast
		while((got.isEmpty() || !shadowOf(service).isStoppedBySelf()) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertFalse("no broadcast", got.isEmpty());
		// The last broadcast is the one checked, so earlier broadcasts on the same list do not
		// decide the result.
		Intent intent = got.get(got.size() - 1);
		assertEquals(action, intent.getAction());
		assertTrue(shadowOf(service).isStoppedBySelf());
		// The stopped id must equal the latest start id, which shows the job stopped its own start
		// rather than some other one.
		assertEquals(startId, shadowOf(service).getStopSelfId());
		return intent;
	}

	@Test
	public void frontPage() throws Exception {
		List<Intent> got = receiver("FrontPageListReceiver");
		start("LOAD_FRONT_PAGE", new Intent().putExtra("ufpUserInitiated", true).putExtra("ufpClearOldItems", true));
		Intent loaded = await(got, "FRONT_PAGE_LOADED");
		// Each default here is the opposite of the expected value, so a missing extra fails the
		// assert instead of passing it.
		assertTrue(loaded.getBooleanExtra("ufpNewItemsWereLoaded", false));
		assertFalse(loaded.getBooleanExtra("KEY_UFP_FROM_INFINITE_SCROLL", true));
		// one item for each show with episodes that is neither banned (8) nor locked (10)
		assertEquals(7, StitcherDatabase.getInstance().getFrontPageEpisodeCount());
	}

	@Test
	public void stationGroups() throws Exception {
		List<Intent> got = receiver("StationGroupsLoadedReceiver");
		start("LOAD_STATION_GROUPS", null);
		await(got, "STATION_GROUPS_LOADED");
		// Both the three groups and their maps must be stored.
		assertEquals(3, StitcherDatabase.getInstance().getStationGroups().size());
		assertTrue(StitcherDatabase.getInstance().hasStationGroupMaps());
	}

	@Test
	public void oneStation() throws Exception {
		List<Intent> got = receiver("StationFeedGridReceiver");
		// "Top News" from the directory: station 2, its id as the list id
		start("LOAD_STATION", new Intent().putExtra("stationId", 2L).putExtra("listId", 101L));
		Intent loaded = await(got, "STATION_LOADED");
		// The list id comes back unchanged in the broadcast, so the screen can tell which list it
		// was for.
		assertEquals(101L, loaded.getLongExtra("listId", 0L));
		assertTrue(StitcherDatabase.getInstance().hasStation(2L, 101L));
		List<Long> ids = new ArrayList<Long>();
		for(Feed feed : StitcherDatabase.getInstance().getStationFeeds(2L, 101L, false)) {
			ids.add(feed.getId());
		}
		assertTrue(ids.toString(), ids.contains(1L) && ids.contains(2L) && ids.contains(9L));
	}

	@Test
	public void oneShowWithMoreEpisodes() throws Exception {
		List<Intent> got = receiver("ShowInfoReceiver");
		start("LOAD_FEED", new Intent().putExtra("feedId", 3L));
		assertEquals(3L, await(got, "FEED_LOADED").getLongExtra("feedId", 0L));
		assertEquals("Laugh Track", StitcherDatabase.getInstance().getFeed(3L).getName());

		// Clearing leaves the list empty until the second job broadcasts, so the wait cannot end
		// on the FEED_LOADED left over from the first job.
		got.clear();
		// two more, from the third episode on
		start("LOAD_ADDITIONAL_EPISODES_FOR_FEED", new Intent().putExtra("feedId", 3L).putExtra("indexOfFirstEpisodeToGrab", 2).putExtra("maxResultsToReturnForFeed", 2));
		Intent more = await(got, "FEED_LOADED_ADDITIONAL_EPISODES");
		assertEquals(2, more.getIntExtra("episode_count", 0));
		// the show page reads its episodes so
		List<Long> ids = new ArrayList<Long>();
		for(Episode episode : StitcherDatabase.getInstance().loadEpisodes(StitcherDatabase.getInstance().getFeed(3L), true, null)) {
			ids.add(episode.getId());
		}
		assertTrue(ids.toString(), ids.contains(3004L) && ids.contains(3001L));
	}

	@Test
	public void listenLater() throws Exception {
		List<Intent> got = receiver("EpisodesLoadedReceiver");
		start("LOAD_LISTEN_LATER", null);
		Intent loaded = await(got, "STATION_LOADED");
		assertEquals(13L, loaded.getLongExtra("stationId", 0L));
		// The default is false, so this assert also passes when isError is absent.
		assertFalse(loaded.getBooleanExtra("isError", false));
		List<Long> ids = new ArrayList<Long>();
		for(Episode episode : StitcherDatabase.getInstance().getListenLaterEpisodes2(false)) {
			ids.add(episode.getId());
		}
		assertEquals(ids.toString(), 2, ids.size());
		assertTrue(ids.toString(), ids.contains(1002L) && ids.contains(5003L));
	}

	@Test
	public void search() throws Exception {
		List<Intent> got = listen("SEARCH_LOADED");
		start("LOAD_SEARCH", new Intent().putExtra("searchPhrase", "news"));
		Intent loaded = await(got, "SEARCH_LOADED");
		assertEquals("news", loaded.getStringExtra("searchPhrase"));
		// The default is -1, so startIndex must be present and equal to 0.
		assertEquals(0, loaded.getIntExtra("startIndex", -1));
		long searchId = loaded.getLongExtra("searchId", 0L);
		// The search is stored under the id that the broadcast carries, and its phrase and feeds
		// are read back through that id.
		assertEquals("news", StitcherDatabase.getInstance().getSearch(searchId).getPhrase());
		// "Morning Brief" and "City Radio Live" mention news
		List<Long> ids = new ArrayList<Long>();
		for(Feed feed : StitcherDatabase.getInstance().getSearchFeeds(searchId)) {
			ids.add(feed.getId());
		}
		assertEquals(ids.toString(), 2, ids.size());
		assertTrue(ids.toString(), ids.contains(1L) && ids.contains(9L));
	}

	@Test
	public void recommendations() throws Exception {
		List<Intent> got = receiver("ShowInfoReceiver");
		start("LOAD_RECO_LIST", new Intent().putExtra("feedId", 3L));
		Intent loaded = await(got, "RECO_LIST_LOADED");
		assertEquals(3L, loaded.getLongExtra("feedId", 0L));
		// shows the user does not follow; of the same genre (comedy) first
		List<Feed> recos = StitcherDatabase.getInstance().getChildFeeds(3L, false, false);
		// Two recommendations are stored as child feeds of show 3, and show 4 comes first.
		assertEquals(2, recos.size());
		assertEquals(4L, recos.get(0).getId());
	}

	@Test
	public void startupChecksAndSettings() throws Exception {
		List<Intent> got = listen("USER_DATA_LOADED");
		start("LOAD_USER", null);
		Intent loaded = await(got, "USER_DATA_LOADED");
		// The default is true, so force_registration must be present and false.
		assertFalse(loaded.getBooleanExtra("force_registration", true));
		assertEquals(1, loaded.getIntExtra("inviteFlowID", -1));
		// the user
		assertEquals("listener@example.com", UserSessionPrefs.getInstance().getUserEmail());
		assertEquals(12, UserSessionPrefs.getInstance().getEpisodeCount());
		// the startup checks
		assertEquals(11L, StitcherDatabase.getInstance().getSlidForSid(23L));
		assertEquals(1L, StitcherDatabase.getInstance().getSlidForSid(24L));
		assertEquals(300, AdManager.getInstance().getAdCartInterval());
		assertEquals("2024-01-15", UserSessionPrefs.getInstance().getListenerSince());
	}

	@Test
	public void anErrorAnswerEndsInAnErrorBroadcastWithTheRetryAction() throws Exception {
		List<Intent> got = receiver("EpisodesLoadedReceiver");
		// the data has no show 999
		start("LOAD_STATION", new Intent().putExtra("stationId", 2L).putExtra("listId", 999L));
		// The error broadcast carries code 3 along with the action and extras of the failed job,
		// so a receiver can start the same load again.
		Intent error = await(got, "GENERIC_ERROR");
		assertTrue(error.getBooleanExtra("isError", false));
		assertEquals(3, error.getIntExtra("com.pelvarel.app.EXTRA_ERROR", 0));
		assertEquals("LOAD_STATION", error.getStringExtra("KEY_RETRY_INTENT_ACTION"));
		assertEquals(999L, error.getBundleExtra("KEY_RETRY_INTENT_EXTRAS").getLong("listId"));
		// Nothing is stored for the list that failed to load.
		assertFalse(StitcherDatabase.getInstance().hasStation(2L, 999L));
	}
}
