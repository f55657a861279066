package com.pelvarel.utils;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.cr;
import android.support.v7.cu;

import com.pelvarel.api.classes.ApiConstants;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.api.classes.SearchQuery;
import com.pelvarel.api.classes.Station;
import com.pelvarel.app.StitcherApp;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StitcherDatabase {
	private static final String TAG = StitcherDatabase.class.getSimpleName();
	private static DatabaseHelper dbHelper = null;
	private static cu appSettings = null;
	private static cr storage = null;
	private static SharedPreferences prefs = null;
	private static SharedPreferences offlinePrefs = null;
	private static StitcherDatabase instance = null;
	private static String offlineStationIdsKey = "offline_station_ids_0";
	private static String offlineArchiveKey = "offline_archive_0";
	/**
	 * setSqlTable(false): these names are used as SharedPreferences file names in the constructor.
	 */
	public static final TableBuilder stitcherDataTable = new TableBuilder("StitcherData").setSqlTable(false).addColumn("Key", "string").addColumn(
					"Value", "string").setPrimaryKey(new String[] { "Key" }).build();
	public static final TableBuilder stitcherWidgetsTable = new TableBuilder("StitcherWidgets").setSqlTable(false).addColumn("Key", "string").addColumn("Value", "string").setPrimaryKey(new String[] { "Key" }).build();
	public static final TableBuilder carouselsTable = new TableBuilder("carousels").addColumn("station_id", "integer").addColumn("carousel_id", "integer").addColumn("data", "string").setPrimaryKey(new String[] { "station_id", "carousel_id" }).build();
	public static final TableBuilder stationGroupsTable = new TableBuilder("station_groups").addColumn("_id", "integer").addColumn("name", "string").addColumn("thumbnail", "string").addColumn("color", "string").addColumn("position", "integer default -1").setPrimaryKey(new String[] { "_id" }).build();
	public static final TableBuilder stationGroupMapTable = new TableBuilder("station_group_map").addColumn("group_id", "integer not null").addColumn("station_lid", "integer not null").addColumn("position", "integer default -1").setPrimaryKey(new String[] { "group_id", "station_lid" }).build();
	public static final TableBuilder stationsTable = new TableBuilder("stations").addColumn("station_id", "integer").addColumn("station_lid", "integer").addColumn("episodeStation", "integer").addColumn("explicit", "integer").addColumn("sponsored", "integer").addColumn("name", "string").addColumn("description", "string").addColumn("keywords", "string").addColumn("synonyms", "string").addColumn("banner", "string").addColumn("thumbnail", "string").setPrimaryKey(new String[] { "station_id", "station_lid" }).build();
	/**
	 * Copies every stations column and adds its own, but the primary key becomes station_lid
	 * alone, so one row is kept per local id.
	 */
	public static final TableBuilder favoriteStationsTable = new TableBuilder("favorite_stations").addColumns(stationsTable).addColumn("unheard", "integer").addColumn("editable", "integer").addColumn("deleteable", "integer").addColumn("position", "integer default -1").setPrimaryKey(new String[] { "station_lid" }).build();
	public static final TableBuilder favoriteThumbnailsTable = new TableBuilder("favorite_thumbnails").addColumn("station_lid", "integer not null").addColumn("thumbnail", "string not null").addColumn("position", "integer default -1").setPrimaryKey(new String[] { "station_lid", "thumbnail", "position" }).build();
	public static final TableBuilder feedsTable = new TableBuilder("feeds").addColumn("_id", "integer").addColumn("provider_id", "integer default 0").addColumn("feed_id_real", "integer default 0").addColumn("from_episode_station", "integer default 0").addColumn("num_recent", "integer default 0").addColumn("premium_id", "integer default 0").addColumn("genre_id", "integer default 0").addColumn("name", "string").addColumn("summary", "string").addColumn("description", "string").addColumn("thumbnail", "string").addColumn("small_thumbnail", "string").addColumn("large_thumbnail", "string").addColumn("donation_email", "string").addColumn("donation_url", "string").addColumn("liveUrl", "string").addColumn("bitrate", "integer default 0").addColumn("cached", "integer default 0").addColumn("favorite", "integer default 0").addColumn("display_ads", "integer default 0").addColumn("display_ad_types", "integer default 0").addColumn("skippable", "integer default 0").addColumn("auth_required", "integer default 0").addColumn("auth_method", "string").addColumn("banner", "string").addColumn("published", "string").addColumn("date_string", "string").addColumn("retry", "integer default 0").addColumn("no_report", "integer default 0").addColumn("heard", "integer default 0").addColumn("duration", "integer default 0").addColumn("total_duration", "integer default 0").addColumn("most_recent_episode_title", "string").setPrimaryKey(new String[] { "_id" }).build();
	public static final TableBuilder stationEpisodeMap = new TableBuilder("station_episode_map").addColumn("station_id", "integer").addColumn("station_lid", "integer").addColumn("feed_id", "integer").addColumn("episode_id", "integer").addColumn("position", "integer default -1").setPrimaryKey(new String[] { "station_id", "station_lid", "feed_id", "episode_id" }).build();
	public static final TableBuilder stationFeedMapTable = new TableBuilder("station_feed_map").addColumn("station_id", "integer").addColumn("station_lid", "integer").addColumn("feed_id", "integer").addColumn("position", "integer default -1").setPrimaryKey(new String[] { "station_id", "station_lid", "feed_id" }).build();
	public static final TableBuilder bannedFeedMapTable = new TableBuilder("banned_feed_map").addColumn("feed_id", "integer").addColumn("feed_name", "integer").setPrimaryKey(new String[] { "feed_id" }).build();
	public static final TableBuilder recoFeedMapTable = new TableBuilder("reco_feed_map").addColumn("parent_feed_id", "integer").addColumn("feed_id", "integer").addColumn("position", "integer default -1").setPrimaryKey(new String[] { "parent_feed_id", "feed_id" }).build();
	public static final TableBuilder alertFeedMapTable = new TableBuilder("alert_feed_map").addColumn("alert_id", "integer").addColumn("feed_id", "integer").setPrimaryKey(new String[] { "alert_id" }).build();
	public static final TableBuilder episodesTable = new TableBuilder("episodes").addColumn("episode_id", "integer").addColumn("news_item_id", "integer default 0").addColumn("feed_id", "integer").addColumn("season_id", "integer").addColumn("episode_number", "integer").addColumn("name", "string").addColumn("description", "string").addColumn("duration", "integer").addColumn("bitrate", "integer default 0").addColumn("offset", "integer").addColumn("episode_start", "integer").addColumn("episode_end", "integer").addColumn("retry", "integer default 0").addColumn("date_string", "string").addColumn("heard", "integer").addColumn("auth_required", "integer default 0").addColumn("auth_method", "string").addColumn("banner", "string").addColumn("episode_rating", "integer default 0").addColumn("unlisted", "integer default 0").addColumn("source_url", "string").addColumn("url", "string").addColumn("file", "string").addColumn("playlist_file", "string").addColumn("image_file", "string").addColumn("thumbnail", "string").addColumn("image_url", "string").addColumn("info_url", "string").addColumn("episode_parent", "integer").addColumn("published_ordering", "string").setPrimaryKey(new String[] { "episode_id" }).build();
	public static final TableBuilder episodeFeedMapTable = new TableBuilder("episode_feed_map").addColumn("feed_id", "integer").addColumn("episode_id", "integer").setPrimaryKey(new String[] { "feed_id", "episode_id" }).build();
	public static final TableBuilder llEpisodeFeedMapTable = new TableBuilder("ll_episode_feed_map").addColumn("episode_id", "integer").addColumn("position", "integer default -1").addColumn("feed_id", "integer").addColumn("feed_name", "string").setPrimaryKey(new String[] { "episode_id" }).build();
	/**
	 * Same columns as episodes, but keyed on (episode_id, news_item_id), so one episode can hold a
	 * row for each news item.
	 */
	public static final TableBuilder fpEpisodesTable = new TableBuilder("fp_episodes").addColumns(episodesTable).setPrimaryKey(new String[] { "episode_id", "news_item_id" }).build();
	public static final TableBuilder fpEpisodeFeedMapTable = new TableBuilder("fp_episode_feed_map").addColumn("episode_id", "integer").addColumn("news_item_id", "integer default 0").addColumn("feed_id", "integer").addColumn("type_id", "integer").addColumn("type", "string").addColumn("reason", "string").addColumn("position", "integer default -1").setPrimaryKey(new String[] { "episode_id", "news_item_id" }).build();
	/**
	 * The key is an autoincrement _id rather than episode_id, so the same episode can hold more
	 * than one playlist row.
	 */
	public static final TableBuilder playlistTable = new TableBuilder("playlist").addColumn("_id", "integer").addColumns(episodesTable).addColumn("feed_id_real", "integer").addColumn("feed_name", "string").addColumn("liveUrl", "string").addColumn("favorite", "integer").addColumn("skippable", "integer").setPrimaryKey(new String[] { "_id autoincrement" }).build();
	public static final TableBuilder downloadTable;
	public static final TableBuilder genresTable = new TableBuilder("genres").addColumn("_id", "integer").addColumn("name", "string").addColumn("color", "string").setPrimaryKey(new String[] { "_id" }).build();
	public static final TableBuilder seasonsTable = new TableBuilder("seasons").addColumn("_id", "integer").addColumn("feed_id", "integer").addColumn("season_number", "integer").addColumn("name", "string").addColumn("description", "string").addColumn("published", "string").setPrimaryKey(new String[] { "_id" }).build();
	public static final TableBuilder peopleTable = new TableBuilder("people").addColumn("_id", "integer").addColumn("first_name", "string").addColumn("last_name", "string").addColumn("image_url", "string").setPrimaryKey(new String[] { "_id" }).build();
	public static final TableBuilder searchTable = new TableBuilder("search").addColumn("_id", "integer").addColumn("phrase", "string").addColumn("count", "integer").setPrimaryKey(new String[] { "_id autoincrement" }).build();
	public static final TableBuilder searchMapTable = new TableBuilder("search_map").addColumn("search_id", "integer").addColumn("feed_id", "integer").addColumn("position", "integer default -1").setPrimaryKey(new String[] { "search_id", "feed_id" }).build();
	public static final TableBuilder postUsageTable = new TableBuilder("post_usage").addColumn("_id", "integer").addColumn("timestamp", "integer").addColumn("attempts", "integer").addColumn("url", "string").addColumn("data", "string").setPrimaryKey(new String[] { "_id autoincrement" }).build();
	private int nextPosition = 0;
	private boolean changed = false;
	public static final String[] legacyTableNames = { "news_item_mapping", "news_episodes", "popular_feeds", "featured_feeds", "station_group_mapping", "feedlists", "banned_feedlists", "reco_feedlist", "alert_mapping", "episode_mapping", "episode_station_mapping_table", "listen_later", "user_front_page_episode_table", "user_front_page_mapping_table", "searchMap" };
	private static final Map<Integer, CachedRecord> recordCache = new HashMap<Integer,CachedRecord>();

	/**
	 * Static initializers run in text order. This block must stay below postUsageTable, or
	 * addColumns would receive null.
	 */
	static
	{
		// built after postUsageTable, whose columns it takes over
		downloadTable = new TableBuilder("preload_feeds").addColumns(postUsageTable).addColumn("episode_id", "integer").addColumn("size", "integer").addColumn("ping", "integer default 1").setPrimaryKey(new String[] { "_id autoincrement" }).build();
	}

	private void yieldThread()
	{
		Thread.yield();
	}
	/**
	 * Deletes leftover TEMP files in the directory from storage.K(). A null directory or a failed
	 * listing deletes nothing.
	 */
	private void deleteStaleTempFiles()
	{
		File file_path = storage.K();
		if (file_path != null)
		{
			String[] file_list = null;
			try {
				file_list = file_path.list();
			}
			catch (Exception e)
			{
				StitcherLogger.breadcrumb(TAG,e);
			}
			if (file_list != null)
			{
				List<Episode> playlist = new ArrayList<Episode>();
				List<String> playlistFilesConst = new ArrayList<String>();
				SQLiteDatabase db = dbHelper.openWritable();
				try {
					// All playlist_file updates commit together; if any update throws, none are
					// kept.
					db.beginTransaction();
					try
					{
						// The whole playlist is read and the cursor closed before any row is
						// updated, so updatePlaylistFile never writes to the table this cursor is
						// still reading.
						EpisodeCursor2 cursor = new EpisodeCursor2(this, db.rawQuery("SELECT * FROM " + playlistTable, null));
						while (cursor.moveToNext())
						{
							Episode episode = cursor.getItem();
							playlist.add(episode);
							String filename = TextFormatter.getPlaylistFileName(episode);
							// Names are kept for every playlist entry, even where the file is
							// missing, so the delete loop below never removes a TEMP file that a
							// queued episode names.
							playlistFilesConst.add(filename);
						}
						cursor.close();
						for (Episode episode : playlist)
						{
							String filename = TextFormatter.getPlaylistFileName(episode);
							long id = episode.getId();
							File playlist_file = new File(file_path, filename);
							// A missing file clears playlist_file to null rather than leaving a
							// name that points at nothing.
							if (!playlist_file.exists())
							{
								filename = null;
							}
							updatePlaylistFile(id, filename, db);
						}
						db.setTransactionSuccessful();
					}
					finally
					{
						db.endTransaction();
					}
				}
				finally
				{
					dbHelper.release();
				}
				// Deletion runs after the transaction and release, so no database handle is held
				// during file I/O.
				for (String filename : file_list)
				{
					// Only names starting with "TEMP." are candidates, and any name used by a
					// playlist row is kept.
					if (filename != null && filename.startsWith("TEMP.") && !playlistFilesConst.contains(filename))
					{
						try
						{
							File filename_path = new File(file_path, filename);
							filename_path.delete();
						}
						catch (Exception e)
						{
							StitcherLogger.e(TAG,e);
						}
					}
				}
			}
		}
	}
	private List<Feed> getFavoriteFeeds()
	{
		List<Feed> feeds_c = new ArrayList<Feed>();
		SQLiteDatabase db = null;
		db = dbHelper.openReadable();
		try
		{
			// The inner join keeps only feeds whose _id has a row in banned_feed_map. Every other
			// feed is left out.
			FeedCursor feed_cursor = new FeedCursor(this, db.rawQuery("SELECT * FROM " + feedsTable + " INNER JOIN " + bannedFeedMapTable + " ON " + joinColumns(feedsTable, "_id", bannedFeedMapTable, "feed_id"), null));
			while (feed_cursor.moveToNext())
			{
				Feed feed = feed_cursor.getItem();
				feeds_c.add(feed);
			}
			feed_cursor.close();
		}
		finally
		{
			dbHelper.release();
		}
		return feeds_c;
	}
	/**
	 * Every (station_id, carousel_id) row adds its items through collectItems, in cursor order.
	 */
	private List<CarouselCursor2> getCarousels()
	{
		ArrayList<CarouselCursor2> result = new ArrayList<CarouselCursor2>();

		SQLiteDatabase db = null;
		db = dbHelper.openReadable();
		try
		{
			Cursor cursor = db.rawQuery("SELECT station_id, carousel_id FROM " + carouselsTable, null);
			while (cursor.moveToNext())
			{
				long station_id = cursor.getLong(0);
				long carousel_id = cursor.getLong(1);
				JSONObject json = getCarouselJson(station_id, carousel_id);
				collectItems(result, json);
			}
			cursor.close();
		}
		finally
		{
			dbHelper.release();
		}
		return result;
	}
	private List<Episode> getFavoriteStationEpisodes()
	{
		List<Episode> list = new ArrayList<Episode>();
		Map<Long,Feed> feedMap = new HashMap<Long,Feed>();
		SQLiteDatabase db = null;
		String query = null;
		// Episodes reach stations through episode_feed_map, feeds and station_feed_map. Only rows
		// with station_id 1 and a station_lid in favorite_stations are kept, ordered by
		// station_feed_map position. An episode whose feed is mapped to several favorite stations
		// comes back once per mapping.
		query = "SELECT " + qualifiedColumn(episodesTable, "*") + " FROM " + "(" + "(" + "(" + episodesTable + " INNER JOIN " + episodeFeedMapTable + " ON " + joinColumns(episodesTable, "episode_id", episodeFeedMapTable, "episode_id") + ")" + " INNER JOIN " + feedsTable + " ON " + joinColumns(episodeFeedMapTable, "feed_id", feedsTable, "_id") + ")" + " INNER JOIN " + stationFeedMapTable + " ON " + joinColumns(stationFeedMapTable, "feed_id", feedsTable, "_id") + ")" + " WHERE " + qualifiedColumn(stationFeedMapTable, "station_id") + " = " + 1L + " AND " + qualifiedColumn(stationFeedMapTable, "station_lid") + " IN (" + "SELECT " + "station_lid" + " FROM " + favoriteStationsTable + ") ORDER BY " + qualifiedColumn(stationFeedMapTable, "position");
		db = dbHelper.openReadable();
		try
		{
			EpisodeCursor cursor = new EpisodeCursor(this, db.rawQuery(query, null));
			while (cursor.moveToNext())
			{
				Episode episode = cursor.getItem();
				list.add(episode);
			}
			cursor.close();
		}
		finally
		{
			dbHelper.release();
		}
		// Feeds are looked up after the handle is released, and each found feed is cached so later
		// episodes can reuse it. When no feed is found, the episode gets a null feed.
		for (Episode episode : list)
		{
			Feed feed = feedMap.get(episode.getFeedId());
			if (feed == null)
			{
				feed = findFeedForEpisode(episode.getId(),false,false);
				if (feed != null)
				{
					feedMap.put(feed.getId(), feed);
				}
			}
			episode.setFeed(feed);
		}
		return list;
	}
	/**
	 * Writes one row per group id, with positions running on from nextPosition, and returns the
	 * next free position. For example, nextPosition 4 with three groups writes positions 4, 5 and
	 * 6 and returns 7. A null or empty group list returns nextPosition unchanged.
	 */
	private int insertStationGroupMap(Station station, int nextPosition, SQLiteDatabase db)
	{
		long groups_id[] = station.getGroupIds();
		if (groups_id != null && groups_id.length > 0)
		{
			ContentValues mapValues = new ContentValues();
			mapValues.put("station_lid",Long.valueOf(station.getLocalId()));
			for (int i=0;i<groups_id.length;i++)
			{
				mapValues.put("group_id",Long.valueOf(groups_id[i]));
				mapValues.put("position",Integer.valueOf(nextPosition));
				// The ContentValues object is reused, and only group_id and position change each
				// pass. A repeated (group_id, station_lid) pair is replaced, so it keeps the last
				// position.
				db.insertWithOnConflict(stationGroupMapTable.name,null,mapValues,SQLiteDatabase.CONFLICT_REPLACE);
				nextPosition++;
			}
		}
		return nextPosition;
	}
	private SearchQuery insertSearchPhrase(String phrase, int phrase_size, SQLiteDatabase db)
	{
		String phrase_lowercase = TextFormatter.normalizePhrase(phrase);
		ContentValues sValues = new ContentValues();
		sValues.put("phrase", phrase_lowercase);
		sValues.put("count", Integer.valueOf(phrase_size));
		// insert returns -1 when the row is not written, and that id is still passed to getSearch.
		long sid = db.insert(searchTable.name, null, sValues);
		SearchQuery search = getSearch(sid);
		return search;
	}
	/**
	 * For a known phrase, the new feeds are appended after the stored ones and only the new part
	 * is saved. For example, 5 stored and 3 new gives positions 5, 6 and 7. A new phrase saves all
	 * feeds from position 0. If no search is found or created, nothing is saved and null is
	 * returned.
	 */
	private SearchQuery saveSearchWithFeeds(String phraseRaw, int phrase_size, List<Feed> feedsAll, SQLiteDatabase db, File file_path)
	{
		SearchQuery search = null;
		int start_pos = 0;
		search = findSearchPhrase(phraseRaw);
		if (search != null)
		{
			search.setFeeds(getSearchFeeds(search.getId()));
			List<Feed> feeds_c = search.getFeeds();
			start_pos = feeds_c.size();
			feeds_c.addAll(feedsAll);
		}
		else
		{
			search = insertSearchPhrase(phraseRaw, phrase_size, db);
			if (search != null)
			{
				search.setFeeds(feedsAll);
			}
		}
		if (search != null)
		{
			List<Feed> feeds = search.getFeeds();
			for (int i=start_pos;i<feeds.size();i++)
			{
				Feed feed = feeds.get(i);
				// Each feed is saved before its search mapping row is written.
				saveFeed(feed, true, false, db,file_path);
				saveSearchFeed(search, feed, i, db);
			}
		}
		return search;
	}
	/**
	 * Created lazily on first call. The second check inside the lock stops two threads from both
	 * constructing an instance.
	 */
	public static StitcherDatabase getInstance()
	{
		if (instance == null)
		{
			synchronized(StitcherDatabase.class)
			{
				if (instance == null)
				{
					instance = new StitcherDatabase();
				}
			}
		}
		return instance;
	}
	/**
	 * The constructor fills static fields, so every static member that reads them depends on
	 * getInstance having run first.
	 */
	private StitcherDatabase()
	{
		dbHelper = new DatabaseHelper(this);
		appSettings = cu.a();
		storage = cr.a();
		// The two non-SQL key/value tables lend their names to the SharedPreferences files. Mode 0
		// is MODE_PRIVATE.
		prefs = StitcherApp.getAppContext().getSharedPreferences(stitcherDataTable.name, 0);
		offlinePrefs = StitcherApp.getAppContext().getSharedPreferences(stitcherWidgetsTable.name, 0);
		setStationScope((long) appSettings.q());
	}
	private static String qualifiedColumn(TableBuilder table_builder, String field)
	{
		return qualifyName(table_builder.name, field);
	}
	private static String joinColumns(TableBuilder table1, String field1, TableBuilder table2, String field2)
	{
		return equalsCondition(table1.name, field1, table2.name, field2);
	}
	private static String aliasedColumn(TableBuilder table_builder, String field, String alias)
	{
		return aliasColumn(table_builder.name, field, alias);
	}
	private static String aliasColumn(String table, String field, String alias)
	{
		return qualifyName(table, field) + " AS " + alias;
	}
	/**
	 * Both sides go through qualifyName and are joined with " = ". Used as ON conditions in the
	 * joins above.
	 */
	private static String equalsCondition(String table1, String field1, String table2, String field2)
	{
		String field1_name = qualifyName(table1, field1);
		String field2_name = qualifyName(table2, field2);
		return field1_name + " = " + field2_name;
	}
	private String addEpisodeFile(Set<String> files, Episode episode)
	{
		String episode_file = TextFormatter.getEpisodeFileName(episode);
		if (episode_file != null)
		{
			files.add(episode_file);
		}
		return episode_file;
	}
	private String addFileFromUrl(Set<String> files, String imageUrl)
	{
		String imageFile = TextFormatter.getFileNameFromUrl(imageUrl);
		if (imageFile != null)
		{
			files.add(imageFile);
		}
		return imageFile;
	}
	/**
	 * Episodes come from getLatestEpisodes, and attachFeed then runs on the caller's handle.
	 */
	private List<Episode> getEpisodesOfFeed(Feed feed, SQLiteDatabase db)
	{
		List<Episode> episodes = getLatestEpisodes(feed);
		attachFeed(episodes, feed, db);
		return episodes;
	}
	/**
	 * A null feed returns an empty list without opening the database. Every returned episode is
	 * given the passed feed.
	 */
	private List<Episode> queryEpisodesOfFeed(Feed feed, String query)
	{
		List<Episode> episodes = new ArrayList<Episode>();
		if (feed != null)
		{
			SQLiteDatabase db = dbHelper.openReadable();
			try
			{
				EpisodeCursor cursor = new EpisodeCursor(this, db.rawQuery(query, null));
				while (cursor.moveToNext())
				{
					Episode episode = cursor.getItem();
					episode.setFeed(feed);
					episodes.add(episode);
				}
				cursor.close();
			}
			finally
			{
				dbHelper.release();
			}
		}
		return episodes;
	}
	private void updateUrlAttempt2(long attempt_id, int attempts, TableBuilder table_builder)
	{
		if (ApiConstants.debugLogging)
		{
			StitcherLogger.d(TAG,"updateUrlAttempt(): id = " + attempt_id + " : table = " + table_builder + " : retryCount = " + attempts);
		}
		ContentValues values = new ContentValues();
		values.put("attempts", Integer.valueOf(attempts));
		// The timestamp is set to the current time in milliseconds on every attempt update.
		values.put("timestamp", Long.valueOf(System.currentTimeMillis()));
		SQLiteDatabase db = null;
		db = dbHelper.openWritable();
		try
		{
			// The id is written straight into the where clause. A missing id updates no rows.
			db.update(table_builder.name, values, "_id = " + attempt_id, null);
		}
		finally
		{
			dbHelper.release();
		}
	}
	private void insertStationFeedMap(long stationId, long stationLid, long feedId, int position, SQLiteDatabase db)
	{
		ContentValues values = new ContentValues();
		values.put("station_id", Long.valueOf(stationId));
		values.put("station_lid", Long.valueOf(stationLid));
		values.put("feed_id", Long.valueOf(feedId));
		values.put("position", Integer.valueOf(position));
		db.insertWithOnConflict(stationFeedMapTable.name, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
	// Episode APIs
	private void updateEpisodeValues(long episode_id, ContentValues values)
	{
		SQLiteDatabase db = null;
		db = dbHelper.openWritable();
		try
		{
			db.beginTransaction();
			try
			{
				updateEpisodeRelated(episode_id, values, db);
				db.setTransactionSuccessful();
			}
			finally
			{
				db.endTransaction();
			}
		}
		finally
		{
			dbHelper.release();
		}
	}
	/**
	 * Does nothing for episode id 0 or for null or empty values. news_item_id narrows the match
	 * only when it is present and non-zero. Otherwise every row with that episode_id is updated.
	 */
	private void updateEpisodeRelated(long episode_id, ContentValues values, SQLiteDatabase db)
	{
		if (episode_id != 0 && values != null && values.size() > 0)
		{
			long news_item_id = 0;
			String where = "episode_id = " + episode_id;
			Long news_item_id_boxed = values.getAsLong("news_item_id");
			if (news_item_id_boxed != null)
			{
				news_item_id = news_item_id_boxed.longValue();
				if (news_item_id != 0)
				{
					where += " AND news_item_id = " + news_item_id_boxed.longValue();
				}
			}
			// The same change goes to all three episode copies, each passed through that table's
			// own filterValues, so the copies stay in step.
			db.update(episodesTable.name, episodesTable.filterValues(values), where, null);
			db.update(playlistTable.name, playlistTable.filterValues(values), where, null);
			db.update(fpEpisodesTable.name, fpEpisodesTable.filterValues(values), where, null);
		}
	}
	private void removeUrlAttempt2(long attemptId, TableBuilder table)
	{
		if (ApiConstants.debugLogging)
		{
			StitcherLogger.d(TAG,"removeUrlAttempt(): id = " + attemptId + " : table = " + table);
		}
		SQLiteDatabase db = null;
		db = dbHelper.openWritable();
		try
		{
			// Removes the single attempt row with this _id from the given table.
			db.delete(table.name, "_id = " + attemptId, null);
		}
		finally
		{
			dbHelper.release();
		}
	}
	/**
	 * Id 0 is ignored. A null filename clears playlist_file.
	 */
	private void updatePlaylistFile(long episodeId, String filename, SQLiteDatabase db)
	{
		if (episodeId == 0)
		{
		  return;
		}
		ContentValues values = new ContentValues();
		values.put("playlist_file", filename);
		updateEpisodeRelated(episodeId, values, db);
	}
	/**
	 * Old thumbnails are deleted first, then at most 6 are written at positions 0 to 5. A
	 * station_lid of 0 leaves the existing thumbnails untouched.
	 */
	private void insertFavoriteThumbnails(long station_lid, List<String> thumbnails, SQLiteDatabase db)
	{
		if (station_lid != 0)
		{
			deleteFavoriteThumbnails(station_lid, db);
			int min_size = Math.min(thumbnails.size(), 6);
			for (int i = 0; i < min_size; i++)
			{
				String thumbnail = (String)thumbnails.get(i);
				ContentValues values = new ContentValues();
				values.put("station_lid", Long.valueOf(station_lid));
				values.put("thumbnail", thumbnail);
				values.put("position", Integer.valueOf(i));
				db.insertWithOnConflict(favoriteThumbnailsTable.name, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
		}
	}
	/**
	 * Positions follow list order from 0. Each feed is saved before its reco row. If a feed is
	 * repeated, the later position replaces the earlier one. A null or empty list writes nothing.
	 */
	private void insertFeedMappings(long parent_feed_id, List<Feed> feeds_c, SQLiteDatabase db, File file_path)
	{
		if ((feeds_c == null) || (feeds_c.isEmpty())) 
		{
			return;
		}
		int pos = 0;
		for (Feed feed : feeds_c)
		{
			ContentValues values = new ContentValues();
			values.put("parent_feed_id", Long.valueOf(parent_feed_id));
			values.put("feed_id", Long.valueOf(feed.getFeedId()));
			values.put("position", Integer.valueOf(pos));
			saveFeed(feed, true, false, db, file_path);
			db.insertWithOnConflict(recoFeedMapTable.name, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			pos++;
		}
	}
	/**
	 * Values are filtered to playlist columns first. A row with an existing _id is replaced.
	 */
	private void insertPlaylistValues(ContentValues values, SQLiteDatabase db)
	{
		values = playlistTable.filterValues(values);
		db.insertWithOnConflict(playlistTable.name, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
	private void clearPlaylistTable(SQLiteDatabase db)
	{
		playlistTable.clear(db);
	}
	/**
	 * A null episode writes nothing. An existing (episode_id, news_item_id) row is replaced.
	 */
	private void insertFpEpisode(Episode episode, SQLiteDatabase db)
	{
		if (episode == null)
		{
			return;
		}
		ContentValues episode_values = episodeToContentValues(episode);
		episode_values = fpEpisodesTable.filterValues(episode_values);
		db.insertWithOnConflict(fpEpisodesTable.name, null, episode_values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
