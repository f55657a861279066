package com.pelvarel.utils;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvarel.api.classes.ApiConstants;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.api.classes.JsonClassIterable;
import com.pelvarel.api.classes.Station;
import com.pelvarel.api.classes.StationGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores the local schema for each table and helper methods that turn carousel JSON into resolved
 * objects and back into identifiers.
 */
public class DatabaseManager
{
  private static final String  TAG = DatabaseManager.class.getSimpleName();
  private static DatabaseHelper dbHelper = null;
  /**
   * Key/value table with no rowid, so the unique "Key" column identifies each row and a key holds
   * at most one value.
   */
  public static final TableBuilder stitcherDataTable = new TableBuilder("StitcherData").withRowId(false).
    addColumn("Key", "string").addColumn("Value", "string").setUniqueKey(new String[] { "Key" }).build();
  public static final TableBuilder favoriteThumbnailsTable = new TableBuilder("favorite_thumbnails").addColumn("station_lid", "integer not null").addColumn("thumbnail", "string not null").addColumn("position", "integer default -1").setUniqueKey(new String[] { "station_lid", "thumbnail", "position" }).build();
  public static final TableBuilder stationFeedMapTable = new TableBuilder("station_feed_map").addColumn("station_id", "integer").addColumn("station_lid", "integer").addColumn("feed_id", "integer").addColumn("position", "integer default -1").setUniqueKey(new String[] { "station_id", "station_lid", "feed_id" }).build();
  public static final TableBuilder bannedFeedMapTable = new TableBuilder("banned_feed_map").addColumn("feed_id", "integer").addColumn("feed_name", "integer").setUniqueKey(new String[] { "feed_id" }).build();
  public static final TableBuilder alertFeedMapTable = new TableBuilder("alert_feed_map").addColumn("alert_id", "integer").addColumn("feed_id", "integer").setUniqueKey(new String[] { "alert_id" }).build();
  /**
   * Reuses every column of the episodes table. Uniqueness is on the pair, so one episode may
   * appear once per news item.
   */
  public static final TableBuilder fpEpisodesTable = new TableBuilder("fp_episodes").addColumns(DatabaseManager.episodesTable).setUniqueKey(new String[] { "episode_id", "news_item_id" }).build();
  public static final TableBuilder fpEpisodeFeedMapTable = new TableBuilder("fp_episode_feed_map").addColumn("episode_id", "integer").addColumn("news_item_id", "integer default 0").addColumn("feed_id", "integer").addColumn("type_id", "integer").addColumn("type", "string").addColumn("reason", "string").addColumn("position", "integer default -1").setUniqueKey(new String[] { "episode_id", "news_item_id" }).build();
  
  /**
   * Insertion index used by addFeed. It only ever grows here, so it must stay no larger than the
   * size of the list passed to addFeed.
   */
  private int nextPosition = 0;
  private boolean changed = false;
  
