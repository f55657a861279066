package com.pelvarel.utils;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.cr;
import android.support.v7.cu;

import com.pelvarel.api.classes.ApiConstants;
import com.pelvarel.api.classes.CheckableItem;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.api.classes.PostUsage;
import com.pelvarel.api.classes.QueueItem;
import com.pelvarel.api.classes.SearchQuery;
import com.pelvarel.api.classes.Station;
import com.pelvarel.api.classes.StationGroup;
import java.util.ArrayList;
import java.util.List;

/**
 * Static database access shared by all instances. Every method opens the helper and calls
 * release() in a finally block, so each open is paired with a release even when a query throws.
 */
public class StitcherDatabase {

	public static final TableBuilder downloadTable;

	private static DatabaseHelper dbHelper = null;
	private static cu appSettings = null;
	private static cr storage = null;
	private static SharedPreferences prefs = null;

	/**
	 * Key/value table marked not clearable; every other table here keeps the default.
	 */
	public static final TableBuilder stitcherDataTable = new TableBuilder(
			"StitcherData")
			.setClearable(false).column("Key", "string").column("Value", "string")
			.primaryKey(new String[] { "Key" }).build();

	public static final TableBuilder stationGroupsTable = new TableBuilder(
			"station_groups").column("_id", "integer").column("name", "string")
			.column("thumbnail", "string").column("color", "string")
			.column("position", "integer default -1").primaryKey(new String[] { "_id" })
			.build();

	public static final TableBuilder stationGroupMapTable = new TableBuilder(
			"station_group_map").column("group_id", "integer not null")
			.column("station_lid", "integer not null")
			.column("position", "integer default -1")
			.primaryKey(new String[] { "group_id", "station_lid" }).build();

	/**
	 * Reuses the station table's columns but keys on station_lid alone, so two favorites with the
	 * same station_lid and different station_id cannot both be stored.
	 */
	public static final TableBuilder favoriteStationsTable = new TableBuilder(
			"favorite_stations").includeColumns(StitcherDatabase.stationsTable).column("unheard", "integer")
			.column("editable", "integer").column("deleteable", "integer")
			.column("position", "integer default -1").primaryKey(new String[] { "station_lid" })
			.build();

	/**
	 * Position is part of the key, so the same thumbnail may appear more than once for a station
	 * at different positions.
	 */
	public static final TableBuilder favoriteThumbnailsTable = new TableBuilder(
			"favorite_thumbnails").column("station_lid", "integer not null")
			.column("thumbnail", "string not null")
			.column("position", "integer default -1")
			.primaryKey(new String[] { "station_lid", "thumbnail", "position" }).build();

	public static final TableBuilder stationFeedMapTable = new TableBuilder(
			"station_feed_map").column("station_id", "integer")
			.column("station_lid", "integer").column("feed_id", "integer")
			.column("position", "integer default -1")
			.primaryKey(new String[] { "station_id", "station_lid", "feed_id" }).build();

	public static final TableBuilder bannedFeedMapTable = new TableBuilder(
			"banned_feed_map").column("feed_id", "integer")
			.column("feed_name", "integer").primaryKey(new String[] { "feed_id" }).build();

	public static final TableBuilder recoFeedMapTable = new TableBuilder(
			"reco_feed_map").column("parent_feed_id", "integer")
			.column("feed_id", "integer").column("position", "integer default -1")
			.primaryKey(new String[] { "parent_feed_id", "feed_id" }).build();

	/**
	 * Keyed on alert_id only, so each alert maps to at most one feed.
	 */
	public static final TableBuilder alertFeedMapTable = new TableBuilder(
			"alert_feed_map").column("alert_id", "integer").column("feed_id", "integer")
			.primaryKey(new String[] { "alert_id" }).build();

	public static final TableBuilder llEpisodeFeedMapTable = new TableBuilder(
			"ll_episode_feed_map").column("episode_id", "integer")
			.column("position", "integer default -1").column("feed_id", "integer")
			.column("feed_name", "string").primaryKey(new String[] { "episode_id" }).build();

