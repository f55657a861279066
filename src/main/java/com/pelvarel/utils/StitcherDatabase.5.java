package com.pelvarel.utils;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.cr;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelvarel.api.classes.ApiConstants;
import com.pelvarel.api.classes.CheckableItem;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.api.classes.Playlist;
import com.pelvarel.api.classes.Station;
import com.pelvarel.api.classes.StationGroup;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.services.PostService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StitcherDatabase
{
    public static final TableDefinition downloadTable;
    private static final String TAG = StitcherDatabase.class.getSimpleName();

    // Singletons.
    private static DatabaseHelper dbHelper = null;
    private static cr storage = null;
    private static SharedPreferences offlinePrefs = null;
    private static String offlineStationIdsKey = "offline_station_ids_0";

    /**
     * This table is marked as not droppable.
     */
    public static final TableDefinition stitcherDataTable = new TableDefinition("StitcherData").setDroppable(false)
            .addColumn("Key", "string").addColumn("Value", "string")
            .setPrimaryKey(new String[]{"Key"}).build();
    public static final TableDefinition stationGroupsTable = new TableDefinition("station_groups")
            .addColumn("_id", "integer").addColumn("name", "string")
            .addColumn("thumbnail", "string").addColumn("color", "string")
            .addColumn("position", "integer default -1").setPrimaryKey(new String[]{"_id"})
            .build();
    /**
     * A feed appears at most once per station and location pair. A position of -1 means no order
     * has been set.
     */
    public static final TableDefinition stationFeedMapTable = new TableDefinition("station_feed_map")
            .addColumn("station_id", "integer").addColumn("station_lid", "integer")
            .addColumn("feed_id", "integer").addColumn("position", "integer default -1")
            .setPrimaryKey(new String[]{"station_id", "station_lid", "feed_id"}).build();
    public static final TableDefinition bannedFeedMapTable = new TableDefinition("banned_feed_map")
            .addColumn("feed_id", "integer").addColumn("feed_name", "integer")
            .setPrimaryKey(new String[]{"feed_id"}).build();
    public static final TableDefinition alertFeedMapTable = new TableDefinition("alert_feed_map")
            .addColumn("alert_id", "integer").addColumn("feed_id", "integer")
            .setPrimaryKey(new String[]{"alert_id"}).build();
    public static final TableDefinition llEpisodeFeedMapTable = new TableDefinition("ll_episode_feed_map")
            .addColumn("episode_id", "integer")
            .addColumn("position", "integer default -1").addColumn("feed_id", "integer")
            .addColumn("feed_name", "string")
            .setPrimaryKey(new String[]{"episode_id"}).build();
    /**
     * Shares the episode columns. The composite key lets one episode appear once per news item.
     */
    public static final TableDefinition fpEpisodesTable = new TableDefinition("fp_episodes")
            .addColumns(StitcherDatabase.episodesTable)
            .setPrimaryKey(new String[]{"episode_id", "news_item_id"}).build();
    public static final TableDefinition fpEpisodeFeedMapTable = new TableDefinition("fp_episode_feed_map")
            .addColumn("episode_id", "integer")
            .addColumn("news_item_id", "integer default 0").addColumn("feed_id", "integer")
            .addColumn("type_id", "integer").addColumn("type", "string")
            .addColumn("reason", "string").addColumn("position", "integer default -1")
            .setPrimaryKey(new String[]{"episode_id", "news_item_id"}).build();
    /**
     * The key is only an autoincrement _id, so the same episode can occupy several rows.
     */
    public static final TableDefinition playlistTable = new TableDefinition("playlist")
            .addColumn("_id", "integer").addColumns(StitcherDatabase.episodesTable)
            .addColumn("feed_id_real", "integer")
            .addColumn("feed_name", "string").addColumn("liveUrl", "string")
            .addColumn("favorite", "integer").addColumn("skippable", "integer")
            .setPrimaryKey(new String[]{"_id autoincrement"}).build();
    public static final TableDefinition searchMapTable = new TableDefinition("search_map")
            .addColumn("search_id", "integer").addColumn("feed_id", "integer")
            .addColumn("position", "integer default -1")
            .setPrimaryKey(new String[]{"search_id", "feed_id"}).build();
    public static final TableDefinition postUsageTable = new TableDefinition("post_usage")
            .addColumn("_id", "integer").addColumn("timestamp", "integer")
            .addColumn("attempts", "integer").addColumn("url", "string").addColumn("data", "string")
            .setPrimaryKey(new String[]{"_id autoincrement"}).build();

    /**
     * The set from getStringSet must not be modified, so it is copied before editing. Entries have
     * the form "sid.slid", e.g. sid 1 and slid 42 give "1.42". The read-modify-write runs under
     * the lock so two toggles cannot drop each other's entry. commit() writes synchronously, so
     * the flag below matches what was stored.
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
            // True while at least one station is still marked offline.
            storage.b(!offlineStationIds.isEmpty());
        }
    }

    /**
     * Null or empty input returns before the database is opened. All mappings commit together or
     * not at all.
     */
    public void storeFeedEpisodes(long sid, List<Feed> feeds)
    {
        if(feeds == null || feeds.isEmpty()) return;
        File dir = storage.K();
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
     * Only statuses 0, 1 and 2 are accepted; any other value leaves the episode unchanged. The
     * in-memory episode changes at once, while the database write runs later through
     * dbHelper.post. The debug text is built on the calling thread.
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
                        updateEpisodeHeard(finalEpisode, finalHeardStatus);
                    }
                });
                break;
            }
        }
    }

    /**
     * Adds the entry, sorts, then rewrites every favorite in a fixed order. First comes the single
     * item whose slid matches the slid for sid 1 (only the first match). Then come the remaining
     * non-custom items in sorted order, then all custom items. Each item's list index becomes its
     * saved position. For example, sorted [A custom, B, C at that slid] is saved as C=0, B=1, A=2.
     */
    public void addStationEntry(CheckableItem favoriteStation)
    {
        List<CheckableItem> favoriteStations = getAllFavoriteStations();
        favoriteStations.add(favoriteStation);
        Collections.sort(favoriteStations);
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
     * Slids are only collected when the feed is not yet a favorite. They are the default slid (sid
     * 3 for live feeds, 1 otherwise) plus every other checked station already holding the feed.
     * When removing, the list stays empty.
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
                // Skips the default slid so it is not listed twice.
                if(stationForFeed.isChecked() &&
                        stationForFeed.getSlid() != slid)
                {
                    slids.add(stationForFeed.getSlid());
                }
            }
        }
        String action = "EDIT_FAVORITE_STATIONS";
        // Live feeds get a distinct add or remove action. All other feeds share
        // EDIT_FAVORITE_STATIONS.
        if(feed.isLive())
        {
            action = feed.isFavorite() ?
                    "REMOVE_LIVE_FAVORITE" :
                    "ADD_LIVE_FAVORITE";
            if(!storage.ab())
            {
                // Removing and adding show different messages.
                int messageId = feed.isFavorite() ?
                        2131296911 :
                        2131296520;
                Toast.makeText(StitcherApp.getContext(),
                        StitcherApp.getContext().getString(messageId), Toast.LENGTH_SHORT).show();
            }
        }
        updateCustomStationsForFeed2(slids, feed, episodeId, action);
    }

    /**
     * Returns without writing when the feed is null or has no latest episodes. Size and duration
     * are summed over all episodes. The title and date come from the first element. Total size is
     * set on the feed only; the row update does not include it.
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
        ContentValues values = new ContentValues();
        values.put("most_recent_episode_title", feed.getMostRecentEpisodeTitle());
        values.put("heard", feed.getHeard());
        values.put("duration", feed.getDuration());
        values.put("date_string", feed.getDateString());
        values.put("retry", feed.getRetry());
        db.update(feedsTable.name, values, "_id = " + feed.getId(), null);
    }

    /**
     * Live feeds are marked not cached and their row is left untouched. If the given list is null,
     * empty or shorter than the cache count, the latest episodes are reloaded. Otherwise the first
     * getCacheCount() items of the feed's own episode list are used, not the passed list. For
     * example, with a cache count of 3 and 5 episodes passed, feed.getEpisodes().subList(0, 3) is
     * saved.
     */
    public void updateFeedCache(Feed feed, List<Episode> episodes, SQLiteDatabase db, File offlineCacheDir)
    {
        if(feed == null) return;
        if(feed.isLive())
        {
            feed.setCached(false);
            return;
        }
        if(
                episodes == null || episodes.isEmpty() ||
                episodes.size() < feed.getCacheCount())
        {
            episodes = getLatestEpisodes(feed);
        }
        else episodes = feed.getEpisodes().subList(0, feed.getCacheCount());
        // The stored flag is whatever saveEpisodes reports.
        feed.setCached(saveEpisodes(episodes, db,
                offlineCacheDir));
        ContentValues values = new ContentValues();
        values.put("cached", feed.isCached());
        db.update(feedsTable.name, values, "_id = " + feed.getId(), null);
    }

    /**
     * Wraps writeFeedFavorite in its own transaction. Code already inside a transaction should
     * call writeFeedFavorite directly.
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
     * Has no transaction of its own, so the caller's transaction governs. The in-memory flag is
     * set only after the update call.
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
     * Walks backwards so that removeItem(i) never shifts an index still to be visited. Inside the
     * switch, "continue" keeps the item and "break" falls through to the removal below. An item is
     * removed when its type does not match the playlist type, or when its id does not resolve and
     * subscribedContentOnly is set. If an id does not resolve and subscribedContentOnly is false,
     * null is stored in its place. A playlist type not listed here loses every item.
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
     * The station row and its cache are written in the same transaction.
     */
    public void saveStationItem(Station station)
    {
        System.currentTimeMillis();
        File dir = storage.K();
        SQLiteDatabase db = dbHelper.openWritable();
        try
        {
            db.beginTransaction();
            try
            {
                saveStation2(station, db);
                cacheStation(station, db, dir);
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
     * A new group is appended at position = current group count, counted before the insert. With 4
     * groups already stored it gets position 4. An existing group keeps its stored position, so
     * saving again does not reorder it. The group and all its stations are written in one
     * transaction.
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
     * A single insert with no transaction. The ping flag is stored as 1 or 0.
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
     * Timestamp and attempts are not set here and have no default, so they are stored as NULL.
     */
    public void storeUsage2(String url, String data)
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
     * values.clear() keeps "cached" out of the episode updates. The same episodeWhere runs against
     * three tables, so it may only name columns they share. A null clause matches every row.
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
     * Each episode's list index becomes its position, e.g. the third episode gets 2. One
     * ContentValues is reused; put overwrites the previous value. Episodes with no row in
     * ll_episode_feed_map are unaffected.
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
     * A zero id means leave that setting as it is. Both ids are stored before the null check, so
     * they are saved even when stations is null. Favorites are cleared and rewritten, each at its
     * list index.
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
        File dir = storage.K();
        SQLiteDatabase db = dbHelper.openWritable();
        try
        {
            db.beginTransaction();
            try
            {
                clearFavorites();
                for(int i = 0; i < stations.size(); i ++)
                {
                    CheckableItem item = stations.get(i);
                    saveFavorite(item, i, db);
                    // Only the station matching newsl has its feeds cached. If that station has no
                    // feeds, it is skipped entirely, including its details.
                    if(item.getSlid() == newsl && newsl != 0L)
                    {
                        if(item.getFeeds().isEmpty()) continue;
                        cacheStationItem(item, db, dir);
                    }
                    saveStationDetails(item.getSlid(), item.getDetails(), db);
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
     * The service request is launched before the local tables are written. Slids are joined with
     * "_", e.g. [12, 34] becomes "12_34". setFeedFavorite persists the feed's current flag; it
     * does not toggle it.
     */
    public void updateCustomStationsForFeed2(List<Long> slids, Feed feed, long episodeId, String action)
    {
        Intent postIntent = new Intent(StitcherApp.getContext(), PostService.class).setAction(action);
        postIntent.putExtra("stationId", feed.isLive() ? 3L : 1L);
        postIntent.putExtra("slids", TextUtils.join("_", slids));
        postIntent.putExtra("feedId", feed.getFeedId());
        postIntent.putExtra("episodeId", episodeId);
        StitcherApp.launchService(postIntent);
        saveFeedStations(feed, slids);
        setFeedFavorite(feed, feed.isFavorite());
        if(ApiConstants.debugLogging) StitcherLogger.d(TAG, "updateCustomStationsForFeed(): " +
                (feed.isFavorite() ? "ADDED" : "REMOVED") + " favorite");
        resetRefreshTimestamp(1L, 0L);
    }

    /**
     * Stations must not be null. The position returned by insertStationGroupMap feeds the next
     * call, so numbering continues across stations.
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
}
