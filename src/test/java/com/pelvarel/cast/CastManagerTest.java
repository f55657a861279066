/*
 * Tests handing playback between the local PlaybackService and a cast session, using Robolectric's
 * looper clock as the only time. The setup clears the shared singletons and stores a single
 * ten-minute episode. It plays the episode locally and seeks to 100 s, then the tests start or end
 * a session and read the remote client's position and state. The receiver keeps the latest
 * now-playing broadcast, so that a test can ask for it and read back the local position.
 */
package com.pelvarel.cast;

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

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.app.FreshApp;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.services.PlaybackControl;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.services.PlaybackState;
import com.pelvarel.utils.StitcherDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CastManagerTest
{
	private static final String URL = "http://127.0.0.1/audio/1.mp3";

	private ServiceController<PlaybackService> controller;
	private SessionManager sessions;
	private Intent nowPlaying;
	/**
	 * Only the latest broadcast is kept, and each one overwrites the one before it.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			nowPlaying = intent;
		}
	};

	/** Episode 1 (10 minutes) plays locally from 100 s on; the cast device and its session are new. */
	@Before
	public void playLocally() throws Exception
	{
		FreshApp.resetAll();
		// Clearing these singletons gives each test a new database, a new CastManager and a new
		// cast context with no session.
		setStatic(StitcherDatabase.class, "instance", null);
		setStatic(CastManager.class, "sInstance", null);
		setStatic(CastContext.class, "sharedInstance", null);
		Feed feed = new Feed();
		feed.setId(10);
		// The source lasts 600000 ms (ten minutes), matching the episode's 600 s, and takes 100 ms
		// to prepare.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(600000, 100));
		Episode episode = new Episode(1, "Episode 1", "", URL, null);
		episode.setDuration(600);
		episode.setType(Episode.EpisodeType.EPISODE);
		episode.setFeed(feed);
		feed.addEpisode(episode, true);
		StitcherDatabase.getInstance().saveEpisodes(feed.getEpisodes(), true, false);
		LocalBroadcastManager.getInstance(StitcherApp.getAppContext()).registerReceiver(receiver, new IntentFilter("NOW_PLAYING_INFO_CHANGED"));
		controller = Robolectric.buildService(PlaybackService.class).create();
		CastManager.getInstance();
		sessions = CastContext.getSharedInstance(StitcherApp.getAppContext()).getSessionManager();
		PlaybackControl.play(0);
		// A second of looper time is enough for the 100 ms preparation to finish, so the seek
		// below acts on a playing player.
		run(1000);
		StitcherApp.sendLocalBroadcast(new Intent("SEEK_REQUEST").putExtra("progress", 100));
		run(0);
	}

	@After
	public void stop()
	{
		controller.destroy();
		LocalBroadcastManager.getInstance(StitcherApp.getAppContext()).unregisterReceiver(receiver);
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private static void run(long ms)
	{
		// Advances the main looper's clock by ms and runs everything due by then; with 0 it runs
		// only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private RemoteMediaClient startSession()
	{
		sessions.startSession();
		run(0);
		return sessions.getCurrentCastSession().getRemoteMediaClient();
	}

	@Test
	public void startingASessionMovesThePlayingEpisodeToTheDeviceAtItsPosition()
	{
		RemoteMediaClient device = startSession();

		assertTrue(CastManager.isPlayingRemotely());
		assertEquals(URL, device.getContentUrl());
		// The seek to 100 s shows up as 100000 ms with a tolerance of 1000. Five more seconds then
		// give 105000.
		assertEquals(100000, device.getApproximateStreamPosition(), 1000);
		assertTrue(device.isPlaying());
		assertEquals(1L, CastManager.getInstance().getPlayingEpisodeId());
		run(5000);
		assertEquals(105000, device.getApproximateStreamPosition(), 1000);
	}

	@Test
	public void aSessionWithAnotherDeviceGivesThePlayerThatDevicesClient() throws Exception
	{
		startSession();
		// With the shared context cleared, the next getSharedInstance builds a new one, whose
		// session stands for another device.
		setStatic(CastContext.class, "sharedInstance", null);
		SessionManager other = CastContext.getSharedInstance(StitcherApp.getAppContext()).getSessionManager();
		other.startSession();

		assertTrue(CastManager.getInstance().getCastPlayer2().isSameClient(other.getCurrentCastSession().getRemoteMediaClient()));
	}

	@Test
	public void endingTheSessionBringsPlaybackBackWhereTheDeviceWas()
	{
		RemoteMediaClient device = startSession();
		run(5000);

		// The device is 5 s past 100 s when the session ends, and the second of looper time lets
		// local playback start again.
		sessions.endCurrentSession(true);
		run(1000);

		assertFalse(CastManager.isPlayingRemotely());
		assertFalse(device.isPlaying());
		assertEquals(PlaybackState.PLAYING, PlaybackService.getState());
		assertEquals(1L, PlaybackService.getCurrentEpisodeId());
		StitcherApp.sendLocalBroadcast(new Intent("GET_NOW_PLAYING_INFO"));
		run(0);
		// The local player resumes where the device was: 100 + 5 = 105 s, within 1 s.
		assertEquals(105, nowPlaying.getIntExtra("offset", -1), 1);
	}
}