	/**
	 * news_item_id defaults to 0 and is part of the key. Among rows without a news item,
	 * episode_id alone must therefore be unique.
	 */
	public static final TableBuilder fpEpisodeFeedMapTable = new TableBuilder(
			"fp_episode_feed_map").column("episode_id", "integer")
			.column("news_item_id", "integer default 0").column("feed_id", "integer")
			.column("type_id", "integer").column("type", "string").column("reason", "string")
			.column("position", "integer default -1")
			.primaryKey(new String[] { "episode_id", "news_item_id" }).build();

	/**
	 * SQLite AUTOINCREMENT keeps _id values from being reused after rows are deleted.
	 */
	public static final TableBuilder playlistTable = new TableBuilder(
			"playlist").column("_id", "integer").includeColumns(StitcherDatabase.episodesTable)
			.column("feed_id_real", "integer").column("feed_name", "string")
			.column("liveUrl", "string").column("favorite", "integer")
			.column("skippable", "integer").primaryKey(new String[] { "_id autoincrement" })
			.build();

	public static final TableBuilder genresTable = new TableBuilder("genres")
			.column("_id", "integer").column("name", "string").column("color", "string").primaryKey(
					new String[] { "_id" }).build();

	public static final TableBuilder seasonsTable = new TableBuilder("seasons")
			.column("_id", "integer").column("feed_id", "integer").column("season_number",
					"integer").column("name", "string").column("description", "string").column(
					"published", "string").primaryKey(new String[] { "_id" }).build();

	public static final TableBuilder peopleTable = new TableBuilder("people")
			.column("_id", "integer").column("first_name", "string").column("last_name",
					"string").column("image_url", "string").primaryKey(
					new String[] { "_id" }).build();

	public static final TableBuilder searchTable = new TableBuilder("search")
			.column("_id", "integer").column("phrase", "string").column("count", "integer").primaryKey(
					new String[] { "_id autoincrement" }).build();

	public static final TableBuilder searchMapTable = new TableBuilder(
			"search_map").column("search_id", "integer").column("feed_id", "integer")
			.column("position", "integer default -1")
			.primaryKey(new String[] { "search_id",
					"feed_id" }).build();

	public static final TableBuilder postUsageTable = new TableBuilder(
			"post_usage").column("_id", "integer").column("timestamp", "integer").column(
			"attempts", "integer").column("url", "string").column("data", "string").primaryKey(
			new String[] { "_id autoincrement" }).build();

