package com.pelvarel.utils;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pelvarel.api.classes.CheckableItem;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.FeedFilter;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.api.classes.Genre;
import com.pelvarel.api.classes.JsonClassIterable;
import com.pelvarel.api.classes.SearchQuery;
import com.pelvarel.api.classes.Station;
import com.pelvarel.api.classes.StationGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import org.json.JSONObject;

public class StitcherDatabase {

	private static final String TAG = StitcherDatabase.class.getSimpleName();
	private static DatabaseHelper dbHelper = null;

	public static final TableBuilder stitcherDataTable = new TableBuilder("StitcherData")
		.setAutoId(false)
		.addColumn("Key", "string")
		.addColumn("Value", "string")
		.setPrimaryKey(new String[] {"Key"})
		.build();

	/**
	 * Keyed by station_lid alone, unlike the station maps, which key on station_id and station_lid
	 * together.
	 */
	public static final TableBuilder favoriteStationsTable = new TableBuilder("favorite_stations")
		.extend(stationsTable)
		.addColumn("unheard", "integer")
		.addColumn("editable", "integer")
		.addColumn("deleteable", "integer")
		.addColumn("position", "integer default -1")
		.setPrimaryKey(new String[] {"station_lid"})
		.build();

	public static final TableBuilder stationEpisodeMap = new TableBuilder("station_episode_map")
		.addColumn("station_id", "integer")
		.addColumn("station_lid", "integer")
		.addColumn("feed_id", "integer")
		.addColumn("episode_id", "integer")
		.addColumn("position", "integer default -1")
		.setPrimaryKey(new String[] {"station_id", "station_lid", "feed_id", "episode_id"})
		.build();

	public static final TableBuilder stationFeedMapTable = new TableBuilder("station_feed_map")
		.addColumn("station_id", "integer")
		.addColumn("station_lid", "integer")
		.addColumn("feed_id", "integer")
		.addColumn("position", "integer default -1")
		.setPrimaryKey(new String[] {"station_id", "station_lid", "feed_id"})
		.build();

	public static final TableBuilder recoFeedMapTable = new TableBuilder("reco_feed_map")
		.addColumn("parent_feed_id", "integer")
		.addColumn("feed_id", "integer")
		.addColumn("position", "integer default -1")
		.setPrimaryKey(new String[] {"parent_feed_id", "feed_id"})
		.build();

	/**
	 * One row per episode; saving the same episode again replaces its feed and position.
	 */
	public static final TableBuilder llEpisodeFeedMapTable = new TableBuilder("ll_episode_feed_map")
		.addColumn("episode_id", "integer")
		.addColumn("position", "integer default -1")
		.addColumn("feed_id", "integer")
		.addColumn("feed_name", "string")
		.setPrimaryKey(new String[] {"episode_id"})
		.build();

	public static final TableBuilder fpEpisodeFeedMapTable = new TableBuilder("fp_episode_feed_map")
		.addColumn("episode_id", "integer")
		.addColumn("news_item_id", "integer default 0")
		.addColumn("feed_id", "integer")
		.addColumn("type_id", "integer")
		.addColumn("type", "string")
		.addColumn("reason", "string")
		.addColumn("position", "integer default -1")
		.setPrimaryKey(new String[] {"episode_id", "news_item_id"})
		.build();

	public static final TableBuilder genresTable = new TableBuilder("genres")
		.addColumn("_id", "integer")
		.addColumn("name", "string")
		.addColumn("color", "string")
		.setPrimaryKey(new String[] {"_id" }).build();

	public static final TableBuilder searchMapTable = new TableBuilder("search_map")
		.addColumn("search_id", "integer")
		.addColumn("feed_id", "integer")
		.addColumn("position", "integer default -1")
		.setPrimaryKey(new String[] {"search_id", "feed_id"})
		.build();

	private void saveFavorite(CheckableItem favorite, int position, SQLiteDatabase database)
	{
		ContentValues values = toFavoriteValues(favorite);
		values.put("unheard", favorite.c());
		values.put("editable", favorite.b());
		values.put("deleteable", favorite.a());
		values.put("position", position);

		// A row matching both station_id and station_lid is updated, otherwise a new row is
		// inserted. The caller chooses position.
		CheckableItem station = getFavoriteStation(favorite.h(), favorite.i());
		if (station != null) {
			database.update(favoriteStationsTable.tableName,
				values,
				"station_id = " + favorite.h() + " AND " + "station_lid" + " = " + favorite.i(),
				null);
		} else {
			database.insert(favoriteStationsTable.tableName, null, values);
		}
	}