  /**
   * Builds a resolved carousel item from an unresolved (populated only with ids and other identifiers)
   * carousel item. The resolved item replaces the identifiers stored under the item's class key.
   */
  private void resolveCarouselItem(JSONObject jsonObject) {
    // optString returns "" for a missing key, so isEmpty covers both a null object and an absent
    // class.
    String classId = jsonObject == null ? null : jsonObject.optString("class");
    if (TextUtils.isEmpty(classId)) {
        return;
    }
    
    Object item = null;
    try {
      switch (classId) {
      case "class_page":
      case "class_carousel":
        // The array itself becomes the item. Its children are resolved in place, so putting it
        // back stores resolved children.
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
        if (item != null) {
          ((Feed)item).setEpisodes(Collections.<Episode>emptyList());
          ((Feed)item).setEpisodeCount(0);
          // Add episodes.
          JSONArray episodes = jsonObject.getJSONArray("class_episode_list");
          for (int i = 0, size = episodes.length(); i < size; ++i) {
            Episode episode = null;
            // Each episode has its own try, so one missing episode is logged and the rest of the
            // feed is still resolved.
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
              // Always overwrites the id object at index i, with the Episode or with null after a
              // failure, so indices stay aligned with the stored list.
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
              // Same slot replacement as for episodes: the resolved Station, or null when lookup
              // failed.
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
      // Runs even after a failure. org.json removes the key when item is null, so an unresolvable
      // item loses its class entry rather than keeping stale ids.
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
      String classId = jsonObject.getString("class");
      // Throws when the class key is absent. The catch below then leaves the object unchanged.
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
        // The resolved object is dropped first so only identifiers are persisted.
        jsonObject.remove(classId);
        jsonObject.put("linkUrl", Uri.class.cast(item).toString());
        break;
        
      case "class_feed":
        jsonObject.remove(classId);
        Feed feed = Feed.class.cast(item);
        // Saved before its ids are written, so a later resolve can find it by feedId.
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
        saveStation(station, db);
        saveStationFeeds(station, db, dbDir);
        // Replace the item with the identifiers needed to resolve it again.
        jsonObject.put("stationId", station.getStationId()).put("listId", station.getListId()).put("stationName", station.getName());
        break;
        
      case "class_station_group":
        jsonObject.remove(classId);
        StationGroup stationGroup = StationGroup.class.cast(item);
        saveStationGroup(stationGroup);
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
        // Unsupported items are stripped so they are never persisted.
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

  private boolean saveEpisodes(List<Episode> episodes, SQLiteDatabase db, File dbDir) {
    if (episodes == null) {
      return false;
    }
    // An empty list reports false. "&=" does not short-circuit, so every episode is still saved
    // after an earlier failure.
    boolean result = !episodes.isEmpty();
    
    for (Episode episode : episodes) {
      result &= saveEpisode(episode, db, dbDir);
    }
    
    return result;
  }

  private boolean addEpisode(List<Episode> episodes, Episode episode, SQLiteDatabase db, File dbDir) {
    // First see if an episode with the same id is already in the collection.
    if (Episode.indexOf(episode, episodes) >= 0) {
      return false;
    }
    // The episode was not in the collection. Add it only if saving it reports false.
    if (!saveEpisode(episode, db, dbDir)) {
      episodes.add(episode);
      return true;
    }
    
    return false;
  }

  private boolean addFeed(List<Feed> feeds, Feed feed) {
    // First see if a feed with the same id is already in the collection.
    if (Feed.indexOf(feed, feeds) >= 0) {
      return false;
    }
    // The feed was not in the collection. Let's try to add it.
    feeds.add(nextPosition++, feed);
    return true;
  }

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
    // Example: ("feeds", "12") gives "feeds.12".
    return name + '.' + id;
  }

  private void createTables(SQLiteDatabase db) {
    // Creates only the fp tables, so other tables must be created elsewhere before use.
    fpEpisodesTable.create(db);
    fpEpisodeFeedMapTable.create(db);
  }

  private void setEpisodeRetryCount(final Episode episode, final int i) {
    if (episode == null) {
      return;
    }
    // The in-memory count changes at once. The database row is only updated later, on the helper's
    // async queue.
    episode.setRetryCount(i);
    String message = null;
    if (ApiConstants.debugCache) {
      // Built only when cache debugging is on. Otherwise the operation gets a null message.
      message = "updateRetryCountAsync(): retryCount = " + i + " : episode = " + episode;
    }
    dbHelper.runAsync(new DatabaseOperation(message) {
      SQLiteDatabase db = null;

      public void execute() {
        ContentValues values = new ContentValues();
        values.put("retry_count", i);
        // CONFLICT_FAIL aborts this single update on a constraint conflict. The in-memory count
        // set above is not rolled back.
        db.updateWithOnConflict(DatabaseManager.episodesTable.tableName, values,
            "episode_id = " + episode.getId(), null, SQLiteDatabase.CONFLICT_FAIL);
      }

      public void setDatabase(SQLiteDatabase db) {
        this.db = db;
      }

      public SQLiteDatabase getDatabase() {
        return db;
      }
    });
  }

  private void insertBannedFeed(Feed feed, SQLiteDatabase db) {
    ContentValues values = new ContentValues();
    values.put("feed_id", Long.valueOf(feed.getFeedId()));
    values.put("feed_name", feed.getName());

    // feed_id is the unique key, so banning the same feed again replaces the row, and its name,
    // instead of adding a duplicate.
    db.insertWithOnConflict(bannedFeedMapTable.tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
  }
}