	/**
	 * Map rows are cleared before the searches they point to, in one transaction, so neither table
	 * is left half cleared.
	 */
	public void clearSearches() {
		SQLiteDatabase db = dbHelper.openWritable();
		try {
			db.beginTransaction();
			try {
				searchMapTable.clear(db);
				searchTable.clear(db);

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} finally {
			dbHelper.release();
		}
	}

	public long countLlEpisodeFeeds() {
		SQLiteDatabase db = dbHelper.openReadable();
		try {
			return DatabaseUtils
					.queryNumEntries(db, llEpisodeFeedMapTable.name);
		} finally {
			dbHelper.release();
		}
	}

	/**
	 * Both ids are numbers appended straight into the SQL. Returns null when no row matches.
	 */
	public Station getStation(long station_id, long station_lid) {
		Station station = null;
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT * FROM ").append(stationsTable).append(" WHERE ");
		sql.append(qualifiedColumn(stationsTable, "station_id"));
		sql.append(" = ").append(station_id);
		sql.append(" AND ").append(
				qualifiedColumn(stationsTable, "station_lid"));
		sql.append(" = ").append(station_lid);
		SQLiteDatabase db = dbHelper.openReadable();
		try {
			StationCursor cursor = new StationCursor(this, db
					.rawQuery(sql.toString(), null));
			if (cursor.moveToFirst())
				station = cursor.readStation();

			cursor.close();
		} finally {
			dbHelper.release();
		}

		return station;
	}

	/**
	 * Results are ordered by search_map position, ascending. An unknown search_id gives an empty
	 * list.
	 */
	public List<Feed> getSearchFeeds(long search_id) {
		List<Feed> feeds = new ArrayList<Feed>();
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT * FROM ").append(feedsTable);
		sql.append(" INNER JOIN ").append(searchMapTable);
		sql.append(" ON ").append(
				joinColumns(feedsTable, "_id", searchMapTable, "feed_id"));
		sql.append(" WHERE ").append(
				qualifiedColumn(searchMapTable, "search_id")).append(" = ")
				.append(search_id);
		sql.append(" ORDER BY ").append(
				qualifiedColumn(searchMapTable, "position")).append(" ASC");
		SQLiteDatabase db = dbHelper.openReadable();
		try {
			FeedCursor cursor = new FeedCursor(this, db
					.rawQuery(sql.toString(), null));
			while (cursor.moveToNext())
				feeds.add(cursor.readFeed());
			cursor.close();
			// The first cursor is closed before the per-feed lookups run, while the database is
			// still held open.
			for (Feed feed : feeds) {
				feed.setInStations(isFeedInStations(feed, db));
				feed.setLatestEpisodes(getLatestEpisodes(feed));
			}
		} finally {
			dbHelper.release();
		}
		return feeds;
	}

	/**
	 * Counts only mapped children that also have a row in the feeds table, because of the inner
	 * join. Returns 0 when nothing matches.
	 */
	public long countChildFeeds(long parent_feed_id) {
		long count = 0;
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT COUNT(*) FROM ").append(feedsTable);
		sql.append(" INNER JOIN ").append(recoFeedMapTable);
		sql.append(" ON ").append(
				joinColumns(feedsTable, "_id", recoFeedMapTable, "feed_id"));
		sql.append(" WHERE ").append(
				qualifiedColumn(recoFeedMapTable, "parent_feed_id"));
		sql.append(" = ").append(parent_feed_id);
		SQLiteDatabase db = dbHelper.openReadable();
		try {
			Cursor cursor = db.rawQuery(sql.toString(), null);
			if (cursor.moveToNext())
				count = cursor.getLong(0);
			cursor.close();
		} finally {
			dbHelper.release();
		}
		return count;
	}

	/**
	 * Returns null when no favorite matches. The offline lookup only runs once a row has been
	 * found.
	 */
	public CheckableItem getFavoriteStation(long station_id, long station_lid) {
		CheckableItem station = null;
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT * FROM ").append(favoriteStationsTable).append(
				" WHERE ");
		sql.append(qualifiedColumn(favoriteStationsTable, "station_id"));
		sql.append(" = ").append(station_id);
		sql.append(" AND ").append(
				qualifiedColumn(favoriteStationsTable, "station_lid"));
		sql.append(" = ").append(station_lid);
		SQLiteDatabase db = dbHelper.openReadable();
		try {
			FavoriteStationCursor cursor = new FavoriteStationCursor(this, db
					.rawQuery(sql.toString(), null));
			if (cursor.moveToFirst())
				station = cursor.readFavoriteStation();
			cursor.close();
			if (station != null)
				station.setOffline(isStationOffline(station_id, station_lid));

		} finally {
			dbHelper.release();
		}

		return station;
	}

	public List<CheckableItem> getFavoriteStations() {
		return getStations(false);
	}

	/**
	 * Ids 13, 7 and 9 are built in memory and never read from a table. The station_lid argument is
	 * ignored for them and 0 is used instead.
	 */
	public Station getStationById(long station_id, long station_lid) {
		// Station ids 1 and 3 are read from the favorite stations table
		if ((station_id == 1L)
				|| (station_id == 3L))
			return getFavoriteStation(station_id, station_lid);
		// Only Listen Later gets its offline flag looked up. Banned Shows and Front Page keep the
		// default.
		if (station_id == 13L) {
			Station listenLater = new CheckableItem(
					13L, 0L, "Listen Later");
			listenLater.setOffline(isStationOffline(
					13L, 0L));
			return listenLater;
		}
		if (station_id == 7L)
			return new CheckableItem(7L, 0L, "Banned Shows");
		if (station_id == 9L)
			return new CheckableItem(9L, 0L, "Front Page");
		return getStation(station_id, station_lid);
	}

	public List<CheckableItem> getAllFavoriteStations() {
		return getStations(true);
	}

