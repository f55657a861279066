package com.pelvarel.utils;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v7.bo;
import android.support.v7.cr;
import android.text.TextUtils;

import com.pelvarel.api.classes.ApiConstants;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.api.classes.StationGroup;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.services.PostService;
import com.pelvarel.utils.ListSettings.ListMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

// Offline database: table definitions and queries for feeds, stations and episodes.
public class StitcherDatabase {
    private static final String TAG = StitcherDatabase.class.getSimpleName();

    public static final TableBuilder stitcherDataTable =
            new TableBuilder("StitcherData")
            .withRowId(false)
            .column("Key", "string")
            .column("Value", "string")
            .primaryKey(new String[]{"Key"})
            .build();
    public static final TableBuilder favoriteStationsTable =
            new TableBuilder("favorite_stations")
            .includeColumns(StitcherDatabase.stationsTable)
            .column("unheard", "integer")
            .column("editable", "integer")
            .column("deleteable", "integer")
            .column("position", "integer default -1")
            .primaryKey(new String[]{"station_lid"})
            .build();
    public static final TableBuilder stationFeedMapTable =
            new TableBuilder("station_feed_map")
            .column("station_id", "integer")
            .column("station_lid", "integer")
            .column("feed_id", "integer")
            .column("position", "integer default -1")
            .primaryKey(new String[]{"station_id", "station_lid", "feed_id"})
            .build();
    public static final TableBuilder recoFeedMapTable =
            new TableBuilder("reco_feed_map")
            .column("parent_feed_id", "integer")
            .column("feed_id", "integer")
            .column("position", "integer default -1")
            .primaryKey(new String[]{"parent_feed_id", "feed_id"})
            .build();
    public static final TableBuilder episodeFeedMapTable =
            new TableBuilder("episode_feed_map")
            .column("feed_id", "integer")
            .column("episode_id", "integer")
            .primaryKey(new String[]{"feed_id", "episode_id"})
            .build();
    public static final TableBuilder llEpisodeFeedMapTable =
            new TableBuilder("ll_episode_feed_map")
            .column("episode_id", "integer")
            .column("position", "integer default -1")
            .column("feed_id", "integer")
            .column("feed_name", "string")
            .primaryKey(new String[]{"episode_id"})
            .build();
    public static final TableBuilder fpEpisodeFeedMapTable =
            new TableBuilder("fp_episode_feed_map")
            .column("episode_id", "integer")
            .column("news_item_id", "integer default 0")
            .column("feed_id", "integer")
            .column("type_id", "integer")
            .column("type", "string")
            .column("reason", "string")
            .column("position", "integer default -1")
            .primaryKey(new String[]{"episode_id", "news_item_id"})
            .build();
    public static final TableBuilder downloadTable;
    public static final TableBuilder playlistTable =
            new TableBuilder("playlist")
            .column("_id", "integer")
            .includeColumns(StitcherDatabase.episodesTable)
            .column("feed_id_real", "integer")
            .column("feed_name", "string")
            .column("liveUrl", "string")
            .column("favorite", "integer")
            .column("skippable","integer")
            .primaryKey(new String[]{"_id autoincrement"})
            .build();

    private static DatabaseHelper dbHelper = null;
    private static cr storage = null;
    private static SharedPreferences prefs = null;
    private static SharedPreferences offlinePrefs = null;

    /**
     * Both preference keys carry the fixed suffix 0.
     */
    private static String offlineStationIdsKey = "offline_station_ids_" + 0;
    private static String offlineArchiveKey = "offline_archive_" + 0;

    public void deleteListenLaterEpisode(long episodeId, SQLiteDatabase db) {
        db.delete(llEpisodeFeedMapTable.name, "episode_id = " + episodeId, null);
    }

