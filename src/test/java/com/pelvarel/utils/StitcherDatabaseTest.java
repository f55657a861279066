/*
 * Tests StitcherDatabase against a fresh store in each test: freshStore clears the static
 * instance, so getInstance builds one over this test's application. The feed helper builds a show
 * whose episodes point back at it, and ids reduces an episode list to ids so that order can be
 * compared. Each test writes through one group of methods and reads back through another.
 */
package com.pelvarel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.api.classes.SearchQuery;
import com.pelvarel.app.StitcherApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StitcherDatabaseTest
{
	private StitcherDatabase db;

	@Before
	public void freshStore() throws Exception
	{
		// each test has its own app and data folder; the singletons are pointed at them
		setStatic(StitcherApp.class, "instance", RuntimeEnvironment.getApplication());
		setStatic(StitcherDatabase.class, "instance", null);
		db = StitcherDatabase.getInstance();
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private static Feed feed(long id, long... episodeIds)
	{
		Feed feed = new Feed();
		feed.setId(id);
		feed.setName("Show " + id);
		for (long episodeId : episodeIds)
		{
			Episode episode = new Episode(episodeId, "Episode " + episodeId, "", "http://127.0.0.1/" + episodeId + ".mp3", null);
			// Appending the id to a fixed prefix keeps the published string in its pattern only
			// for single-digit ids.
			episode.setPublished("2020-01-0" + episodeId);
			episode.setType(Episode.EpisodeType.EPISODE);
			episode.setFeed(feed);
			feed.addEpisode(episode, true);
		}
		return feed;
	}

	private static List<Long> ids(List<Episode> episodes)
	{
		List<Long> ids = new ArrayList<Long>();
		for (Episode episode : episodes)
			ids.add(episode.getId());
		return ids;
	}

	@Test
	public void frontPageReadsBackInItsOrderNewItemsFirstAndPlaysAsAPlaylist()
	{
		db.saveEpisodes(feed(10, 1, 2, 3).getEpisodes(), true, false);
		assertEquals(Arrays.asList(1L, 2L, 3L), ids(db.getAllEpisodes()));

		// The second save, with other flags, puts the new episode 4 ahead of the others and keeps
		// episode 2 only once, giving 4, 1, 2, 3 and a count of 4.
		db.saveEpisodes(feed(10, 4, 2).getEpisodes(), false, true);
		assertEquals(Arrays.asList(4L, 1L, 2L, 3L), ids(db.getAllEpisodes()));
		assertEquals(4, db.getFrontPageEpisodeCount());

		// Loading the front page fills the playlist in that same order.
		db.loadFpEpisodes(0);
		assertEquals(Arrays.asList(4L, 1L, 2L, 3L), ids(db.getPlaylist()));
	}

	@Test
	public void favouriteSetAndUnset()
	{
		Feed show = feed(20, 1);
		db.updateFeeds(Collections.singletonList(show));

		// A feed with one station counts as a favorite; the empty station list below clears both
		// the flag and its place under station 42.
		db.setFeedStations(show, Collections.singletonList(42L));
		assertTrue(db.getFeed(20).isFavorite());
		assertEquals(1, db.getStationFeeds(1, 42, false).size());

		db.setFeedStations(show, Collections.<Long>emptyList());
		assertFalse(db.getFeed(20).isFavorite());
		assertTrue(db.getStationFeeds(1, 42, false).isEmpty());
	}

	@Test
	public void listenLaterAddedAndRemoved()
	{
		Feed show = feed(30, 5);
		db.updateFeeds(Collections.singletonList(show));
		Episode episode = show.getEpisodes().get(0);

		assertTrue(db.addListenLaterMapping(episode));
		assertTrue(db.isInListenLater(episode));
		assertEquals(Arrays.asList(5L), ids(db.getListenLaterEpisodes2(false)));
		assertEquals(30, db.getListenLaterEpisodes2(false).get(0).getFeed().getFeedIdReal());

		// 5 is the episode's id, and the test expects deleting it as a station to drop the
		// listen-later entry as well.
		db.deleteStation(5);
		assertFalse(db.isInListenLater(episode));
	}

	@Test
	public void playedPositionKeptWhenTheShowIsSavedAgain()
	{
		Feed show = feed(40, 6);
		db.updateFeeds(Collections.singletonList(show));
		Episode episode = show.getEpisodes().get(0);
		episode.setOffset(1234);
		db.updateOffset(episode);

		// A newly built copy of the show is saved over the stored one, and the stored 1234 must
		// survive it.
		db.updateFeeds(Collections.singletonList(feed(40, 6)));
		assertEquals(1234, db.loadEpisodes(show, false, null).get(0).getOffset());
	}

	@Test
	public void aClipPlayedToItsEndIsStoredWithTheClipsLength()
	{
		Feed show = feed(45, 6);
		Episode episode = show.getEpisodes().get(0);
		episode.setDuration(600);
		episode.setStartTime(30);
		episode.setEndTime(90);
		// An offset of 90 equals the end time, so the clip counts as played to its end, and the
		// stored duration is the clip's 90 - 30 = 60, not 600.
		episode.setOffset(90);
		db.updateFeeds(Collections.singletonList(show));

		assertEquals(60, db.loadEpisodes(show, false, null).get(0).getDuration());
	}

	@Test
	public void stationRefreshFallsDueAfterItsInterval() throws Exception
	{
		// A station never refreshed counts as expired. After the update a 60000 ms interval has
		// not passed, 30 ms of sleep outlasts a 10 ms interval, and a reset makes the station
		// expired again.
		assertTrue(db.isStationRefreshExpired(5, 2, 60000));
		db.updateStationRefreshTimestamp(5, 2);
		assertFalse(db.isStationRefreshExpired(5, 2, 60000));
		Thread.sleep(30);
		assertTrue(db.isStationRefreshExpired(5, 2, 10));
		db.resetRefreshTimestamp(5, 2);
		assertTrue(db.isStationRefreshExpired(5, 2, 60000));
	}

	@Test
	public void bannedShowIsListedAndOutlivesCleanupUntilUnbanned()
	{
		// Feed 50 is listed under 7, its episode's id. The test expects cleanupDatabase to keep
		// the feed while it is listed and to delete it once it is unbanned.
		db.saveFeeds(Collections.singletonList(feed(50, 7)));
		assertEquals(50, db.getStationFeeds(7, 0, false).get(0).getId());
		db.cleanupDatabase();
		assertNotNull(db.getFeed(50));

		assertTrue(db.unbanFeeds(Collections.singletonList(50L)));
		assertTrue(db.getStationFeeds(7, 0, false).isEmpty());
		db.cleanupDatabase();
		assertNull(db.getFeed(50));
	}

	@Test
	public void searchIsFoundAgainWhateverItsCaseAndSpacing()
	{
		// The trailing space and the capital letter in "Science " still match "science", and the
		// saved search keeps feed 60.
		SearchQuery saved = db.loadStation("Science ", 1, new ArrayList<Feed>(Arrays.asList(feed(60, 8))));
		SearchQuery found = db.findSearchPhrase("science");
		assertEquals(saved.getId(), found.getId());
		assertEquals(60, db.getSearchFeeds(found.getId()).get(0).getId());
	}
}
