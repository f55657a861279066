/*
 * Singleton store that keeps the app's feeds, episodes, stations, station groups, carousels,
 * searches, playlist and pending upload and download records in SQLite tables described by the
 * static TableBuilder fields, and keeps sort modes, refresh times, list ids and offline-station
 * sets in two SharedPreferences files. Most public methods open a connection through dbHelper,
 * wrap multi-row writes in a transaction, and release the helper in a finally block, so each open
 * is paired with exactly one release. Private helpers that take a SQLiteDatabase argument write on
 * that connection inside the caller's transaction, with saveFeed as the main write path that fans
 * out to genres, seasons, episodes and their feed map. Cursor wrapper classes turn rows back into
 * model objects, some writes are queued with dbHelper.post to run later on the helper, and
 * carousel JSON is stored reduced to ids and rebuilt from the tables when read.
 */
package com.pelvarel.utils;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.AudioPreLoadRequest;
import android.support.v7.DeviceStatusMonitor;
import android.support.v7.UserSessionPrefs;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;
import com.pelvarel.api.classes.ApiConstants;
import com.pelvarel.api.classes.CheckableItem;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.api.classes.FeedFilter;
import com.pelvarel.api.classes.Genre;
import com.pelvarel.api.classes.JsonClassIterable;
import com.pelvarel.api.classes.Playlist;
import com.pelvarel.api.classes.PostUsage;
import com.pelvarel.api.classes.QueueItem;
import com.pelvarel.api.classes.SearchQuery;
import com.pelvarel.api.classes.Station;
import com.pelvarel.api.classes.StationGroup;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.services.PostService;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

public class StitcherDatabase {
	private static final String TAG = StitcherDatabase.class.getSimpleName();
	/**
	 * Created by the private constructor. Every method opens and releases connections through it,
	 * and the asynchronous updates are queued on it with post, so the constructor must run before
	 * any other member is used.
	 */
	private static DatabaseHelper dbHelper = null;
	private static UserSessionPrefs appSettings = null;
	private static DeviceStatusMonitor storage = null;
	/**
	 * Preferences file named after stitcherDataTable. It holds refresh_<sid>.<slid> timestamps,
	 * sort_key_<sid>.<slid> sort modes and slid_for_sid_<sid> list ids, all read and written with
	 * commit.
	 */
	private static SharedPreferences prefs = null;
	/**
	 * Preferences file named after stitcherWidgetsTable. It holds the set of offline "sid.slid"
	 * strings and the offline archive flag, both under the scoped keys below.
	 */
	private static SharedPreferences offlinePrefs = null;
	/**
	 * Volatile so the double-checked locking in getInstance never hands out a reference before the
	 * constructor has finished storing the shared fields.
	 */
	private static volatile StitcherDatabase instance = null;
	/**
	 * Both keys end in a scope id that setStationScope rewrites, so one preferences file keeps a
	 * separate offline set and archive flag per scope; scope 42, for example, reads
	 * offline_station_ids_42.
	 */
	private static String offlineStationIdsKey = "offline_station_ids_0";
	private static String offlineArchiveKey = "offline_archive_0";
	/**
	 * In this class the name of this table, and of stitcherWidgetsTable below, is used only as a
	 * SharedPreferences file name; both are built with setSqlTable(false).
	 */
	public static final TableBuilder stitcherDataTable = new TableBuilder("StitcherData").setSqlTable(false).addColumn("Key", "string").addColumn(
					"Value", "string").setPrimaryKey(new String[] { "Key" }).build();
	public static final TableBuilder stitcherWidgetsTable = new TableBuilder("StitcherWidgets").setSqlTable(false).addColumn("Key", "string").addColumn("Value", "string").setPrimaryKey(new String[] { "Key" }).build();
	/**
	 * One row per (station_id, carousel_id) whose data column holds the carousel JSON after
	 * saveCarouselItem has reduced its items to ids; getCarouselJson rebuilds the objects from it.
	 */
	public static final TableBuilder carouselsTable = new TableBuilder("carousels").addColumn("station_id", "integer").addColumn("carousel_id", "integer").addColumn("data", "string").setPrimaryKey(new String[] { "station_id", "carousel_id" }).build();
	/**
	 * Groups are listed by position; saveStationGroups writes the list index and
	 * saveStation(StationGroup) appends a new group at the current group count.
	 */
	public static final TableBuilder stationGroupsTable = new TableBuilder("station_groups").addColumn("_id", "integer").addColumn("name", "string").addColumn("thumbnail", "string").addColumn("color", "string").addColumn("position", "integer default -1").setPrimaryKey(new String[] { "_id" }).build();
	/**
	 * Links a station list id to a group; insertStationGroupMap numbers positions across all
	 * stations of one save.
	 */
	public static final TableBuilder stationGroupMapTable = new TableBuilder("station_group_map").addColumn("group_id", "integer not null").addColumn("station_lid", "integer not null").addColumn("position", "integer default -1").setPrimaryKey(new String[] { "group_id", "station_lid" }).build();
	/**
	 * Stations are keyed by the pair (station_id, station_lid), so one list id can appear under
	 * several station ids.
	 */
	public static final TableBuilder stationsTable = new TableBuilder("stations").addColumn("station_id", "integer").addColumn("station_lid", "integer").addColumn("episodeStation", "integer").addColumn("explicit", "integer").addColumn("sponsored", "integer").addColumn("name", "string").addColumn("description", "string").addColumn("keywords", "string").addColumn("synonyms", "string").addColumn("banner", "string").addColumn("thumbnail", "string").setPrimaryKey(new String[] { "station_id", "station_lid" }).build();
	/**
	 * Takes over every column of stationsTable and adds counters and a position, but its primary
	 * key is station_lid alone.
	 */
	public static final TableBuilder favoriteStationsTable = new TableBuilder("favorite_stations").addColumns(stationsTable).addColumn("unheard", "integer").addColumn("editable", "integer").addColumn("deleteable", "integer").addColumn("position", "integer default -1").setPrimaryKey(new String[] { "station_lid" }).build();
	/**
	 * Up to six thumbnail strings per station list, written by insertFavoriteThumbnails at
	 * positions 0 to 5 and read back in that order.
	 */
	public static final TableBuilder favoriteThumbnailsTable = new TableBuilder("favorite_thumbnails").addColumn("station_lid", "integer not null").addColumn("thumbnail", "string not null").addColumn("position", "integer default -1").setPrimaryKey(new String[] { "station_lid", "thumbnail", "position" }).build();
	/**
	 * Central feed row keyed by _id. saveFeed merges retry, cached, summary and heard with the
	 * stored row before each update, and cleanupStations drops rows that nothing refers to.
	 */
	public static final TableBuilder feedsTable = new TableBuilder("feeds").addColumn("_id", "integer").addColumn("provider_id", "integer default 0").addColumn("feed_id_real", "integer default 0").addColumn("from_episode_station", "integer default 0").addColumn("num_recent", "integer default 0").addColumn("premium_id", "integer default 0").addColumn("genre_id", "integer default 0").addColumn("name", "string").addColumn("summary", "string").addColumn("description", "string").addColumn("thumbnail", "string").addColumn("small_thumbnail", "string").addColumn("large_thumbnail", "string").addColumn("donation_email", "string").addColumn("donation_url", "string").addColumn("liveUrl", "string").addColumn("bitrate", "integer default 0").addColumn("cached", "integer default 0").addColumn("favorite", "integer default 0").addColumn("display_ads", "integer default 0").addColumn("display_ad_types", "integer default 0").addColumn("skippable", "integer default 0").addColumn("auth_required", "integer default 0").addColumn("auth_method", "string").addColumn("banner", "string").addColumn("published", "string").addColumn("date_string", "string").addColumn("retry", "integer default 0").addColumn("no_report", "integer default 0").addColumn("heard", "integer default 0").addColumn("duration", "integer default 0").addColumn("total_duration", "integer default 0").addColumn("most_recent_episode_title", "string").setPrimaryKey(new String[] { "_id" }).build();
	/**
	 * Holds one episode per station feed, the first of the feed's episode list, written by
	 * saveStation(Station, SQLiteDatabase) with the feed's index as position.
	 */
	public static final TableBuilder stationEpisodeMap = new TableBuilder("station_episode_map").addColumn("station_id", "integer").addColumn("station_lid", "integer").addColumn("feed_id", "integer").addColumn("episode_id", "integer").addColumn("position", "integer default -1").setPrimaryKey(new String[] { "station_id", "station_lid", "feed_id", "episode_id" }).build();
	/**
	 * Orders feeds inside a station list. Rows under station ids 1 and 3 mark a feed as being in
	 * the user's stations, which isFeedInStations checks.
	 */
	public static final TableBuilder stationFeedMapTable = new TableBuilder("station_feed_map").addColumn("station_id", "integer").addColumn("station_lid", "integer").addColumn("feed_id", "integer").addColumn("position", "integer default -1").setPrimaryKey(new String[] { "station_id", "station_lid", "feed_id" }).build();
	/**
	 * Feeds the user has banned; getFavoriteFeeds reads it and cleanupStations keeps every feed
	 * named here.
	 */
	public static final TableBuilder bannedFeedMapTable = new TableBuilder("banned_feed_map").addColumn("feed_id", "integer").addColumn("feed_name", "integer").setPrimaryKey(new String[] { "feed_id" }).build();
	/**
	 * Child feeds under a parent feed id with their order; cleanupStations empties it completely.
	 */
	public static final TableBuilder recoFeedMapTable = new TableBuilder("reco_feed_map").addColumn("parent_feed_id", "integer").addColumn("feed_id", "integer").addColumn("position", "integer default -1").setPrimaryKey(new String[] { "parent_feed_id", "feed_id" }).build();
	/**
	 * Keyed by alert_id alone, so each alert points to exactly one feed.
	 */
	public static final TableBuilder alertFeedMapTable = new TableBuilder("alert_feed_map").addColumn("alert_id", "integer").addColumn("feed_id", "integer").setPrimaryKey(new String[] { "alert_id" }).build();
	/**
	 * Episode rows keyed by episode_id. Copies of the same columns live in playlist and
	 * fp_episodes, and updateEpisodeRelated keeps all three in step.
	 */
	public static final TableBuilder episodesTable = new TableBuilder("episodes").addColumn("episode_id", "integer").addColumn("news_item_id", "integer default 0").addColumn("feed_id", "integer").addColumn("season_id", "integer").addColumn("episode_number", "integer").addColumn("name", "string").addColumn("description", "string").addColumn("duration", "integer").addColumn("bitrate", "integer default 0").addColumn("offset", "integer").addColumn("episode_start", "integer").addColumn("episode_end", "integer").addColumn("retry", "integer default 0").addColumn("date_string", "string").addColumn("heard", "integer").addColumn("auth_required", "integer default 0").addColumn("auth_method", "string").addColumn("banner", "string").addColumn("episode_rating", "integer default 0").addColumn("unlisted", "integer default 0").addColumn("source_url", "string").addColumn("url", "string").addColumn("file", "string").addColumn("playlist_file", "string").addColumn("image_file", "string").addColumn("thumbnail", "string").addColumn("image_url", "string").addColumn("info_url", "string").addColumn("episode_parent", "integer").addColumn("published_ordering", "string").setPrimaryKey(new String[] { "episode_id" }).build();
	public static final TableBuilder episodeFeedMapTable = new TableBuilder("episode_feed_map").addColumn("feed_id", "integer").addColumn("episode_id", "integer").setPrimaryKey(new String[] { "feed_id", "episode_id" }).build();
	/**
	 * Listen later entries keyed by episode_id, so an episode can be in the list only once;
	 * position gives the list order.
	 */
	public static final TableBuilder llEpisodeFeedMapTable = new TableBuilder("ll_episode_feed_map").addColumn("episode_id", "integer").addColumn("position", "integer default -1").addColumn("feed_id", "integer").addColumn("feed_name", "string").setPrimaryKey(new String[] { "episode_id" }).build();
	/**
	 * Same columns as episodesTable but keyed by (episode_id, news_item_id), so one episode can
	 * appear under several front page news items.
	 */
	public static final TableBuilder fpEpisodesTable = new TableBuilder("fp_episodes").addColumns(episodesTable).setPrimaryKey(new String[] { "episode_id", "news_item_id" }).build();
	/**
	 * Front page ordering and reasons for each (episode_id, news_item_id) pair; saveNewsItems
	 * writes the positions.
	 */
	public static final TableBuilder fpEpisodeFeedMapTable = new TableBuilder("fp_episode_feed_map").addColumn("episode_id", "integer").addColumn("news_item_id", "integer default 0").addColumn("feed_id", "integer").addColumn("type_id", "integer").addColumn("type", "string").addColumn("reason", "string").addColumn("position", "integer default -1").setPrimaryKey(new String[] { "episode_id", "news_item_id" }).build();
	/**
	 * The autoincrement _id gives the play order: rows inserted one after another play in
	 * insertion order, and getPlaylist and getEpisodeAtOffset both order by _id.
	 */
	public static final TableBuilder playlistTable = new TableBuilder("playlist").addColumn("_id", "integer").addColumns(episodesTable).addColumn("feed_id_real", "integer").addColumn("feed_name", "string").addColumn("liveUrl", "string").addColumn("favorite", "integer").addColumn("skippable", "integer").setPrimaryKey(new String[] { "_id autoincrement" }).build();
	public static final TableBuilder downloadTable;
	public static final TableBuilder genresTable = new TableBuilder("genres").addColumn("_id", "integer").addColumn("name", "string").addColumn("color", "string").setPrimaryKey(new String[] { "_id" }).build();
	/**
	 * Seasons are stored under the parent feed id chosen in replaceSeasons.
	 */
	public static final TableBuilder seasonsTable = new TableBuilder("seasons").addColumn("_id", "integer").addColumn("feed_id", "integer").addColumn("season_number", "integer").addColumn("name", "string").addColumn("description", "string").addColumn("published", "string").setPrimaryKey(new String[] { "_id" }).build();
	public static final TableBuilder peopleTable = new TableBuilder("people").addColumn("_id", "integer").addColumn("first_name", "string").addColumn("last_name", "string").addColumn("image_url", "string").setPrimaryKey(new String[] { "_id" }).build();
	/**
	 * Each stored phrase gets a fresh autoincrement _id; findSearchPhrase picks the highest _id
	 * for a phrase, so the newest row wins.
	 */
	public static final TableBuilder searchTable = new TableBuilder("search").addColumn("_id", "integer").addColumn("phrase", "string").addColumn("count", "integer").setPrimaryKey(new String[] { "_id autoincrement" }).build();
	public static final TableBuilder searchMapTable = new TableBuilder("search_map").addColumn("search_id", "integer").addColumn("feed_id", "integer").addColumn("position", "integer default -1").setPrimaryKey(new String[] { "search_id", "feed_id" }).build();
	/**
	 * Pending posts. storeUsage inserts url and data, updateUrlAttempt later sets attempts and
	 * timestamp, and updatePostUsage deletes the row.
	 */
	public static final TableBuilder postUsageTable = new TableBuilder("post_usage").addColumn("_id", "integer").addColumn("timestamp", "integer").addColumn("attempts", "integer").addColumn("url", "string").addColumn("data", "string").setPrimaryKey(new String[] { "_id autoincrement" }).build();
	/**
	 * Insertion index for addFeed. refreshOfflineEpisodes resets it to 0 so the feeds it adds for
	 * listen later go to the front of the list, in the order they are added.
	 */
	private int nextPosition = 0;
	/**
	 * Read and reset to false by hasPendingChanges.
	 */
	private boolean changed = false;
	public static final String[] legacyTableNames = { "news_item_mapping", "news_episodes", "popular_feeds", "featured_feeds", "station_group_mapping", "feedlists", "banned_feedlists", "reco_feedlist", "alert_mapping", "episode_mapping", "episode_station_mapping_table", "listen_later", "user_front_page_episode_table", "user_front_page_mapping_table", "searchMap" };
	/**
	 * Cache of CachedRecord objects by station id, filled lazily by getCachedRecord and kept for
	 * the life of the process.
	 */
	private static final Map<Integer, CachedRecord> recordCache = new HashMap<Integer,CachedRecord>();

	static
	{
		// built after postUsageTable, whose columns it takes over
		downloadTable = new TableBuilder("preload_feeds").addColumns(postUsageTable).addColumn("episode_id", "integer").addColumn("size", "integer").addColumn("ping", "integer default 1").setPrimaryKey(new String[] { "_id autoincrement" }).build();
	}

