package com.pelvarel.utils;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.cr;

import com.pelvarel.api.classes.ApiConstants;
import com.pelvarel.api.classes.CheckableItem;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.api.classes.FeedFilter;
import com.pelvarel.api.classes.Genre;
import com.pelvarel.api.classes.SearchQuery;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.utils.Sorting.ListMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

public class StitcherDatabase
{
   private static final String TAG = StitcherDatabase.class.getSimpleName();
   private static DatabaseHelper dbHelper = null;
   private static cr storage = null;
   private static SharedPreferences prefs = null;
   private static StitcherDatabase instance = null;
   private static String offlineStationIdsKey = "offline_station_ids_0";
   private static String offlineArchiveKey = "offline_archive_0";
   private static final Map<Integer, CachedRecord> recordCache;
   public static final TableBuilder stitcherDataTable = new TableBuilder("StitcherData").setResettable(false)
         .addColumn("Key", "string").addColumn("Value", "string")
         .setPrimaryKey(new String[]{"Key"}).build();
   public static final TableBuilder carouselsTable = new TableBuilder("carousels").addColumn("station_id", "integer")
         .addColumn("carousel_id", "integer").addColumn("data", "string")
         .setPrimaryKey(new String[]{"station_id", "carousel_id"}).build();
   /**
    * A position of -1 marks a row that updateFeedPositions has not placed yet.
    */
   public static final TableBuilder stationFeedMapTable = new TableBuilder("station_feed_map")
         .addColumn("station_id", "integer").addColumn("station_lid", "integer")
         .addColumn("feed_id", "integer").addColumn("position", "integer default -1")
         .setPrimaryKey(new String[]{"station_id", "station_lid", "feed_id"}).build();
   public static final TableBuilder episodeFeedMapTable = new TableBuilder("episode_feed_map")
         .addColumn("feed_id", "integer").addColumn("episode_id", "integer")
         .setPrimaryKey(new String[]{"feed_id", "episode_id"}).build();
   /**
    * The primary key is episode_id alone, so each episode has one listen-later row.
    */
   public static final TableBuilder llEpisodeFeedMapTable = new TableBuilder("ll_episode_feed_map")
         .addColumn("episode_id", "integer").addColumn("position", "integer default -1")
         .addColumn("feed_id", "integer").addColumn("feed_name", "string")
         .setPrimaryKey(new String[]{"episode_id"}).build();
   /**
    * A news item and an episode with the same episode_id are told apart by news_item_id, which
    * defaults to 0.
    */
   public static final TableBuilder fpEpisodeFeedMapTable = new TableBuilder("fp_episode_feed_map")
         .addColumn("episode_id", "integer").addColumn("news_item_id", "integer default 0")
         .addColumn("feed_id", "integer").addColumn("type_id", "integer").addColumn("type", "string")
         .addColumn("reason", "string").addColumn("position", "integer default -1")
         .setPrimaryKey(new String[]{"episode_id", "news_item_id"}).build();
   public static final TableBuilder genresTable = new TableBuilder("genres").addColumn("_id", "integer")
         .addColumn("name", "string").addColumn("color", "string")
         .setPrimaryKey(new String[]{"_id"}).build();
   public static final TableBuilder searchTable = new TableBuilder("search").addColumn("_id", "integer")
         .addColumn("phrase", "string").addColumn("count", "integer")
         .setPrimaryKey(new String[]{"_id autoincrement"}).build();
   public static final TableBuilder postUsageTable = new TableBuilder("post_usage").addColumn("_id", "integer")
         .addColumn("timestamp", "integer").addColumn("attempts", "integer").addColumn("url", "string")
         .addColumn("data", "string").setPrimaryKey(new String[]{"_id autoincrement"}).build();
   private int nextPosition = 0;

