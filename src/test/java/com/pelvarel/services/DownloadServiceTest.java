/*
 * Tests the offline saving of DownloadService. Listen-later episodes are queued, a
 * DOWNLOAD_EPISODES command downloads each of them from a local ApiServer, and DOWNLOAD_PROGRESS
 * and DOWNLOAD_COMPLETE local broadcasts report the work. start resets the singletons by
 * reflection, opens the API server and a socket that accepts connections but never replies,
 * registers a collector for both broadcasts and creates the service. stop destroys the service and
 * closes both servers. listenLater builds the queue, waitFor polls the collected broadcasts, and
 * savedOnDisk checks both the file and the database flag.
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.DeviceStatusMonitor;
import android.support.v7.UserSessionPrefs;
import android.telephony.TelephonyManager;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.utils.StitcherDatabase;
import com.pelvarel.utils.TextFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest
{
	private ApiServer server;
	/**
	 * Bound on loopback with a backlog of 1 and port 0, so a client can connect and then blocks
	 * reading an answer that never comes.
	 */
	private ServerSocket silent;
	private StitcherDatabase db;
	private DownloadService service;
	/**
	 * Never cleared within a test, so waitFor can match a broadcast that arrived before it was
	 * called.
	 */
	private final List<Intent> received = new ArrayList<Intent>();

	@Before
	public void start() throws Exception
	{
		setStatic(StitcherApp.class, "instance", RuntimeEnvironment.getApplication());
		setStatic(DeviceStatusMonitor.class, "sInstance", null);
		setStatic(UserSessionPrefs.class, "instance", null);
		setStatic(StitcherDatabase.class, "instance", null);
		server = ApiServer.start(0);
		// a host that takes the connection and never answers
		silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		db = StitcherDatabase.getInstance();
		IntentFilter filter = new IntentFilter("DOWNLOAD_PROGRESS");
		filter.addAction("DOWNLOAD_COMPLETE");
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
			}
		}, filter);
		// The service is only created here; each test calls onStartCommand on it directly with its
		// own start id.
		service = Robolectric.buildService(DownloadService.class).create().get();
	}

	@After
	public void stop() throws Exception
	{
		service.onDestroy();
		server.stop();
		silent.close();
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Puts the episodes in listen later, whose list is saved for offline, and returns them. */
	private List<Episode> listenLater(String... urls)
	{
		// One show, id 30, holds every episode; the episodes get ids 51, 52 and so on in argument
		// order, and the published strings keep their two-digit day only for up to nine urls.
		Feed show = new Feed();
		show.setId(30);
		show.setName("Show 30");
		for (int i = 0; i < urls.length; i++)
		{
			Episode episode = new Episode(51 + i, "Episode " + (51 + i), "", urls[i], null);
			episode.setPublished("2020-01-0" + (i + 1));
			episode.setType(Episode.EpisodeType.EPISODE);
			episode.setFeed(show);
			show.addEpisode(episode, true);
		}
		// The show and its episodes are stored before the listen-later mappings are added, and
		// assertTrue stops the test if any mapping is refused.
		db.updateFeeds(Collections.singletonList(show));
		for (Episode episode : show.getEpisodes())
			assertTrue(db.addListenLaterMapping(episode));
		// Station 13, the one the commands name, is marked as saved for offline, which makes the
		// listen-later list the download queue.
		db.updateOfflineStationIds(13L, 0L, true);
		return show.getEpisodes();
	}

	private String audio(long id)
	{
		// For example, id 51 gives /audio/51.mp3 on the API server's port.
		return "http://127.0.0.1:" + server.port() + "/audio/" + id + ".mp3";
	}

	private Intent waitFor(String action, String key, long value) throws Exception
	{
		// The loop polls for 30 seconds, sleeping 20 ms each round in its update clause. With key
		// null, any intent with the action matches; otherwise the long extra must equal value, and
		// -1 is the default for an intent that lacks the key. The loop scans a copy of the list,
		// because the receiver may append to it while it runs.
		for (long end = System.currentTimeMillis() + 30000L; System.currentTimeMillis() < end; Thread.sleep(20L))
		{
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent : new ArrayList<Intent>(received))
				if (action.equals(intent.getAction()) && (key == null || intent.getLongExtra(key, -1L) == value))
					return intent;
		}
		throw new AssertionError("no " + action);
	}

	private boolean savedOnDisk(Episode episode)
	{
		File file = new File(DeviceStatusMonitor.getInstance().ensureStorageDirectory(), TextFormatter.getEpisodeFileName(episode));
		// A missing or empty file gives a length of 0, so an episode counts as saved only if it
		// has bytes on disk and is flagged as downloaded in the playlist.
		return file.length() > 0 && db.getPlaylistItem(episode.getId()).isDownloaded();
	}

	@Test
	public void savingForOfflineDownloadsEachQueuedEpisodeAndMarksItDownloaded() throws Exception
	{
		List<Episode> episodes = listenLater(audio(51), audio(52), audio(53));
		DeviceStatusMonitor.getInstance().setDownloadingOnline(true);

		service.onStartCommand(new Intent("DOWNLOAD_EPISODES").putExtra("stationId", 13L), 0, 1);
		Intent done = waitFor("DOWNLOAD_COMPLETE", null, 0);

		// The count reports all three queued episodes, and each one must have been saved.
		assertEquals(3, done.getIntExtra("count", -1));
		for (Episode episode : episodes)
			assertTrue(savedOnDisk(episode));
	}

	@Test
	public void on4GWithWifiOnlyOffSavingForOfflineDownloads() throws Exception
	{
		List<Episode> episodes = listenLater(audio(51));
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Mobile LTE is set both as the active network and as the telephony type;
		// scheduleNetworkUpdate, followed by 3 seconds of idling, lets the monitor pick up this
		// state, and isOnWifi confirms it.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		UserSessionPrefs.getInstance().setWifiOnly(false);
		DeviceStatusMonitor.getInstance().scheduleNetworkUpdate();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(DeviceStatusMonitor.getInstance().isOnWifi());

		service.onStartCommand(new Intent("DOWNLOAD_EPISODES").putExtra("stationId", 13L), 0, 1);

		// The episode downloads over mobile data because wifi-only was switched off.
		assertEquals(1, waitFor("DOWNLOAD_COMPLETE", null, 0).getIntExtra("count", -1));
		assertTrue(savedOnDisk(episodes.get(0)));
	}

	@Test
	public void cancellingStopsTheRest() throws Exception
	{
		listenLater(audio(51), "http://127.0.0.1:" + silent.getLocalPort() + "/audio/52.mp3", audio(53));
		// the list's order is the download order; the silent episode 52 is in the middle
		List<Episode> episodes = db.getListenLaterEpisodes2(false);
		DeviceStatusMonitor.getInstance().setDownloadingOnline(true);

		service.onStartCommand(new Intent("DOWNLOAD_EPISODES"), 0, 1);
		// Progress for 52 means the download is now blocked on the silent socket, with 51 finished
		// and 53 not yet started, so the cancel lands in the middle of the queue.
		waitFor("DOWNLOAD_PROGRESS", "episodeId", 52L);
		long cancelled = System.currentTimeMillis();
		// Start id 2 is the second command sent to the same service.
		service.onStartCommand(new Intent("CANCEL_DOWNLOAD"), 0, 2);
		Intent done = waitFor("DOWNLOAD_COMPLETE", null, 0);

		assertTrue(done.getBooleanExtra("cancelled", false));
		// Completion must come within 5 seconds of the cancel, so it cannot depend on the silent
		// read ever ending.
		assertTrue(System.currentTimeMillis() - cancelled < 5000L);
		assertEquals(52L, episodes.get(1).getId());
		assertTrue(savedOnDisk(episodes.get(0)));
		assertFalse(savedOnDisk(episodes.get(1)));
		assertFalse(savedOnDisk(episodes.get(2)));
	}
}