	private void updateHeard(Feed feed, int heard) {
		SQLiteDatabase database = dbHelper.acquireDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("heard", heard);
			database.update(feedsTable.tableName, values, "_id = " + feed.b(), null);
		} finally {
			dbHelper.release();
		}
	}

	private void saveFeed(Feed feed, boolean clearEpisodes, boolean updateSeasons,
						 SQLiteDatabase database, File fileCacheFolder)
	{
		if (feed == null)
			return;

		refreshFeedFlag(feed, database);

		Episode fakeEpisode = null;
		// When K() is true, an Episode is built from the feed's own fields and attached to it, so
		// the feed can be saved and played like one with episodes. Its description later comes
		// from the feed's k().
		if (feed.K()) {
			feed.c(0);
			fakeEpisode = new Episode(feed.b(), feed.i(), feed.k(), feed.J(), feed.o());
			fakeEpisode.g(feed.q());
			fakeEpisode.c(feed.L());
			fakeEpisode.a(feed);
			feed.a(fakeEpisode, true);
		}

		if (clearEpisodes)
			feed.F();

		if (updateSeasons)
			replaceSeasons(feed, database);

		if (feed.h())
			saveGenre(feed.g(), database);

		ContentValues feedValues = feedToContentValues(feed);
		Feed existingFeed = getFeed(feed.b(), database);
		if (existingFeed != null) {

			// When K() is false, the incoming feed is merged with the stored row. retry keeps the
			// larger of the two counts, cached always comes from the stored row, an empty summary
			// falls back to the stored one, and a larger stored heard value survives only when w()
			// matches.
			if (!feed.K()) {
				int retryCount = Math.max(feed.N(), existingFeed.N());
				feed.f(retryCount);
				feedValues.put("retry", retryCount);

				feed.f(existingFeed.M());
				feedValues.put("cached", feed.M());

				if (TextUtils.isEmpty(feed.j())) {
					feed.b(existingFeed.j());
					feedValues.put("summary", feed.j());
				}

				if (TextUtils.equals(existingFeed.w(), feed.w()) && existingFeed.x() > feed.x()) {
					feedValues.put("heard", existingFeed.x());
				}
			}

			database.update(feedsTable.tableName, feedValues, "_id = " + feed.b(), null);
		} else {
			database.insertWithOnConflict(feedsTable.tableName, null, feedValues,
				SQLiteDatabase.CONFLICT_REPLACE);
		}

		// Runs after the feed row exists, for both the update and the insert path.
		saveEpisodes(feed, database, fileCacheFolder);
	}

	private void saveGenre(Genre genre, SQLiteDatabase database)
	{
		if (genre == null)
			return;

		database.insertWithOnConflict(
			genresTable.tableName,
			null,
			toGenreValues(genre),
			SQLiteDatabase.CONFLICT_REPLACE);
	}

	private void saveSearchFeed(SearchQuery searchQuery, Feed feed, int position,
								SQLiteDatabase database)
	{
		ContentValues values = new ContentValues();
		values.put("search_id", searchQuery.a());
		values.put("feed_id", feed.b());
		values.put("position", position);

		database.insertWithOnConflict(
			searchMapTable.tableName,
			null,
			values,
			SQLiteDatabase.CONFLICT_REPLACE);
	}

	private void saveStation(Station station, SQLiteDatabase database)
	{
		if (station == null || !station.g())
			return;

		// Both maps for this station are cleared first so that feeds no longer in the station do
		// not stay mapped. Only stations where g() is true get here.
		String station_condition = "station_id = " + station.h() + " AND " + "station_lid" + " = " +
			station.i();
		database.delete(stationFeedMapTable.tableName, station_condition, null);
		database.delete(stationEpisodeMap.tableName, station_condition, null);

		List<Feed> stationFeeds = station.u();
		for (int i = 0; i < stationFeeds.size(); i++) {
			Feed feed = stationFeeds.get(i);
			// Only feeds with at least one episode are mapped, and only their first episode.
			// position is the index in u(), so skipped feeds leave gaps.
			if (feed != null && !feed.G().isEmpty()) {
				saveStationFeed(station, feed, i, database);

				ContentValues values = new ContentValues();
				values.put("station_id", station.h());
				values.put("station_lid", station.i());
				values.put("feed_id", feed.b());
				values.put("episode_id", ((Episode) feed.G().get(0)).h());
				values.put("position", i);

				database.insertWithOnConflict(stationEpisodeMap.tableName, null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
			}
		}
	}

	private void saveStationFeeds(Station station, SQLiteDatabase database, File fileCacheFolder) {
		if (station == null)
			return;

		String station_condition =
		 "station_id = " + station.h() + " AND " + "station_lid" + " = " + station.i();
		database.delete(stationFeedMapTable.tableName, station_condition, null);

		// Thumbnails are taken from the first six feeds in list order.
		List<String> favoriteThumbnails = new ArrayList<>(6);
		List<Feed> feeds = station.u();
		for (int i = 0; i < feeds.size(); i++) {
			Feed feed = feeds.get(i);

			if (favoriteThumbnails.size() < 6)
				favoriteThumbnails.add(feed.o());

			feed.a(loadEpisodes(feed, false, (FeedFilter) null));

			saveFeed(feed, true, true, database, fileCacheFolder);

			saveStationFeed(station, feed, i, database);

			if (station.g())
				getOrSaveFeed(feed, database, fileCacheFolder);

			// A station whose h() is 3 takes saveFeedQuick; every other station gets a summary
			// update instead.
			if (station.h() == 3L)
				saveFeedQuick(feed, true, database);
			else
				updateFeedSummary(feed, database, fileCacheFolder);

		}
		insertFavoriteThumbnails(station.i(), favoriteThumbnails, database);
	}

	private void saveStationFeed(Station station, Feed feed, int position, SQLiteDatabase database) {
		insertStationFeedMap(station.h(), station.i(), feed.b(), position, database);
	}

	private void saveListenLater(List<Episode> listenLaterEpisodes, SQLiteDatabase database) {
		// The table is created before the empty check, so it exists even when the list is null or
		// empty.
		llEpisodeFeedMapTable.createTable(database);

		if (listenLaterEpisodes == null || listenLaterEpisodes.isEmpty())
			return;

		for (int i = 0; i < listenLaterEpisodes.size(); i++) {
			Episode episode = listenLaterEpisodes.get(i);
			ContentValues values = new ContentValues();
			values.put("episode_id", episode.h());
			values.put("position", i);

			Feed feed = episode.i();
			if (feed != null) {
				values.put("feed_id", feed.b());
				values.put("feed_name", feed.i());

				database.insertWithOnConflict(
					llEpisodeFeedMapTable.tableName,
					null,
					values,
					SQLiteDatabase.CONFLICT_REPLACE);
			} else {
				// An episode without a feed is logged and not stored. Its index is still used up,
				// so the positions of later rows keep a gap.
				StitcherLogger.d(TAG,
					"Error adding Listen Later episode/feed: " + episode.h());
			}
		}
	}

	private void saveFeedEpisodes(List<Episode> feedEpisodes, Feed feed, SQLiteDatabase database) {
		if (feedEpisodes == null || feedEpisodes.isEmpty() || feed == null)
			return;

		for (Episode episode : feedEpisodes) {
			ContentValues values = episodeToContentValues(episode);
			values.put("feed_id", feed.b());
			values.put("feed_id_real", feed.Q());
			values.put("feed_name", feed.i());
			values.put("favorite", feed.y());
			values.put("skippable", feed.v());
			values.put("liveUrl", feed.J());
			values.put("bitrate", feed.L());
			values.put("description",
				feed.K() ? feed.k() : episode.g());

			insertPlaylistValues(values, database);
		}
	}

	/**
	 * Flattens the tree into rows of (group, station id, station lid, feed, episode), with 0 for
	 * levels that do not apply. Each parent row comes before its children.
	 */
	private void collectItems(List<CarouselCursor2> items, JSONObject node) {
		try {
			switch (node.optString("class")) {
				case "class_feed":
					Feed feed = Feed.class.cast(node.get("class_feed"));
					items.add(new CarouselCursor2(0L, 0L, 0L, feed.b(), 0L));
					for (Episode episode : (List<Episode>) feed.G()) {
						items.add(new CarouselCursor2(0L, 0L, 0L,
							feed.b(), episode.h()));
					}
					break;
				case "class_station":
					Station station = Station.class.cast(node.get("class_station"));
					items.add(new CarouselCursor2(
							0L, station.h(), station.i(), 0L, 0L));
					for (Feed stationFeed : (List<Feed>) station.u()) {
						items.add(new CarouselCursor2(
								0L, station.h(), station.i(),
								stationFeed.b(), 0L));
						for (Episode episode : (List<Episode>) stationFeed.G()) {
							items.add(new CarouselCursor2(
									0L, station.h(), station.i(),
									stationFeed.b(), episode.h()));
						}
					}
					break;
				case "class_carousel":
				// Carousels and pages hold no row themselves. Their child nodes are visited
				// recursively in order.
				case "class_page":
					for (Iterator iterator = new JsonClassIterable(node).iterator(); iterator.hasNext(); )
						collectItems(items, (JSONObject) iterator.next());
					break;
				case "class_station_group":
					StationGroup stationGroup = StationGroup.class.cast(node.get("class_station_group"));
					items.add(new CarouselCursor2(stationGroup.a(), 0L, 0L, 0L, 0L));
					for (Station station1 : (List<Station>) stationGroup.c()) {
						items.add(new CarouselCursor2(
								stationGroup.a(),
								station1.h(), station1.i(),
								0L, 0L));
						for (Feed station1Feed : (List<Feed>) station1.u()) {
							items.add(new CarouselCursor2(
								stationGroup.a(),
								station1.h(), station1.i(),
								station1Feed.b(), 0L));
							for (Episode episode : (List<Episode>) station1Feed.G()) {
								items.add(new CarouselCursor2(
									stationGroup.a(),
									station1.h(), station1.i(),
									station1Feed.b(), episode.h()));
							}
						}
					}
					break;
			}
		} catch (Exception e) {
			StitcherLogger.e(TAG, e);
		}
	}

	private void saveNewsItems(List<Episode> items, boolean createTables, boolean update,
							   SQLiteDatabase database, File fileCacheFolder)
	{
		if (createTables)
			createTables(database);

		if (items == null || items.isEmpty())
			return;

		List<Episode> currentItems = getAllEpisodes();
		int maxPosition = currentItems.size();

		// The key joins h() and H() with a dot, the same pair as the primary key of
		// fp_episode_feed_map. Stored pairs are skipped, but a pair repeated within items is not
		// filtered; the later row replaces the earlier one through CONFLICT_REPLACE.
		HashSet<String> currentItemsSet = new HashSet<>();
		for (Episode currentItem : currentItems)
			currentItemsSet.add(currentItem.h() + "." + currentItem.H());

		List<Episode> newItems = new ArrayList<>();
		for (Episode item : items) {
			if (currentItemsSet.contains(item.h() + "." + item.H()))
				continue;

			newItems.add(item);

			// The feed row is written before the map row that points to it. Episodes of the feed
			// are cleared, and seasons are left untouched.
			saveFeed(item.i(), true, false, database, fileCacheFolder);

			insertFpEpisode(item, database);
		}

		// when updating, existing items are shifted behind the new ones, which then start at 0
		int currentPosition = maxPosition;
		// With update, existing rows shift up by the number of new items and the new items then
		// start at 0. Example: 3 stored and 2 new gives stored positions 2, 3, 4 and new 0, 1.
		// Without update, currentPosition stays at maxPosition and the new items append as 3, 4.
		if (update) {
			ContentValues positionValues = new ContentValues();
			for (int i = currentItems.size() - 1; i >= 0; i--) {
				Episode currentItem = currentItems.get(i);
				currentPosition--;

				positionValues.put("position", currentPosition + newItems.size());
				database.update(fpEpisodeFeedMapTable.tableName, positionValues,
					"episode_id = " + currentItem.h() + " AND " +
							"news_item_id" + " = " + currentItem.H(),
					null);
			}
		}

		for (int i = 0; i < newItems.size(); i++) {
			Episode newItem = newItems.get(i);
			ContentValues values = new ContentValues();
			values.put("news_item_id", newItem.H());
			values.put("episode_id", newItem.h());
			values.put("feed_id", newItem.J());
			values.put("type_id", newItem.ac().ordinal());
			values.put("type", newItem.ad());
			values.put("reason", newItem.ae());
			values.put("position", currentPosition + i);
            database.insertWithOnConflict(fpEpisodeFeedMapTable.tableName, null,
				values, SQLiteDatabase.CONFLICT_REPLACE);
        }
	}

}
