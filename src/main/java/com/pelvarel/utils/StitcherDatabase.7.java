package com.pelvarel.utils;

import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v7.cr;
import android.text.TextUtils;
import android.util.Pair;

import com.pelvarel.api.classes.ApiConstants;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.api.classes.Station;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class StitcherDatabase
{
	private static final String TAG = StitcherDatabase.class.getSimpleName();

	private static DatabaseHelper dbHelper = null;
	private static cr storage = null;
	private static SharedPreferences prefs = null;
	private static SharedPreferences offlinePrefs = null;

	private static StitcherDatabase instance = null;

	private static String offlineStationIdsKey = "offline_station_ids_0";
	private static String offlineArchiveKey = "offline_archive_0";

	/**
	 * Key/value table without a rowid; Key is the primary key, so each key holds one value.
	 */
	public static final TableBuilder stitcherDataTable = new TableBuilder("StitcherData").withRowId(false).column("Key", "string").column("Value", "string").primaryKey(new String[]
	{
		"Key"
	}).build();

	public static final TableBuilder favoriteStationsTable = new TableBuilder("favorite_stations").columnsOf(StitcherDatabase.stationsTable).column("unheard", "integer").column("editable", "integer").column("deleteable", "integer").column("position", "integer default -1").primaryKey(new String[]
	{
		"station_lid"
	}).build();

	/**
	 * Position is part of the key, so one thumbnail may be stored at several positions of the same
	 * station.
	 */
	public static final TableBuilder favoriteThumbnailsTable = new TableBuilder("favorite_thumbnails").column("station_lid", "integer not null").column("thumbnail", "string not null").column("position", "integer default -1").primaryKey(new String[]
	{
		"station_lid", "thumbnail", "position"
	}).build();

	public static final TableBuilder bannedFeedMapTable = new TableBuilder("banned_feed_map").column("feed_id", "integer").column("feed_name", "integer").primaryKey(new String[]
	{
		"feed_id"
	}).build();

	public static final TableBuilder episodeFeedMapTable = new TableBuilder("episode_feed_map").column("feed_id", "integer").column("episode_id", "integer").primaryKey(new String[]{"feed_id", "episode_id"}).build();

	/**
	 * Keyed by episode and news item together, so one episode id can have one row per
	 * news_item_id.
	 */
	public static final TableBuilder fpEpisodesTable = new TableBuilder("fp_episodes").columnsOf(StitcherDatabase.episodesTable).primaryKey(new String[] { "episode_id", "news_item_id" }).build();

	public static final TableBuilder fpEpisodeFeedMapTable = new TableBuilder("fp_episode_feed_map").column("episode_id", "integer").column("news_item_id", "integer default 0").column("feed_id", "integer").column("type_id", "integer").column("type", "string").column("reason", "string").column("position", "integer default -1").primaryKey(new String[] { "episode_id", "news_item_id" }).build();

	public static final TableBuilder playlistTable = new TableBuilder("playlist").column("_id", "integer").columnsOf(StitcherDatabase.episodesTable).column("feed_id_real", "integer").column("feed_name", "string").column("liveUrl", "string").column("favorite", "integer").column("skippable", "integer").primaryKey(new String[]{"_id autoincrement"}).build();

	public static final TableBuilder seasonsTable = new TableBuilder("seasons").column("_id", "integer").column("feed_id", "integer").column("season_number", "integer").column("name", "string").column("description", "string").column("published", "string").primaryKey(new String[]
	{
		"_id"
	}).build();

	/**
	 * A null or invalid station is ignored. The station, its feeds and the station-feed links are
	 * written in one transaction, so a failure leaves none of them saved.
	 */
	public void saveSection(Station station)
	{
		if (station != null && station.isValid())
		{
			long now = System.currentTimeMillis();

			File dir = storage.K();
			SQLiteDatabase db = dbHelper.getWritable();

			try
			{
				db.beginTransaction();

				try
				{
					insertStation(station, db);

					// Save each feed of the station.
					for (Feed feed : station.getFeeds())
					{
						saveFeed(feed, true, true, db, dir);
						getOrSaveFeed(feed, db, dir);
					}

					saveStationFeeds(station, db);

					db.setTransactionSuccessful();
				} finally
				{
					db.endTransaction();
				}
			} finally
			{
				dbHelper.release();
			}
		}
	}

	/**
	 * A null episode yields false. Only fp_episode_feed_map is counted here, not the playlist
	 * table.
	 */
	public boolean isInPlaylist(Episode episode)
	{
		SQLiteDatabase db = dbHelper.getReadable();

		try
		{
			if (episode != null)
			{
				long count = DatabaseUtils.queryNumEntries(db, fpEpisodeFeedMapTable.name, "episode_id = " + episode.getId());

				if (count > 0)
				{
					return true;
				}
			}

			return false;
		} finally
		{
			dbHelper.release();
		}
	}

	/**
	 * Any failure, including a null list or a null element, is logged and rolls back every delete
	 * made so far, returning false. An empty list commits nothing and returns true.
	 */
	public boolean unbanFeeds(List<Long> feedIds)
	{
		SQLiteDatabase db = dbHelper.getWritable();

		try
		{
			db.beginTransaction();
			try
			{
				for (long feedId : feedIds)
				{
					db.delete(bannedFeedMapTable.name, "feed_id = " + feedId, null);
				}

				db.setTransactionSuccessful();
			}
			catch (Exception e)
			{
				StitcherLogger.e(TAG, e);
				return false;
			}
			finally
			{
				db.endTransaction();
			}

			return true;
		}
		finally
		{
			dbHelper.release();
		}
	}

	/**
	 * A missing key reads as an empty set, so the count is 0.
	 */
	public int getOfflineStationCount()
	{
		return offlinePrefs.getStringSet(offlineStationIdsKey, Collections.emptySet()).size();
	}

	/**
	 * Replaces the playlist with up to 1000 rows in position order. A negative start becomes
	 * OFFSET 0; start 1000 reads rows 1000 to 1999.
	 */
	public int loadFpEpisodes(int startPosition)
	{
		String sql = "SELECT " +
				qualifiedColumn(fpEpisodesTable, "*") +
				", " +
				qualifiedColumn(fpEpisodeFeedMapTable, "position") +
				", feed_table_id AS " +
				"feed_id" +
				", feed_table_real_id AS " +
				"feed_id_real" +
				", feed_table_favorite AS " +
				"favorite" +
				", feed_table_skippable AS " +
				"skippable" +
				", " +
				"feed_name" +
				" FROM " +
				fpEpisodesTable +
				" INNER JOIN " +
				fpEpisodeFeedMapTable +
				" ON " +
				joinColumns(fpEpisodesTable, "episode_id", fpEpisodeFeedMapTable, "episode_id") +
				" AND " +
				joinColumns(fpEpisodesTable, "news_item_id", fpEpisodeFeedMapTable, "news_item_id") +
				" INNER JOIN (SELECT " +
				aliasedColumn(feedsTable, "_id", "feed_table_id") +
				", " +
				aliasedColumn(feedsTable, "feed_id_real", "feed_table_real_id") +
				", " +
				aliasedColumn(feedsTable, "favorite", "feed_table_favorite") +
				", " +
				aliasedColumn(feedsTable, "skippable", "feed_table_skippable") + ", "
				+ aliasedColumn(feedsTable, "name", "feed_name") +
				" FROM " +
				feedsTable +
				") ON " +
				qualifiedColumn(fpEpisodeFeedMapTable, "feed_id") +
				" = feed_table_id" +
				" ORDER BY " +
				qualifiedColumn(fpEpisodeFeedMapTable, "position") +
				" LIMIT 1000 OFFSET " +
				Math.max(0, startPosition);

		SQLiteDatabase db = dbHelper.getWritable();

		try
		{
			db.beginTransaction();

			try
			{
				// The clear and the inserts share one transaction, so if an insert throws, the old
				// playlist is kept.
				clearPlaylistTable(db);

				FpEpisodeCursor episodes = new FpEpisodeCursor(db.rawQuery(sql, null));

				while (episodes.moveNext())
				{
					insertFpEpisode(episodes.getEpisode(), db);
				}

				episodes.closeCursor();

				db.setTransactionSuccessful();
			} finally
			{
				db.endTransaction();
			}
		} finally
		{
			dbHelper.release();
		}

		// Runs after endTransaction and release, so listeners only see committed rows.
		onPlaylistChanged();

		return 0;
	}

	public long getRefreshTime(long stationId, long refreshStationId)
	{
		// Key example: station 5, refresh station 7 gives "refresh_5.7". Returns 0 when nothing
		// was stored.
		return prefs.getLong("refresh_" + stationId + "." + refreshStationId, 0);
	}

	public Uri getCarouselUri(long carouselId)
	{
		Uri.Builder builder = new Uri.Builder();

		builder.scheme("stitcher");
		builder.authority("carousel");
		builder.appendQueryParameter("cid", String.valueOf(carouselId));

		return builder.build();
	}

	/**
	 * A null feed gives a new empty list. Only rows with news_item_id 0 are read.
	 */
	public List<Episode> getLatestEpisodes(Feed feed)
	{
		if (feed == null)
		{
			return new ArrayList<>();
		}

		String sql = "SELECT * FROM " +
				episodesTable +
				" INNER JOIN " +
				episodeFeedMapTable +
				" ON " +
				joinColumns(episodesTable, "episode_id", episodeFeedMapTable, "episode_id") +
				" WHERE " +
				qualifiedColumn(episodeFeedMapTable, "feed_id") +
				" = " +
				feed.getId() +
				" AND " +
				qualifiedColumn(episodesTable, "news_item_id") +
				" = 0" +
				" ORDER BY " +
				qualifiedColumn(episodesTable, "published_ordering") +
				" DESC LIMIT " +
				String.valueOf(Math.max(1, feed.getEpisodeCount()));

		return queryEpisodes(feed, sql);
	}

	/**
	 * A null or empty list returns early and leaves the current playlist untouched.
	 */
	public void savePlaylist(List<Episode> episodes)
	{
		if (episodes == null || episodes.isEmpty())
		{
			return;
		}

		SQLiteDatabase db = dbHelper.getWritable();

		try
		{
			db.beginTransaction();

			try
			{
				clearPlaylistTable(db);

				for (Episode episode : episodes)
				{
					// 5 is SQLiteDatabase.CONFLICT_REPLACE, so a row with an existing key replaces
					// the old row instead of aborting the transaction.
					db.insertWithOnConflict(StitcherDatabase.playlistTable.name, null, playlistTable.filterValues(episodeToContentValues(episode)), 5);
				}

				db.setTransactionSuccessful();
			} finally
			{
				db.endTransaction();
			}
		} finally
		{
			dbHelper.release();
		}

		onPlaylistChanged();
	}

	/**
	 * The episode must not be null. Returning false leaves the transaction unmarked, so
	 * endTransaction rolls it back.
	 */
	public boolean addListenLaterMapping(Episode episode)
	{
		File dir = storage.K();
		SQLiteDatabase db = dbHelper.getWritable();

		try
		{
			db.beginTransaction();

			try
			{
				long episodeId = episode.getId();
				Feed feed = episode.getFeed();

				if (feed == null)
				{
					feed = loadFeed(episodeId);
				}

				if (feed == null)
				{
					StitcherLogger.d(TAG, "addListenLaterMapping(): no known feed for episode id = " + episodeId + " : name = " + episode.getName());
					return false;
				}
				else
				{
					long listenLaterId = feed.getId();
					long derivedFeedId = Feed.deriveId(listenLaterId, episodeId);

					feed = feed.copy();

					feed.setId(derivedFeedId);
					feed.setRealId(listenLaterId);
					feed.setListenLater(true);
					feed.setEpisodes(Collections.singletonList(episode));

					episode.setFeed(feed);

					saveFeed(feed, false, false, db, dir);

					List<Episode> data = getListenLaterEpisodes(false);

					// Walking backwards keeps the remaining indices valid while removing. This
					// drops any earlier entry for the episode, so it appears only once.
					for (int i = data.size() - 1; i >= 0; i--)
					{
						if (data.get(i).getId() == episodeId)
						{
							data.remove(i);
						}
					}

					// The newest entry goes first. Example: adding B to [A, B, C] gives [B, A, C].
					data.add(0, episode);

					saveListenLaterEpisodes(data, db);

					db.setTransactionSuccessful();
				}
			} finally
			{
				db.endTransaction();
			}
		} finally
		{
			dbHelper.release();
		}

		return true;
	}

	public String getOfflineStationIdsString()
	{
		// Ids are joined in the set's iteration order, which is not defined.
		return TextUtils.join(", ", offlinePrefs.getStringSet(offlineStationIdsKey, Collections.emptySet()));
	}

	public void removeFavoriteStation(long stationid)
	{
		SQLiteDatabase db = dbHelper.getWritable();

		try
		{
			db.delete(StitcherDatabase.favoriteStationsTable.name, "station_lid = " + stationid, null);
		} finally
		{
			dbHelper.release();
		}
	}

	/**
	 * commit() writes synchronously on the calling thread. Key example: sid 9 gives
	 * "slid_for_sid_9".
	 */
	public void setStationIdForSid(long sid, long stationLid)
	{
		prefs.edit().putLong("slid_for_sid_" + sid, stationLid).commit();
	}

	public void clearRetries(Episode episode)
	{
		if (episode != null)
		{
			setEpisodeRetryCount(episode, 0);
		}
	}

	public void loadSeasons(Feed feed)
	{
		if (feed == null)
		{
			return;
		}

		String sql = "SELECT * FROM " +
				seasonsTable +
				" WHERE " +
				qualifiedColumn(seasonsTable, "feed_id") +
				" = " +
				feed.getId() +
				" ORDER BY " +
				qualifiedColumn(seasonsTable, "season_number") +
				" ASC";

		// The old seasons are cleared before the query runs, so a failed read leaves the feed with
		// no seasons.
		feed.getSeasons().clear();

		SQLiteDatabase db = dbHelper.getReadable();

		try
		{
			SeasonCursor cursor = new SeasonCursor(db.rawQuery(sql, null));

			while (cursor.moveNext())
			{
				feed.addSeason(cursor.getSeason());
			}

			cursor.closeCursor();
		} finally
		{
			dbHelper.release();
		}
	}

	public void saveFeeds(List<Feed> feeds)
	{
		File dir = storage.K();
		SQLiteDatabase db = dbHelper.getWritable();

		try
		{
			db.beginTransaction();

			try
			{
				for (Feed feed : feeds)
				{
					saveFeed(feed, true, false, db, dir);
					insertBannedFeed(feed, db);
				}

				db.setTransactionSuccessful();
			} finally
			{
				db.endTransaction();
			}
		} finally
		{
			dbHelper.release();
		}
	}

	public int removeFromPlaylist(long idToRemove)
	{
		SQLiteDatabase db = dbHelper.getWritable();

		try
		{
			// The feed is looked up before the transaction; an unknown id returns early and leaves
			// the playlist unchanged.
			Feed feed = findFeed(idToRemove, db);

			if (feed == null)
			{
				return -1;
			}

			db.beginTransaction();

			try
			{
				clearPlaylistTable(db);

				addFeedToPlaylist(feed, db);

				db.setTransactionSuccessful();
			} finally
			{
				db.endTransaction();
			}
		} finally
		{
			dbHelper.release();
		}

		onPlaylistChanged();

		return -1;
	}

	public EpisodeSort.ListMode getSortOrder(long feedId, long stationId)
	{
		// Only these feed ids keep a stored sort order.
		if (feedId == 1L || feedId == 13L || feedId == 101L || feedId == 0L)
		{
			try
			{
				// Key example: feed 13, station 42 gives "sort_key_13.42". A stored name that is
				// not a ListMode makes valueOf throw; that is logged and DEFAULT is returned.
				String value = prefs.getString("sort_key_" + feedId + '.' + stationId, EpisodeSort.ListMode.DEFAULT.name());
				return EpisodeSort.ListMode.valueOf(value);
			}
			catch (Exception e)
			{
				StitcherLogger.e(TAG, e);
			}
		}

		return EpisodeSort.ListMode.DEFAULT;
	}

	public List<Pair<Long, Long>> getStationIdPairs()
	{
		Set<String> values = offlinePrefs.getStringSet(offlineStationIdsKey, Collections.emptySet());

		List<Pair<Long, Long>> pairs = new ArrayList<>(values.size());

		for (String value : values)
		{
			pairs.add(TextFormatter.parseIdPair(value));
		}

		return pairs;
	}

	public void incrementRetryCount(Episode episode)
	{
		if (episode == null)
		{
			return;
		}

		SQLiteDatabase db = dbHelper.getReadable();

		try
		{
			// isInPlaylist gets and releases the helper on its own, nested inside this method's
			// get/release pair.
			TableBuilder table = isInPlaylist(episode) ? fpEpisodesTable : episodesTable;

			String sql = "SELECT retry FROM " +
					table +
					" WHERE " +
					"episode_id" +
					" = " +
					episode.getId() +
					" LIMIT 1";

			// longForQuery throws when no row matches. The catch below then skips the update, so
			// the count is not created. Example: a stored retry of 2 is written back as 3.
			int retries = (int) DatabaseUtils.longForQuery(db, sql, null);

			setEpisodeRetryCount(episode, retries + 1);
		} catch (Exception e)
		{
			StitcherLogger.e(TAG, e);
		} finally
		{
			dbHelper.release();
		}
	}

	public void updateFeed(Feed feed)
	{
		if (feed == null)
		{
			return;
		}

		Feed feed2 = getFeed(feed.getLocalId());

		if (feed2 == null)
		{
			return;
		}

		// An empty incoming name keeps the stored name.
		if (!TextUtils.isEmpty(feed.getName()))
		{
			feed2.setName(feed.getName());
		}

		// Stored episodes are added before the incoming ones. Both reads happen before the write
		// lock is taken.
		feed2.addEpisodes(getLatestEpisodes(feed2));
		feed2.addEpisodes(feed.getEpisodes());

		File dir = storage.K();
		SQLiteDatabase db = dbHelper.getWritable();

		try
		{
			db.beginTransaction();

			try
			{
				saveFeed(feed2, true, false, db, dir);

				db.setTransactionSuccessful();
			} finally
			{
				db.endTransaction();
			}
		} finally
		{
			dbHelper.release();
		}
	}

	public void updateFeeds(List<Feed> feeds)
	{
		if (feeds == null || feeds.isEmpty())
		{
			return;
		}

		File dir = storage.K();
		SQLiteDatabase db = dbHelper.getWritable();

		try
		{
			db.beginTransaction();

			try
			{
				for (Feed feed : feeds)
				{
					saveFeed(feed, true, false, db, dir);
					updateFeedSummary(feed, db, dir);
				}

				db.setTransactionSuccessful();
			} finally
			{
				db.endTransaction();
			}
		} finally
		{
			dbHelper.release();
		}
	}

	public int setListenLaterPlaylist(long listenLaterId)
	{
		// The list is read before the write lock. Episodes with no feed found are logged and
		// skipped, so the playlist can hold fewer items than data.
		List<Episode> data = getListenLaterEpisodes(true);

		File dir = storage.K();
		SQLiteDatabase db = dbHelper.getWritable();

		try
		{
			db.beginTransaction();

			try
			{
				clearPlaylistTable(db);

				for (Episode episode : data)
				{
					Feed feed = findFeedForEpisode(episode.getId(), false, true);

					if (feed != null)
					{
						feed = getOrSaveFeed(feed, db, dir);
						addPlaylistItems(Collections.singletonList(episode), feed, db);
					}
					else
					{
						StitcherLogger.d(TAG, "setListenLaterPlaylist(): ERROR constructing Listen Later playlist, LISTEN LATER feed NOT FOUND in local database");
					}
				}

				db.setTransactionSuccessful();
			} finally
			{
				db.endTransaction();
			}
		} finally
		{
			dbHelper.release();
		}

		onPlaylistChanged();

		// The index is taken from data, not from the rows written to the playlist.
		return Episode.indexOfId(Long.valueOf(listenLaterId), data);
	}

	public void addBookmarkAsync(Episode episode)
	{
		if (episode == null)
		{
			return;
		}

		// The message is built only while debugCache is on, so no string is built otherwise.
		String debugMessage = ApiConstants.debugCache ? "addBookmarkAsync(): offset = " + episode.getOffset() + " : episode = " + episode : null;
		// The bookmark is queued on the helper rather than written on this thread.
		dbHelper.enqueue(new BookmarkTask(debugMessage, episode));
	}

	public void saveFeedIfNew(Feed feed)
	{
		// Feeds already saved are skipped.
		if (feed == null || feed.isSaved())
		{
			return;
		}

		File dir = storage.K();
		SQLiteDatabase db = dbHelper.getWritable();

		try
		{
			db.beginTransaction();

			try
			{
				saveFeedEpisodes(feed, feed.getEpisodes(), db, dir);

				db.setTransactionSuccessful();
			} finally
			{
				db.endTransaction();
			}
		} finally
		{
			dbHelper.release();
		}
	}
}