	/**
	 * Called after each episode in saveEpisodes(Feed, ...) so that other threads get a chance to
	 * run during long saves.
	 */
	private void yieldThread()
	{
		Thread.yield();
	}
	/**
	 * Deletes leftover TEMP files in the directory from storage.ensureStorageDirectory(). A null directory or a failed
	 * listing deletes nothing.
	 */
	private void deleteStaleTempFiles()
	{
		File file_path = storage.ensureStorageDirectory();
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
				// Every playlist row is read first; its expected file name is recorded whether or
				// not the file exists, so such names are protected from the deletion below.
				List<Episode> playlist = new ArrayList<Episode>();
				List<String> playlistFilesConst = new ArrayList<String>();
				SQLiteDatabase db = dbHelper.openWritable();
				try {
					db.beginTransaction();
					try
					{
						EpisodeCursor cursor = new EpisodeCursor(this, db.rawQuery("SELECT * FROM " + playlistTable, null));
						while (cursor.moveToNext())
						{
							Episode episode = cursor.getItem();
							playlist.add(episode);
							String filename = TextFormatter.getPlaylistFileName(episode);
							playlistFilesConst.add(filename);
						}
						cursor.close();
						// The playlist_file column of each row is set to its expected file name
						// when that file is on disk and to null otherwise, across all episode
						// tables.
						for (Episode episode : playlist)
						{
							String filename = TextFormatter.getPlaylistFileName(episode);
							long id = episode.getId();
							File playlist_file = new File(file_path, filename);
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
				// Deletion runs after the transaction and the release. Only names starting with
				// "TEMP." that no playlist row expects are removed, so a file such as TEMP.123
				// with no playlist entry goes away.
				for (String filename : file_list)
				{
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
	/**
	 * Returns every feed that has a row in banned_feed_map, joined on the feed id. getStationFeeds
	 * uses it for station id 7, which getStationById names Banned Shows.
	 */
	private List<Feed> getFavoriteFeeds()
	{
		List<Feed> feeds_c = new ArrayList<Feed>();
		SQLiteDatabase db = null;
		db = dbHelper.openReadable();
		try
		{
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
	 * Reads each stored carousel key, loads that carousel's JSON through getCarouselJson, which
	 * opens its own connection and rebuilds the objects, and flattens the result into CarouselItem
	 * entries for cleanupStations.
	 */
	private List<CarouselItem> getCarousels()
	{
		ArrayList<CarouselItem> result = new ArrayList<CarouselItem>();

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
	/**
	 * Joins episodes to their feeds and to station_feed_map rows under station id 1 whose list id
	 * appears in favorite_stations, ordered by map position. A feed mapped to two such lists
	 * yields its episodes once for each mapping.
	 */
	private List<Episode> getFavoriteStationEpisodes()
	{
		List<Episode> list = new ArrayList<Episode>();
		Map<Long,Feed> feedMap = new HashMap<Long,Feed>();
		SQLiteDatabase db = null;
		String query = null;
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
		// Feeds are looked up once per feed id and cached in feedMap, so a feed shared by several
		// episodes costs a single findFeedForEpisode query.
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
	 * Writes one map row per group of the station and returns the next free position so the caller
	 * can number rows across stations. Example: starting at 0, a station in groups 5 and 6 gets
	 * positions 0 and 1 and the method returns 2.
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
				db.insertWithOnConflict(stationGroupMapTable.name,null,mapValues,SQLiteDatabase.CONFLICT_REPLACE);
				nextPosition++;
			}
		}
		return nextPosition;
	}
	/**
	 * Stores the normalized phrase with its result count and reads it back through getSearch,
	 * which opens its own connection. If the insert fails, sid is -1 and getSearch finds no row,
	 * so null comes back.
	 */
	private SearchQuery insertSearchPhrase(String phrase, int phrase_size, SQLiteDatabase db)
	{
		String phrase_lowercase = TextFormatter.normalizePhrase(phrase);
		ContentValues sValues = new ContentValues();
		sValues.put("phrase", phrase_lowercase);
		sValues.put("count", Integer.valueOf(phrase_size));
		long sid = db.insert(searchTable.name, null, sValues);
		SearchQuery search = getSearch(sid);
		return search;
	}
	/**
	 * For a known phrase the new feeds are appended after the stored ones and only the new part is
	 * written. Example: 3 stored feeds and 2 new ones give positions 3 and 4. For a new phrase
	 * every feed is written from position 0.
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
				saveFeed(feed, true, false, db,file_path);
				saveSearchFeed(search, feed, i, db);
			}
		}
		return search;
	}
	/**
	 * Double-checked locking: the synchronized block runs only while instance is still null, and
	 * the volatile field makes the finished object visible to other threads.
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
	 * The shared static fields are filled here, so they are only valid once getInstance has been
	 * called. The offline keys are then scoped to the current user id.
	 */
	private StitcherDatabase()
	{
		dbHelper = new DatabaseHelper(this);
		appSettings = UserSessionPrefs.getInstance();
		storage = DeviceStatusMonitor.getInstance();
		prefs = StitcherApp.getAppContext().getSharedPreferences(stitcherDataTable.name, 0);
		offlinePrefs = StitcherApp.getAppContext().getSharedPreferences(stitcherWidgetsTable.name, 0);
		setStationScope((long) appSettings.getUserId());
	}
	/**
	 * Prefixes a column with its table name, e.g. "feeds._id".
	 */
	private static String qualifiedColumn(TableBuilder table_builder, String field)
	{
		return qualifyName(table_builder.name, field);
	}
	/**
	 * Builds an equality condition between two qualified columns; joinColumns(feedsTable, "_id",
	 * stationFeedMapTable, "feed_id") gives "feeds._id = station_feed_map.feed_id".
	 */
	private static String joinColumns(TableBuilder table1, String field1, TableBuilder table2, String field2)
	{
		return equalsCondition(table1.name, field1, table2.name, field2);
	}
	private static String aliasedColumn(TableBuilder table_builder, String field, String alias)
	{
		return aliasColumn(table_builder.name, field, alias);
	}
	/**
	 * Gives a qualified column a new name, e.g. "feeds._id AS feed_table_id", so that joined
	 * columns with the same name stay apart.
	 */
	private static String aliasColumn(String table, String field, String alias)
	{
		return qualifyName(table, field) + " AS " + alias;
	}
	private static String equalsCondition(String table1, String field1, String table2, String field2)
	{
		String field1_name = qualifyName(table1, field1);
		String field2_name = qualifyName(table2, field2);
		return field1_name + " = " + field2_name;
	}
	/**
	 * Records the episode's local media file name in the set of files to keep and returns it; a
	 * null name adds nothing.
	 */
	private String addEpisodeFile(Set<String> files, Episode episode)
	{
		String episode_file = TextFormatter.getEpisodeFileName(episode);
		if (episode_file != null)
		{
			files.add(episode_file);
		}
		return episode_file;
	}
	/**
	 * Same as addEpisodeFile for a file named after a URL; a URL without a usable name adds
	 * nothing and returns null.
	 */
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
	 * Episodes come from getLatestEpisodes on its own connection; db is only handed to attachFeed.
	 */
	private List<Episode> getEpisodesOfFeed(Feed feed, SQLiteDatabase db)
	{
		List<Episode> episodes = getLatestEpisodes(feed);
		attachFeed(episodes, feed, db);
		return episodes;
	}
	/**
	 * Runs a query that returns episode rows on a fresh readable connection and sets the given
	 * feed on each result. A null feed returns an empty list without any query.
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
	/**
	 * Sets the attempt count and the current time on row _id of the given table. It serves both
	 * post_usage (setPostAttempts) and preload_feeds (setDownloadStatus).
	 */
	private void updateUrlAttempt(long attempt_id, int attempts, TableBuilder table_builder)
	{
		if (ApiConstants.debugLogging)
		{
			StitcherLogger.d(TAG,"updateUrlAttempt(): id = " + attempt_id + " : table = " + table_builder + " : retryCount = " + attempts);
		}
		ContentValues values = new ContentValues();
		values.put("attempts", Integer.valueOf(attempts));
		values.put("timestamp", Long.valueOf(System.currentTimeMillis()));
		SQLiteDatabase db = null;
		db = dbHelper.openWritable();
		try
		{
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
	 * Applies the values to one episode in episodes, playlist and fp_episodes, each table getting
	 * only the columns its filterValues keeps. An id of 0, null values or empty values do nothing.
	 */
	private void updateEpisodeRelated(long episode_id, ContentValues values, SQLiteDatabase db)
	{
		if (episode_id != 0 && values != null && values.size() > 0)
		{
			long news_item_id = 0;
			String where = "episode_id = " + episode_id;
			Long news_item_id_boxed = values.getAsLong("news_item_id");
			// A non-zero news_item_id in the values narrows the update to that front page copy.
			// Example: id 77 with news item 5 updates "episode_id = 77 AND news_item_id = 5"; news
			// item 0 updates every copy of 77.
			if (news_item_id_boxed != null)
			{
				news_item_id = news_item_id_boxed.longValue();
				if (news_item_id != 0)
				{
					where += " AND news_item_id = " + news_item_id_boxed.longValue();
				}
			}
			db.update(episodesTable.name, episodesTable.filterValues(values), where, null);
			db.update(playlistTable.name, playlistTable.filterValues(values), where, null);
			db.update(fpEpisodesTable.name, fpEpisodesTable.filterValues(values), where, null);
		}
	}
	/**
	 * Deletes row _id from the given table; updatePostUsage and updateQueueEntry both go through
	 * here.
	 */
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
			db.delete(table.name, "_id = " + attemptId, null);
		}
		finally
		{
			dbHelper.release();
		}
	}
	/**
	 * A null filename clears playlist_file in every table that holds the episode. Id 0 returns at
	 * once.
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
	 * Replaces the whole thumbnail set of a list with at most its first six entries, at positions
	 * 0 to 5. A list id of 0 leaves the table untouched.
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
	 * Saves each child feed and then maps it under the parent with its list index as position, so
	 * list order becomes display order. A null or empty list writes nothing.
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
	 * Filters the values to playlist columns and inserts them. No _id is passed, so each call
	 * appends a new row at the end of the play order.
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
	 * Writes the front page copy of an episode; the key (episode_id, news_item_id) lets the same
	 * episode sit under several news items.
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


	/**
	 * Updates the favorite row matching (station_id, station_lid) or inserts a new one. The lookup
	 * runs through getFavoriteStation on its own readable connection.
	 */
	private void saveFavorite(CheckableItem favorite, int position, SQLiteDatabase database)
	{
		ContentValues values = stationToValues(favorite);
		values.put("unheard", favorite.getUnheardCount());
		values.put("editable", favorite.isEditable());
		values.put("deleteable", favorite.isDeletable());
		values.put("position", position);

		CheckableItem station = getFavoriteStation(favorite.getStationId(), favorite.getStationLid());
		if (station != null) {
			database.update(favoriteStationsTable.name,
				values,
				"station_id = " + favorite.getStationId() + " AND " + "station_lid" + " = " + favorite.getStationLid(),
				null);
		} else {
			database.insert(favoriteStationsTable.name, null, values);
		}
	}

	/**
	 * Writes only the heard column of the feed row; updateHeardStatus(Feed) queues this on the
	 * helper.
	 */
	private void updateHeard(Feed feed, int heard) {
		SQLiteDatabase database = dbHelper.openWritable();
		try {
			ContentValues values = new ContentValues();
			values.put("heard", heard);
			database.update(feedsTable.name, values, "_id = " + feed.getId(), null);
		} finally {
			dbHelper.release();
		}
	}

	/**
	 * Main write path for a feed. The order matters: the in-stations flag, live placeholder,
	 * de-duplication, seasons and genre are settled before the row is built from the Feed, and the
	 * episodes are saved last.
	 */
	private void saveFeed(Feed feed, boolean clearEpisodes, boolean updateSeasons,
						 SQLiteDatabase database, File fileCacheFolder)
	{
		if (feed == null)
			return;

		refreshFeedFlag(feed, database);

		Episode fakeEpisode = null;
		// A live feed keeps no stored episode count; instead one placeholder episode is built from
		// the feed's own name, description, live URL, thumbnail, summary and bitrate.
		if (feed.isLive()) {
			feed.setEpisodeCount(0);
			fakeEpisode = new Episode(feed.getId(), feed.getName(), feed.getDescription(), feed.getLiveUrl(), feed.getThumbnail());
			fakeEpisode.setDescription(feed.getSummary());
			fakeEpisode.setBitrate(feed.getBitrate());
			fakeEpisode.setFeed(feed);
			feed.addEpisode(fakeEpisode, true);
		}

		if (clearEpisodes)
			feed.removeDuplicateEpisodes();

		if (updateSeasons)
			replaceSeasons(feed, database);

		if (feed.getGenre() != null)
			saveGenre(feed.getGenre(), database);

		// The row values are taken before the merge below, and the merge puts its results into
		// both the Feed and the values.
		ContentValues feedValues = feedToContentValues(feed);
		Feed existingFeed = getFeed(feed.getId(), database);
		if (existingFeed != null) {

			// Live feeds are written as given. For other feeds the stored row wins where it knows
			// more: the higher retry count, the stored cached flag, the stored summary when the
			// new one is empty, and the stored heard state when the latest title is unchanged and
			// the stored value is higher. Example: stored heard 2 and new heard 1 with the same
			// title keeps 2.
			if (!feed.isLive()) {
				int retryCount = Math.max(feed.getRetry(), existingFeed.getRetry());
				feed.setRetry(retryCount);
				feedValues.put("retry", retryCount);

				feed.setCached(existingFeed.isCached());
				feedValues.put("cached", feed.isCached());

				if (TextUtils.isEmpty(feed.getSummary())) {
					feed.setSummary(existingFeed.getSummary());
					feedValues.put("summary", feed.getSummary());
				}

				if (TextUtils.equals(existingFeed.getMostRecentEpisodeTitle(), feed.getMostRecentEpisodeTitle()) && existingFeed.getHeard() > feed.getHeard()) {
					feedValues.put("heard", existingFeed.getHeard());
				}
			}

			database.update(feedsTable.name, feedValues, "_id = " + feed.getId(), null);
		} else {
			database.insertWithOnConflict(feedsTable.name, null, feedValues,
				SQLiteDatabase.CONFLICT_REPLACE);
		}

		saveEpisodes(feed, database, fileCacheFolder);
	}

	/**
	 * Insert-or-replace keyed by the genre id, so a feed save refreshes the genre's name and
	 * color.
	 */
	private void saveGenre(Genre genre, SQLiteDatabase database)
	{
		if (genre == null)
			return;

		database.insertWithOnConflict(
			genresTable.name,
			null,
			toGenreValues(genre),
			SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Links a feed to a search at the given position; the composite key replaces an existing link
	 * for the same pair.
	 */
	private void saveSearchFeed(SearchQuery searchQuery, Feed feed, int position,
								SQLiteDatabase database)
	{
		ContentValues values = new ContentValues();
		values.put("search_id", searchQuery.getId());
		values.put("feed_id", feed.getId());
		values.put("position", position);

		database.insertWithOnConflict(
			searchMapTable.name,
			null,
			values,
			SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Rebuilds both station maps for one station list. An invalid or null station leaves the
	 * tables untouched.
	 */
	private void saveStation(Station station, SQLiteDatabase database)
	{
		if (station == null || !station.isValid())
			return;

		String station_condition = "station_id = " + station.getStationId() + " AND " + "station_lid" + " = " +
			station.getStationLid();
		database.delete(stationFeedMapTable.name, station_condition, null);
		database.delete(stationEpisodeMap.name, station_condition, null);

		List<Feed> stationFeeds = station.getFeeds();
		// Feeds without episodes are skipped, but the index still counts them. Example: feeds A, B
		// with no episodes, and C give positions 0 and 2.
		for (int i = 0; i < stationFeeds.size(); i++) {
			Feed feed = stationFeeds.get(i);
			if (feed != null && !feed.getEpisodes().isEmpty()) {
				saveStationFeed(station, feed, i, database);

				ContentValues values = new ContentValues();
				values.put("station_id", station.getStationId());
				values.put("station_lid", station.getStationLid());
				values.put("feed_id", feed.getId());
				values.put("episode_id", ((Episode) feed.getEpisodes().get(0)).getId());
				values.put("position", i);

				database.insertWithOnConflict(stationEpisodeMap.name, null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
			}
		}
	}

	/**
	 * Rebuilds one list's feed map and saves each of its feeds. The first six feed thumbnails
	 * become the list's thumbnail set, written after the loop.
	 */
	private void saveStationFeeds(Station station, SQLiteDatabase database, File fileCacheFolder) {
		if (station == null)
			return;

		String station_condition =
		 "station_id = " + station.getStationId() + " AND " + "station_lid" + " = " + station.getStationLid();
		database.delete(stationFeedMapTable.name, station_condition, null);

		List<String> favoriteThumbnails = new ArrayList<>(6);
		List<Feed> feeds = station.getFeeds();
		for (int i = 0; i < feeds.size(); i++) {
			Feed feed = feeds.get(i);

			if (favoriteThumbnails.size() < 6)
				favoriteThumbnails.add(feed.getThumbnail());

			// The feed's episodes are replaced by the stored ones for that feed before saveFeed,
			// so the save rewrites stored episodes with their merged state.
			feed.setEpisodes(loadEpisodes(feed, false, (FeedFilter) null));

			saveFeed(feed, true, true, database, fileCacheFolder);

			saveStationFeed(station, feed, i, database);

			if (station.isValid())
				getOrSaveFeed(feed, database, fileCacheFolder);

			// Feeds of station id 3 are marked favorite; feeds of other lists get their summary
			// columns recomputed instead.
			if (station.getStationId() == 3L)
				writeFeedFavorite(feed, true, database);
			else
				updateFeedSummary(feed, database, fileCacheFolder);

		}
		insertFavoriteThumbnails(station.getStationLid(), favoriteThumbnails, database);
	}

	private void saveStationFeed(Station station, Feed feed, int position, SQLiteDatabase database) {
		insertStationFeedMap(station.getStationId(), station.getStationLid(), feed.getId(), position, database);
	}

	/**
	 * The listen later table is created first, even when the list is empty. Rows are not deleted
	 * here: each episode is upserted by id with its list index as position.
	 */
	private void saveListenLater(List<Episode> listenLaterEpisodes, SQLiteDatabase database) {
		llEpisodeFeedMapTable.createTable(database);

		if (listenLaterEpisodes == null || listenLaterEpisodes.isEmpty())
			return;

		for (int i = 0; i < listenLaterEpisodes.size(); i++) {
			Episode episode = listenLaterEpisodes.get(i);
			ContentValues values = new ContentValues();
			values.put("episode_id", episode.getId());
			values.put("position", i);

			Feed feed = episode.getFeed();
			if (feed != null) {
				values.put("feed_id", feed.getId());
				values.put("feed_name", feed.getName());

				database.insertWithOnConflict(
					llEpisodeFeedMapTable.name,
					null,
					values,
					SQLiteDatabase.CONFLICT_REPLACE);
			} else {
				// An episode without a feed gets no row at all and is only logged.
				StitcherLogger.d(TAG,
					"Error adding Listen Later episode/feed: " + episode.getId());
			}
		}
	}

	/**
	 * Appends one playlist row per episode, copying the feed's id, name, flags, live URL and
	 * bitrate into it. A live feed's description replaces the episode description.
	 */
	private void saveFeedEpisodes(List<Episode> feedEpisodes, Feed feed, SQLiteDatabase database) {
		if (feedEpisodes == null || feedEpisodes.isEmpty() || feed == null)
			return;

		for (Episode episode : feedEpisodes) {
			ContentValues values = episodeToContentValues(episode);
			values.put("feed_id", feed.getId());
			values.put("feed_id_real", feed.getFeedIdReal());
			values.put("feed_name", feed.getName());
			values.put("favorite", feed.isFavorite());
			values.put("skippable", feed.isSkippable());
			values.put("liveUrl", feed.getLiveUrl());
			values.put("bitrate", feed.getBitrate());
			values.put("description",
				feed.isLive() ? feed.getDescription() : episode.getDescription());

			insertPlaylistValues(values, database);
		}
	}

	/**
	 * Flattens one carousel node into CarouselItem entries (group id, station id, list id, feed
	 * id, episode id), with the node itself first and then each child. Example: a station with one
	 * feed of two episodes yields four entries.
	 */
	private void collectItems(List<CarouselItem> items, JSONObject node) {
		try {
			switch (node.optString("class")) {
				case "class_feed":
					Feed feed = Feed.class.cast(node.get("class_feed"));
					items.add(new CarouselItem(0L, 0L, 0L, feed.getId(), 0L));
					for (Episode episode : (List<Episode>) feed.getEpisodes()) {
						items.add(new CarouselItem(0L, 0L, 0L,
							feed.getId(), episode.getId()));
					}
					break;
				case "class_station":
					Station station = Station.class.cast(node.get("class_station"));
					items.add(new CarouselItem(
							0L, station.getStationId(), station.getStationLid(), 0L, 0L));
					for (Feed stationFeed : (List<Feed>) station.getFeeds()) {
						items.add(new CarouselItem(
								0L, station.getStationId(), station.getStationLid(),
								stationFeed.getId(), 0L));
						for (Episode episode : (List<Episode>) stationFeed.getEpisodes()) {
							items.add(new CarouselItem(
									0L, station.getStationId(), station.getStationLid(),
									stationFeed.getId(), episode.getId()));
						}
					}
					break;
				case "class_carousel":
				// Pages and carousels hold no item of their own; each child node is flattened in
				// turn.
				case "class_page":
					for (Iterator iterator = new JsonClassIterable(node).iterator(); iterator.hasNext(); )
						collectItems(items, (JSONObject) iterator.next());
					break;
				case "class_station_group":
					StationGroup stationGroup = StationGroup.class.cast(node.get("class_station_group"));
					items.add(new CarouselItem(stationGroup.getId(), 0L, 0L, 0L, 0L));
					for (Station station1 : (List<Station>) stationGroup.getStations()) {
						items.add(new CarouselItem(
								stationGroup.getId(),
								station1.getStationId(), station1.getStationLid(),
								0L, 0L));
						for (Feed station1Feed : (List<Feed>) station1.getFeeds()) {
							items.add(new CarouselItem(
								stationGroup.getId(),
								station1.getStationId(), station1.getStationLid(),
								station1Feed.getId(), 0L));
							for (Episode episode : (List<Episode>) station1Feed.getEpisodes()) {
								items.add(new CarouselItem(
									stationGroup.getId(),
									station1.getStationId(), station1.getStationLid(),
									station1Feed.getId(), episode.getId()));
							}
						}
					}
					break;
			}
		} catch (Exception e) {
			StitcherLogger.e(TAG, e);
		}
	}

	/**
	 * Adds front page items that are not yet stored. An item counts as known when the key
	 * "<episode id>.<news item id>" of a stored item matches, e.g. "77.5".
	 */
	private void saveNewsItems(List<Episode> items, boolean createTables, boolean update,
							   SQLiteDatabase database, File fileCacheFolder)
	{
		if (createTables)
			createTables(database);

		if (items == null || items.isEmpty())
			return;

		// getAllEpisodes opens its own connection and returns stored items in position order; its
		// size is where appended items start.
		List<Episode> currentItems = getAllEpisodes();
		int maxPosition = currentItems.size();

		HashSet<String> currentItemsSet = new HashSet<>();
		for (Episode currentItem : currentItems)
			currentItemsSet.add(currentItem.getId() + "." + currentItem.getNewsItemId());

		List<Episode> newItems = new ArrayList<>();
		for (Episode item : items) {
			if (currentItemsSet.contains(item.getId() + "." + item.getNewsItemId()))
				continue;

			newItems.add(item);

			// The feed row is written before the map row that points to it. Episodes of the feed
			// are cleared, and its seasons stored.
			saveFeed(item.getFeed(), true, true, database, fileCacheFolder);

			insertFpEpisode(item, database);
		}

		// when updating, existing items are shifted behind the new ones, which then start at 0
		int currentPosition = maxPosition;
		if (update) {
			ContentValues positionValues = new ContentValues();
			for (int i = currentItems.size() - 1; i >= 0; i--) {
				Episode currentItem = currentItems.get(i);
				currentPosition--;

				positionValues.put("position", currentPosition + newItems.size());
				database.update(fpEpisodeFeedMapTable.name, positionValues,
					"episode_id = " + currentItem.getId() + " AND " +
							"news_item_id" + " = " + currentItem.getNewsItemId(),
					null);
			}
		}

		for (int i = 0; i < newItems.size(); i++) {
			Episode newItem = newItems.get(i);
			ContentValues values = new ContentValues();
			values.put("news_item_id", newItem.getNewsItemId());
			values.put("episode_id", newItem.getId());
			values.put("feed_id", newItem.getFeedId());
			values.put("type_id", newItem.getType().ordinal());
			values.put("type", newItem.getTypeLabel());
			values.put("reason", newItem.getReason());
			values.put("position", currentPosition + i);
            database.insertWithOnConflict(fpEpisodeFeedMapTable.name, null,
				values, SQLiteDatabase.CONFLICT_REPLACE);
        }
	}


  /**
   * Station ids 1 and 3 are written to favorite_stations, all others to stations. The existing row
   * is found through a lookup on its own connection and updated, otherwise a row is inserted with
   * conflict mode 5, which the file elsewhere names CONFLICT_REPLACE.
   */
  private void saveStation2(Station station, SQLiteDatabase db) {
    long stationId = station.getStationId();
    long stationLid = station.getStationLid();
    boolean isFavorite = stationId == 1 || stationId == 3;
    String tableName = isFavorite ? favoriteStationsTable.name
            : stationsTable.name;
    String where = new StringBuilder().append("station_id").append(" = ")
            .append(stationId).append(" AND ").append("station_lid")
            .append(" = ").append(stationLid).toString();
    ContentValues values = stationToValues(station);
    Station current = isFavorite ? getFavoriteStation(stationId,
            stationLid) : getStation(stationId, stationLid);
    if (current != null)
      db.update(tableName, values, where, null);
    else
      db.insertWithOnConflict(tableName, null, values, 5);
  }

  /**
   * Empty name, description and thumbnail are left out of the values, so an update keeps the
   * stored text instead of blanking it. Synonyms, banner and keywords are always written, even
   * when null.
   */
  private ContentValues stationToValues(Station station) {
    ContentValues values = new ContentValues();
    values.put("station_id", Long.valueOf(station.getStationId()));
    values.put("station_lid", Long.valueOf(station.getStationLid()));

    if (!TextUtils.isEmpty(station.getName())) {
      values.put("name", station.getName());
    }

    if (!TextUtils.isEmpty(station.getDescription())) {
      values.put("description", station.getDescription());
    }

    if (!TextUtils.isEmpty(station.getThumbnail())) {
      values.put("thumbnail", station.getThumbnail());
    }

    values.put("episodeStation", Boolean.valueOf(station.isEpisodeStation()));
    values.put("explicit", Boolean.valueOf(station.isExplicit()));
    values.put("sponsored", Boolean.valueOf(station.isSponsored()));
    values.put("synonyms", station.getSynonyms());

    values.put("banner", station.getBanner());
    values.put("keywords", station.getKeywords());
    return values;
  }

  /**
   * Reads one feed by _id on the caller's connection and sets whether it is mapped under station
   * id 1 or 3; an unknown id gives null.
   */
  private Feed getFeed(long id, SQLiteDatabase db) {
    Feed feed = null;
    String sql = new StringBuilder().append("SELECT * FROM ").append(
            feedsTable).append(" WHERE ").append("_id").append(
            " = ").append(id).append(" LIMIT 1").toString();
    FeedCursor cursor = new FeedCursor(this, db.rawQuery(sql,
            null));
    if (cursor.moveToFirst()) {
      feed = cursor.getItem();
    }
    cursor.close();
    if (feed != null) {
      feed.setInStations(isFeedInStations(feed, db));
    }

    return feed;
  }

  /**
   * Reads favorite lists ordered by position. Without includeAll, rows of station id 3 are left
   * out. Each list's offline flag comes from the offline preference set.
   */
  private List<CheckableItem> getStations(boolean includeAll) {
    List<CheckableItem> stations = new ArrayList<CheckableItem>();
    StringBuilder queryBuilder = new StringBuilder().append(
            "SELECT * FROM ").append(favoriteStationsTable);

    if (!includeAll) {
      queryBuilder.append(" WHERE ").append("station_id").append(" <> ")
              .append(3L);
    }

    queryBuilder.append(" ORDER BY ").append("position");

    SQLiteDatabase db = dbHelper.openReadable();
    try {
      FavoriteStationCursor cursor = new FavoriteStationCursor(this, 
              db.rawQuery(queryBuilder.toString(), null));

      while (cursor.moveToNext()) {
        stations.add(cursor.getItem());
      }
      cursor.close();

      for (CheckableItem station : stations) {
        station.setOffline(isStationOffline(station.getStationId(),
                station.getStationLid()));
      }
    } finally {
      dbHelper.release();
    }
    return stations;
  }

  // Removes cached feeds, episodes and mappings that are no longer referenced anywhere.
  private void cleanupStations(SQLiteDatabase db) {
    StitcherLogger.d(TAG,
            "cleanupStations()::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::");
    // Carousel contents are gathered first because the deletes below keep everything a stored
    // carousel still shows.
    List<CarouselItem> carousels = getCarousels();
    // Mappings of station id 2 survive only for lists that appear in some carousel.
    String whereClause = "station_id = 2 AND station_lid NOT IN (" + TextUtils.join(", ", CarouselItem.getListIds(carousels, 2L)) + ")";
    db.delete(stationFeedMapTable.name, whereClause, null);
    whereClause = TextUtils.join(", ", CarouselItem.getFeedIds(carousels));
    String carouselFeedsClause = new StringBuilder().append("SELECT feed_id FROM ").append(StitcherDatabase.fpEpisodeFeedMapTable).toString();
    String playlistFeedsClause = new StringBuilder().append("SELECT feed_id FROM ").append(playlistTable).toString();
    String bannedFeedMapClause = new StringBuilder().append("SELECT feed_id FROM ").append(bannedFeedMapTable).toString();
    String searchFeedsClause = new StringBuilder().append("SELECT feed_id FROM ").append(searchMapTable).toString();
    String lidStationFeedsClause = new StringBuilder().append("SELECT feed_id FROM ").append(stationFeedMapTable).append(" WHERE (").append("station_id").append(" = ").append(1L).append(" OR ").append("station_id").append(" = ").append(3L).append(')').toString();
    String llEpisodeFeedClause = new StringBuilder().append("SELECT feed_id FROM ").append(llEpisodeFeedMapTable).toString();
    // Feeds are deleted only when not cached and not referenced by a carousel, a front page row,
    // the playlist, the banned list, a search, a station 1 or 3 list, or listen later.
    whereClause = new StringBuilder().append("cached <> 1 AND ").append("_id").append(" NOT IN (").append(whereClause).append(")").append(" AND ").append("_id").append(" NOT IN (").append(carouselFeedsClause).append(")").append(" AND ").append("_id").append(" NOT IN (").append(playlistFeedsClause).append(")").append(" AND ").append("_id").append(" NOT IN (").append(bannedFeedMapClause).append(")").append(" AND ").append("_id").append(" NOT IN (").append(searchFeedsClause).append(")").append(" AND ").append("_id").append(" NOT IN (").append(lidStationFeedsClause).append(")").append(" AND ").append("_id").append(" NOT IN (").append(llEpisodeFeedClause).append(")").toString();
    db.delete(feedsTable.name, whereClause, null);
    // Starts from episodes that have a downloaded file, which keep their feed mapping.
    whereClause = new StringBuilder().append("SELECT episode_id FROM ").append(episodesTable).append(" WHERE ").append("file").append(" IS NOT NULL").toString();
    String carouselEpisodesClause = TextUtils.join(", ", CarouselItem.getEpisodeIds(carousels));
    String playlistEpisodesClause = new StringBuilder().append("SELECT ").append("episode_id").append(" FROM ").append(playlistTable).toString();
    String llEpisodeClause = new StringBuilder().append("SELECT ").append("episode_id").append(" FROM ").append(llEpisodeFeedMapTable).toString();
    String searchFeedClause = new StringBuilder().append("SELECT ").append("feed_id").append(" FROM ").append(searchMapTable).toString();
    // A feed mapping is dropped only when its episode has no file, is not in a carousel, the
    // playlist or listen later, and its feed is not a search result.
    whereClause = new StringBuilder().append("episode_id").append(" NOT IN (").append(whereClause).append(")").append(" AND ").append("episode_id").append(" NOT IN (").append(carouselEpisodesClause).append(")").append(" AND ").append("episode_id").append(" NOT IN (").append(playlistEpisodesClause).append(")").append(" AND ").append("episode_id").append(" NOT IN (").append(llEpisodeClause).append(")").append(" AND ").append("feed_id").append(" NOT IN (").append(searchFeedClause).append(")").toString();
    db.delete(episodeFeedMapTable.name, whereClause, null);
    String searchEpisodesClause = new StringBuilder().append("SELECT ").append(qualifiedColumn(episodeFeedMapTable, "episode_id")).append(" FROM ").append(searchMapTable).append(" INNER JOIN ").append(episodeFeedMapTable).append(" ON ").append(joinColumns(searchMapTable, "feed_id", episodeFeedMapTable, "feed_id")).toString();
    // Episodes without a file are deleted unless a carousel, the playlist, listen later or a
    // search result feed still refers to them.
    whereClause = new StringBuilder().append("file IS NULL AND ").append("episode_id").append(" NOT IN (").append(carouselEpisodesClause).append(")").append(" AND ").append("episode_id").append(" NOT IN (").append(playlistEpisodesClause).append(")").append(" AND ").append("episode_id").append(" NOT IN (").append(llEpisodeClause).append(")").append(" AND ").append("episode_id").append(" NOT IN (").append(searchEpisodesClause).append(")").toString();
    db.delete(episodesTable.name, whereClause, null);
    // Child feed mappings are rebuilt from the server, so the whole table is emptied.
    db.delete(recoFeedMapTable.name, null, null);
  }

  /**
   * Runs in its own transaction across all three episode tables.
   */
  private void updateHeard(Episode episode, int heardState) {
    ContentValues values = new ContentValues();
    values.put("heard", Integer.valueOf(heardState));
    updateEpisodeValues(episode.getId(), values);
  }

  /**
   * Refreshes only the in-memory flag from station_feed_map; nothing is written.
   */
  private void refreshFeedFlag(Feed feed, SQLiteDatabase db) {
    if (feed == null)
      return;
    feed.setInStations(isFeedInStations(feed, db));
  }

  /**
   * Upserts each episode of the feed, links it to the feed in episode_feed_map, and then checks
   * its media and image files on disk.
   */
  private void saveEpisodes(Feed feed, SQLiteDatabase db,
          File saveTarget) {
    if (feed != null && feed.getEpisodes() != null) {
      for (Episode episode : feed.getEpisodes()) {
        if (episode.getFeed() == null) {
          episode.setFeed(feed);
        }

        ContentValues row = episodesTable.filterValues(episodeToContentValues(episode));
        Episode current = getEpisode(episode.getId(), db);
        if (current != null) {
          // Keep the furthest playback state and the local files already stored
          int retry = Math.max(episode.getRetry(), current.getRetry());
          episode.setRetry(retry);
          row.put("retry", Integer.valueOf(retry));

          int offset = Math.max(episode.getOffset(), current.getOffset());
          episode.setOffset(offset);
          row.put("offset", Integer.valueOf(offset));

          int heard = Math.max(episode.getHeard(), current.getHeard());
          episode.setHeard(heard);
          row.put("heard", Integer.valueOf(heard));

          String playlistFile = current.getPlaylistFile();
          episode.setPlaylistFile(playlistFile);
          row.put("playlist_file", playlistFile);

          String file = current.getFile();
          episode.setFile(file);
          row.put("file", file);

          String imageFile = current.getImageFile();
          episode.setImageFile(imageFile);
          row.put("image_file", imageFile);

          db.update(episodesTable.name, row, "episode_id = "
                  + episode.getId(), null);
        } else {
          db.insertWithOnConflict(episodesTable.name, null, row, 5);
        }
        // The feed link is written for new and existing episodes alike; the composite key keeps
        // one row per pair.
        row = new ContentValues();
        row.put("feed_id", Long.valueOf(feed.getId()));
        row.put("episode_id", Long.valueOf(episode.getId()));
        db.insertWithOnConflict(episodeFeedMapTable.name, null, row, 5);

        updateEpisodeFiles(episode, db, saveTarget);

        yieldThread();
      }
    }
  }

  /**
   * Looks an episode up by id in the episodes table on the caller's connection; a missing id gives
   * null.
   */
  private Episode getEpisode(long id, SQLiteDatabase db) {
    String sql = new StringBuilder().append("SELECT * FROM ").append(
            episodesTable).append(" WHERE ").append("episode_id").append(
            " = ").append(id).append(" LIMIT 1").toString();
    Episode episode = null;
    EpisodeCursor cursor = new EpisodeCursor(this, db.rawQuery(sql,
            null));
    if (cursor.moveToFirst()) {
      episode = cursor.getItem();
    }
    cursor.close();

    return episode;
  }

  /**
   * Writes the playback offset to every copy of the episode in its own transaction.
   */
  private void setOffset(Episode episode, int offset) {
    ContentValues values = new ContentValues();
    values.put("offset", Integer.valueOf(offset));
    updateEpisodeValues(episode.getId(), values);
  }

  private void replaceSeasons(Feed feed, SQLiteDatabase db) {
    if (feed == null)
      return;
    // Seasons belong to the show itself, also when the feed has a combined id (listen later).
    long feedId = feed.getParentId();
    // Deleting before inserting makes the stored seasons match the feed's list exactly; an empty
    // list leaves the show without seasons.
    db.delete(seasonsTable.name, "feed_id = " + feedId, null);
    for (FeedFilter season : feed.getSeasons()) {
      ContentValues values = toSeasonValues(season);
      values.put("feed_id", Long.valueOf(feedId));
      db.insertWithOnConflict(seasonsTable.name, null, values, 5);
    }
  }

  private void deleteFavoriteThumbnails(long stationLid,
          SQLiteDatabase db) {
    db.delete(favoriteThumbnailsTable.name, "station_lid = "
            + stationLid, null);
  }

  /**
   * A feed counts as in the user's stations when station_feed_map has at least one row for it
   * under station id 1 or 3. A null feed gives false.
   */
  private boolean isFeedInStations(Feed feed, SQLiteDatabase db) {
    if (feed != null
            && DatabaseUtils.queryNumEntries(db,
                    stationFeedMapTable.name,
                    new StringBuilder().append("feed_id")
                            .append(" = ").append(feed.getId())
                            .append(" AND (").append("station_id")
                            .append(" = ").append(1L)
                            .append(" OR ").append("station_id")
                            .append(" = ").append(3L)
                            .append(')').toString(), null) > 0L) {
      return true;
    }
    return false;
  }

  /**
   * Attaches each list's stored thumbnails, one query per list; a null list is returned unchanged.
   */
  private List<CheckableItem> attachStationTags(
          List<CheckableItem> stations) {
    if (stations != null) {
      for (CheckableItem station : stations) {
        station.setThumbnails(getFavoriteThumbnails(station.getStationLid()));
      }
    }
    return stations;
  }

  /**
   * Sets the offset back to 0 in all episode tables.
   */
  private void resetOffset(Episode episode) {
    setOffset(episode, 0);
  }

  /**
   * Reduces a list to one heard state: 2 when every episode is 2, 1 when at least one is 1 or 2,
   * otherwise 0. Examples: [2,2] gives 2, [1,0,2] gives 1, [0,0] gives 0, and null or empty gives
   * 0.
   */
  private int getListHeardState(List<Episode> episodes) {
    int heardCount = 0;
    int underwayCount = 0;
    if ((episodes != null) && (!episodes.isEmpty())) {
      for (Episode episode : episodes)
        switch (episode.getHeard()) {
        case 1:
          heardCount++;
          break;
        case 2:
          underwayCount++;
        }

      if (underwayCount == episodes.size())
        return 2;
      if ((heardCount > 0) || (underwayCount > 0))
        return 1;
    }
    return 0;
  }

  /**
   * Joins name and type pairs into a column list, e.g. "Key string, Value string".
   */
  private static String buildColumnDefinitions(
          List<Pair<String, String>> columns) {
    StringBuilder columnDefinitions = new StringBuilder();
    for (Object columnIterator = columns.iterator(); ((Iterator) columnIterator)
            .hasNext();) {
      Pair<String, String> column = (Pair) ((Iterator) columnIterator)
              .next();
      if (columnDefinitions.length() > 0) {
        columnDefinitions.append(", ");
      }
      columnDefinitions.append((String) column.first).append(' ')
              .append((String) column.second);
    }
    return columnDefinitions.toString();
  }

  /**
   * Recomputes the summary columns of every feed in one list and then broadcasts STATION_UPDATED
   * with the station and list ids. The feed list is read before the transaction starts, and the
   * broadcast goes out after the release.
   */
  private void refreshStation(long stationId, long listId) {
    File saveTarget = storage.ensureStorageDirectory();
    SQLiteDatabase db = dbHelper.openWritable();
    try {
      List<Feed> stationFeeds = getStationFeeds(stationId,
              listId, false);
      db.beginTransaction();
      try {
        for (Feed feed : stationFeeds) {
          updateFeedSummary(feed, db, saveTarget);
        }

        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } finally {
      dbHelper.release();
    }
    StitcherApp.sendLocalBroadcast(new Intent("STATION_UPDATED")
            .putExtra("stationId", stationId).putExtra("listId", listId));
  }

  /**
   * Stores rating 1 in all episode tables; dislikeEpisode stores -1.
   */
  private void likeEpisode(long episodeId) {
    ContentValues values = new ContentValues();
    values.put("episode_rating", Integer.valueOf(1));
    updateEpisodeValues(episodeId, values);
  }

  private void dislikeEpisode(long episodeId) {
    ContentValues values = new ContentValues();
    values.put("episode_rating", Integer.valueOf(-1));
    updateEpisodeValues(episodeId, values);
  }

  /**
   * Runs cleanupStations in one transaction, so a failure leaves every table as it was.
   */
  public void cleanupDatabase() {
    SQLiteDatabase db = dbHelper.openWritable();
    try {
      db.beginTransaction();
      try {
        cleanupStations(db);

        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } finally {
      dbHelper.release();
    }
  }

  /**
   * Null where clauses make clearCachedFile touch every row: all feeds become uncached and the
   * file column is cleared in all three episode tables.
   */
  public void refreshAll() {
    SQLiteDatabase db = dbHelper.openWritable();
    try {
      db.beginTransaction();
      try {
        clearCachedFile((String) null, (String) null, db);

        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } finally {
      dbHelper.release();
    }
  }

  /**
   * Builds the list of offline favorite lists, leaving out station id 3. The list whose id matches
   * slid_for_sid_1 comes first and the others follow sorted by CheckableItem.COMPARATOR. Each pair
   * costs a separate getFavoriteStation query.
   */
  public List<CheckableItem> getSortedStations() {
    List<Pair<Long, Long>> stationIdPairs = getStationIdPairs();
    List<CheckableItem> apiStations = new ArrayList<CheckableItem>(stationIdPairs.size());
    List<CheckableItem> stations = new ArrayList<CheckableItem>(stationIdPairs.size());

    long apiStationId = getSlidForSid(1L);

    for (Pair<Long, Long> pair : stationIdPairs) {
      CheckableItem station = getFavoriteStation((long) pair.first,
              (long) pair.second);
      if (station != null && station.getStationId() != 3L) {
        if (station.getStationLid() == apiStationId) {
          apiStations.add(station);
        } else {
          stations.add(station);
        }
      }
    }
    Collections.sort(stations, CheckableItem.COMPARATOR);
    apiStations.addAll(stations);
    return apiStations;
  }

  /**
   * Sets retry to 0 on every row of the three episode tables in one transaction.
   */
  public void resetRetryCounts() {
    ContentValues values = new ContentValues();
    values.put("retry", Integer.valueOf(0));
    SQLiteDatabase db = dbHelper.openWritable();
    try {
      db.beginTransaction();
      try {
        db.update(episodesTable.name, values, null, null);
        db.update(playlistTable.name, values, null, null);
        db.update(fpEpisodesTable.name, values, null, null);

        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } finally {
      dbHelper.release();
    }
  }

  // Returns the pending-change flag and clears it.
  public boolean hasPendingChanges() {
    boolean dbOpen = false;
    // A failure to open the database is logged, and the flag is still returned and reset.
    try {
      SQLiteDatabase db = dbHelper.openWritable();
      dbOpen = true;

      DatabaseUtils.queryNumEntries(db, favoriteStationsTable.name,
              "station_id = " + 1L);
    } catch (Exception e) {
      StitcherLogger.e(TAG, e);
    } finally {
      if (dbOpen) {
        dbHelper.release();
      }
    }
    boolean result = changed;
    changed = false;
    return result;
  }


   /**
    * Counts the playlist positions that come before the feed holding episodeId in a station list:
    * earlier feeds add their episode count and the target feed adds max. Example: feeds with 3, 4
    * and 5 episodes, target index 2 and max 10 give 3 + 4 + 10 = 17.
    */
   public int countPositionsBeforeEpisode(long stationId, long stationLid, long episodeId, int max)
   {
      boolean first = episodeId == 0L;
      SQLiteDatabase db = dbHelper.openWritable();
      int numPositions = 0;
      try
      {
         db.beginTransaction();
         try
         {
            // The playlist table is emptied inside the same transaction as the counting.
            clearPlaylistTable(db);
            List<Feed> feeds = getStationFeeds(stationId, stationLid, true);
            int targetFeed = Feed.indexOfEpisode(episodeId, feeds);
            int feedNum = 0;
            for (Feed f : feeds)
            {
               List<Episode> episodes = getEpisodesOfFeed(f, db);
               if (feedNum == targetFeed)
                  numPositions += max;
               if (feedNum < targetFeed)
                  numPositions += episodes.size();
               ++feedNum;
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
      deleteStaleTempFiles();
      // An episode id of 0 returns -1 whatever was counted. Stale temp files are removed only
      // after the connection is released.
      return first ? -1 : numPositions;
   }

   /**
    * Rebuilds the playlist from a list of feeds, appending each feed's latest episodes, and counts
    * the episodes of the first maxItems non-null feeds. Example: maxItems 2 and feeds with 3 and 2
    * episodes give 5.
    */
   public int countItemsAfter(long stationId, boolean sequential, List<Feed> feeds, int maxItems, boolean allFeeds)
   {
      SQLiteDatabase db = dbHelper.openWritable();
      int numItems = 0;
      try
      {
         db.beginTransaction();
         try
         {
            clearPlaylistTable(db);
            int numFeeds = 0;
            int maxFeeds = maxItems;
            // Without a given list, the child feeds of stationId are used: sequential asks for the
            // parent feed and allFeeds puts it at index 1 after the first child.
            if (feeds == null)
               feeds = getChildFeeds(stationId, sequential, allFeeds);
            for (Feed feed : feeds)
            {
               if (feed != null)
               {
                  List<Episode> episodes = getLatestEpisodes(feed);
                  saveFeedEpisodes(episodes, feed, db);
                  if (numFeeds < maxFeeds)
                     numItems += episodes.size();
                  ++numFeeds;
               }
               else
                  // an empty slot does not count against the limit
                  --maxFeeds;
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
      deleteStaleTempFiles();
      return numItems;
   }

   /**
    * Replaces the playlist with the given episodes under one feed and removes stale temp files. It
    * returns -1 in every case.
    */
   public int saveEpisodes(Feed feed, List<Episode> episodes)
   {
      SQLiteDatabase db = dbHelper.openWritable();
      try
      {
         db.beginTransaction();
         try
         {
            clearPlaylistTable(db);
            saveFeedEpisodes(episodes, feed, db);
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
      deleteStaleTempFiles();
      return -1;
   }

   /**
    * Genre row values keyed by the genre id.
    */
   public ContentValues toGenreValues(Genre g)
   {
      ContentValues BannerPagerAdapter = new ContentValues();
      BannerPagerAdapter.put("_id", g.getId());
      BannerPagerAdapter.put("name", g.getName());
      BannerPagerAdapter.put("color", g.getColor());
      return BannerPagerAdapter;
   }

   /**
    * Season row values; the feed_id column is added by replaceSeasons.
    */
   public ContentValues toSeasonValues(FeedFilter s)
   {
      ContentValues BannerPagerAdapter = new ContentValues();
      BannerPagerAdapter.put("_id", s.getId());
      BannerPagerAdapter.put("season_number", s.getSeasonNumber());
      BannerPagerAdapter.put("name", s.getName());
      BannerPagerAdapter.put("description", s.getDescription());
      BannerPagerAdapter.put("published", s.getPublished());
      return BannerPagerAdapter;
   }

   /**
    * Finds the feed an episode is mapped to. newsItems takes precedence over listenLater, and with
    * neither the plain episode_feed_map is used. The subquery takes the first matching map row, so
    * only one feed comes back even when several match.
    */
   public Feed findFeedForEpisode(long episodeId, boolean newsItems, boolean listenLater)
   {
      TableBuilder table = newsItems ? fpEpisodeFeedMapTable : listenLater ? llEpisodeFeedMapTable : episodeFeedMapTable;
      String sql =
            "SELECT * FROM " + feedsTable +
                  " WHERE " + qualifiedColumn(feedsTable, "_id") + " = " +
                  "(SELECT " + "feed_id" + " FROM " + table +
                  " WHERE " + qualifiedColumn(table, "episode_id") + " = " + episodeId +
                  " LIMIT 1)";
      SQLiteDatabase db = dbHelper.openReadable();
      try
      {
         FeedCursor cursor = new FeedCursor(this, db.rawQuery(sql, null));
         Feed feed = null;
         if (cursor.moveToFirst())
            feed = cursor.getItem();
         cursor.close();
         if (feed != null)
            feed.setInStations(isFeedInStations(feed, db));
         return feed;
      }
      finally
      {
         dbHelper.release();
      }
   }

   /**
    * Id 0 returns null without querying; otherwise one genre is read on the caller's connection.
    */
   public Genre loadGenre(long genreId, SQLiteDatabase db)
   {
      if (genreId == 0L)
         return null;
      String sql = "SELECT * FROM " + genresTable + " WHERE " + "_id" + " = " + genreId + " LIMIT 1";
      GenreCursor cursor = new GenreCursor(this, db.rawQuery(sql, null));
      Genre genre = null;
      if (cursor.moveToFirst())
         genre = cursor.getItem();
      cursor.close();
      return genre;
   }

   /**
    * Looks up the newest row for the normalized phrase. The phrase is bound as a parameter rather
    * than pasted into the SQL, and the cursor is given the raw phrase.
    */
   public SearchQuery findSearchPhrase(String phrase)
   {
      String searchPhrase = TextFormatter.normalizePhrase(phrase);
      String sql = "SELECT _id,count FROM " +
            searchTable + " WHERE " + "phrase" + " = ?" +
            " ORDER BY " + "_id" + " DESC LIMIT 1";
      SQLiteDatabase db = dbHelper.openReadable();
      try
      {
         SearchQuery search = null;
         SearchCursor cursor = new SearchCursor(this, db.rawQuery(sql, new String[]{searchPhrase}));
         if (cursor.moveToFirst())
            search = cursor.read(phrase);
         cursor.close();
         return search;
      }
      finally
      {
         dbHelper.release();
      }
   }

   /**
    * Saves search results in one transaction. The stationId argument is passed on as the phrase's
    * stored result count, and a rollback on error leaves no partial search.
    */
   public SearchQuery loadStation(String phrase, int stationId, List<Feed> feeds)
   {
      File newsDir = storage.ensureStorageDirectory();
      SQLiteDatabase db = dbHelper.openWritable();
      try
      {
         db.beginTransaction();
         try
         {
            SearchQuery station = saveSearchWithFeeds(phrase, stationId, feeds, db, newsDir);
            db.setTransactionSuccessful();
            return station;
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
    * Creates, initialises and caches a record the first time an id is asked for; later calls
    * return the same object.
    */
   public CachedRecord getCachedRecord(int stationId)
   {
      CachedRecord record = recordCache.get(stationId);
      if (record == null)
      {
         recordCache.put(stationId, record = new CachedRecord(stationId).init());
      }
      return record;
   }

   public String saveCarousel(long stationId, long carouselId, JSONObject item)
   {
      System.currentTimeMillis();
      File entityFileDir = storage.ensureStorageDirectory();
      SQLiteDatabase db = dbHelper.openWritable();
      String data = null;
      try
      {
         db.beginTransaction();
         try
         {
            // saveCarouselItem rewrites the JSON in place, replacing objects with ids, so the
            // stored data and the returned string are the reduced form and the caller's object is
            // changed too.
            saveCarouselItem(item, db, entityFileDir);
            data = item.toString();
            ContentValues BannerPagerAdapter = new ContentValues();
            BannerPagerAdapter.put("station_id", stationId);
            BannerPagerAdapter.put("carousel_id", carouselId);
            BannerPagerAdapter.put("data", data);
            db.insertWithOnConflict(carouselsTable.name, null, BannerPagerAdapter, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
            return data;
         }
         catch (Exception e)
         {
            // the item text is still returned when only the insert failed
            StitcherLogger.e(TAG, e);
            return data;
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
    * Reads a feed's episodes by getFeedId, leaving out front page copies (news_item_id not 0) and
    * unlisted episodes, newest published first, optionally for one season. With sort, the stored
    * sort mode for key (0, 3) reorders the list.
    */
   public List<Episode> loadEpisodes(Feed feed, boolean sort, FeedFilter season)
   {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT * FROM ").append(episodesTable);
      sql.append(" INNER JOIN ").append(episodeFeedMapTable);
      sql.append(" ON ").append(joinColumns(episodesTable, "episode_id", episodeFeedMapTable, "episode_id"));
      sql.append(" WHERE ");
      sql.append(qualifiedColumn(episodeFeedMapTable, "feed_id")).append(" = ").append(feed.getFeedId());
      sql.append(" AND ").append(qualifiedColumn(episodesTable, "news_item_id")).append(" = ").append(0);
      if (season != null)
         sql.append(" AND ").append(qualifiedColumn(episodesTable, "season_id")).append(" = ").append(season.getId());
      sql.append(" AND ").append(qualifiedColumn(episodesTable, "unlisted")).append(" <> ").append(1);
      sql.append(" ORDER BY ").append(qualifiedColumn(episodesTable, "published_ordering")).append(" DESC");
      List<Episode> episodes = queryEpisodesOfFeed(feed, sql.toString());
      if (sort)
         switch (getSortOrder(0L, 3L))
         {
            case DEFAULT:
               Collections.sort(episodes, Episode.BY_DEFAULT);
               break;
            case NEWEST:
               Collections.sort(episodes, Episode.NEWEST_FIRST);
               break;
            case OLDEST:
               Collections.sort(episodes, Episode.OLDEST_FIRST);
               break;
            case TITLE:
               Collections.sort(episodes, Episode.BY_TITLE);
               break;
            case TITLE_REVERSE:
               Collections.sort(episodes, Episode.BY_TITLE_REVERSE);
               break;
            case LONGEST:
               Collections.sort(episodes, Episode.LONGEST_FIRST);
               break;
            case SHORTEST:
               Collections.sort(episodes, Episode.SHORTEST_FIRST);
               break;
            case POSITION:
               Collections.sort(episodes, Episode.BY_POSITION);
               break;
            case UPDATED:
            // UPDATED and ADDED share the BY_UPDATED comparator.
            case ADDED:
               Collections.sort(episodes, Episode.BY_UPDATED);
               break;
            default:
               break;
         }
      return episodes;
   }

   /**
    * Listen later episodes in list order, then regrouped and sorted by sortEpisodes.
    */
   public List<Episode> getListenLaterSorted(ListMode sort)
   {
      return sortEpisodes(getListenLaterEpisodes2(false), sort);
   }

   /**
    * Sorts the given list in place and returns it. Null, single-item lists and a null mode are
    * returned untouched, as are modes with no case here.
    */
   public List<Feed> sortFeeds(List<Feed> feeds, ListMode mode)
   {
      if (feeds != null && feeds.size() > 1 && mode != null)
         switch (mode)
         {
            case DEFAULT:
               Collections.sort(feeds, Feed.BY_DEFAULT);
               break;
            case NEWEST:
               Collections.sort(feeds, Feed.NEWEST_FIRST);
               break;
            case OLDEST:
               Collections.sort(feeds, Feed.OLDEST_FIRST);
               break;
            case TITLE:
               Collections.sort(feeds, Feed.BY_TITLE);
               break;
            case TITLE_REVERSE:
               Collections.sort(feeds, Feed.BY_TITLE_REVERSE);
               break;
            case POSITION:
               Collections.sort(feeds, Feed.BY_POSITION);
               break;
            case UPDATED:
               Collections.sort(feeds, Feed.BY_UPDATED);
               break;
            default:
               break;
         }
      return feeds;
   }

   /**
    * Collects the feeds and episodes that are kept offline and deletes the files in the storage folder
    * that none of them refers to any more.
    */
   public List<Episode> refreshOfflineEpisodes(
         List<Feed> feeds, List<Episode> episodes, Set<String> stationFiles, Set<String> newsFiles, List<Episode> downloads)
   {
      // The output lists are emptied first, but stationFiles is not, so names the caller already
      // put there are kept too.
      feeds.clear();
      episodes.clear();
      newsFiles.clear();
      downloads.clear();
      File newsDir = storage.ensureStorageDirectory();
      if (newsDir == null)
         return null;
      System.currentTimeMillis();
      List<Episode> favEpisodes = getFavoriteStationEpisodes();

      // The files of favorite episodes, listen later episodes and the one now playing are kept,
      // together with their feed images.
      List<Episode> ls = getListenLaterSorted(ListMode.POSITION);
      favEpisodes.addAll(ls);
      Episode playing = PlaybackService.getCurrentEpisode();
      if (playing != null)
      {
         favEpisodes.add(playing);
         addEpisodeFile(stationFiles, playing);
      }
      for (Episode ep : favEpisodes)
      {
         addFileFromUrl(stationFiles, ep.getMediaUrl());
         addFileFromUrl(stationFiles, ep.getImageUrl());
         if (ep.getFeed() != null)
         {
            addFileFromUrl(stationFiles, ep.getFeed().getImageUrl());
            addFileFromUrl(stationFiles, ep.getFeed().getThumbnailUrl());
            addFileFromUrl(stationFiles, ep.getFeed().getBannerUrl());
         }
      }
      List<CheckableItem> stations = getSortedStations();
      for (CheckableItem si : stations)
      {
         long sid = si.getStationId();
         long slid = si.getStationLid();
         List<Feed> sf = getStationFeedsSorted(sid, slid, ListMode.POSITION);
         for (Feed f : sf)
         {
            if (Feed.indexOf(f, feeds) < 0)
               feeds.add(f);
         }
      }
      // When listen later is offline, its feeds go to the front of the feed list in list order,
      // skipping episodes in play state 2 unless the offline archive is on. Example: station feeds
      // X and Y plus listen later feeds P and Q give P, Q, X, Y.
      nextPosition = 0;
      if (isStationOffline(13L, 0L))
      {
         boolean offlineArchive = isOfflineArchive();
         for (Episode ep : ls)
         {
            Feed f = ep.getFeed();
            if (offlineArchive || ep.getPlayState() != 2)
               addFeed(feeds, f);
         }
      }
      boolean ok = false;
      System.currentTimeMillis();
      SQLiteDatabase db = dbHelper.openWritable();
      try
      {
         try
         {
            db.beginTransaction();
            try
            {
               StringBuilder feedIds = new StringBuilder();
               StringBuilder episodeIds = new StringBuilder();
               // The ids of every kept feed and episode are collected so that clearCachedFile can
               // reset all other rows at the end.
               for (Feed feed : feeds)
               {
                  if (feedIds.length() > 0) feedIds.append(", ");
                  feedIds.append(feed.getId());
                  if (feed.getEpisodes().isEmpty())
                     feed.setEpisodes(getLatestEpisodes(feed));
                  List<Episode> feedEpisodes = (List<Episode>) (List) feed.getEpisodes();
                  for (Episode ep : feedEpisodes)
                  {
                     if (episodeIds.length() > 0)
                        episodeIds.append(", ");
                     episodeIds.append(ep.getId());
                     addEpisodeFile(stationFiles, ep);
                     // Episodes new to the list whose files are not yet on disk are queued for
                     // download when their feed has auto download on.
                     boolean isNew = addEpisode(episodes, ep, db, newsDir);
                     if (isNew && feed.isAutoDownload())
                        downloads.add(ep);
                  }
                  updateFeedCache(feed, feed.getEpisodes(), db, newsDir);
               }
               clearCachedFile("_id NOT IN (" + feedIds + ')', "episode_id NOT IN (" + episodeIds + ')', db);
               db.setTransactionSuccessful();
            }
            finally
            {
               db.endTransaction();
            }
            ok = true;
         }
         catch (Exception e)
         {
            StitcherLogger.breadcrumb(TAG, e);
         }
      }
      finally
      {
         dbHelper.release();
      }

      System.currentTimeMillis();
      // Files are deleted only when the transaction completed; any name outside stationFiles is
      // removed and reported through newsFiles.
      if (ok)
      {
         String[] files = newsDir.list();
         for (String file : files)
         {
            if (!stationFiles.contains(file))
            {
               try
               {
                  File f = new File(newsDir, file);
                  if (f.delete())
                     newsFiles.add(file);
               }
               catch (Exception e)
               {
                  StitcherLogger.breadcrumb(TAG, e);
               }
            }
         }
      }

      return favEpisodes;
   }

   /**
    * Rescopes both offline preference keys to a list id; getInstance calls it with the user id.
    */
   public void setStationScope(long slid)
   {
      synchronized (this)
      {
         offlineStationIdsKey = "offline_station_ids_" + slid;
         offlineArchiveKey = "offline_archive_" + slid;
      }
   }

   public void setPostAttempts(long id, int attempts)
   {
      updateUrlAttempt(id, attempts, postUsageTable);
   }

   /**
    * Storing 0 makes the next isStationRefreshExpired check report expired for any maxAge shorter
    * than the current epoch time.
    */
   public void resetRefreshTimestamp(long stationId, long sublistId)
   {
      if (ApiConstants.debugSync)
         StitcherLogger.d(TAG, "resetStationRefreshTimestamp(): sid = " + stationId + " : slid = " + sublistId);
      prefs.edit()
            .putLong("refresh_" + stationId + '.' + sublistId, 0L)
            .commit();
   }

   /**
    * Only station ids 1, 13, 101 and 0 keep a sort key, matching getSortOrder; other ids are
    * ignored. A null sort is saved as DEFAULT.
    */
   public void saveSortKey(long stationId, long stationLid, ListMode sort)
   {
      if (stationId == 1L ||
            stationId == 13L ||
            stationId == 101L ||
            stationId == 0L)
         prefs.edit()
               .putString("sort_key_" + stationId + '.' + stationLid, sort != null ? sort.name() : ListMode.DEFAULT.name())
               .commit();
   }

   /**
    * Sets each feed's position in one list to its index in the given list and rebuilds the list's
    * thumbnails from the new order, in one transaction.
    */
   public void updateFeedPositions(long stationId, long stationLid, List<Feed> feeds)
   {
      if (feeds == null || feeds.isEmpty()) return;
      final ContentValues BannerPagerAdapter = new ContentValues();
      final List<String> feedThumbnails = new ArrayList<>(6);
      final String whereStation = "station_id = " + stationId +
            " AND " + "station_lid" + " = " + stationLid +
            " AND " + "feed_id" + " = ";
      SQLiteDatabase db = dbHelper.openWritable();
      try
      {
         db.beginTransaction();
         try
         {
            for (int i = 0; i < feeds.size(); ++i)
            {
               Feed feed = feeds.get(i);
               BannerPagerAdapter.put("position", i);
               // only the first six feeds are kept as thumbnails
               if (feedThumbnails.size() < 6)
                  feedThumbnails.add(feed.getThumbnailUrl());
               db.update(stationFeedMapTable.name, BannerPagerAdapter, whereStation + feed.getFeedId(), null);
            }
            insertFavoriteThumbnails(stationLid, feedThumbnails, db);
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
     * The set from getStringSet is copied before editing, because SharedPreferences does not allow
     * changing that instance. The storage monitor is told whether any offline list remains.
     */
    public void updateOfflineStationIds(long sid, long slid, boolean update)
    {
        synchronized(this)
        {
            Set<String> offlineStationIds = new HashSet<String>(
                    offlinePrefs.getStringSet(offlineStationIdsKey, Collections.<String>emptySet()));
            if(update) offlineStationIds.add(sid + "." + slid);
            else offlineStationIds.remove(sid + "." + slid);
            offlinePrefs.edit().putStringSet(
                    offlineStationIdsKey, offlineStationIds).commit();
            storage.setOfflineContent(!offlineStationIds.isEmpty());
        }
    }

    /**
     * Stores the feeds as children of sid in reco_feed_map, saving each feed first, in one
     * transaction.
     */
    public void storeFeedEpisodes(long sid, List<Feed> feeds)
    {
        if(feeds == null || feeds.isEmpty()) return;
        File dir = storage.ensureStorageDirectory();
        SQLiteDatabase db = dbHelper.openWritable();
        try
        {
            db.beginTransaction();
            try
            {
                insertFeedMappings(sid, feeds, db, dir);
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
     * Only states 0, 1 and 2 are accepted; other values change nothing. The in-memory episode
     * changes at once, while the database write is queued on the helper and happens later.
     */
    public void updateHeardStatus(Episode episode, int heardStatus)
    {
        if(episode == null) return;
        switch(heardStatus)
        {
            case 0 :
            case 1 :
            case 2 :
            {
                episode.setHeardStatus(heardStatus);
                String debugMessage = null;
                if(ApiConstants.debugCache)
                {
                    debugMessage = "updateHeardStatusAsync(): heardStatus = " +
                            heardStatus + " : episode = " + episode;
                }
                final String message = debugMessage;
                final Episode finalEpisode = episode;
                final int finalHeardStatus = heardStatus;
                dbHelper.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(ApiConstants.debugCache)
                        {
                            StitcherLogger.d(TAG, message);
                        }
                        updateHeard(finalEpisode, finalHeardStatus);
                    }
                });
                break;
            }
        }
    }

    /**
     * Adds a favorite list and rewrites the positions of all favorites: the list matching
     * slid_for_sid_1 first, then non-custom lists, then custom lists, each group in COMPARATOR
     * order. Example: main M, lists A and B, custom C give M, A, B, C at positions 0 to 3.
     */
    public void addStationEntry(CheckableItem favoriteStation)
    {
        List<CheckableItem> favoriteStations = getAllFavoriteStations();
        favoriteStations.add(favoriteStation);
        Collections.sort(favoriteStations, CheckableItem.COMPARATOR);
        List<CheckableItem> newFavoriteStations = new ArrayList<CheckableItem>();

        long locationId = getSlidForSid(1);
        for(CheckableItem item : favoriteStations)
        {
            if(item.getSlid() == locationId)
            {
                newFavoriteStations.add(item);
                break;
            }
        }

        for(CheckableItem item : favoriteStations)
        {
            if(item.isCustom() || newFavoriteStations.contains(item))
                continue;
            newFavoriteStations.add(item);
        }

        for(CheckableItem item : favoriteStations)
        {
            if(!item.isCustom())
                continue;
            newFavoriteStations.add(item);
        }
        favoriteStations = newFavoriteStations;
        SQLiteDatabase db = dbHelper.openWritable();
        try
        {
            db.beginTransaction();
            try
            {
                for(int i = 0; i < favoriteStations.size(); i ++)
                {
                    CheckableItem stationEntry = favoriteStations.get(i);
                    saveFavorite(stationEntry, i, db);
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
    }

    /**
     * Toggles a feed's favorite state. When the feed is not yet a favorite, the lists to link are
     * the main list for station id 3 (live) or 1, plus every checked list holding the feed; when
     * it already is, the list stays empty.
     */
    public void updateFavoriteStation(Feed feed, long episodeId)
    {
        if(feed == null) return;
        List<Long> slids = new ArrayList<Long>();
        if(!feed.isFavorite())
        {
            long slid = getSlidForSid(feed.isLive() ? 3L : 1L);
            slids.add(slid);
            List<CheckableItem> stationsForFeed = markFeedStations(feed.getFeedId());
            for(CheckableItem stationForFeed : stationsForFeed)
            {
                if(stationForFeed.isChecked() &&
                        stationForFeed.getSlid() != slid)
                {
                    slids.add(stationForFeed.getSlid());
                }
            }
        }
        String action = "EDIT_FAVORITE_STATIONS";
        // Live feeds use the add or remove live action, and a short toast is shown from one of two
        // string resources unless the device is hands-free or locked.
        if(feed.isLive())
        {
            action = feed.isFavorite() ?
                    "REMOVE_LIVE_FAVORITE" :
                    "ADD_LIVE_FAVORITE";
            if(!storage.isHandsFreeOrLocked())
            {
                int messageId = feed.isFavorite() ?
                        2131296911 :
                        2131296520;
                Toast.makeText(StitcherApp.getAppContext(),
                        StitcherApp.getAppContext().getString(messageId), Toast.LENGTH_SHORT).show();
            }
        }
        updateCustomStationsForFeed(slids, feed, episodeId, action);
    }

    /**
     * Recomputes a feed's summary from its stored latest episodes: heard state, summed duration,
     * and the first episode's title and date. Example: episodes of 1200 and 1800 seconds give
     * duration 3000. A null feed or no stored episodes returns without any write.
     */
    public void updateFeedSummary(Feed feed, SQLiteDatabase db, File offlineCacheDir)
    {
        List<Episode> episodes = feed == null ? null : getLatestEpisodes(feed);
        if(episodes == null || episodes.isEmpty()) return;
        updateFeedCache(feed, episodes, db, offlineCacheDir);
        int heard = getListHeardState(episodes);
        int duration = 0;
        int size = 0;
        for(Episode episode : episodes)
        {
            size += episode.getSize();
            duration += episode.getDuration();
        }
        Episode episode = episodes.get(0);
        String recentTitle = episode.getTitle();
        String dateString = episode.getDateString();
        feed.setMostRecentEpisodeTitle(recentTitle);
        feed.setHeard(heard);
        feed.setDuration(duration);
        feed.setDateString(dateString);
        feed.setTotalSize(size);
        // The total size is set on the Feed object only; the row gets title, heard, duration, date
        // and retry.
        ContentValues values = new ContentValues();
        values.put("most_recent_episode_title", feed.getMostRecentEpisodeTitle());
        values.put("heard", feed.getHeard());
        values.put("duration", feed.getDuration());
        values.put("date_string", feed.getDateString());
        values.put("retry", feed.getRetry());
        db.update(feedsTable.name, values, "_id = " + feed.getId(), null);
    }

    /**
     * Sets whether the feed's episodes are all on disk and stores the cached column. Live feeds
     * are marked uncached in memory only.
     */
    public void updateFeedCache(Feed feed, List<Episode> episodes, SQLiteDatabase db, File offlineCacheDir)
    {
        if(feed == null) return;
        if(feed.isLive())
        {
            feed.setCached(false);
            return;
        }
        // When the given list is shorter than the feed's cache count, the stored latest episodes
        // are checked; otherwise the first cache-count episodes of the feed's own list are.
        if(
                episodes == null || episodes.isEmpty() ||
                episodes.size() < feed.getCacheCount())
        {
            episodes = getLatestEpisodes(feed);
        }
        else episodes = feed.getEpisodes().subList(0, feed.getCacheCount());
        feed.setCached(saveEpisodes(episodes, db,
                offlineCacheDir));
        ContentValues values = new ContentValues();
        values.put("cached", feed.isCached());
        db.update(feedsTable.name, values, "_id = " + feed.getId(), null);
    }

    /**
     * Runs writeFeedFavorite in its own transaction.
     */
    public void setFeedFavorite(Feed feed, boolean isfavorite)
    {
        SQLiteDatabase db = dbHelper.openWritable();
        try
        {
            db.beginTransaction();
            try
            {
                writeFeedFavorite(feed, isfavorite, db);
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
     * The row is matched by getFeedId and the Feed object is updated after the write.
     */
    public void writeFeedFavorite(Feed feed, boolean isfavorite, SQLiteDatabase db)
    {
        ContentValues values = new ContentValues();
        values.put("favorite", isfavorite);
        db.update(feedsTable.name, values, "_id = " +
                feed.getFeedId(), null);
        feed.setFavorite(isfavorite);
    }

    /**
     * Replaces id placeholders in a playlist with loaded objects, walking backwards so removing an
     * item never shifts an index not yet visited.
     */
    public void resolveReferences(Playlist playlist, boolean subscribedContentOnly)
    {
        if(playlist == null) return;
        SQLiteDatabase db = dbHelper.openReadable();
        try
        {
            for(int i = playlist.size() - 1; i >= 0; i --)
            {
                Object item = playlist.getItem(i);
                // Inside the switch, continue keeps the item and break falls through to
                // removeItem. A missing object is removed when subscribedContentOnly is set and
                // kept as null otherwise; an item of the wrong type, or any other playlist type,
                // is removed.
                switch(playlist.getType())
                {
                    case ITEM_EPISODE :
                    {
                        if(item instanceof Long)
                        {
                            item = getEpisode((Long)item, db);
                            if(item == null && subscribedContentOnly)
                            {
                                break;
                            }
                            playlist.setItem(i, (Episode) item);
                        }
                        else if(!(item instanceof Episode))
                            break;
                        continue;
                    }
                    case LIVE_STATION :
                    {
                        if(item instanceof Long)
                        {
                            item = getFeed((Long) item, db);
                            if(item == null && subscribedContentOnly)
                            {
                                break;
                            }
                            playlist.setItem(i, (Feed) item);
                        }
                        else if(!(item instanceof Feed))
                            break;
                        continue;
                    }
                    case ITEM_STATION:
                    {
                        if(item instanceof Long)
                        {
                            item = getStationById(playlist.getSourceId(), (Long)item);
                            if(item == null && subscribedContentOnly)
                            {
                                break;
                            }
                            playlist.setItem(i, (Station) item);
                        }
                        else if(!(item instanceof Station))
                        {
                            break;
                        }
                        continue;
                    }
                    case ITEM_STATION_GROUP:
                    {
                        if(item instanceof Long)
                        {
                            item = getStationGroup((Long)item);
                            if(item == null && subscribedContentOnly)
                            {
                                break;
                            }
                            playlist.setItem(i, (StationGroup)item);
                        }
                        else if(!(item instanceof StationGroup))
                            break;
                        continue;
                    }
                    default: break;
                }
                playlist.removeItem(i);
            }
        }
        finally
        {
            dbHelper.release();
        }
    }

    /**
     * Saves the station row and then its feeds and mappings in one transaction.
     */
    public void saveStationItem(Station station)
    {
        System.currentTimeMillis();
        File dir = storage.ensureStorageDirectory();
        SQLiteDatabase db = dbHelper.openWritable();
        try
        {
            db.beginTransaction();
            try
            {
                saveStation2(station, db);
                saveStationFeeds(station, db, dir);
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
     * Upserts a group and its stations in one transaction. A new group is appended at position
     * countStationGroups(); an existing group keeps its stored position.
     */
    public void saveStation(StationGroup group)
    {
        if(group == null) return;
        ContentValues values = toContentValues(group);
        SQLiteDatabase db = dbHelper.openWritable();
        try
        {
            db.beginTransaction();
            try
            {
                StationGroup stationGroup = getStationGroup(group.getId());
                if(stationGroup == null)
                {
                    values.put("position", countStationGroups());
                    // 5 = SQLiteDatabase.CONFLICT_REPLACE
                    db.insertWithOnConflict(stationGroupsTable.name, null, values, 5);
                }
                else
                {
                    values.put("position", stationGroup.getPosition());
                    db.update(stationGroupsTable.name, values, "_id = " +
                            group.getId(), null);
                }
                for(Station station : group.getStations())
                {
                    saveStation2(station, db);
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
    }

    /**
     * Queues a download record; ping is stored as 1 or 0.
     */
    public void insertDownloadRecord(String url, int size, long episodeId, boolean isPing)
    {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("size", size);
        values.put("episode_id", episodeId);
        values.put("ping", isPing ? 1 : 0);
        SQLiteDatabase db = dbHelper.openWritable();
        try
        {
            db.insert(downloadTable.name, null, values);
        }
        finally
        {
            dbHelper.release();
        }
    }

    /**
     * Queues a post with url and data only; attempts and timestamp are set later by
     * updateUrlAttempt.
     */
    public void storeUsage(String url, String data)
    {
        if(ApiConstants.debugLogging) StitcherLogger.d(TAG, "storeUsage(): " +
                "url = " + url + " : data = " + data);
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("data", data);
        SQLiteDatabase db = dbHelper.openWritable();
        try
        {
            db.insert(postUsageTable.name, null, values);
        }
        finally
        {
            dbHelper.release();
        }
    }

    /**
     * Marks matching feeds uncached and clears the file column of matching episodes in all three
     * episode tables; a null where clause matches every row.
     */
    public void clearCachedFile(String feedWhere, String episodeWhere, SQLiteDatabase db)
    {
        ContentValues values = new ContentValues();
        values.put("cached", 0);
        db.update(feedsTable.name, values, feedWhere, null);
        values.clear();
        values.putNull("file");
        db.update(episodesTable.name, values, episodeWhere, null);
        db.update(playlistTable.name, values, episodeWhere, null);
        db.update(fpEpisodesTable.name, values, episodeWhere, null);
    }

    /**
     * Rewrites listen later positions to match the given list order, in one transaction.
     */
    public void updateEpisodePositions(List<Episode> episodes)
    {
        if(episodes == null || episodes.isEmpty()) return;
        ContentValues values = new ContentValues();
        SQLiteDatabase db = dbHelper.openWritable();
        try
        {
            db.beginTransaction();
            try
            {
                for(int i = 0; i < episodes.size(); i ++)
                {
                    Episode episode = episodes.get(i);
                    values.put("position", i);
                    db.update(llEpisodeFeedMapTable.name, values, "episode_id = " +
                            episode.getId(), null);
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
    }

    /**
     * Stores new main list ids for station ids 3 and 1 when they are not 0, then, unless stations
     * is null, replaces all favorites with the given list in its order.
     */
    public void saveStations(List<CheckableItem> stations, long newls0, long newls1, long newsl)
    {
        if(newsl != 0L)
        {
            setStationIdForSid(3L, newsl);
        }
        if(newls0 != 0L)
        {
            setStationIdForSid(1L, newls0);
        }
        if(stations == null)
            return;
        File dir = storage.ensureStorageDirectory();
        SQLiteDatabase db = dbHelper.openWritable();
        try
        {
            db.beginTransaction();
            try
            {
                // clearFavorites opens the helper again while this transaction is open and deletes
                // every favorite row and thumbnail.
                clearFavorites();
                for(int i = 0; i < stations.size(); i ++)
                {
                    CheckableItem item = stations.get(i);
                    saveFavorite(item, i, db);
                    // Every list has its feeds cached: they are the shows that it holds.
                    if(item.getSlid() != 0L)
                    {
                        saveStationFeeds(item, db, dir);
                    }
                    // The thumbnail set comes from the item's details list and is written after
                    // the feeds.
                    insertFavoriteThumbnails(item.getSlid(), item.getDetails(), db);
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
    }

    /**
     * Asks PostService to perform the change remotely, then relinks the feed to the given lists
     * locally and saves its favorite flag. The list ids are joined with "_", so [12, 34] is sent
     * as "12_34".
     */
    public void updateCustomStationsForFeed(List<Long> slids, Feed feed, long episodeId, String action)
    {
        Intent postIntent = new Intent(StitcherApp.getAppContext(), PostService.class).setAction(action);
        postIntent.putExtra("stationId", feed.isLive() ? 3L : 1L);
        postIntent.putExtra("slids", TextUtils.join("_", slids));
        postIntent.putExtra("feedId", feed.getFeedId());
        postIntent.putExtra("episodeId", episodeId);
        StitcherApp.startServiceSafely(postIntent);
        setFeedStations(feed, slids);
        setFeedFavorite(feed, feed.isFavorite());
        if(ApiConstants.debugLogging) StitcherLogger.d(TAG, "updateCustomStationsForFeed(): " +
                (feed.isFavorite() ? "ADDED" : "REMOVED") + " favorite");
        // The main list's refresh time is reset so the next expiry check forces a reload.
        resetRefreshTimestamp(1L, 0L);
    }

    /**
     * Station groups are saved first through saveStationGroups, which opens the helper and its own
     * transaction again. Group map positions then run on across all stations.
     */
    public void saveStationsAndItems(List<StationGroup> stationGroups, List<Station> stations)
    {
        SQLiteDatabase db = dbHelper.openWritable();
        try
        {
            db.beginTransaction();
            try
            {
                saveStationGroups(stationGroups);
                int pos = 0;
                for(Station station : stations)
                {
                    saveStation2(station, db);
                    pos = insertStationGroupMap(station, pos, db);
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
    }


    /**
     * Removes the listen later row for an episode on the caller's connection.
     */
    public void deleteListenLaterEpisode(long episodeId, SQLiteDatabase db) {
        db.delete(llEpisodeFeedMapTable.name, "episode_id = " + episodeId, null);
    }

    /**
     * Queues one download row per audio item in one transaction. An item whose stored episode
     * still points at its remote URL and whose id is active gets ping 0, everything else gets ping
     * 1. With null activeIds every row gets ping 1.
     */
    public void insertDownloadPings(List<AudioPreLoadRequest.AudioItem> audios, long[] activeIds) {
        SQLiteDatabase db;
        if ((audios == null) || (audios.isEmpty()))
            return;

        HashSet<Long> activeSet = new HashSet<Long>();

        if (activeIds != null) {
            for (int i = 0; i < activeIds.length; i++)
                activeSet.add(Long.valueOf(activeIds[i]));
        }

        db = dbHelper.openWritable();

        try {
            db.beginTransaction();
            try {
                for (AudioPreLoadRequest.AudioItem audioItem : audios) {
                    ContentValues values = new ContentValues();
                    values.put("url", audioItem.url);
                    values.put("size", Integer.valueOf(audioItem.size));
                    values.put("episode_id", Long.valueOf(audioItem.id));

                    Episode playlistItem = getPlaylistItem(audioItem.id);

                    if ((playlistItem != null) && (playlistItem.getUrl().equals(playlistItem.getRemoteUrl())) &&
                            (activeSet.contains(playlistItem.getId())))
                    {
                        StitcherLogger.d(TAG, "NOT PINGING IN DB");
                        values.put("ping", 0);

                    }
                    else
                    {
                        StitcherLogger.d(TAG, "PINGING IN DB");
                        values.put("ping", 1);
                    }

                    db.insert(downloadTable.name,null,values);
                }
                db.setTransactionSuccessful();
            }
            finally {
                db.endTransaction();
            }
        }
        finally {
            dbHelper.release();
        }
    }

    /**
     * True when the episode has a listen later row; null gives false.
     */
    public boolean isInListenLater(Episode episode) {
        SQLiteDatabase db = dbHelper.openReadable();

        long episodesInDb;
        try {
            episodesInDb = 0;

            if (episode != null) {
                episodesInDb = DatabaseUtils.queryNumEntries(db,llEpisodeFeedMapTable.name,"episode_id = " + episode.getId());

                if (episodesInDb > 0) {
                    return true;
                }
            }
            return false;
        } finally {
            dbHelper.release();
        }
    }

    /**
     * Drops the feed from lists, listen later, searches and the front page in one transaction. Any
     * exception rolls back and returns false.
     */
    public boolean removeFeed(Feed feed) {
        SQLiteDatabase db = dbHelper.openWritable();

        try {
            db.beginTransaction();
            try {
                removeFeedReferences(feed, db);
                db.delete(fpEpisodeFeedMapTable.name, "feed_id = " + feed.getId(), null);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                StitcherLogger.e(TAG, e);
                return false;
            } finally {
                db.endTransaction();
            }
            return true;
        } finally {
            dbHelper.release();
        }
    }

    /**
     * Expired means strictly older than maxAge. Example: refreshed 10 minutes ago with a 15-minute
     * maxAge is not expired; a pair never refreshed reads time 0 and counts as expired.
     */
    public boolean isStationRefreshExpired(long stationId, long stationListId, long maxAge) {
        long lastRefreshed = getRefreshTime(stationId, stationListId);
        long age = System.currentTimeMillis() - lastRefreshed;
        boolean expired;

        if (age > maxAge) {
            expired = true;
        } else {
            expired = false;
        }
        if (ApiConstants.debugSync) {
            StitcherLogger.d(TAG,"isStationRefreshExpired(): sid = " + stationId + " : slid = " + stationListId + " : last refreshed " +
                    TimeFormatter.formatDate(lastRefreshed) + " (" + TimeFormatter.formatElapsed(age) +
                " ago" + ")" + " : expired = " + expired);
        }

        return expired;
    }

    public boolean renameCustomStation(long stationListId, String name) {
        boolean renamed = false;

        if (ApiConstants.debugLogging) {
            StitcherLogger.d(TAG, "renameCustomStation(): station list id = " + stationListId + " : new name = " + name);
        }

        // The two built-in station lists cannot be renamed
        if (stationListId != getSlidForSid(1L) && stationListId != getSlidForSid(3L)) {
            // The rename request is sent to PostService even when no local row changed; the result
            // reports only the local update.
            ContentValues values = new ContentValues();
            values.put("name", name);
            SQLiteDatabase db = dbHelper.openWritable();
            int updated;
            try {
                updated = db.update(favoriteStationsTable.name, values, "station_lid = " + stationListId, null);
            } finally {
                dbHelper.release();
            }
            if (updated > 0) {
                renamed = true;
            }

            Intent intent = new Intent(StitcherApp.getAppContext(), PostService.class);
            intent.setAction("RENAME_CUSTOM_LIST");
            intent.putExtra("lid", stationListId);
            intent.putExtra("name", name);
            StitcherApp.startServiceSafely(intent);
        }
        return renamed;
    }

    /**
     * Updates playlist_file for the episode in every table, without a transaction of its own.
     */
    public void updateEpisodeFile(long episodeId, String fileName) {
        SQLiteDatabase db = dbHelper.openWritable();

        try {
            updatePlaylistFile(episodeId, fileName, db);
        } finally {
            dbHelper.release();
        }
    }

    /**
     * Stores the current time under refresh_<sid>.<slid>, the key getRefreshTime and
     * isStationRefreshExpired read.
     */
    public void updateStationRefreshTimestamp(long stationId, long stationListId) {
        long currentTime = System.currentTimeMillis();

        if(ApiConstants.debugSync) {
            StitcherLogger.d(TAG, "updateStationRefreshTimestamp(): sid = " + stationId +
            " : slid = " + stationListId + " : last refreshed = " + TimeFormatter.formatDate(currentTime));
        }

        prefs.edit().putLong("refresh_" + stationId + '.' + stationListId, currentTime)
                .commit();
    }

    /**
     * Replaces every station 1 and 3 mapping of a feed. Premium feeds are relinked under station
     * id 3, others under 1, with the list index as position; list id 0 is skipped but still uses
     * up its index.
     */
    public void setFeedStations(Feed feed, List<Long> stationLids) {
        long feedId = feed.getId();
        long feedStationId;
        long stationLidToAdd;
        String where = "feed_id = " + feedId + " AND (station_id = " + 1L + " OR station_id = " + 3L + ')';
        SQLiteDatabase db = dbHelper.openWritable();

        try {
            db.beginTransaction();
            try {
                db.delete(stationFeedMapTable.name, where, null);

                if ((stationLids != null) && (!stationLids.isEmpty())) {
                    feed.setInStations(true);

                    if(feed.isPremium()) {
                        feedStationId = 3L;
                    } else {
                        feedStationId = 1L;
                    }
                    for(int i = 0; i < stationLids.size(); i++) {
                        stationLidToAdd = stationLids.get(i).longValue();
                        if(stationLidToAdd != 0L) {
                            insertStationFeedMap(feedStationId, stationLidToAdd, feedId, i, db);
                        }
                    }
                }else {
                    feed.setInStations(false);
                }

                db.setTransactionSuccessful();
            }
            finally {
                db.endTransaction();
            }
        }
        finally {
            dbHelper.release();
        }
    }

    /**
     * Syncs the file and image_file columns with what is on disk, and writes only the columns that
     * changed. With a null db only the object is updated. Example: a stored file name whose file
     * is missing is set to null.
     */
    public boolean updateEpisodeFiles(Episode episode, SQLiteDatabase db, File mediaDir) {
        ContentValues values = new ContentValues();
        String episodeFileName = TextFormatter.getEpisodeFileName(episode);

        if ((TextUtils.isEmpty(episodeFileName)) || (mediaDir == null) ||
                (!new File(mediaDir, episodeFileName).exists())) {
            if (!TextUtils.isEmpty(episode.getFileName())) {
                episode.setFileName(null);
                values.putNull("file");
            }
        } else if (!TextUtils.equals(episodeFileName, episode.getFileName())) {
            episode.setFileName(episodeFileName);
            values.put("file", episodeFileName);
        }

        episodeFileName = TextFormatter.getFileNameFromUrl(episode.getImageUrl());

        if ((TextUtils.isEmpty(episodeFileName)) || (mediaDir == null) ||
                (!new File(mediaDir, episodeFileName).exists())) {
            if (!TextUtils.isEmpty(episode.getImageFileName())) {
                episode.setImageFileName(null);
                values.putNull("image_file");
            }
        } else if (!TextUtils.equals(episodeFileName, episode.getImageFileName())) {
            episode.setImageFileName(episodeFileName);
            values.put("image_file", episodeFileName);
        }

        if ((values.size() > 0) && (db != null)) {
            updateEpisodeRelated(episode.getId(), values, db);
        }

        return episode.isAvailableOffline();
    }

    /**
     * Runs updateEpisodeFiles in its own transaction; a null episode returns false without opening
     * the database.
     */
    public boolean updateEpisodeFilesInTransaction(Episode episode, File mediaDir) {
        if (episode == null) {
            return false;
        }

        SQLiteDatabase db = dbHelper.openWritable();
        try {
            db.beginTransaction();
            try {
                boolean ret = updateEpisodeFiles(episode, db, mediaDir);
                db.setTransactionSuccessful();
                return ret;
            } finally {
                db.endTransaction();
            }
        }
        finally {
            dbHelper.release();
        }
    }

    /**
     * Returns the commit result, so false means the flag was not written.
     */
    public boolean setOfflineArchive(boolean offlineArchive) {
        return offlinePrefs.edit().putBoolean(offlineArchiveKey, offlineArchive).commit();
    }

    /**
     * Returns 0 when no list id has been stored for the station id.
     */
    public long getSlidForSid(long stationId) {
        return prefs.getLong("slid_for_sid_" + stationId, 0);
    }

    /**
     * Front page save: overwrite is passed as createTables and stopHere as update to
     * saveNewsItems. An empty list returns before opening the database.
     */
    public void saveEpisodes(List<Episode> episodes, boolean overwrite, boolean stopHere) {
        if (episodes.isEmpty()) {
            return;
        }

        File mediaDir = storage.ensureStorageDirectory();
        SQLiteDatabase db = dbHelper.openWritable();
        try {
            db.beginTransaction();
            try {
                saveNewsItems(episodes, overwrite, stopHere, db, mediaDir);
                db.setTransactionSuccessful();
            }
            finally {
                db.endTransaction();
            }
        }
        finally {
            dbHelper.release();
        }
    }

    /**
     * Returns the playlist row at a zero-based offset in play order, with its feed looked up by
     * feed_id; an offset past the end gives null.
     */
    public Episode getEpisodeAtOffset(int offset) {
        String queryString = "SELECT * FROM " + playlistTable + " ORDER BY " +
                "_id" + " LIMIT 1 OFFSET " + offset;

        SQLiteDatabase db = dbHelper.openReadable();
        Episode episode = null;
        try {
            EpisodeCursor episodeCursor = new EpisodeCursor(this, db.rawQuery(queryString, null));

            if(episodeCursor.moveToFirst()) {
                episode = episodeCursor.getItem();
            }

            episodeCursor.close();

            if(episode != null) {
                episode.setFeed(getFeed(episode.getFeedId(),db));
            }
        } finally {
            dbHelper.release();
        }

        return episode;
    }

    public List<Feed> getStationFeedsSorted(long stationId, long stationListId, ListMode sortOrder) {
        return sortFeeds(getStationFeeds(stationId, stationListId, false), sortOrder);
    }

    /**
     * Station id 7 is served from the banned list and 13 from listen later; other ids join
     * station_feed_map in position order. Each feed gets its in-stations flag and newest episode,
     * and the stored sort mode is applied only when sortByEpisodeDate is set.
     */
    public List<Feed> getStationFeeds(long stationId,long stationListId,boolean sortByEpisodeDate) {
        if(stationId == 7L) {
            List<Feed> favoriteFeeds = getFavoriteFeeds();

            if(sortByEpisodeDate) {
                Collections.sort(favoriteFeeds, Feed.FAVORITES_ORDER);
            }
            return favoriteFeeds;
        }

        // Listen later gives one feed per episode, in the same order, and null where an episode
        // has no feed.
        if(stationId == 13L) {
            List<Episode> listenLaterEpisodes = getListenLaterEpisodes2(sortByEpisodeDate);
            List<Feed> listenLaterFeeds = new ArrayList<Feed>(listenLaterEpisodes.size());

            for (Episode episode : listenLaterEpisodes) {
                Feed episodeFeed = episode.getFeed();
                listenLaterFeeds.add(episodeFeed);
            }
            return listenLaterFeeds;
        }
        String queryString = "SELECT * FROM " +
                feedsTable + " INNER JOIN " +
                stationFeedMapTable + " ON " +
                joinColumns(feedsTable, "_id", stationFeedMapTable, "feed_id") +
            " WHERE " +
                qualifiedColumn(stationFeedMapTable, "station_id") + " = " + stationId + " AND " +
                qualifiedColumn(stationFeedMapTable, "station_lid") + " = " + stationListId +
            " ORDER BY " + qualifiedColumn(stationFeedMapTable, "position") + " ASC";
        SQLiteDatabase db = dbHelper.openReadable();

        List<Feed> feedList;

        try {
            FeedCursor feedCursor = new FeedCursor(this,db.rawQuery(queryString,null));

            feedList = new ArrayList<Feed>(feedCursor.getCount());

            while (feedCursor.moveToNext()) {
                feedList.add(feedCursor.getItem());
            }

            feedCursor.close();

            for(Feed feed: feedList) {
                feed.setInStations(isFeedInStations(feed,db));

                feed.setLatestEpisode(getLatestEpisode(feed));
            }
        } finally {
            dbHelper.release();
        }

        if(sortByEpisodeDate && feedList.size() > 1) {
            sortFeeds(feedList,getSortOrder(stationId,stationListId));
        }

        return feedList;
    }

    /**
     * Episodes with status 2 are moved behind all others, and each part is then sorted by the
     * chosen mode. Example: statuses [2, 0, 1] give the 0 and 1 episodes first and the 2 episode
     * last. Modes with no case keep the original order inside each part.
     */
    public List<Episode> sortEpisodes(List<Episode> episodes, ListMode sortingDirection) {
        List<Episode> unplayedList;
        List<Episode> inactiveList;

        if((episodes != null) && (episodes.size() > 1) && (sortingDirection != null)) {
            inactiveList = new ArrayList<Episode>(episodes.size() >> 1);
            unplayedList = new ArrayList<Episode>(episodes.size() >> 1);

            for(Episode episode: episodes) {
                switch(episode.getStatus()) {
                    default:
                        unplayedList.add(episode);
                        break;
                    case 2:
                        inactiveList.add(episode);
                        break;
                }
            }

            switch(sortingDirection) {
                default:
                    break;
                case NEWEST:
                    Collections.sort(inactiveList,Episode.NEWEST_FIRST);
                    Collections.sort(unplayedList,Episode.NEWEST_FIRST);
                    break;
                case OLDEST:
                    Collections.sort(inactiveList,Episode.OLDEST_FIRST);
                    Collections.sort(unplayedList,Episode.OLDEST_FIRST);
                    break;
                case TITLE:
                    Collections.sort(inactiveList,Episode.BY_TITLE);
                    Collections.sort(unplayedList,Episode.BY_TITLE);
                    break;
                case TITLE_REVERSE:
                    Collections.sort(inactiveList,Episode.BY_TITLE_REVERSE);
                    Collections.sort(unplayedList,Episode.BY_TITLE_REVERSE);
                    break;
                case SHORTEST:
                    Collections.sort(inactiveList,Episode.SHORTEST_FIRST);
                    Collections.sort(unplayedList,Episode.SHORTEST_FIRST);
                    break;
                case UNHEARD:
                    Collections.sort(inactiveList,Episode.UNHEARD_FIRST);
                    Collections.sort(unplayedList,Episode.UNHEARD_FIRST);
                    break;
                case POSITION:
                    Collections.sort(inactiveList,Episode.BY_POSITION);
                    Collections.sort(unplayedList,Episode.BY_POSITION);
                    break;
            }

            episodes.clear();
            episodes.addAll(unplayedList);
            episodes.addAll(inactiveList);
        }
        return episodes;
    }

    /**
     * Newest published episode of a feed matched by getId, ignoring front page copies; null when
     * none is stored.
     */
    public Episode getLatestEpisode(Feed feed) {
        if (feed != null) {
            List<Episode> episodes = queryEpisodesOfFeed(feed,
                    "SELECT * FROM " + episodesTable +
                            " INNER JOIN " + episodeFeedMapTable +
                            " ON " + joinColumns(episodesTable, "episode_id", episodeFeedMapTable, "episode_id") +
                            " WHERE " + qualifiedColumn(episodeFeedMapTable, "feed_id") + " = " + feed.getId() +
                            " AND " + qualifiedColumn(episodesTable, "news_item_id") + " = 0" +
                            " ORDER BY " + qualifiedColumn(episodesTable, "published_ordering") + " DESC LIMIT 1");

            if (!episodes.isEmpty())
                return episodes.get(0);
        }
        return null;
    }

    /**
     * Group row values; callers override position before writing.
     */
    public ContentValues toContentValues(StationGroup sg) {
        ContentValues values = new ContentValues();
        values.put("_id", Long.valueOf(sg.getId()));
        values.put("name", sg.getName());
        values.put("thumbnail", sg.getThumbnail());
        values.put("color", sg.getColor());
        values.put("position", Integer.valueOf(sg.getPosition()));
        return values;
    }

    /**
     * Reads child feeds of a parent in stored order. With getParent, the parent is inserted at
     * index 0, or at 1 when insertRealParent is set and there are children. Example: children A
     * and B give P, A, B or A, P, B.
     */
    public List<Feed> getChildFeeds(long feedId, boolean getParent, boolean insertRealParent) {
        SQLiteDatabase db;
        List<Feed> childFeeds = new ArrayList<Feed>();
        StringBuilder childFeedsQuery = new StringBuilder("SELECT * FROM " + feedsTable);
        childFeedsQuery.append(" INNER JOIN ").append(recoFeedMapTable).
                append(" ON ").
                append(joinColumns(feedsTable, "_id", recoFeedMapTable, "feed_id"));
        childFeedsQuery.append(" WHERE ").append(qualifiedColumn(recoFeedMapTable, "parent_feed_id")).
                append(" = ").
                append(feedId);
        childFeedsQuery.append(" ORDER BY ").append(qualifiedColumn(recoFeedMapTable, "position")).
                append(" ASC");
        db = dbHelper.openReadable();

        try {
            FeedCursor feedCursor = new FeedCursor(this, db.rawQuery(childFeedsQuery.toString(), null));
            while (feedCursor.moveToNext()) {
                childFeeds.add(feedCursor.getItem());
            }
            feedCursor.close();

            for (Feed feed : childFeeds) {
                feed.setInStations(isFeedInStations(feed, db));
            }

            if (getParent) {
                Feed parentFeed = getFeed(feedId, db);
                if (parentFeed != null) {
                    int insertIndex;
                    if (insertRealParent && childFeeds.size() > 0) {
                        insertIndex = 1;
                    } else {
                        insertIndex = 0;
                    }
                    childFeeds.add(insertIndex, parentFeed);
                }
            }
        } finally {
            dbHelper.release();
        }
        return childFeeds;
    }

    /**
     * Reads listen later episodes in list order and attaches the feed each is mapped to in the
     * listen later map. An episode with no such feed is kept without one and logged.
     */
    public List<Episode> getListenLaterEpisodes2(boolean sortByEpisodeDate) {
        String queryString;

        List<Episode> episodes = new ArrayList<Episode>();

        queryString = "SELECT * FROM " + llEpisodeFeedMapTable + " INNER JOIN " + episodesTable + " ON " + joinColumns(llEpisodeFeedMapTable, "episode_id", episodesTable, "episode_id") +
                " ORDER BY " + qualifiedColumn(llEpisodeFeedMapTable, "position");

        SQLiteDatabase db = dbHelper.openReadable();

        try {
            EpisodeCursor episodeCursor = new EpisodeCursor(this, db.rawQuery(queryString, null));

            while(episodeCursor.moveToNext()) {
                episodes.add(episodeCursor.getItem());
            }

            episodeCursor.close();

            for(Episode episode: episodes) {
                Feed feed = findFeedForEpisode(episode.getId(), false, true);

                if(feed == null) {
                    StitcherLogger.d(TAG, "getListenLaterEpisodes(): listen later feed is NULL : episode = " + episode);
                } else {
                    feed.addEpisode(episode);
                    episode.setFeed(feed);
                }
            }
        } finally {
            dbHelper.release();
        }

        if(sortByEpisodeDate && episodes.size() > 1) {
            sortEpisodes(episodes,getSortOrder(13L,0));

        }

        return episodes;
    }

    /**
     * Sets the attempt count and timestamp on a preload_feeds row; the first argument is used as
     * the row id.
     */
    public void setDownloadStatus(long timestamp, int status) {
        updateUrlAttempt(timestamp, status, downloadTable);
    }

    /**
     * Builds the carousel URI for the list id stored for station id 23.
     */
    public Uri getPlaylistUri() {
        return getCarouselUri(getSlidForSid(23L));
    }

    /**
     * Unlinks the given feeds from one list in one transaction; a null or empty list does nothing.
     */
    public void removeStationFeeds(long stationId, long stationListId, List<Long> feedIdList) {
        if (feedIdList == null || feedIdList.isEmpty())
            return;

        String whereClause2;
        String whereClause = "station_id = " + stationId + " AND " +

                "station_lid" + " = " + stationListId + " AND " +

                "feed_id" + " = ";

        SQLiteDatabase db = dbHelper.openWritable();

        try {
            db.beginTransaction();
            try {
                for (Long feedIdValue : feedIdList) {
                    long feedId = feedIdValue;

                    whereClause2 = whereClause + feedId;

                    db.delete(stationFeedMapTable.name, whereClause2, null);
                }

                db.setTransactionSuccessful();
            }
            finally {
                db.endTransaction();
            }
        }
        finally {
            dbHelper.release();
        }
    }


	/**
	 * Saves one station and all its feeds, making sure each feed's stored copy exists, then
	 * rebuilds the station's maps, all in one transaction. Null or invalid stations are ignored.
	 */
	public void saveSection(Station station)
	{
		if (station != null && station.isValid())
		{
			long now = System.currentTimeMillis();

			File dir = storage.ensureStorageDirectory();
			SQLiteDatabase db = dbHelper.openWritable();

			try
			{
				db.beginTransaction();

				try
				{
					saveStation2(station, db);

					// Save each feed of the station.
					for (Feed feed : station.getFeeds())
					{
						saveFeed(feed, true, true, db, dir);
						getOrSaveFeed(feed, db, dir);
					}

					saveStation(station, db);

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
	 * Checks fp_episode_feed_map for the episode id; a null episode gives false.
	 */
	public boolean isInPlaylist(Episode episode)
	{
		SQLiteDatabase db = dbHelper.openReadable();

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
	 * Removes the feeds from the banned list in one transaction; any exception rolls back and
	 * returns false.
	 */
	public boolean unbanFeeds(List<Long> feedIds)
	{
		SQLiteDatabase db = dbHelper.openWritable();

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

	public int getOfflineStationCount()
	{
		return offlinePrefs.getStringSet(offlineStationIdsKey, Collections.emptySet()).size();
	}

	/**
	 * Rebuilds the playlist from front page rows in position order, at most 1000 starting at
	 * startPosition, with a negative start treated as 0. The feed columns are read under alias
	 * names in a subquery and renamed back, so they do not clash with the episode columns of the
	 * same names. It returns 0 and broadcasts after release.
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

		SQLiteDatabase db = dbHelper.openWritable();

		try
		{
			db.beginTransaction();

			try
			{
				clearPlaylistTable(db);

				EpisodeCursor episodes = new EpisodeCursor(this, db.rawQuery(sql, null));

				while (episodes.moveToNext())
				{
					insertPlaylistValues(episodeToContentValues(episodes.getItem()), db);
				}

				episodes.close();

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

		return 0;
	}

	/**
	 * Returns 0 when the pair has never been refreshed.
	 */
	public long getRefreshTime(long stationId, long refreshStationId)
	{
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
	 * The limit is the feed's episode count but at least 1. Example: a count of 0, as saveFeed
	 * sets for live feeds, still returns one row, and a count of 5 returns up to five.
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

		return queryEpisodesOfFeed(feed, sql);
	}

	/**
	 * Replaces the playlist with the given episodes in order and broadcasts the change; a null or
	 * empty list changes nothing and sends nothing.
	 */
	public void savePlaylist(List<Episode> episodes)
	{
		if (episodes == null || episodes.isEmpty())
		{
			return;
		}

		SQLiteDatabase db = dbHelper.openWritable();

		try
		{
			db.beginTransaction();

			try
			{
				clearPlaylistTable(db);

				for (Episode episode : episodes)
				{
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
	 * Puts an episode at the top of listen later. Its feed is copied under the id
	 * Feed.combineId(feed id, episode id) with the real id kept and the listen later flag set, and
	 * that copy is saved. Returns false, with nothing written, when no feed can be found.
	 */
	public boolean addListenLaterMapping(Episode episode)
	{
		File dir = storage.ensureStorageDirectory();
		SQLiteDatabase db = dbHelper.openWritable();

		try
		{
			db.beginTransaction();

			try
			{
				long episodeId = episode.getId();
				Feed feed = episode.getFeed();

				if (feed == null)
				{
					// The episode id is used to look up the feed through the episode to feed map.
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
					long derivedFeedId = Feed.combineId(listenLaterId, episodeId);

					feed = feed.copy();

					feed.setId(derivedFeedId);
					feed.setRealId(listenLaterId);
					feed.setListenLater(true);
					feed.setEpisodes(Collections.singletonList(episode));

					episode.setFeed(feed);

					saveFeed(feed, false, false, db, dir);

					// The current list is reread, any older entry for the same episode is dropped
					// and the episode goes in at index 0; then every position is rewritten.
					List<Episode> data = getListenLaterEpisodes2(false);

					for (int i = data.size() - 1; i >= 0; i--)
					{
						if (data.get(i).getId() == episodeId)
						{
							data.remove(i);
						}
					}

					data.add(0, episode);

					saveListenLater(data, db);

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
		return TextUtils.join(", ", offlinePrefs.getStringSet(offlineStationIdsKey, Collections.emptySet()));
	}

	/**
	 * The argument is matched against station_lid, so every favorite row of that list is deleted.
	 */
	public void removeFavoriteStation(long stationid)
	{
		SQLiteDatabase db = dbHelper.openWritable();

		try
		{
			db.delete(StitcherDatabase.favoriteStationsTable.name, "station_lid = " + stationid, null);
		} finally
		{
			dbHelper.release();
		}
	}

	public void setStationIdForSid(long sid, long stationLid)
	{
		prefs.edit().putLong("slid_for_sid_" + sid, stationLid).commit();
	}

	/**
	 * Resets the retry count to 0 through the asynchronous retry update; null is ignored.
	 */
	public void clearRetries(Episode episode)
	{
		if (episode != null)
		{
			setEpisodeRetryCount(episode, 0);
		}
	}

	/**
	 * Replaces the feed's season list with the seasons stored under feed.getId(), in season number
	 * order; a feed with none ends up with an empty list.
	 */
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

		feed.getSeasons().clear();

		SQLiteDatabase db = dbHelper.openReadable();

		try
		{
			SeasonCursor cursor = new SeasonCursor(this, db.rawQuery(sql, null));

			while (cursor.moveToNext())
			{
				feed.addSeason(cursor.getItem());
			}

			cursor.close();
		} finally
		{
			dbHelper.release();
		}
	}

	/**
	 * Saves each feed and adds it to the banned list, in one transaction.
	 */
	public void saveFeeds(List<Feed> feeds)
	{
		File dir = storage.ensureStorageDirectory();
		SQLiteDatabase db = dbHelper.openWritable();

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

	/**
	 * Replaces the playlist with the latest stored episodes of the feed whose id is given, then
	 * broadcasts. An unknown feed returns before any change and without a broadcast; both paths
	 * return -1.
	 */
	public int removeFromPlaylist(long idToRemove)
	{
		SQLiteDatabase db = dbHelper.openWritable();

		try
		{
			Feed feed = getFeed(idToRemove, db);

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

	public ListMode getSortOrder(long feedId, long stationId)
	{
		// Only these feed ids keep a stored sort order.
		if (feedId == 1L || feedId == 13L || feedId == 101L || feedId == 0L)
		{
			try
			{
				String value = prefs.getString("sort_key_" + feedId + '.' + stationId, ListMode.DEFAULT.name());
				return ListMode.valueOf(value);
			}
			catch (Exception e)
			{
				StitcherLogger.e(TAG, e);
			}
		}

		return ListMode.DEFAULT;
	}

	/**
	 * Parses each stored "sid.slid" string into a pair. getStringSet gives no order, so the pairs
	 * come back unordered.
	 */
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

	/**
	 * Reads the stored retry count, from fp_episodes when the episode has a front page row and
	 * from episodes otherwise, and writes it back increased by one through the asynchronous
	 * update. A missing row makes longForQuery throw, which is logged and nothing changes.
	 */
	public void incrementRetryCount(Episode episode)
	{
		if (episode == null)
		{
			return;
		}

		SQLiteDatabase db = dbHelper.openReadable();

		try
		{
			TableBuilder table = isInPlaylist(episode) ? fpEpisodesTable : episodesTable;

			String sql = "SELECT retry FROM " +
					table +
					" WHERE " +
					"episode_id" +
					" = " +
					episode.getId() +
					" LIMIT 1";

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

	/**
	 * Merges an updated feed into its stored copy, found by local id: a non-empty name replaces
	 * the stored one, the stored latest episodes and the given episodes are combined, and saveFeed
	 * removes duplicates. An unknown feed is ignored.
	 */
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

		if (!TextUtils.isEmpty(feed.getName()))
		{
			feed2.setName(feed.getName());
		}

		feed2.addEpisodes(getLatestEpisodes(feed2));
		feed2.addEpisodes(feed.getEpisodes());

		File dir = storage.ensureStorageDirectory();
		SQLiteDatabase db = dbHelper.openWritable();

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

	/**
	 * Saves each feed with its seasons and then recomputes its summary, all in one transaction.
	 */
	public void updateFeeds(List<Feed> feeds)
	{
		if (feeds == null || feeds.isEmpty())
		{
			return;
		}

		File dir = storage.ensureStorageDirectory();
		SQLiteDatabase db = dbHelper.openWritable();

		try
		{
			db.beginTransaction();

			try
			{
				for (Feed feed : feeds)
				{
					saveFeed(feed, true, true, db, dir);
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

	/**
	 * Rebuilds the playlist from listen later in its stored sort order, one row per episode under
	 * its listen later feed, whose stored copy is ensured first. Returns the index of the given id
	 * in that list.
	 */
	public int setListenLaterPlaylist(long listenLaterId)
	{
		List<Episode> data = getListenLaterEpisodes2(true);

		File dir = storage.ensureStorageDirectory();
		SQLiteDatabase db = dbHelper.openWritable();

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
						saveFeedEpisodes(Collections.singletonList(episode), feed, db);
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

		return Episode.indexOfId(Long.valueOf(listenLaterId), data);
	}

	/**
	 * The offset is read from the episode when the queued task runs, not when it is queued; only
	 * the debug text captures the value at call time.
	 */
	public void addBookmarkAsync(final Episode episode)
	{
		if (episode == null)
		{
			return;
		}

		final String debugMessage = ApiConstants.debugCache ? "addBookmarkAsync(): offset = " + episode.getOffset() + " : episode = " + episode : null;
		dbHelper.post(new Runnable()
		{
			public void run()
			{
				if (debugMessage != null)
				{
					StitcherLogger.d(TAG, debugMessage);
				}
				updateOffset(episode);
			}
		});
	}

	/**
	 * Only the episodes' file columns and the feed's cached flag are written; a feed that reports
	 * itself saved is skipped.
	 */
	public void saveFeedIfNew(Feed feed)
	{
		if (feed == null || feed.isSaved())
		{
			return;
		}

		File dir = storage.ensureStorageDirectory();
		SQLiteDatabase db = dbHelper.openWritable();

		try
		{
			db.beginTransaction();

			try
			{
				updateFeedCache(feed, feed.getEpisodes(), db, dir);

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


    public boolean isOfflineArchive() {
        return offlinePrefs.getBoolean(offlineArchiveKey, false);
    }

    /**
     * Looks for the key "sid.slid" in the offline set; station 13 with list 0, for example, is
     * "13.0".
     */
    public boolean isStationOffline(long stationId, long stationLid) {
        String stationIdAndLid = stationId + "." + stationLid;
        Set<String> stationIdsOnSDCard = offlinePrefs
                .getStringSet(offlineStationIdsKey, Collections.emptySet());
        return stationIdsOnSDCard.contains(stationIdAndLid);
    }

    /**
     * Replaces the playlist with a single stored episode under a stored feed. Returns -1 when
     * either is missing, with nothing changed, and 0 otherwise.
     */
    public int addEpisodeToFeed(long feedId, long episodeId) {
        SQLiteDatabase db = dbHelper.openWritable();
        try {
            Feed feed = getFeed(feedId, db);
            if (feed == null) {
                return -1;
            }
            Episode episode = getEpisode(episodeId, db);
            if (episode == null) {
                return -1;
            }
            db.beginTransaction();
            try {
                clearPlaylistTable(db);
                saveFeedEpisodes(Collections.singletonList(episode), feed, db);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            dbHelper.release();
        }
        deleteStaleTempFiles();
        return 0;
    }

    /**
     * Computes the feed's heard state now and returns it at once; the database write is queued on
     * the helper.
     */
    public int updateHeardStatus(final Feed feed) {
        if (feed == null) {
            return 0;
        }
        final int heard = getListHeardState(getLatestEpisodes(feed));
        final String debugMsg = ApiConstants.debugCache ? "updateHeardStatusAsync(): heardStatus = " +
                heard + " : feed = " + feed : null;
        dbHelper.post(new Runnable() {
            public void run() {
                if (debugMsg != null) {
                    StitcherLogger.d(TAG, debugMsg);
                }
                updateHeard(feed, heard);
            }
        });
        return heard;
    }

    /**
     * Saves each feed with its stored copy ensured, and puts each feed's first episode into listen
     * later in feed order, all in one transaction.
     */
    public void saveFeeds2(List<Feed> feeds) {
        if (feeds == null) {
            return;
        }
        long now = System.currentTimeMillis();

        List<Episode> episodes = new ArrayList<>();

        File tempDirFile = storage.ensureStorageDirectory();
        SQLiteDatabase db = dbHelper.openWritable();
        try {
            db.beginTransaction();
            try {
                for (Feed feed : feeds) {
                    saveFeed(feed, true, true, db, tempDirFile);
                    getOrSaveFeed(feed, db, tempDirFile);
                    episodes.add(feed.getEpisodes().get(0));
                }
                saveListenLater(episodes, db);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            dbHelper.release();
        }
    }

    public Feed getFeed(long feedId) {
        SQLiteDatabase db = dbHelper.openReadable();
        try {
            return getFeed(feedId, db);
        } finally {
            dbHelper.release();
        }
    }

    /**
     * Reads the playlist in play order and attaches each row's feed, looked up by its feed_id_real
     * column.
     */
    public List<Episode> getPlaylist() {
        List<Episode> episodes = new ArrayList<>();
        String query = "SELECT * FROM " + playlistTable + " ORDER BY " + "_id";
        SQLiteDatabase db = dbHelper.openReadable();
        try {
            EpisodeCursor cursor = new EpisodeCursor(this, db.rawQuery(query, null));
            while (cursor.moveToNext()) {
                episodes.add(cursor.getItem());
            }
            cursor.close();

            for (Episode episode : episodes) {
                episode.setFeed(getFeed(episode.getFeedIdReal(), db));
            }
        } finally {
            dbHelper.release();
        }
        return episodes;
    }

    /**
     * Writes the episode's current in-memory offset.
     */
    public void updateOffset(Episode episode) {
        setOffset(episode, episode.getOffset());
    }

    /**
     * Stores the groups with their list index as position, then records the refresh time for (2,
     * 0) after the commit.
     */
    public void saveStationGroups(List<StationGroup> groups) {
        if (groups == null || groups.isEmpty()) {
            return;
        }
        SQLiteDatabase db = dbHelper.openWritable();
        try {
            db.beginTransaction();
            try {
                for (int i = 0; i < groups.size(); i++) {
                    ContentValues BannerPagerAdapter = toContentValues(groups.get(i));
                    BannerPagerAdapter.put("position", i);
                    db.insertWithOnConflict(stationGroupsTable.name, null, BannerPagerAdapter,
                            SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            dbHelper.release();
        }
        updateStationRefreshTimestamp(2L, 0L);
    }

    public long getFrontPageEpisodeCount() {
        SQLiteDatabase db = dbHelper.openReadable();
        try {
            return DatabaseUtils.queryNumEntries(db, fpEpisodesTable.name);
        } finally {
            dbHelper.release();
        }
    }

    public long countStationFeeds(long stationId, long stationLid) {
        SQLiteDatabase db = dbHelper.openReadable();
        try {
            return DatabaseUtils.queryNumEntries(db, stationFeedMapTable.name,
                    "station_id" + " = " + stationId + " AND " +
                            "station_lid" + " = " + stationLid);
        } finally {
            dbHelper.release();
        }
    }

    public Genre getGenre(long genreId) {
        SQLiteDatabase db = dbHelper.openReadable();
        try {
            return loadGenre(genreId, db);
        } finally {
            dbHelper.release();
        }
    }

    /**
     * Builds the full episode column set. The offset is never below the clip start. Example: start
     * 60, end 360 and offset 10 give offset 60 and duration 300.
     */
    public ContentValues episodeToContentValues(Episode episode) {
        ContentValues BannerPagerAdapter = new ContentValues();
        BannerPagerAdapter.put("episode_id", episode.getEpisodeId());
        BannerPagerAdapter.put("news_item_id", episode.getNewsItemId());
        BannerPagerAdapter.put("season_id", episode.getSeasonId());
        BannerPagerAdapter.put("episode_number", episode.getEpisodeNumber());
        BannerPagerAdapter.put("feed_id", episode.getFeedId());
        BannerPagerAdapter.put("feed_id_real", episode.getFeedIdReal());
        BannerPagerAdapter.put("feed_name", episode.getFeedName());
        BannerPagerAdapter.put("name", episode.getName());
        BannerPagerAdapter.put("description", episode.getDescription());
        BannerPagerAdapter.put("banner", episode.getBanner());
        BannerPagerAdapter.put("bitrate", episode.getBitrate());
        int endTime = episode.getEpisodeEnd();
        int startTime = episode.getEpisodeStart();
        int offset = Math.max(episode.getOffset(), startTime);
        // a clipped episode stores the length of its clip as duration
        int newDuration = endTime > startTime ? endTime - startTime : episode.getDuration();
        BannerPagerAdapter.put("duration", newDuration);
        BannerPagerAdapter.put("offset", offset);
        BannerPagerAdapter.put("episode_start", episode.getEpisodeStart());
        BannerPagerAdapter.put("episode_end", episode.getEpisodeEnd());
        BannerPagerAdapter.put("retry", episode.getRetry());
        BannerPagerAdapter.put("date_string", episode.getDateString());
        BannerPagerAdapter.put("heard", episode.getHeard());
        BannerPagerAdapter.put("episode_rating", episode.getRating());
        BannerPagerAdapter.put("favorite", episode.isFavorite());
        BannerPagerAdapter.put("skippable", episode.isSkippable());
        BannerPagerAdapter.put("auth_required", episode.isAuthRequired());
        BannerPagerAdapter.put("auth_method", episode.getAuthMethod());
        BannerPagerAdapter.put("liveUrl", episode.getLiveUrl());
        BannerPagerAdapter.put("source_url", episode.getSourceUrl());
        BannerPagerAdapter.put("url", episode.getUrl());
        BannerPagerAdapter.put("playlist_file", episode.getPlaylistFile());
        BannerPagerAdapter.put("file", episode.getFile());
        BannerPagerAdapter.put("image_file", episode.getImageFile());
        BannerPagerAdapter.put("thumbnail", episode.getThumbnail());
        BannerPagerAdapter.put("image_url", episode.getImageUrl());
        BannerPagerAdapter.put("info_url", episode.getInfoUrl());
        BannerPagerAdapter.put("unlisted", episode.isUnlisted());
        BannerPagerAdapter.put("published_ordering", episode.getPublishedOrdering());
        // A parent id of -1 leaves episode_parent out, and a null type leaves out the type
        // columns.
        if (episode.getParentId() != -1L) {
            BannerPagerAdapter.put("episode_parent", episode.getParentId());
        }
        if (episode.getType() != null) {
            BannerPagerAdapter.put("type_id", episode.getType().ordinal());
            BannerPagerAdapter.put("type", episode.getTypeLabel());
            BannerPagerAdapter.put("reason", episode.getReason());
        }
        return BannerPagerAdapter;
    }

    public ContentValues feedToContentValues(Feed feed) {
        ContentValues BannerPagerAdapter = new ContentValues();
        BannerPagerAdapter.put("_id", feed.getId());
        BannerPagerAdapter.put("provider_id", feed.getProviderId());
        BannerPagerAdapter.put("feed_id_real", feed.getFeedIdReal());
        BannerPagerAdapter.put("from_episode_station", feed.isFromEpisodeStation());
        BannerPagerAdapter.put("num_recent", feed.getNumRecent());
        BannerPagerAdapter.put("premium_id", feed.getPremiumId());
        BannerPagerAdapter.put("genre_id", feed.getGenreId());
        BannerPagerAdapter.put("name", feed.getName());
        BannerPagerAdapter.put("summary", feed.getSummary());
        BannerPagerAdapter.put("description", feed.getDescription());
        BannerPagerAdapter.put("banner", feed.getBanner());
        BannerPagerAdapter.put("thumbnail", feed.getThumbnail());
        BannerPagerAdapter.put("small_thumbnail", feed.getSmallThumbnail());
        BannerPagerAdapter.put("large_thumbnail", feed.getLargeThumbnail());
        BannerPagerAdapter.put("liveUrl", feed.getLiveUrl());
        BannerPagerAdapter.put("bitrate", feed.getBitrate());
        BannerPagerAdapter.put("published", feed.getPublished());
        BannerPagerAdapter.put("skippable", feed.isSkippable());
        BannerPagerAdapter.put("favorite", feed.isFavorite());
        BannerPagerAdapter.put("display_ads", feed.isDisplayAds());
        BannerPagerAdapter.put("display_ad_types", feed.getDisplayAdTypes());
        BannerPagerAdapter.put("auth_required", feed.isAuthRequired());
        BannerPagerAdapter.put("auth_method", feed.getAuthMethod());
        BannerPagerAdapter.put("donation_email", feed.getDonationEmail());
        BannerPagerAdapter.put("donation_url", feed.getDonationUrl());
        BannerPagerAdapter.put("duration", feed.getDuration());
        BannerPagerAdapter.put("total_duration", feed.getTotalDuration());
        BannerPagerAdapter.put("date_string", feed.getDateString());
        BannerPagerAdapter.put("heard", feed.getHeard());
        BannerPagerAdapter.put("most_recent_episode_title", feed.getMostRecentEpisodeTitle());
        BannerPagerAdapter.put("cached", feed.isCached());
        BannerPagerAdapter.put("retry", feed.getRetry());
        BannerPagerAdapter.put("no_report", feed.isNoReport());
        return BannerPagerAdapter;
    }

    /**
     * The argument is used as an episode id and matched through episode_feed_map.
     */
    public Feed loadFeed(long feedId) {
        return findFeedForEpisode(feedId, false, false);
    }

    /**
     * Reads every front page row in position order and links each episode with its stored feed,
     * adding the episode to that feed.
     */
    public List<Episode> getAllEpisodes() {
        List<Episode> episodes = new ArrayList<>();
        String query = "SELECT * FROM " + StitcherDatabase.fpEpisodesTable +
                " INNER JOIN " + StitcherDatabase.fpEpisodeFeedMapTable +
                " ON " +
                joinColumns(StitcherDatabase.fpEpisodesTable, "episode_id",
                        StitcherDatabase.fpEpisodeFeedMapTable, "episode_id") +
                " AND " +
                joinColumns(StitcherDatabase.fpEpisodesTable, "news_item_id",
                        StitcherDatabase.fpEpisodeFeedMapTable, "news_item_id") +
                " ORDER BY " + qualifiedColumn(StitcherDatabase.fpEpisodeFeedMapTable, "position") +
                " ASC";
        SQLiteDatabase db = dbHelper.openReadable();
        try {
            EpisodeCursor cursor = new EpisodeCursor(this, db.rawQuery(query, null));
            while (cursor.moveToNext()) {
                episodes.add(cursor.getItem());
            }
            cursor.close();

            for (Episode episode : episodes) {
                Feed feed = getFeed(episode.getFeedId(), db);
                if (feed != null) {
                    feed.addEpisode(episode);
                    episode.setFeed(feed);
                }
            }
        } finally {
            dbHelper.release();
        }
        return episodes;
    }

    /**
     * Makes the given list id the first list of a feed, followed by the other favorites, by
     * rewriting its mappings through setFeedStations. The stationId argument is used as the feed
     * id.
     */
    public void setStationOrder(long stationId, long stationLid) {
        dbHelper.openReadable();
        try {
            List<Long> stationLids = new ArrayList<>();
            stationLids.add(stationLid);

            List<CheckableItem> allStations = getFavoriteStations();
            for (CheckableItem station : allStations) {
                if (station.getStationLid() != stationLid) {
                    stationLids.add(station.getStationLid());
                }
            }

            Feed feed = getFeed(stationId);
            setFeedStations(feed, stationLids);
        } finally {
            dbHelper.release();
        }
    }

    public long countCarousels(long stationId, long carouselId) {
        SQLiteDatabase db = dbHelper.openReadable();
        try {
            return DatabaseUtils.queryNumEntries(db, carouselsTable.name,
                    "station_id" + " = " + stationId + " AND " +
                            "carousel_id" + " = " + carouselId);
        } finally {
            dbHelper.release();
        }
    }

    /**
     * The argument is used as an episode id in the episodes table.
     */
    public Episode getPlaylistItem(long position) {
        SQLiteDatabase db = dbHelper.openReadable();
        try {
            return getEpisode(position, db);
        } finally {
            dbHelper.release();
        }
    }

    /**
     * Copies the app database file "stitcher" to stitcher.db at the root of external storage in
     * 4096-byte chunks. Any failure in copying or closing gives null instead of the path.
     */
    public String exportDatabase() {
        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        if (externalStorageDirectory == null) {
            return null;
        }
        String archiveName = "stitcher.db";

        File archive = new File(externalStorageDirectory, archiveName);

        boolean success = true;
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            byte[] buffer = new byte[0x1000];
            in = new FileInputStream(StitcherApp.getAppContext().
                    getDatabasePath("stitcher"));
            out = new FileOutputStream(archive);
            int len;
            while ((len = in.read(buffer)) >= 0) {
                out.write(buffer, 0, len);
            }
        } catch (Exception e) {
            success = false;
            StitcherLogger.e(TAG, "exportDatabase(): Database export failed.", e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignored) {
                success = false;
            }

            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception ignored) {
                success = false;
            }
        }

        String exportDb = success ? archive.getAbsolutePath() : null;

        return exportDb;
    }

    /**
     * Finds the first front page copy of an episode with its feed; null when there is none.
     */
    public Episode findEpisode(long episodeId) {
        String query = "SELECT * FROM " + StitcherDatabase.fpEpisodesTable +
                " INNER JOIN " + StitcherDatabase.fpEpisodeFeedMapTable +
                " ON " +
                joinColumns(StitcherDatabase.fpEpisodesTable, "episode_id",
                        StitcherDatabase.fpEpisodeFeedMapTable, "episode_id") +
                " AND " +
                joinColumns(StitcherDatabase.fpEpisodesTable, "news_item_id",
                        StitcherDatabase.fpEpisodeFeedMapTable, "news_item_id") +
                " WHERE " + qualifiedColumn(StitcherDatabase.fpEpisodesTable, "episode_id") + " = " +
                episodeId + " LIMIT 1";

        SQLiteDatabase db = dbHelper.openReadable();
        Episode episode = null;
        try {
            EpisodeCursor cursor = new EpisodeCursor(this, db.rawQuery(query, null));
            if (cursor.moveToFirst()) {
                episode = cursor.getItem();
            }
            cursor.close();

            if (episode != null) {
                episode.setFeed(getFeed(episode.getFeedId(), db));
            }
        } finally {
            dbHelper.release();
        }
        return episode;
    }

    /**
     * Reads a stored carousel and rebuilds its objects from ids. The rebuild runs after the
     * release and opens its own connections; null is returned when no row matches.
     */
    public JSONObject getCarouselJson(long stationId, long carousel_id) {
        long now = System.currentTimeMillis();
        JSONObject carousel = null;
        String query = "SELECT * FROM " + StitcherDatabase.carouselsTable + " WHERE " +
                "station_id" + " = " + stationId + " AND " +
                "carousel_id" + " = " + carousel_id + " LIMIT 1";
        SQLiteDatabase db = dbHelper.openReadable();
        try {
            CarouselCursor cursor =
                    new CarouselCursor(this, db.rawQuery(query, null));
            if (cursor.moveToNext()) {
                carousel = cursor.getItem();
            }
            cursor.close();
        } finally {
            dbHelper.release();
        }
        resolveCarouselItem(carousel);
        return carousel;
    }

    /**
     * Loads each list's feeds without the stored sort; one query set per list.
     */
    public List<CheckableItem> attachFeedInfo(List<CheckableItem> items) {
        if (items != null) {
            for (CheckableItem item : items) {
                item.setFeeds(getStationFeeds(item.getStationId(), item.getStationLid(), false));
            }
        }
        return items;
    }

    /**
     * The offset is reset to 0 by a task queued on the helper.
     */
    public void deleteBookmark(final Episode episode) {
        if (episode == null) {
            return;
        }
        final String debugMsg = ApiConstants.debugCache ? "deleteBookmarkAsync(): " + episode : null;
        dbHelper.post(new Runnable() {
            public void run() {
                if (debugMsg != null) {
                    StitcherLogger.d(TAG, debugMsg);
                }
                resetOffset(episode);
            }
        });
    }

    /**
     * Copies the feed's auth fields to every stored listed episode of the feed in one transaction;
     * the feed row itself is not written here.
     */
    public void updateFeedAuth(Feed feed) {
        ContentValues BannerPagerAdapter = new ContentValues();
        BannerPagerAdapter.put("auth_required", feed.isAuthRequired());
        BannerPagerAdapter.put("auth_method", feed.getAuthMethod());
        SQLiteDatabase db = dbHelper.openWritable();
        try {
            db.beginTransaction();
            try {
                Iterable<Episode> episodes =
                        loadEpisodes(feed, false, (FeedFilter) null);
                for (Episode episode : episodes) {
                    updateEpisodeRelated(episode.getEpisodeId(), BannerPagerAdapter, db);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            dbHelper.release();
        }
    }


	/**
	 * Search links and phrases are emptied together in one transaction.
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
	 * Reads one row from the stations table by its key pair; null when absent.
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
				station = cursor.getItem();

			cursor.close();
		} finally {
			dbHelper.release();
		}

		return station;
	}

	/**
	 * Feeds of one search in stored order, each with its in-stations flag and latest episodes.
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
				feeds.add(cursor.getItem());
			cursor.close();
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
	 * Counts only child mappings whose feed row still exists, because of the inner join.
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
	 * Reads one favorite row by station id and list id and sets its offline flag; null when
	 * absent.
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
				station = cursor.getItem();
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
	 * Ids 13, 7 and 9 get synthetic entries rather than table rows; any other id is read from the
	 * stations table.
	 */
	public Station getStationById(long station_id, long station_lid) {
		// Station ids 1 and 3 are read from the favorite stations table
		if ((station_id == 1L)
				|| (station_id == 3L))
			return getFavoriteStation(station_id, station_lid);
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
	 * Returns the favorite lists, excluding station id 3, with every list that links the feed
	 * under station id 1 marked checked.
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
	 * The argument is used as an episode id: its listen later row is deleted in one transaction.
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
	 * True when the list has at least one feed mapping.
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
	 * Counts favorite rows under station id 1.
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
	 * Thumbnail strings of one list in position order.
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
	 * The refresh, its transaction and the STATION_UPDATED broadcast run later on the helper.
	 */
	public void updateStationLatestEpisodeAsync(final long station_id, final long station_lid) {
		final String message = ApiConstants.debugCache ?
				"updateStationLatestEpisodeInformationAsync(): " + station_id + "." + station_lid : null;
		dbHelper.post(new Runnable() {
			public void run() {
				if (message != null)
					StitcherLogger.d(TAG, message);
				refreshStation(station_id, station_lid);
			}
		});
	}

	/**
	 * All favorites, including station id 3, with thumbnails and then feeds attached.
	 */
	public List<CheckableItem> getVisibleStations() {
		return attachFeedInfo(attachStationTags(getAllFavoriteStations()));
	}

	/**
	 * The argument is matched against station_lid. When appSettings.isPlayNew() is true, rows whose heard
	 * value is 2 do not count. LIMIT 1 is enough because only existence is reported.
	 */
	public boolean hasUnheardEpisodes(long feed_lid) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ").append("_id").append(" FROM ").append(feedsTable);
		sql.append(" INNER JOIN ").append(stationFeedMapTable).append(" ON ").append(
				joinColumns(feedsTable, "_id", stationFeedMapTable, "feed_id"));
		sql.append(" WHERE ")
				.append(qualifiedColumn(stationFeedMapTable, "station_lid")).append(" = ").append(feed_lid);
		if (appSettings.isPlayNew())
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

	/**
	 * One group by id; null when absent.
	 */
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
				group = cursor.getItem();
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
		sql.append(" ORDER BY ").append("position");
		SQLiteDatabase db = dbHelper.openReadable();
		try {
			StationGroupCursor cursor = new StationGroupCursor(this, db
					.rawQuery(sql.toString(), null));
			while (cursor.moveToNext())
				stationGroups.add(cursor.getItem());
			cursor.close();
		} finally {
			dbHelper.release();
		}

		return stationGroups;
	}

	/**
	 * Stations of one group in map order, joined on list id only; each result gets this group as
	 * its only group id.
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
				Station station = cursor.getItem();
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
	 * Stations sorted by name, capped at 1000 rows.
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
				stations.add(cursor.getItem());
			cursor.close();
		} finally {
			dbHelper.release();
		}

		return stations;
	}

	/**
	 * Deletes the post row; updateQueueEntry does the same for a download row.
	 */
	public void updatePostUsage(long id) {
		removeUrlAttempt2(id, postUsageTable);
	}

	public void updateQueueEntry(long id) {
		removeUrlAttempt2(id, downloadTable);
	}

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

	/**
	 * All pending posts, in the order SQLite returns them.
	 */
	public List<PostUsage> getPostUsages() {
		List<PostUsage> postUsages = new ArrayList<PostUsage>();
		String sql = "SELECT * FROM " + postUsageTable;
		SQLiteDatabase db = dbHelper.openReadable();
		try {
			PostUsageCursor cursor = new PostUsageCursor(this, db
					.rawQuery(sql, null));
			while (cursor.moveToNext())
				postUsages.add(cursor.getItem());
			cursor.close();
		} finally {
			dbHelper.release();
		}

		return postUsages;
	}

	/**
	 * One search by id with its phrase and count; null when absent.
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
				queueEntries.add(cursor.getItem());
			cursor.close();
		} finally {
			dbHelper.release();
		}

		return queueEntries;
	}

	/**
	 * Id 0 is ignored; the rating is written later on the helper.
	 */
	public void upRateEpisode(final long episodeId) {

		if (episodeId == 0)
			return;

		final String message = ApiConstants.debugCache ?
						"upRateEpisodeAsync(): " + episodeId : null;
		dbHelper.post(new Runnable() {
			public void run() {
				if (message != null)
					StitcherLogger.d(TAG, message);
				likeEpisode(episodeId);
			}
		});
	}

	/**
	 * storage.clearStorage() and the preference clear sit inside the transaction but are not part of it. If
	 * clearAll throws, the tables roll back while those two stay cleared.
	 */
	public void resetDatabase() {
		SQLiteDatabase db = dbHelper.openWritable();
		try {
			db.beginTransaction();
			try {
				storage.clearStorage();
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

	public void downRateEpisode(final long episodeId) {
		if (episodeId == 0)
			return;
		final String message = ApiConstants.debugCache ?
						"downRateEpisodeAsync() " + episodeId : null;
		dbHelper.post(new Runnable() {
			public void run() {
				if (message != null)
					StitcherLogger.d(TAG, message);
				dislikeEpisode(episodeId);
			}
		});
	}

	/**
	 * Deletes every favorite row and every thumbnail, with no transaction of its own.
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
	 * Runs cleanupStations first, then clears the group map before the groups. All three steps
	 * commit or roll back together.
	 */
	public void createTables() {
		SQLiteDatabase db = dbHelper.openWritable();
		try {
			db.beginTransaction();
			try {
				cleanupStations(db);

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

  
  /**
   * Builds a resolved carousel item from an unresolved (populated only with ids and other identifiers)
   * carousel item. The resolved item replaces the identifiers stored under the item's class key.
   */
  private void resolveCarouselItem(JSONObject jsonObject) {
    // A null object or one without a class key is left as it is.
    String classId = jsonObject == null ? null : jsonObject.optString("class");
    if (TextUtils.isEmpty(classId)) {
        return;
    }
    
    Object item = null;
    try {
      switch (classId) {
      case "class_page":
      case "class_carousel":
        // Pages and carousels keep their array under the class key; each nested item is resolved
        // in place.
        item = jsonObject.getJSONArray(classId);
        // Resolve the nested items.
        for (Iterator iterator = new JsonClassIterable((JSONArray) item).iterator(); iterator.hasNext();) {
          resolveCarouselItem((JSONObject) iterator.next());
        }
        break;
        
      case "class_card":
        item = jsonObject.getString("class_card");
        break;
        
      case "class_uri":
        item = Uri.parse(jsonObject.getString("linkUrl"));
        break;
        
      case "class_feed":
        item = getFeed(jsonObject.getLong("feedId"));
        // The feed starts with no episodes and each listed episode is loaded and added. Each slot
        // of the episode list is overwritten with the lookup result, null when the episode is
        // missing, and the error is logged without stopping the loop.
        if (item != null) {
          ((Feed)item).setEpisodes(Collections.<Episode>emptyList());
          ((Feed)item).setEpisodeCount(0);
          // Add episodes.
          JSONArray episodes = jsonObject.getJSONArray("class_episode_list");
          for (int i = 0, size = episodes.length(); i < size; ++i) {
            Episode episode = null;
            try {
              episode = getPlaylistItem(episodes.getJSONObject(i).getLong("episodeId"));
              if (episode != null) {
                episode.setFeed((Feed)item);
                ((Feed)item).addEpisode(episode, true);
              }
              else {
                throw new RuntimeException("Episode not found for carousel feed id " + ((Feed)item).getId() +
                    " episode index " + i + " = " + episodes.getJSONObject(i));
              }
            }
            catch (Exception e) {
              StitcherLogger.e(TAG, e);
            }
            finally {
              episodes.put(i, episode);
            }
          }
        }
        else {
          throw new RuntimeException("Feed not found for carousel item = " + jsonObject);
        }
        break;
      
      case "class_station":
        item = getStationById(jsonObject.getLong("stationId"), jsonObject.getLong("listId"));
        if (item != null) {
          // Add station feeds.
          ((Station)item).setFeeds(getStationFeeds(((Station)item).getStationId(), ((Station)item).getListId(), true));
        }
        else {
          throw new RuntimeException("Station not found for carousel item = " + jsonObject);
        }
        break;
        
      case "class_station_group":
        item = getStationGroup(jsonObject.getLong("stationGroupId"));
        if (item != null) {
          JSONArray stationList = jsonObject.getJSONArray("class_station_list");
          // Each listed station is loaded and updated inside the group; a failed lookup writes
          // null into its slot and the loop continues.
          for (int i = 0; i < stationList.length(); ++i) {
            Station station = null;
            try {
              JSONObject stationObject = stationList.getJSONObject(i);
              station = getStationById(stationObject.getLong("stationId"), stationObject.getLong("listId"));
              if (station != null) {
                ((StationGroup)item).updateStation(station);
              }
              else {
                throw new RuntimeException("Station not found for carousel station group id " + ((StationGroup)item).getId() +
                    " station index " + i + " = " + stationObject);
              }
            }
            catch (Exception e) {
              StitcherLogger.e(TAG, e);
            }
            finally {
              stationList.put(i, station);
            }
          }
        }
        else {
          throw new RuntimeException("StationGroup not found for carousel item = " + jsonObject);
        }
        break;
        
      default:
        throw new RuntimeException("UNSUPPORTED carousel item = " + jsonObject);
      }
    }
    catch (Exception e) {
      StitcherLogger.e(TAG, e);
    }
    finally {
      // The class key always receives the result, so a failed lookup stores null there.
      try {
        // Update the jsonObject with the resolved item.
        jsonObject.put(classId, item);
      }
      catch (Exception e) {
        StitcherLogger.e(TAG, e);
      }
    }
  }
  
  /**
   * Removes the carousel item and fully unresolves the carousel item into one that can be saved and/or
   * persisted. Only ids and other identifiers (e.g. feedId, stationId, listId, etc.) are used for this.
   */
  private void saveCarouselItem(JSONObject jsonObject, SQLiteDatabase db, File dbDir) {
    try {
      // The stored object is read before the switch, so every case except pages and carousels,
      // which recurse, and cards, which stay as they are, replaces it with ids.
      String classId = jsonObject.getString("class");
      Object item = jsonObject.get(classId);
      switch (classId) {
      case "class_page":
      case "class_carousel":
        for (Iterator iterator = new JsonClassIterable(jsonObject).iterator(); iterator.hasNext();) {
          JSONObject item2 = (JSONObject) iterator.next();
          saveCarouselItem(item2, db, dbDir);
        }
        break;
        
      case "class_card":
        break;
        
      case "class_uri":
        jsonObject.remove(classId);
        jsonObject.put("linkUrl", Uri.class.cast(item).toString());
        break;
        
      case "class_feed":
        jsonObject.remove(classId);
        // The feed is saved before it is reduced, so its id and the ids of its episodes can be
        // resolved again from the tables.
        Feed feed = Feed.class.cast(item);
        saveFeed(feed, true, true, db, dbDir);
        jsonObject.put("feedId", feed.getId()).put("feedName", feed.getName());
        JSONArray episodes = new JSONArray();
        for (Episode episode : (List<Episode>) (List) feed.getEpisodes()) {
          episodes.put(new JSONObject().
              put("episodeId", episode.getId()).put("title", episode.getTitle()));
        }
        jsonObject.put("class_episode_list", episodes);
        break;
        
      case "class_station":
        jsonObject.remove(classId);
        Station station = Station.class.cast(item);
        saveStation2(station, db);
        // The station row, its maps and its feeds are all saved before the object is reduced to
        // ids.
        saveStation(station, db);
        saveStationFeeds(station, db, dbDir);
        // Replace the item with the identifiers needed to resolve it again.
        jsonObject.put("stationId", station.getStationId()).put("listId", station.getListId()).put("stationName", station.getName());
        break;
        
      case "class_station_group":
        jsonObject.remove(classId);
        StationGroup stationGroup = StationGroup.class.cast(item);
        // saveStation(StationGroup) opens the helper and its own transaction while the caller's is
        // still open.
        saveStation(stationGroup);
        // Replace the item with the identifiers needed to resolve it again.
        jsonObject.put("stationGroupId", stationGroup.getId()).put("stationGroupName", stationGroup.getName());
        JSONArray stations = new JSONArray();
        for (Station station2 : (ArrayList<Station>) (ArrayList) stationGroup.getStations()) {
          stations.put(new JSONObject().put("stationId", station2.getStationId()).put("listId", station2.getListId()).
            put("stationName", station2.getName()));
        }
        jsonObject.put("class_station_list", stations);
        break;
        
      default:
        // Any other class loses its object, so the stored JSON holds only classes that can be
        // rebuilt.
        jsonObject.remove(classId);
        StitcherLogger.e(TAG, "saveCarouselData(): REMOVED UNSUPPORTED carousel item class = " + classId +
            " : item = " + jsonObject);
        break;
      }
    }
    catch (Exception e) {
      StitcherLogger.e(TAG, e);
    }
  }

  /**
   * True only when the list is not empty and every episode's files are on disk. The &= operator
   * still checks and updates every episode after the first failure. A null list gives false.
   */
  private boolean saveEpisodes(List<Episode> episodes, SQLiteDatabase db, File dbDir) {
    if (episodes == null) {
      return false;
    }
    boolean result = !episodes.isEmpty();
    
    for (Episode episode : episodes) {
      result &= updateEpisodeFiles(episode, db, dbDir);
    }
    
    return result;
  }

  private boolean addEpisode(List<Episode> episodes, Episode episode, SQLiteDatabase db, File dbDir) {
    // First see if an episode with the same id is already in the collection.
    if (Episode.indexOf(episode, episodes) >= 0) {
      return false;
    }
    // The episode was not in the collection. Add it only if saving it reports false.
    if (!updateEpisodeFiles(episode, db, dbDir)) {
      episodes.add(episode);
      return true;
    }
    
    return false;
  }

  /**
   * Inserts a new feed at nextPosition and advances it, so feeds added one after another keep
   * their order at the front of the list. An id already present is left out and false is returned.
   */
  private boolean addFeed(List<Feed> feeds, Feed feed) {
    // First see if a feed with the same id is already in the collection.
    if (Feed.indexOf(feed, feeds) >= 0) {
      return false;
    }
    // The feed was not in the collection. Let's try to add it.
    feeds.add(nextPosition++, feed);
    return true;
  }

  /**
   * Returns the stored feed with the same feed id, or saves a copy of the given feed and returns
   * that copy, leaving the original object unchanged.
   */
  private Feed getOrSaveFeed(Feed feed, SQLiteDatabase db, File dbDir) {
    Feed existingFeed = getFeed(feed.getFeedId(), db);
    if (existingFeed == null) {
      // wasn't originally in db
      existingFeed = feed.copy();
      saveFeed(existingFeed, false, false, db, dbDir);
    }
    return existingFeed;
  }

  private static String qualifyName(String name, String id) {
    return name + '.' + id;
  }

  /**
   * Creates the two front page tables when saveNewsItems is asked to.
   */
  private void createTables(SQLiteDatabase db) {
    fpEpisodesTable.create(db);
    fpEpisodeFeedMapTable.create(db);
  }

  private void setEpisodeRetryCount(final Episode episode, final int i) {
    if (episode == null) {
      return;
    }
    // The in-memory count changes at once; the database write is queued on the helper.
    episode.setRetryCount(i);
    String message = null;
    if (ApiConstants.debugCache) {
      message = "updateRetryCountAsync(): retryCount = " + i + " : episode = " + episode;
    }
    final String debugMessage = message;
    dbHelper.post(new Runnable() {
      public void run() {
        if (debugMessage != null) {
          StitcherLogger.d(TAG, debugMessage);
        }
        ContentValues values = new ContentValues();
        values.put("retry", i);
        // The same count goes to every copy of the episode (episodes, playlist, fp_episodes). The
        // in-memory count set above is not rolled back on failure.
        updateEpisodeValues(episode.getId(), values);
      }
    });
  }

  /**
   * Upserts the feed id with its name into the banned list.
   */
  private void insertBannedFeed(Feed feed, SQLiteDatabase db) {
    ContentValues values = new ContentValues();
    values.put("feed_id", Long.valueOf(feed.getFeedId()));
    values.put("feed_name", feed.getName());

    db.insertWithOnConflict(bannedFeedMapTable.name, null, values, SQLiteDatabase.CONFLICT_REPLACE);
  }

  private void attachFeed(List<Episode> episodes, Feed feed, SQLiteDatabase db) {
    for (Episode episode : episodes) {
      episode.setFeed(feed);
    }
  }

  /**
   * Appends the feed's latest stored episodes to the playlist.
   */
  private void addFeedToPlaylist(Feed feed, SQLiteDatabase db) {
    saveFeedEpisodes(getLatestEpisodes(feed), feed, db);
  }

  /**
   * Local broadcast sent after each playlist rebuild, once the connection has been released.
   */
  private void onPlaylistChanged() {
    StitcherApp.sendLocalBroadcast(new Intent("PLAYLIST_STATE_CHANGED"));
  }

  /**
   * Drops the feed from station lists, listen later and search results. The caller removes its
   * front page rows.
   */
  private void removeFeedReferences(Feed feed, SQLiteDatabase db) {
    String[] feedId = new String[] { String.valueOf(feed.getId()) };
    db.delete(stationFeedMapTable.name, "feed_id = ?", feedId);
    db.delete(llEpisodeFeedMapTable.name, "feed_id = ?", feedId);
    db.delete(searchMapTable.name, "feed_id = ?", feedId);
  }
}