   /**
    * Sums the episode counts of the feeds before the feed holding episodeId, adds max for that
    * feed, and ignores the feeds after it. For example, feeds with 3, 5 and 2 episodes and the
    * episode in the third feed with max 10 give 3 + 5 + 10 = 18. An episodeId of 0 returns -1, and
    * an episode found in no feed gives 0.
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
      // Runs after the database is released, outside the transaction.
      deleteStaleTempFiles();
      return first ? -1 : numPositions;
   }

   /**
    * maxItems limits how many feeds have their episodes counted, but the episodes of every feed
    * are saved. Each null slot lowers that limit by one. For example, maxItems 2 with [null, A, B]
    * counts only A's episodes.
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
    * Always returns -1.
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

   public ContentValues toGenreValues(Genre g)
   {
      ContentValues cv = new ContentValues();
      cv.put("_id", g.getId());
      cv.put("name", g.getName());
      cv.put("color", g.getColor());
      return cv;
   }

   public ContentValues toSeasonValues(FeedFilter s)
   {
      ContentValues cv = new ContentValues();
      cv.put("_id", s.getId());
      cv.put("season_number", s.getSeasonNumber());
      cv.put("name", s.getName());
      cv.put("description", s.getDescription());
      cv.put("published", s.getPublished());
      return cv;
   }

   public Feed findFeedForEpisode(long episodeId, boolean newsItems, boolean listenLater)
   {
      // newsItems takes precedence over listenLater when both are set.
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
         if (cursor.moveFirst())
            feed = cursor.read();
         cursor.finish();
         // inStations is filled in only when a feed row exists. Otherwise null is returned.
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
    * Uses the caller's database and never releases it. A genreId of 0 returns null without a
    * query.
    */
   public Genre loadGenre(long genreId, SQLiteDatabase db)
   {
      if (genreId == 0L)
         return null;
      String sql = "SELECT * FROM " + genresTable + " WHERE " + "_id" + " = " + genreId + " LIMIT 1";
      GenreCursor cursor = new GenreCursor(this, db.rawQuery(sql, null));
      Genre genre = null;
      if (cursor.moveFirst())
         genre = cursor.read();
      cursor.finish();
      return genre;
   }

   public SearchQuery findSearchPhrase(String phrase)
   {
      // The sanitized phrase is matched, but the phrase as given is passed to read. When several
      // rows match, the highest _id wins.
      String searchPhrase = TextFormatter.sanitize(phrase);
      String sql = "SELECT _id,count FROM " +
            searchTable + " WHERE " + "phrase" + " = ?" +
            " ORDER BY " + "_id" + " DESC LIMIT 1";
      SQLiteDatabase db = dbHelper.openReadable();
      try
      {
         SearchQuery search = null;
         SearchCursor cursor = new SearchCursor(this, db.rawQuery(sql, new String[]{searchPhrase}));
         if (cursor.moveFirst())
            search = cursor.read(phrase);
         cursor.finish();
         return search;
      }
      finally
      {
         dbHelper.release();
      }
   }