	/**
	 * Only mappings with station_id 1 are checked. A favorite is checked when its station_lid
	 * matches a row; favorites with no matching row stay as they were returned.
	 */
	public List<CheckableItem> markFeedStations(long feedId) {
		List<CheckableItem> stations = getFavoriteStations();
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT station_lid FROM ").append(stationFeedMapTable);
		sql.append(" WHERE ").append(
				qualifiedColumn(stationFeedMapTable, "station_id")).append(" = ")
				.append(1L);
		sql.append(" AND ").append(
				qualifiedColumn(stationFeedMapTable, "feed_id")).append(" = ")
				.append(feedId);
		SQLiteDatabase db = dbHelper.openReadable();
		try {
			Cursor cursor = db.rawQuery(sql.toString(), null);
			while (cursor.moveToNext()) {
				long stationLid = cursor.getLong(0);
				for (CheckableItem station : stations) {
					if (station.getStationLid() == stationLid)
						station.setChecked(true);
				}
			}
			cursor.close();
		} finally {
			dbHelper.release();
		}

		return stations;
	}

	public long countFavoriteStations() {
		SQLiteDatabase db = dbHelper.openReadable();
		try {
			return DatabaseUtils.queryNumEntries(db,
					favoriteStationsTable.name);
		} finally {
			dbHelper.release();
		}
	}

	/**
	 * The id is passed as is to deleteListenLaterEpisode. The transaction commits only if that
	 * call returns without throwing.
	 */
	public void deleteStation(long stationId) {
		SQLiteDatabase db = dbHelper.openWritable();
		try {
			db.beginTransaction();
			try {
				deleteListenLaterEpisode(stationId, db);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} finally {
			dbHelper.release();
		}
	}

	/**
	 * Looks in the station-feed map, so a station with no mapped feeds gives false even if it
	 * exists elsewhere.
	 */
	public boolean hasStation(long station_id, long station_lid) {
		boolean result = false;
		String where = "station_id" + " = " + station_id + " AND "
				+ "station_lid" + " = " + station_lid;
		SQLiteDatabase db = dbHelper.openReadable();
		try {
			long count = DatabaseUtils.queryNumEntries(db,
					stationFeedMapTable.name, where);
			result = count > 0;
		} finally {
			dbHelper.release();
		}
		return result;
	}

	/**
	 * Counts only favorites whose station_id is 1.
	 */
	public long countMainStations() {
		SQLiteDatabase db = dbHelper.openReadable();
		try {
			return DatabaseUtils.queryNumEntries(db,
					favoriteStationsTable.name, "station_id = 1");
		} finally {
			dbHelper.release();
		}
	}

	/**
	 * Thumbnails come back in position order. An unknown station gives an empty list.
	 */
	public List<String> getFavoriteThumbnails(long station_lid) {
		List<String> thumbnails = new ArrayList<String>();
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ").append(
				qualifiedColumn(favoriteThumbnailsTable, "thumbnail"));
		sql.append(" FROM ").append(favoriteThumbnailsTable);
		sql.append(" WHERE ").append(
				qualifiedColumn(favoriteThumbnailsTable, "station_lid"))
				.append(" = ").append(station_lid);
		sql.append(" ORDER BY ").append(
				qualifiedColumn(favoriteThumbnailsTable, "position"));
		SQLiteDatabase db = dbHelper.openReadable();
		try {
			Cursor cursor = db.rawQuery(sql.toString(), null);
			while (cursor.moveToNext()) {
				thumbnails.add(cursor.getString(0));
			}
			cursor.close();

		} finally {
			dbHelper.release();
		}
		return thumbnails;
	}

	/**
	 * The label string is built only when debugCache is set; otherwise null is passed.
	 */
	public void updateStationLatestEpisodeAsync(long station_id, long station_lid) {
		dbHelper.runAsync(new StationLatestEpisodeTask(this, 
				ApiConstants.debugCache ?
						"updateStationLatestEpisodeInformationAsync(): " + station_id + "." + station_lid : null,
						station_id, station_lid));
	}

	/**
	 * Tags are attached first, and feed info is then added to that tagged list.
	 */
	public List<CheckableItem> getVisibleStations() {
		return attachFeedInfo(attachStationTags(getAllFavoriteStations()));
	}

