/*
 * Drives PlaybackService through local broadcast actions under Robolectric and checks its state,
 * its current episode, its position and the now-playing broadcast it sends. Before each test,
 * start() points the app singletons at a fresh application and saves one feed of three episodes,
 * each with media info registered for its URL. It then registers a receiver that keeps the newest
 * NOW_PLAYING_INFO_CHANGED intent, creates the service and plays playlist index 0. Time moves only
 * when run advances the main looper's clock, so every position, end-of-episode or timer check
 * comes after a run call.
 */
package com.pelvarel.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.DeviceStatusMonitor;
import android.support.v7.UserSessionPrefs;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.utils.StitcherDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackServiceTest.SpeedShadow.class)
public class PlaybackServiceTest
{
	/** The stock MediaPlayer shadow, which does not keep the playback speed. */
	@Implements(MediaPlayer.class)
	public static class SpeedShadow extends ShadowMediaPlayer
	{
		/**
		 * Static so a test can read it without reaching the shadow instance; nothing here resets
		 * it, so the last speed set can carry over into later tests.
		 */
		static float speed;

		@Implementation
		protected void setPlaybackParams(PlaybackParams params)
		{
			// The super method is not called, so of the params only the speed is kept.
			speed = params.getSpeed();
		}
	}

	private ServiceController<PlaybackService> controller;
	private Intent nowPlaying;
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			nowPlaying = intent;
		}
	};

	@Before
	public void start() throws Exception
	{
		// each test has its own app and data folder; the singletons are pointed at them
		setStatic(StitcherApp.class, "instance", RuntimeEnvironment.getApplication());
		setStatic(StitcherDatabase.class, "instance", null);
		setStatic(UserSessionPrefs.class, "instance", null);
		setStatic(DeviceStatusMonitor.class, "sInstance", null);
		Feed feed = new Feed();
		feed.setId(10);
		feed.setName("Show 10");
		for (long id = 1; id <= 3; id++)
		{
			String url = "http://127.0.0.1/audio/" + id + ".mp3";
			// The shadow player needs media info for each data source it opens. The first test
			// reads the 600000 ms duration back as 600 seconds, and the 100 ms preparation delay
			// fits well inside the one-second run after play.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 100));
			Episode episode = new Episode(id, "Episode " + id, "", url, null);
			episode.setPublished("2020-01-0" + id);
			episode.setType(Episode.EpisodeType.EPISODE);
			episode.setFeed(feed);
			feed.addEpisode(episode, true);
		}
		// Saved before the service exists, so the playlist that PlaybackControl.play(0) starts
		// from holds these episodes; the first test expects episode 1 at index 0.
		StitcherDatabase.getInstance().saveEpisodes(feed.getEpisodes(), true, false);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, new IntentFilter("NOW_PLAYING_INFO_CHANGED"));
		controller = Robolectric.buildService(PlaybackService.class).create();
		PlaybackControl.play(0);
		// One second covers the 100 ms preparation, so every test begins with episode 1 already
		// playing.
		run(1000);
	}

	@After
	public void stop()
	{
		controller.destroy();
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
	}

	/**
	 * getDeclaredField sees only fields that the given class declares itself, so a misspelt or
	 * inherited name fails setup with NoSuchFieldException.
	 */
	private static void setStatic(Class<?> type, String name, Object value) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private static void run(long ms)
	{
		// idleFor moves the main looper's clock forward by ms and runs every task that falls due
		// by then; it is the only way time passes in these tests.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void send(String action)
	{
		StitcherApp.sendLocalBroadcast(new Intent(action));
		// run(0) leaves the clock where it is but runs what the broadcast queued on the main
		// looper, so the service has handled the action before send returns.
		run(0);
	}

	private int offset()
	{
		send("GET_NOW_PLAYING_INFO");
		// The offset extra is in whole seconds, so 3000 ms of play reads as 3; -1 means the reply
		// carried none.
		return nowPlaying.getIntExtra("offset", -1);
	}

	@Test
	public void aPlayRequestPlaysAndNowPlayingSaysSo()
	{
		assertEquals(PlaybackState.PLAYING, PlaybackService.getState());
		assertEquals(1L, PlaybackService.getCurrentEpisodeId());
		assertNotNull(nowPlaying);
		assertEquals("Episode 1", nowPlaying.getStringExtra("title"));
		assertEquals(0, nowPlaying.getIntExtra("playlistIndex", -1));
		assertEquals(600, nowPlaying.getIntExtra("duration", 0));
	}

	@Test
	public void pauseAndResume()
	{
		send("PLAY_PAUSE_TOGGLE");
		assertEquals(PlaybackState.STOPPED, PlaybackService.getState());
		run(5000);
		// Less than a second had played before the pause, which reads as 0, and the five paused
		// seconds add nothing.
		assertEquals(0, offset());
		send("PLAY_PAUSE_TOGGLE");
		assertEquals(PlaybackState.PLAYING, PlaybackService.getState());
		run(3000);
		// Under one second before the pause plus three seconds after the resume gives 3 whole
		// seconds.
		assertEquals(3, offset());
	}

	@Test
	public void skipAndTheEndMoveToTheNextInThePlaylist()
	{
		send("SKIP");
		run(1000);
		assertEquals(2L, PlaybackService.getCurrentEpisodeId());
		run(600000);
		assertEquals(3L, PlaybackService.getCurrentEpisodeId());
		assertEquals(PlaybackState.PLAYING, PlaybackService.getState());
	}

	@Test
	public void seekAndThirtySecondJumpsMoveThePosition()
	{
		// A progress of 100 puts the position at 100 seconds; then 100 + 30 gives 130, and 130 -
		// 30 - 30 gives 70.
		StitcherApp.sendLocalBroadcast(new Intent("SEEK_REQUEST").putExtra("progress", 100));
		run(0);
		assertEquals(100, offset());
		send("THIRTY_FORWARD");
		assertEquals(130, offset());
		send("THIRTY_BACK");
		send("THIRTY_BACK");
		assertEquals(70, offset());
	}

	@Test
	public void theSpeedCycles()
	{
		// The preference moves first, and the action only makes the service apply it; from fresh
		// preferences the first cycle gives 1.25 and the second gives 1.5.
		UserSessionPrefs.getInstance().cyclePlaybackSpeed();
		send("ACTION_SPEED_CHANGE");
		assertEquals(1.25f, SpeedShadow.speed, 0f);
		UserSessionPrefs.getInstance().cyclePlaybackSpeed();
		send("ACTION_SPEED_CHANGE");
		assertEquals(1.5f, SpeedShadow.speed, 0f);
	}

	@Test
	public void theSleepTimerPausesWhenItEndsAndCanEndWithTheEpisode()
	{
		UserSessionPrefs.getInstance().setSleepTimerPreference(60000);
		send("SLEEP_TIMER_CHANGED");
		run(59000);
		assertEquals(PlaybackState.PLAYING, PlaybackService.getState());
		run(2000);
		assertEquals(PlaybackState.STOPPED, PlaybackService.getState());

		// With end-of-episode set and playback resumed, 600 s outruns episode 1, and playback
		// stops on it instead of moving on to episode 2.
		UserSessionPrefs.getInstance().setSleepTimeEndOfEpisode(true);
		send("PLAY_PAUSE_TOGGLE");
		run(600000);
		assertEquals(PlaybackState.STOPPED, PlaybackService.getState());
		assertEquals(1L, PlaybackService.getCurrentEpisodeId());
	}

	@Test
	public void thePositionIsKeptForTheNextPlay()
	{
		// Together with the second played in start(), just under 41 seconds have played, and SKIP
		// stores this as 40 whole seconds on playlist entry 0.
		run(40000);
		send("SKIP");
		assertEquals(40, StitcherDatabase.getInstance().getPlaylist().get(0).getOffset());
		PlaybackControl.play(0);
		run(1000);
		assertEquals(1L, PlaybackService.getCurrentEpisodeId());
		assertEquals(40, offset());
	}
}