   public SearchQuery loadStation(String phrase, int stationId, List<Feed> feeds)
   {
      File newsDir = storage.K();
      SQLiteDatabase db = dbHelper.openWritable();
      try
      {
         db.beginTransaction();
         try
         {
            SearchQuery station = saveSearchWithFeeds(phrase, stationId, feeds, db, newsDir);
            // The transaction is marked successful before the return, so endTransaction in the
            // finally block commits it.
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
      File entityFileDir = storage.K();
      SQLiteDatabase db = dbHelper.openWritable();
      String data = null;
      try
      {
         db.beginTransaction();
         try
         {
            saveCarouselItem(item, db, entityFileDir);
            // The item is serialised after saveCarouselItem, so the stored text is whatever the
            // item holds once that call returns.
            data = item.toString();
            ContentValues cv = new ContentValues();
            cv.put("station_id", stationId);
            cv.put("carousel_id", carouselId);
            cv.put("data", data);
            // The primary key is (station_id, carousel_id), so saving the same carousel again
            // replaces its row.
            db.insertWithOnConflict(carouselsTable.name, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
            return data;
         }
         catch (Exception e)
         {
            // the item text is still returned when only the insert failed
            StitcherLogger.e(TAG, e);
            // The transaction was never marked successful, so nothing written here is kept. data
            // is still null when saveCarouselItem or toString threw.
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

   public List<Episode> loadEpisodes(Feed feed, boolean sort, FeedFilter season)
   {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT * FROM ").append(episodesTable);
      sql.append(" INNER JOIN ").append(episodeFeedMapTable);
      sql.append(" ON ").append(joinColumns(episodesTable, "episode_id", episodeFeedMapTable, "episode_id"));
      sql.append(" WHERE ");
      sql.append(qualifiedColumn(episodeFeedMapTable, "feed_id")).append(" = ").append(feed.getFeedId());
      // News items and unlisted episodes are left out. The season filter applies only when a
      // season is given.
      sql.append(" AND ").append(qualifiedColumn(episodesTable, "news_item_id")).append(" = ").append(0);
      if (season != null)
         sql.append(" AND ").append(qualifiedColumn(episodesTable, "season_id")).append(" = ").append(season.getId());
      sql.append(" AND ").append(qualifiedColumn(episodesTable, "unlisted")).append(" <> ").append(1);
      sql.append(" ORDER BY ").append(qualifiedColumn(episodesTable, "published_ordering")).append(" DESC");
      List<Episode> episodes = queryEpisodesOfFeed(feed, sql.toString());
      // The sort order is the one stored for station 0, list 3, not for this feed.
      // Collections.sort is stable, so ties keep the published_ordering DESC order from the query.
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
            // ADDED uses the same order as UPDATED.
            case ADDED:
               Collections.sort(episodes, Episode.BY_UPDATED);
               break;
            default:
               break;
         }
      return episodes;
   }

   public List<Episode> getListenLaterSorted(ListMode sort)
   {
      return sortEpisodes(getListenLaterEpisodes2(false), sort);
   }

   /**
    * Sorts the given list in place and returns the same list. A null list, a list of fewer than
    * two feeds, a null mode, or a mode with no feed order here (LONGEST, SHORTEST, ADDED) leaves
    * it unchanged.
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
      // stationFiles is not cleared, so names the caller already put in it are also kept on disk.
      // The other four lists are emptied even when the method returns null for a missing storage
      // folder.
      feeds.clear();
      episodes.clear();
      newsFiles.clear();
      downloads.clear();
      File newsDir = storage.K();
      if (newsDir == null)
         return null;
      System.currentTimeMillis();
      List<Episode> favEpisodes = getFavoriteStationEpisodes();

      List<Episode> ls = getListenLaterSorted(ListMode.POSITION);
      favEpisodes.addAll(ls);
      Episode playing = PlaybackService.getPlayingEpisode();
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
         List<Feed> sf = getSortedStationFeeds(sid, slid, ListMode.POSITION);
         for (Feed f : sf)
         {
            // A feed that is in several stations is added once.
            if (Feed.indexOf(f, feeds) < 0)
               feeds.add(f);
         }
      }
      // nextPosition is reset before the listen-later feeds are added, so the addFeed calls below
      // start counting from zero on every refresh.
      nextPosition = 0;
      if (isStationOffline(13L, 0L))
      {
         boolean offlineArchive = isOfflineArchive();
         for (Episode ep : ls)
         {
            Feed f = ep.getFeed();
            // Listen-later episodes with play state 2 keep their feed offline only while the
            // offline archive setting is on.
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
      // Files are deleted only when the database pass finished without an exception, so a failed
      // pass never removes files that the half-built stationFiles set would have missed. Each
      // deleted name is reported in newsFiles.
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

   public void setStationScope(long slid)
   {
      synchronized (this)
      {
         // For example, slid 7 gives "offline_station_ids_7" and "offline_archive_7". Until this
         // runs, the keys use scope 0.
         offlineStationIdsKey = "offline_station_ids_" + slid;
         offlineArchiveKey = "offline_archive_" + slid;
      }
   }

   public void setPostAttempts(long id, int attempts)
   {
      setAttempts(id, attempts, postUsageTable);
   }

   public void resetRefreshTimestamp(long stationId, long sublistId)
   {
      if (ApiConstants.debugSync)
         StitcherLogger.d(TAG, "resetStationRefreshTimestamp(): sid = " + stationId + " : slid = " + sublistId);
      // The timestamp is stored as 0 rather than removed. For example, station 5, sublist 2 writes
      // "refresh_5.2".
      prefs.edit()
            .putLong("refresh_" + stationId + '.' + sublistId, 0L)
            .commit();
   }

   public void saveSortKey(long stationId, long stationLid, ListMode sort)
   {
      // Only stations 1, 13, 101 and 0 keep a sort key. Calls for any other station are ignored.
      // The key has the form "sort_key_13.0", and a null sort is stored as DEFAULT.
      if (stationId == 1L ||
            stationId == 13L ||
            stationId == 101L ||
            stationId == 0L)
         prefs.edit()
               .putString("sort_key_" + stationId + '.' + stationLid, sort != null ? sort.name() : ListMode.DEFAULT.name())
               .commit();
   }

   public void updateFeedPositions(long stationId, long stationLid, List<Feed> feeds)
   {
      // A null or empty list returns before the favorite thumbnails are touched.
      if (feeds == null || feeds.isEmpty()) return;
      // One ContentValues is reused, with position overwritten on each pass, so each row gets its
      // index in the list.
      final ContentValues cv = new ContentValues();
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
               cv.put("position", i);
               // only the first six feeds are kept as thumbnails
               if (feedThumbnails.size() < 6)
                  feedThumbnails.add(feed.getThumbnailUrl());
               // This is an update only, so a feed with no row for this station is not added.
               db.update(stationFeedMapTable.name, cv, whereStation + feed.getFeedId(), null);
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
}