	/**
	 * The argument is matched against station_lid. When appSettings.C() is true, rows whose heard
	 * value is 2 do not count. LIMIT 1 is enough because only existence is reported.
	 */
	public boolean hasUnheardEpisodes(long feed_lid) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ").append("_id").append(" FROM ").append(feedsTable);
		sql.append(" INNER JOIN ").append(stationFeedMapTable).append(" ON ").append(
				joinColumns(feedsTable, "_id", stationFeedMapTable, "feed_id"));
		sql.append(" WHERE ")
				.append(qualifiedColumn(stationFeedMapTable, "station_lid")).append(" = ").append(feed_lid);
		if (appSettings.C())
			sql.append(" AND ").append("heard").append(" <> ")
			.append(2);
		sql.append(" LIMIT 1");

		SQLiteDatabase db = dbHelper.openReadable();
		boolean result = false;
		try {
			Cursor cursor = db.rawQuery(sql.toString(), null);
			result = cursor.moveToFirst();
			cursor.close();
		}

		finally {
			dbHelper.release();

		}

		return result;
	}

	public long countStationGroups() {
		SQLiteDatabase db = dbHelper.openReadable();
		try {
			return DatabaseUtils.queryNumEntries(db,
					stationGroupsTable.name);
		} finally {
			dbHelper.release();
		}
	}

	public StationGroup getStationGroup(long group_id) {
		StationGroup group = null;
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT * FROM ").append(stationGroupsTable).append(
				" WHERE ");
		sql.append(qualifiedColumn(stationGroupsTable, "_id"));
		sql.append(" = ").append(group_id);
		SQLiteDatabase db = dbHelper.openReadable();
		try {
			StationGroupCursor cursor = new StationGroupCursor(this, db
					.rawQuery(sql.toString(), null));
			if (cursor.moveToFirst())
				group = cursor.readStationGroup();
			cursor.close();
		
		}

		finally {
			dbHelper.release();
		}

		return group;
	}

	public List<StationGroup> getStationGroups() {
		List<StationGroup> stationGroups = new ArrayList<StationGroup>();
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT * FROM ").append(stationGroupsTable);
		// Position defaults to -1, so groups never given a position sort ahead of positioned ones.
		sql.append(" ORDER BY ").append("position");
		SQLiteDatabase db = dbHelper.openReadable();
		try {
			StationGroupCursor cursor = new StationGroupCursor(this, db
					.rawQuery(sql.toString(), null));
			while (cursor.moveToNext())
				stationGroups.add(cursor.readStationGroup());
			cursor.close();
		} finally {
			dbHelper.release();
		}

		return stationGroups;
	}

	/**
	 * Each station is given only this group's id, even if the map places it in other groups as
	 * well.
	 */
	public List<Station> getStationsInGroup(long group_id) {
		List<Station> stations = new ArrayList<Station>();
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT * FROM ").append(stationsTable);
		sql.append(" INNER JOIN ").append(stationGroupMapTable);
		sql.append(" ON ").append(
				joinColumns(stationsTable, "station_lid", stationGroupMapTable,
						"station_lid"));
		sql.append(" WHERE ").append(
				qualifiedColumn(stationGroupMapTable, "group_id")).append(
				" = ").append(group_id);
		sql.append(" ORDER BY ").append(
				qualifiedColumn(stationGroupMapTable, "position"));
		SQLiteDatabase db = dbHelper.openReadable();
		try {
			StationCursor cursor = new StationCursor(this, db
					.rawQuery(sql.toString(), null));
			while (cursor.moveToNext()) {
				Station station = cursor.readStation();
				station.setGroupIds(new long[] { group_id });
				stations.add(station);
			}
			cursor.close();
		} finally {
			dbHelper.release();

		}

		return stations;
	}

	/**
	 * Returns at most 1000 stations, sorted by name.
	 */
	public List<Station> getStationsByName() {
		List<Station> stations = new ArrayList<Station>();
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT * FROM ").append(stationsTable);
		sql.append(" ORDER BY ");
		sql.append(qualifiedColumn(stationsTable, "name"));
		sql.append(" LIMIT 1000");
		SQLiteDatabase db = dbHelper.openReadable();
		try {
			StationCursor cursor = new StationCursor(this, db
					.rawQuery(sql.toString(), null));
			while (cursor.moveToNext())
				stations.add(cursor.readStation());
			cursor.close();
		} finally {
			dbHelper.release();
		}

		return stations;
	}

	public void updatePostUsage(long id) {
		removeUrlAttempt2(id, postUsageTable);
	}

	public void updateQueueEntry(long id) {
		removeUrlAttempt2(id, downloadTable);
	}

	/**
	 * The count is compared after release(), so the connection is not held for the comparison.
	 */
	public boolean hasStationGroupMaps() {
		SQLiteDatabase db = dbHelper.openReadable();
		long count;
		try {
			count = DatabaseUtils.queryNumEntries(db,
					stationGroupMapTable.name);
		} finally {
			dbHelper.release();
		}

		return count > 0;
	}

	public List<PostUsage> getPostUsages() {
		List<PostUsage> postUsages = new ArrayList<PostUsage>();
		String sql = "SELECT * FROM " + postUsageTable;
		SQLiteDatabase db = dbHelper.openReadable();
		try {
			PostUsageCursor cursor = new PostUsageCursor(this, db
					.rawQuery(sql, null));
			while (cursor.moveToNext())
				postUsages.add(cursor.readPostUsage());
			cursor.close();
		} finally {
			dbHelper.release();
		}

		return postUsages;
	}

	/**
	 * Reads only phrase and count. Returns null when the id is absent.
	 */
	public SearchQuery getSearch(long search_id) {
		SearchQuery search = null;
		String sql = "SELECT phrase,count FROM " + searchTable + " WHERE "
				+ "_id" + " = " + search_id;
		SQLiteDatabase db = dbHelper.openReadable();
		try {
			SearchCursor cursor = new SearchCursor(this, db.rawQuery(sql,
					null));
			if (cursor.moveToFirst())
				search = cursor.readSearch(search_id);
			cursor.close();

		} finally {
			dbHelper.release();
		}

		return search;
	}

	public List<QueueItem> getQueueEntries() {
		List<QueueItem> queueEntries = new ArrayList<QueueItem>();
		String sql = "SELECT * FROM " + downloadTable;
		SQLiteDatabase db = dbHelper.openReadable();
		try {
			QueueCursor cursor = new QueueCursor(this, db.rawQuery(sql,
					null));
			while (cursor.moveToNext())
				queueEntries.add(cursor.readQueueItem());
			cursor.close();
		} finally {
			dbHelper.release();
		}

		return queueEntries;
	}

	/**
	 * An episode id of 0 is ignored and no task is queued.
	 */
	public void upRateEpisode(long episodeId) {

		if (episodeId == 0)
			return;

		dbHelper.runAsync(new UpRateTask(this, ApiConstants.debugCache ?
						"upRateEpisodeAsync(): " + episodeId : null, episodeId));
	}

	/**
	 * storage.H() and the preference clear sit inside the transaction but are not part of it. If
	 * clearAll throws, the tables roll back while those two stay cleared.
	 */
	public void resetDatabase() {
		SQLiteDatabase db = dbHelper.openWritable();
		try {
			db.beginTransaction();
			try {
				storage.H();
				prefs.edit().clear().commit();
				TableBuilder.clearAll(db, TableBuilder.allTables);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} finally {
			dbHelper.release();
		}
	}

	/**
	 * An episode id of 0 is ignored and no task is queued.
	 */
	public void downRateEpisode(long episodeId) {
		if (episodeId == 0)
			return;
		dbHelper.runAsync(new DownRateTask(this, ApiConstants.debugCache ?
						"downRateEpisodeAsync() " + episodeId : null, episodeId));
	}

	/**
	 * No transaction is used here. If the second delete fails, favorites stay deleted while their
	 * thumbnails remain.
	 */
	public void clearFavorites() {
		SQLiteDatabase db = dbHelper.openWritable();
		try {
			db
					.delete(favoriteStationsTable.name, null,
							null);
			db.delete(favoriteThumbnailsTable.name, null,
					null);
		} finally {
			dbHelper.release();
		}
	}

	/**
	 * Runs cleanupStations2 first, then clears the group map before the groups. All three steps
	 * commit or roll back together.
	 */
	public void createTables() {
		SQLiteDatabase db = dbHelper.openWritable();
		try {
			db.beginTransaction();
			try {
				cleanupStations2(db);

				stationGroupMapTable.clear(db);
				stationGroupsTable.clear(db);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} finally {
			dbHelper.release();
		}
	}

}