    public void insertDownloadPings(List<bo.a> audios, long[] activeIds) {
        SQLiteDatabase db;
        // Null or empty input returns before a database handle is taken, so no release is needed.
        if ((audios == null) || (audios.isEmpty()))
            return;

        HashSet<Long> activeSet = new HashSet<Long>();

        if (activeIds != null) {
            for (int i = 0; i < activeIds.length; i++)
                activeSet.add(Long.valueOf(activeIds[i]));
        }

        db = dbHelper.getWritableDb();

        try {
            // If any insert throws, endTransaction runs without setTransactionSuccessful and every
            // row from this batch is rolled back.
            db.beginTransaction();
            try {
                for (bo.a audioItem : audios) {
                    ContentValues values = new ContentValues();
                    values.put("url", audioItem.a);
                    values.put("size", Integer.valueOf(audioItem.b));
                    values.put("episode_id", Long.valueOf(audioItem.c));

                    Episode playlistItem = getPlaylistItem(audioItem.c);

                    // The ping flag is 0 only when a playlist item exists for the audio, its url
                    // equals its remote url, and its id is in activeIds. Every other case writes
                    // 1, including a missing playlist item or null activeIds. Example: with
                    // activeIds {5}, an item whose playlist entry has id 5 and equal urls gets 0,
                    // and id 6 gets 1.
                    if ((playlistItem != null) && (playlistItem.getUrl().equals(playlistItem.getRemoteUrl())) &&
                            (activeSet.contains(playlistItem.getId())))
                    {
                        StitcherLogger.debug(TAG, "NOT PINGING IN DB");
                        values.put("ping", 0);

                    }
                    else
                    {
                        StitcherLogger.debug(TAG, "PINGING IN DB");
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
            // Pairs with getWritableDb above and runs whether or not the transaction succeeded.
            dbHelper.release();
        }
    }

    /**
     * A null episode gives false. Because episode_id is the key of the listen later map, the count
     * is 0 or 1.
     */
    public boolean isInListenLater(Episode episode) {
        SQLiteDatabase db = dbHelper.getReadableDb();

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

    public boolean removeFeed(Feed feed) {
        SQLiteDatabase db = dbHelper.getWritableDb();

        try {
            // Reference removal and the fp map delete succeed or fail together. Any exception
            // rolls both back and returns false after endTransaction runs.
            db.beginTransaction();
            try {
                removeFeedReferences(feed, db);
                db.delete(fpEpisodeFeedMapTable.name, "feed_id = " + feed.getId(), null);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                StitcherLogger.errorWithException(TAG, e);
                return false;
            } finally {
                db.endTransaction();
            }
            return true;
        } finally {
            dbHelper.release();
        }
    }

    public boolean isStationRefreshExpired2(long stationId, long stationListId, long maxAge) {
        long lastRefreshed = getRefreshTime(stationId, stationListId);
        long age = System.currentTimeMillis() - lastRefreshed;
        boolean expired;

        // Expired only when strictly older than maxAge. Example: age 300000 ms with maxAge 300000
        // is not expired, and with maxAge 299999 it is.
        if (age > maxAge) {
            expired = true;
        } else {
            expired = false;
        }
        if (ApiConstants.DEBUG_SYNC) {
            StitcherLogger.debug(TAG,"isStationRefreshExpired(): sid = " + stationId + " : slid = " + stationListId + " : last refreshed " +
                    TimeFormatter.formatDate(lastRefreshed) + " (" + TimeFormatter.formatElapsed(age) +
                " ago" + ")" + " : expired = " + expired);
        }

        return expired;
    }

    public boolean renameCustomStation(long stationListId, String name) {
        boolean renamed = false;

        if (ApiConstants.DEBUG_LISTS) {
            StitcherLogger.debug(TAG, "renameCustomStation(): station list id = " + stationListId + " : new name = " + name);
        }

        // The two built-in station lists cannot be renamed
        if (stationListId != getSlidForSid(1L) && stationListId != getSlidForSid(3L)) {
            ContentValues values = new ContentValues();
            values.put("name", name);
            SQLiteDatabase db = dbHelper.getWritableDb();
            int updated;
            try {
                updated = db.update(favoriteStationsTable.name, values, "station_lid = " + stationListId, null);
            } finally {
                dbHelper.release();
            }
            if (updated > 0) {
                renamed = true;
            }

            // The service request is sent whenever the guard passes, even if no local row matched.
            // The return value reflects only the local update.
            Intent intent = new Intent(StitcherApp.getContext(), PostService.class);
            intent.setAction("RENAME_CUSTOM_LIST");
            intent.putExtra("lid", stationListId);
            intent.putExtra("name", name);
            StitcherApp.startService(intent);
        }
        return renamed;
    }

    public void updateEpisodeFile(long episodeId, String fileName) {
        SQLiteDatabase db = dbHelper.getWritableDb();

        try {
            updatePlaylistFile(episodeId, fileName, db);
        } finally {
            dbHelper.release();
        }
    }

    public void updateStationRefreshTimestamp2(long stationId, long stationListId) {
        long currentTime = System.currentTimeMillis();

        if(ApiConstants.DEBUG_SYNC) {
            StitcherLogger.debug(TAG, "updateStationRefreshTimestamp(): sid = " + stationId +
            " : slid = " + stationListId + " : last refreshed = " + TimeFormatter.formatDate(currentTime));
        }

        // The key is "refresh_<sid>.<slid>", e.g. sid 4 and slid 12 give "refresh_4.12". commit
        // writes synchronously, so a following expiry check sees the new time.
        prefs.edit().putLong("refresh_" + stationId + '.' + stationListId, currentTime)
                .commit();
    }

    public void setFeedStations(Feed feed, List<Long> stationLids) {
        long feedId = feed.getId();
        long feedStationId;
        long stationLidToAdd;
        // Only memberships under station ids 1 and 3 are replaced. Rows this feed has under any
        // other station id are left untouched.
        String where = "feed_id = " + feedId + " AND (station_id = " + 1L + " OR station_id = " + 3L + ')';
        SQLiteDatabase db = dbHelper.getWritableDb();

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
                    // The position is the list index, counted before zero ids are skipped, so gaps
                    // can appear. Example: [10, 0, 12] stores positions 0 and 2.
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
     * Makes the episode's file and image_file names match the files present in mediaDir. A null
     * mediaDir or an empty name counts as missing and clears the stored name. Only changed columns
     * are written, and with a null db only the episode object is updated.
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

        episodeFileName = TextFormatter.getImageFileName(episode.getImageUrl());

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

        // Returned after the names above are updated, so it reflects the files as just checked.
        return episode.isAvailableOffline();
    }

    /**
     * A null episode returns false without opening the database.
     */
    public boolean updateEpisodeFilesInTransaction(Episode episode, File mediaDir) {
        if (episode == null) {
            return false;
        }

        SQLiteDatabase db = dbHelper.getWritableDb();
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

    public boolean setOfflineArchive(boolean offlineArchive) {
        // Returns false when the preference write fails.
        return offlinePrefs.edit().putBoolean(offlineArchiveKey, offlineArchive).commit();
    }

    public long getSlidForSid(long stationId) {
        // Returns 0 when no list id has been stored for this station id.
        return prefs.getLong("slid_for_sid_" + stationId, 0);
    }

    public void saveEpisodes(List<Episode> episodes, boolean overwrite, boolean stopHere) {
        // Returns before touching storage or the database when there is nothing to save.
        if (episodes.isEmpty()) {
            return;
        }

        File mediaDir = storage.K();
        SQLiteDatabase db = dbHelper.getWritableDb();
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
     * The offset is zero-based in _id order. Past the last row, null is returned.
     */
    public Episode getEpisodeAtOffset(int offset) {
        String queryString = "SELECT * FROM " + playlistTable + " ORDER BY " +
                "_id" + " LIMIT 1 OFFSET " + offset;

        SQLiteDatabase db = dbHelper.getReadableDb();
        Episode episode = null;
        try {
            EpisodeCursor2 episodeCursor = new EpisodeCursor2(this, db.rawQuery(queryString, null));

            if(episodeCursor.moveToFirst()) {
                episode = episodeCursor.getItem();
            }

            episodeCursor.close();

            if(episode != null) {
                // The feed is loaded with the same handle before it is released.
                episode.setFeed(getFeed(episode.getFeedId(),db));
            }
        } finally {
            dbHelper.release();
        }

        return episode;
    }

    public List<Feed> getStationFeedsSorted(long stationId, long stationListId, ListMode sortOrder) {
        // Passes false so getStationFeeds does no sorting of its own. The explicit sortOrder is
        // applied here instead.
        return sortFeeds(getStationFeeds(stationId, stationListId, false), sortOrder);
    }

    public List<Feed> getStationFeeds(long stationId,long stationListId,boolean sortByEpisodeDate) {
        // Favorites are sorted with FAVORITES_ORDER only when sortByEpisodeDate is set. They
        // bypass the station map join below.
        if(stationId == 7L) {
            List<Feed> favoriteFeeds = getFavoriteFeeds();

            if(sortByEpisodeDate) {
                Collections.sort(favoriteFeeds, Feed.FAVORITES_ORDER);
            }
            return favoriteFeeds;
        }

        // Listen later feeds are built one per episode, in episode order, so a feed appears once
        // for each of its queued episodes. An episode whose feed lookup failed never had setFeed
        // called in getListenLaterEpisodes2.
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
        SQLiteDatabase db = dbHelper.getReadableDb();

        List<Feed> feedList;

        try {
            FeedCursor feedCursor = new FeedCursor(this,db.rawQuery(queryString,null));

            feedList = new ArrayList<Feed>(feedCursor.getCount());

            while (feedCursor.moveToNext()) {
                feedList.add(feedCursor.getItem());
            }

            feedCursor.close();

            // In-station flags and latest episodes are filled in before the handle is released.
            // isFeedInStations reuses the same db.
            for(Feed feed: feedList) {
                feed.setInStations(isFeedInStations(feed,db));

                feed.setLatestEpisode(loadLatestEpisode(feed));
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
     * Reorders the given list in place and returns that same list. Episodes with status 2 always
     * end up after all others, and each group is sorted with the same comparator. Null,
     * single-element lists and a null direction are returned unchanged.
     */
    public List<Episode> sortEpisodes(List<Episode> episodes, ListMode sortingDirection) {
        List<Episode> unplayedList;
        List<Episode> inactiveList;

        if((episodes != null) && (episodes.size() > 1) && (sortingDirection != null)) {
            // Initial capacity is half the input size, e.g. 10 gives 5 per list. The lists grow as
            // needed.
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

            // A direction with no case here leaves each group in its original order, but status 2
            // episodes are still moved to the end. Example: [A(2), B(0), C(1)] becomes [B, C, A].
            switch(sortingDirection) {
                default:
                    break;
                case NEWEST_FIRST:
                    Collections.sort(inactiveList,Episode.NEWEST_FIRST);
                    Collections.sort(unplayedList,Episode.NEWEST_FIRST);
                    break;
                case OLDEST_FIRST:
                    Collections.sort(inactiveList,Episode.OLDEST_FIRST);
                    Collections.sort(unplayedList,Episode.OLDEST_FIRST);
                    break;
                case TITLE_ASCENDING:
                    Collections.sort(inactiveList,Episode.TITLE_ASCENDING);
                    Collections.sort(unplayedList,Episode.TITLE_ASCENDING);
                    break;
                case TITLE_DESCENDING:
                    Collections.sort(inactiveList,Episode.TITLE_DESCENDING);
                    Collections.sort(unplayedList,Episode.TITLE_DESCENDING);
                    break;
                case SHORTEST_FIRST:
                    Collections.sort(inactiveList,Episode.SHORTEST_FIRST);
                    Collections.sort(unplayedList,Episode.SHORTEST_FIRST);
                    break;
                case UNHEARD_FIRST:
                    Collections.sort(inactiveList,Episode.UNHEARD_FIRST);
                    Collections.sort(unplayedList,Episode.UNHEARD_FIRST);
                    break;
                case CUSTOM_ORDER:
                    Collections.sort(inactiveList,Episode.CUSTOM_ORDER);
                    Collections.sort(unplayedList,Episode.CUSTOM_ORDER);
                    break;
            }

            episodes.clear();
            episodes.addAll(unplayedList);
            episodes.addAll(inactiveList);
        }
        return episodes;
    }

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

    public ContentValues toContentValues(StationGroup sg) {
        ContentValues values = new ContentValues();
        values.put("_id", Long.valueOf(sg.getId()));
        values.put("name", sg.getName());
        values.put("thumbnail", sg.getThumbnail());
        values.put("color", sg.getColor());
        values.put("position", Integer.valueOf(sg.getPosition()));
        return values;
    }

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
        db = dbHelper.getReadableDb();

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
                    // The parent goes at index 1 only when insertRealParent is set and there is at
                    // least one child, otherwise at index 0. Example: children [X, Y] become [X,
                    // P, Y]. With no children the result is [P]. If the parent feed is not found,
                    // only the children are returned.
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

    public List<Episode> getListenLaterEpisodes2(boolean sortByEpisodeDate) {
        String queryString;

        List<Episode> episodes = new ArrayList<Episode>();

        // Rows come out in listen later position order, not episode date.
        queryString = "SELECT * FROM " + llEpisodeFeedMapTable + " INNER JOIN " + episodesTable + " ON " + joinColumns(llEpisodeFeedMapTable, "episode_id", episodesTable, "episode_id") +
                " ORDER BY " + qualifiedColumn(llEpisodeFeedMapTable, "position");

        SQLiteDatabase db = dbHelper.getReadableDb();

        try {
            ListenLaterCursor episodeCursor = new ListenLaterCursor(this, db.rawQuery(queryString, null));

            while(episodeCursor.moveToNext()) {
                episodes.add(episodeCursor.getItem());
            }

            episodeCursor.close();

            for(Episode episode: episodes) {
                // An episode with no matching feed is kept in the result but left without a feed.
                Feed feed = findFeedForEpisode(episode.getId(), false, true);

                if(feed == null) {
                    StitcherLogger.debug(TAG, "getListenLaterEpisodes(): listen later feed is NULL : episode = " + episode);
                } else {
                    feed.addEpisode(episode);
                    episode.setFeed(feed);
                }
            }
        } finally {
            dbHelper.release();
        }

        if(sortByEpisodeDate && episodes.size() > 1) {
            // Uses the sort order saved for station id 13 with list id 0. Lists of zero or one
            // episode skip sorting.
            sortEpisodes(episodes,getSortOrder(13L,0));

        }

        return episodes;
    }

    public void setDownloadStatus(long timestamp, int status) {
        updateUrlAttempt2(timestamp, status, downloadTable);
    }

    public Uri getPlaylistUri() {
        return getCarouselUri(getSlidForSid(23L));
    }

    public void removeStationFeeds(long stationId, long stationListId, List<Long> feedIdList) {
        // Null or empty input returns before a database handle is taken.
        if (feedIdList == null || feedIdList.isEmpty())
            return;

        String whereClause2;
        // The prefix ends with "feed_id = " so each id completes it. Example: sid 1, slid 5, feed
        // 9 gives "station_id = 1 AND station_lid = 5 AND feed_id = 9".
        String whereClause = "station_id = " + stationId + " AND " +

                "station_lid" + " = " + stationListId + " AND " +

                "feed_id" + " = ";

        SQLiteDatabase db = dbHelper.getWritableDb();

        try {
            // All deletes commit together. If any one throws, none of them are applied.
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
}
