package com.pelvarel.utils;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.cr;
import android.support.v7.cu;
import android.text.TextUtils;
import android.util.Pair;

import com.pelvarel.api.classes.CheckableItem;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.api.classes.FeedFilter;
import com.pelvarel.api.classes.Station;
import com.pelvarel.app.StitcherApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class StitcherDatabase {

  public static final String[] legacyTableNames;

  private static final String TAG = StitcherDatabase.class.getSimpleName();

  private static DatabaseHelper dbHelper = null;
  private static cu appSettings = null;
  private static cr storage = null;
  private static SharedPreferences offlinePrefs = null;
  private static String offlineArchiveKey = "offline_archive_0";

  /**
   * Marked not clearable, so this key/value table is kept when clearable tables are wiped.
   */
  public static final TableBuilder stitcherDataTable = new TableBuilder("StitcherData").setClearable(false)
      .addColumn("Key", "string")
      .addColumn("Value", "string")
      .setPrimaryKey(new String[] { "Key" })
      .build();

  public static final TableBuilder downloadTable;

  /**
   * The primary key is station_lid alone, so two rows with the same lid but different station_id
   * replace each other.
   */
  public static final TableBuilder favoriteStationsTable = new TableBuilder(
          "favorite_stations").addColumns(StitcherDatabase.stationsTable)
          .addColumn("unheard", "integer")
          .addColumn("editable", "integer")
          .addColumn("deleteable", "integer")
          .addColumn("position", "integer default -1")
          .setPrimaryKey(new String[] { "station_lid" }).build();

  /**
   * Position is part of the key, so the same thumbnail can be stored for one station at several
   * positions.
   */
  public static final TableBuilder favoriteThumbnailsTable = new TableBuilder(
          "favorite_thumbnails").addColumn("station_lid", "integer not null")
          .addColumn("thumbnail", "string not null")
          .addColumn("position", "integer default -1")
          .setPrimaryKey(new String[] { "station_lid", "thumbnail", "position" }).build();
  public static final TableBuilder stationFeedMapTable = new TableBuilder(
          "station_feed_map").addColumn("station_id", "integer")
          .addColumn("station_lid", "integer")
          .addColumn("feed_id", "integer")
          .addColumn("position", "integer default -1")
          .setPrimaryKey(new String[] { "station_id", "station_lid", "feed_id" }).build();

  public static final TableBuilder bannedFeedMapTable = new TableBuilder(
          "banned_feed_map").addColumn("feed_id", "integer")
          .addColumn("feed_name", "integer")
          .setPrimaryKey(new String[] { "feed_id" }).build();

  public static final TableBuilder recoFeedMapTable = new TableBuilder(
          "reco_feed_map").addColumn("parent_feed_id", "integer")
          .addColumn("feed_id", "integer")
          .addColumn("position", "integer default -1")
          .setPrimaryKey(new String[] { "parent_feed_id", "feed_id" }).build();

  public static final TableBuilder episodeFeedMapTable = new TableBuilder(
          "episode_feed_map").addColumn("feed_id", "integer")
          .addColumn("episode_id", "integer")
          .setPrimaryKey(new String[] { "feed_id", "episode_id" }).build();

  public static final TableBuilder llEpisodeFeedMapTable = new TableBuilder(
          "ll_episode_feed_map").addColumn("episode_id", "integer")
          .addColumn("position", "integer default -1").addColumn("feed_id", "integer")
          .addColumn("feed_name", "string").setPrimaryKey(new String[] { "episode_id" }).build();

  public static final TableBuilder fpEpisodesTable = new TableBuilder(
          "fp_episodes").addColumns(StitcherDatabase.episodesTable)
          .setPrimaryKey(new String[] { "episode_id", "news_item_id" }).build();

  /**
   * news_item_id defaults to 0 and is part of the key, so an episode without a news item still has
   * a unique row.
   */
  public static final TableBuilder fpEpisodeFeedMapTable = new TableBuilder(
          "fp_episode_feed_map").addColumn("episode_id", "integer")
          .addColumn("news_item_id", "integer default 0")
          .addColumn("feed_id", "integer").addColumn("type_id", "integer")
          .addColumn("type", "string").addColumn("reason", "string")
          .addColumn("position", "integer default -1")
          .setPrimaryKey(new String[] { "episode_id", "news_item_id" }).build();

  /**
   * Playlist rows use an autoincrement _id, so the same episode can be queued more than once.
   */
  public static final TableBuilder playlistTable = new TableBuilder(
          "playlist").addColumn("_id", "integer").addColumns(StitcherDatabase.episodesTable)
          .addColumn("feed_id_real", "integer").addColumn("feed_name", "string")
          .addColumn("liveUrl", "string").addColumn("favorite", "integer")
          .addColumn("skippable", "integer").setPrimaryKey(new String[] { "_id autoincrement" })
          .build();

  public static final TableBuilder seasonsTable = new TableBuilder("seasons").addColumn("_id", "integer").addColumn("feed_id", "integer").addColumn(
          "season_number", "integer").addColumn("name", "string").addColumn("description",
          "string").addColumn("published", "string").setPrimaryKey(new String[] { "_id" }).build();

  public static final TableBuilder searchMapTable = new TableBuilder(
          "search_map").addColumn("search_id", "integer")
          .addColumn("feed_id", "integer").addColumn("position", "integer default -1")
          .setPrimaryKey(new String[] { "search_id", "feed_id" }).build();

  public static final TableBuilder postUsageTable = new TableBuilder(
          "post_usage").addColumn("_id", "integer").addColumn("timestamp", "integer")
          .addColumn("attempts", "integer").addColumn("url", "string").addColumn("data", "string")
          .setPrimaryKey(new String[] { "_id autoincrement" }).build();

  private boolean changed = false;

  private void saveStation2(Station station, SQLiteDatabase db) {
    long stationId = station.getStationId();
    long stationLid = station.getStationLid();
    // Station ids 1 and 3 are stored in favorite_stations and every other id in the stations
    // table. The lookup below uses the same split to pick update or insert.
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

  private ContentValues stationToValues(Station station) {
    ContentValues values = new ContentValues();
    values.put("station_id", Long.valueOf(station.getStationId()));
    values.put("station_lid", Long.valueOf(station.getStationLid()));

    // Empty name, description and thumbnail are left out, so an update keeps the stored text
    // instead of blanking it.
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
    // Synonyms, banner and keywords are always put, so an update replaces the stored values with
    // whatever the station holds.
    values.put("synonyms", station.getSynonyms());

    values.put("banner", station.getBanner());
    values.put("keywords", station.getKeywords());
    return values;
  }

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
      // A feed counts as in favorites when a station_feed_map row links it to station id 1 or 3.
      feed.setInFavorites(isFeedInStations(feed, db));
    }

    return feed;
  }

  private List<CheckableItem> getStations(boolean includeAll) {
    List<CheckableItem> stations = new ArrayList<CheckableItem>();
    StringBuilder queryBuilder = new StringBuilder().append(
            "SELECT * FROM ").append(favoriteStationsTable);

    // Without includeAll, station id 3 is excluded. Rows are ordered by position, which defaults
    // to -1.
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

      // The offline flags are set after the cursor is closed but before the helper is released.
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
  private void cleanupStations2(SQLiteDatabase db) {
    StitcherLogger.d(TAG,
            "cleanupStations()::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::");
    List<CarouselCursor2> carousels = getCarousels();
    // Carousel lists of station 2 that are no longer returned by getCarousels lose their feed
    // mappings. Favorite station mappings (ids 1 and 3) are never touched here.
    String whereClause = "station_id = 2 AND station_lid NOT IN (" + TextUtils.join(", ", CarouselCursor2.getListIds(carousels, 2L)) + ")";
    db.delete(stationFeedMapTable.name, whereClause, null);
    // whereClause now holds the comma-joined carousel feed ids; it is reused as the first NOT IN
    // list below. SQLite accepts an empty list, so no carousels means no feed is protected by this
    // term.
    whereClause = TextUtils.join(", ", CarouselCursor2.getFeedIds(carousels));
    String carouselFeedsClause = new StringBuilder().append("SELECT feed_id FROM ").append(StitcherDatabase.fpEpisodeFeedMapTable).toString();
    String playlistFeedsClause = new StringBuilder().append("SELECT feed_id FROM ").append(playlistTable).toString();
    String bannedFeedMapClause = new StringBuilder().append("SELECT feed_id FROM ").append(bannedFeedMapTable).toString();
    String searchFeedsClause = new StringBuilder().append("SELECT feed_id FROM ").append(searchMapTable).toString();
    String lidStationFeedsClause = new StringBuilder().append("SELECT feed_id FROM ").append(stationFeedMapTable).append(" WHERE (").append("station_id").append(" = ").append(1L).append(" OR ").append("station_id").append(" = ").append(3L).append(')').toString();
    String llEpisodeFeedClause = new StringBuilder().append("SELECT feed_id FROM ").append(llEpisodeFeedMapTable).toString();
    // A feed survives if it is marked cached = 1 or referenced by carousels, the front page map,
    // the playlist, the banned list, search results, favorite stations (ids 1 and 3) or the ll
    // episode map.
    whereClause = new StringBuilder().append("cached <> 1 AND ").append("_id").append(" NOT IN (").append(whereClause).append(")").append(" AND ").append("_id").append(" NOT IN (").append(carouselFeedsClause).append(")").append(" AND ").append("_id").append(" NOT IN (").append(playlistFeedsClause).append(")").append(" AND ").append("_id").append(" NOT IN (").append(bannedFeedMapClause).append(")").append(" AND ").append("_id").append(" NOT IN (").append(searchFeedsClause).append(")").append(" AND ").append("_id").append(" NOT IN (").append(lidStationFeedsClause).append(")").append(" AND ").append("_id").append(" NOT IN (").append(llEpisodeFeedClause).append(")").toString();
    db.delete(feedsTable.name, whereClause, null);
    whereClause = new StringBuilder().append("SELECT episode_id FROM ").append(episodesTable).append(" WHERE ").append("file").append(" IS NOT NULL").toString();
    String carouselEpisodesClause = TextUtils.join(", ", CarouselCursor2.getEpisodeIds(carousels));
    String playlistEpisodesClause = new StringBuilder().append("SELECT ").append("episode_id").append(" FROM ").append(playlistTable).toString();
    String llEpisodeClause = new StringBuilder().append("SELECT ").append("episode_id").append(" FROM ").append(llEpisodeFeedMapTable).toString();
    String searchFeedClause = new StringBuilder().append("SELECT ").append("feed_id").append(" FROM ").append(searchMapTable).toString();
    // A mapping is kept if its episode has a downloaded file, appears in a carousel, the playlist
    // or the ll map, or if its feed appears in search results.
    whereClause = new StringBuilder().append("episode_id").append(" NOT IN (").append(whereClause).append(")").append(" AND ").append("episode_id").append(" NOT IN (").append(carouselEpisodesClause).append(")").append(" AND ").append("episode_id").append(" NOT IN (").append(playlistEpisodesClause).append(")").append(" AND ").append("episode_id").append(" NOT IN (").append(llEpisodeClause).append(")").append(" AND ").append("feed_id").append(" NOT IN (").append(searchFeedClause).append(")").toString();
    db.delete(episodeFeedMapTable.name, whereClause, null);
    // This join reads episode_feed_map after the delete above, so only the mappings that survived
    // protect search episodes.
    String searchEpisodesClause = new StringBuilder().append("SELECT ").append(qualifiedColumn(episodeFeedMapTable, "episode_id")).append(" FROM ").append(searchMapTable).append(" INNER JOIN ").append(episodeFeedMapTable).append(" ON ").append(joinColumns(searchMapTable, "feed_id", episodeFeedMapTable, "feed_id")).toString();
    // Episodes with a stored file are never removed here, whatever references them.
    whereClause = new StringBuilder().append("file IS NULL AND ").append("episode_id").append(" NOT IN (").append(carouselEpisodesClause).append(")").append(" AND ").append("episode_id").append(" NOT IN (").append(playlistEpisodesClause).append(")").append(" AND ").append("episode_id").append(" NOT IN (").append(llEpisodeClause).append(")").append(" AND ").append("episode_id").append(" NOT IN (").append(searchEpisodesClause).append(")").toString();
    db.delete(episodesTable.name, whereClause, null);
    // Recommendations are dropped entirely on every cleanup rather than pruned.
    db.delete(recoFeedMapTable.name, null, null);
  }

  private void updateHeard(Episode episode, int heardState) {
    ContentValues values = new ContentValues();
    values.put("heard", Integer.valueOf(heardState));
    updateEpisode(episode.getId(), values);
  }

  private void refreshFeedFlag(Feed feed, SQLiteDatabase db) {
    if (feed == null)
      return;
    feed.setInFavorites(isFeedInStations(feed, db));
  }

  private void saveEpisodes(Feed feed, SQLiteDatabase db,
          File saveTarget) {
    if (feed != null && feed.getEpisodes() != null) {
      for (Episode episode : feed.getEpisodes()) {
        // Episodes without a parent feed are tied to the feed being saved before they are
        // converted to row values.
        if (episode.getFeed() == null) {
          episode.setFeed(feed);
        }

        ContentValues row = episodesTable.filterColumns(episodeToContentValues(episode));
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
        // The feed-episode mapping is written with conflict mode 5 (replace) in both branches, so
        // saving an existing feed again does not fail on the composite key.
        row = new ContentValues();
        row.put("feed_id", Long.valueOf(feed.getId()));
        row.put("episode_id", Long.valueOf(episode.getId()));
        db.insertWithOnConflict(episodeFeedMapTable.name, null, row, 5);

        saveEpisodeFiles(episode, db, saveTarget);

        afterEpisodeSaved();
      }
    }
  }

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

  private void setOffset(Episode episode, int offset) {
    ContentValues values = new ContentValues();
    values.put("offset", Integer.valueOf(offset));
    updateEpisode(episode.getId(), values);
  }

  private void replaceSeasons(Feed feed, SQLiteDatabase db) {
    if (feed == null)
      return;
    long feedId = feed.getId();
    // All stored seasons of the feed are deleted first, so seasons missing from the new feed do
    // not linger.
    db.delete(seasonsTable.name, "feed_id = " + feedId, null);
    for (FeedFilter season : feed.getSeasons()) {
      ContentValues values = seasonToContentValues(season);
      values.put("feed_id", Long.valueOf(feedId));
      db.insertWithOnConflict(seasonsTable.name, null, values, 5);
    }
  }

  private void deleteFavoriteThumbnails(long stationLid,
          SQLiteDatabase db) {
    db.delete(favoriteThumbnailsTable.name, "station_lid = "
            + stationLid, null);
  }

  private boolean isFeedInStations(Feed feed, SQLiteDatabase db) {
    // A null feed is never in favorites.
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

  private List<CheckableItem> attachStationTags(
          List<CheckableItem> stations) {
    if (stations != null) {
      for (CheckableItem station : stations) {
        station.setThumbnails(getFavoriteThumbnails(station.getStationLid()));
      }
    }
    return stations;
  }

  private void resetOffset(Episode episode) {
    setOffset(episode, 0);
  }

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

      // Returns 2 only when every episode is in state 2, and 1 when at least one is heard or in
      // state 2. For states [2, 2, 2] the result is 2, and for [2, 2, 1] it is 1. A null or empty
      // list, or no episode in state 1 or 2, gives 0.
      if (underwayCount == episodes.size())
        return 2;
      if ((heardCount > 0) || (underwayCount > 0))
        return 1;
    }
    return 0;
  }

  private static String buildColumnDefinitions(
          List<Pair<String, String>> columns) {
    StringBuilder columnDefinitions = new StringBuilder();
    // Joins the pairs as "name type" with ", ". For example [("Key", "string"), ("Value",
    // "string")] gives "Key string, Value string".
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

  private void refreshStation(long stationId, long listId) {
    File saveTarget = storage.K();
    SQLiteDatabase db = dbHelper.openWritable();
    try {
      // The feed list is loaded before the transaction starts, and all feeds are then saved in a
      // single transaction.
      List<Feed> stationFeeds = getStationFeeds(stationId,
              listId, false);
      db.beginTransaction();
      try {
        for (Feed feed : stationFeeds) {
          saveFeed(feed, db, saveTarget);
        }

        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } finally {
      dbHelper.release();
    }
    // The broadcast goes out only after the transaction has ended and the helper has been
    // released, and only if no exception escaped.
    StitcherApp.sendLocalBroadcast(new Intent("STATION_UPDATED")
            .putExtra("stationId", stationId).putExtra("listId", listId));
  }

  private void likeEpisode(long episodeId) {
    ContentValues values = new ContentValues();
    // A like stores 1 and a dislike stores -1 in episode_rating.
    values.put("episode_rating", Integer.valueOf(1));
    updateEpisode(episodeId, values);
  }

  private void dislikeEpisode(long episodeId) {
    ContentValues values = new ContentValues();
    values.put("episode_rating", Integer.valueOf(-1));
    updateEpisode(episodeId, values);
  }

  public void cleanupDatabase() {
    SQLiteDatabase db = dbHelper.openWritable();
    try {
      // Cleanup deletes across several tables in one transaction, so a failure rolls back every
      // delete.
      db.beginTransaction();
      try {
        cleanupStations2(db);

        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } finally {
      dbHelper.release();
    }
  }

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

  public List<CheckableItem> getSortedStations() {
    List<Pair<Long, Long>> stationIdPairs = getStationIdPairs();
    List<CheckableItem> apiStations = new ArrayList<CheckableItem>(stationIdPairs.size());
    List<CheckableItem> stations = new ArrayList<CheckableItem>(stationIdPairs.size());

    // The station whose lid matches the lid for sid 1 goes first, in the order of the id pairs.
    // The rest are sorted by CheckableItem.COMPARATOR after it.
    long apiStationId = getSlidForSid(1L);

    for (Pair<Long, Long> pair : stationIdPairs) {
      CheckableItem station = getFavoriteStation((long) pair.first,
              (long) pair.second);
      // Missing stations and station id 3 are skipped.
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

  public void resetRetryCounts() {
    ContentValues values = new ContentValues();
    values.put("retry", Integer.valueOf(0));
    SQLiteDatabase db = dbHelper.openWritable();
    try {
      db.beginTransaction();
      try {
        // All three episode copies are reset in one transaction, so retry counts never differ
        // between tables after a partial failure.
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
    try {
      SQLiteDatabase db = dbHelper.openWritable();
      dbOpen = true;

      // The count result is discarded. Only the open and release of the writable database happen
      // before the flag is read.
      DatabaseUtils.queryNumEntries(db, favoriteStationsTable.name,
              "station_id = " + 1L);
    } catch (Exception e) {
      StitcherLogger.e(TAG, e);
    } finally {
      // release() runs only when openWritable() returned, so a failed open never releases a handle
      // it did not take.
      if (dbOpen) {
        dbHelper.release();
      }
    }
    // The flag is read and cleared even if the query threw, so a true result is reported exactly
    // once.
    boolean result = changed;
    changed = false;
    return result;
  }

}
