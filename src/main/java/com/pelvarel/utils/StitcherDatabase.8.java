package com.pelvarel.utils;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.v7.cr;

import com.pelvarel.api.classes.ApiConstants;
import com.pelvarel.api.classes.CheckableItem;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.FeedFilter;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.api.classes.Genre;
import com.pelvarel.api.classes.Station;
import com.pelvarel.api.classes.StationGroup;
import com.pelvarel.app.StitcherApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import org.json.JSONObject;

public class StitcherDatabase {

    private static final String TAG = StitcherDatabase.class.getSimpleName();

    private static DatabaseHelper dbHelper = null;
    private static cr storage = null;

    private static SharedPreferences offlinePrefs = null;

    private static StitcherDatabase instance = null;

    private static String offlineStationIdsKey = "offline_station_ids_0";
    private static String offlineArchiveKey = "offline_archive_0";

    /**
     * Stored without a rowid, so Key alone is the primary key.
     */
    public static final TableBuilder stitcherDataTable = new TableBuilder("StitcherData").withRowId(false)
            .addColumn("Key", "string").addColumn("Value", "string").primaryKey(new String[]{"Key"}).build();

    public static final TableBuilder carouselsTable = new TableBuilder("carousels").
            addColumn("station_id", "integer").addColumn("carousel_id", "integer").addColumn("data", "string").
            primaryKey(new String[]{"station_id", "carousel_id"}).build();

    public static final TableBuilder stationGroupsTable = new TableBuilder("station_groups").
            addColumn("_id", "integer").addColumn("name", "string").addColumn("thumbnail", "string").
            addColumn("color", "string").
            addColumn("position", "integer default -1").primaryKey(new String[]{"_id"}).build();

    /**
     * Position is part of the key, so the same thumbnail can appear at more than one position for
     * a station.
     */
    public static final TableBuilder favoriteThumbnailsTable = new TableBuilder(
            "favorite_thumbnails").
            addColumn("station_lid", "integer not null").
            addColumn("thumbnail", "string not null").
            addColumn("position", "integer default -1").
            primaryKey(new String[]{"station_lid", "thumbnail", "position"}).build();

    public static final TableBuilder stationFeedMapTable = new TableBuilder("station_feed_map").
            addColumn("station_id", "integer").addColumn("station_lid", "integer").addColumn("feed_id", "integer").
            addColumn("position", "integer default -1").
            primaryKey(new String[]{"station_id", "station_lid", "feed_id"}).
            build();

    public static final TableBuilder bannedFeedMapTable = new TableBuilder("banned_feed_map").
            addColumn("feed_id", "integer").addColumn("feed_name", "integer").primaryKey(new String[]{"feed_id"})
            .build();

    public static final TableBuilder recoFeedMapTable = new TableBuilder("reco_feed_map").
            addColumn("parent_feed_id", "integer").addColumn("feed_id", "integer")
            .addColumn("position", "integer default -1").
            primaryKey(new String[]{"parent_feed_id", "feed_id"}).build();

    /**
     * An episode row is identified by episode_id together with news_item_id, and the same pair
     * keys fp_episode_feed_map.
     */
    public static final TableBuilder fpEpisodesTable = new TableBuilder("fp_episodes").
            addColumns(StitcherDatabase.episodesTable).primaryKey(new String[]{"episode_id", "news_item_id"}).build();

    public static final TableBuilder fpEpisodeFeedMapTable = new TableBuilder("fp_episode_feed_map").
            addColumn("episode_id", "integer").addColumn("news_item_id", "integer default 0").
            addColumn("feed_id", "integer").
            addColumn("type_id", "integer").addColumn("type", "string").addColumn("reason", "string").
            addColumn("position", "integer default -1").primaryKey(new String[]{"episode_id", "news_item_id"})
            .build();

    /**
     * The autoincrement _id fixes playlist order, and getPlaylist sorts by it.
     */
    public static final TableBuilder playlistTable = new TableBuilder("playlist").
            addColumn("_id", "integer").addColumns(StitcherDatabase.episodesTable).
            addColumn("feed_id_real", "integer").addColumn("feed_name", "string").addColumn("liveUrl", "string").
            addColumn("favorite", "integer").addColumn("skippable", "integer")
            .primaryKey(new String[]{"_id autoincrement"}).build();

    public boolean isOfflineArchive() {
        return offlinePrefs.getBoolean(offlineArchiveKey, false);
    }

    /**
     * Entries in the offline set have the form "stationId.stationLid", so 12 and 3 give "12.3". If
     * no set is stored, every station counts as not offline.
     */
    public boolean isStationOffline(long stationId, long stationLid) {
        String stationIdAndLid = stationId + "." + stationLid;
        Set<String> stationIdsOnSDCard = offlinePrefs
                .getStringSet(offlineStationIdsKey, Collections.emptySet());
        return stationIdsOnSDCard.contains(stationIdAndLid);
    }

    /**
     * Returns -1 if the feed or the episode is not in the database and nothing is written. Returns
     * 0 on success.
     */
    public int addEpisodeToFeed(long feedId, long episodeId) {
        SQLiteDatabase db = dbHelper.openWritable();
        try {
            Feed feed = queryFeed(feedId, db);
            if (feed == null) {
                return -1;
            }
            Episode episode = queryEpisode(episodeId, db);
            if (episode == null) {
                return -1;
            }
            // Clearing the playlist and saving the episode share one transaction, so a failure
            // leaves the old playlist in place.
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
        // Runs after the helper is released, outside the transaction.
        deleteStaleTempFiles();
        return 0;
    }

    /**
     * The heard state is worked out and returned at once, but the write is queued on the helper. A
     * caller may read the old value back for a short time. A null feed returns 0 and queues
     * nothing.
     */
    public int updateHeardStatus(Feed feed) {
        if (feed == null) {
            return 0;
        }
        int heard = getListHeardState(getLatestEpisodes(feed));
        // The message is only built when cache debugging is on.
        String debugMsg = ApiConstants.debugCache ? "updateHeardStatusAsync(): heardStatus = " +
                heard + " : feed = " + feed : null;
        dbHelper.execute(new UpdateHeardStatusTask(this, debugMsg, feed, heard));
        return heard;
    }

    /**
     * Every feed must hold at least one episode, because the first one is added to listen later.
     * An empty episode list throws before the commit, so the whole batch is rolled back. A null
     * list does nothing.
     */
    public void saveFeeds2(List<Feed> feeds) {
        if (feeds == null) {
            return;
        }
        long now = System.currentTimeMillis();

        List<Episode> episodes = new ArrayList<>();

        File tempDirFile = storage.K();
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
            return queryFeed(feedId, db);
        } finally {
            dbHelper.release();
        }
    }

    public List<Episode> getPlaylist() {
        List<Episode> episodes = new ArrayList<>();
        // The playlist's _id is autoincrement, so ordering by it returns items in insertion order.
        String query = "SELECT * FROM " + playlistTable + " ORDER BY " + "_id";
        SQLiteDatabase db = dbHelper.openReadable();
        try {
            PlaylistCursor cursor = new PlaylistCursor(db.rawQuery(query, null));
            while (cursor.moveToNext()) {
                episodes.add(cursor.getItem());
            }
            cursor.close();

            // Feeds are looked up only after the cursor is closed, on the same open database.
            for (Episode episode : episodes) {
                episode.setFeed(queryFeed(episode.getFeedIdReal(), db));
            }
        } finally {
            dbHelper.release();
        }
        return episodes;
    }

    public void updateOffset(Episode episode) {
        storeOffset(episode, episode.getOffset());
    }

    /**
     * Null or empty input returns before the refresh time is touched.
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
                    ContentValues cv = stationGroupToContentValues(groups.get(i));
                    // A group's position is its index in the given list.
                    cv.put("position", i);
                    // Replaces an existing row with the same _id instead of failing.
                    db.insertWithOnConflict(stationGroupsTable.tableName, null, cv,
                            SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            dbHelper.release();
        }
        // Reached only after the groups are committed and the helper released.
        setRefreshTime(2L, 0L);
    }

    public long getFrontPageEpisodeCount() {
        SQLiteDatabase db = dbHelper.openReadable();
        try {
            // Counts rows in fp_episodes alone, without the join that getAllEpisodes uses.
            return DatabaseUtils.queryNumEntries(db, fpEpisodesTable.tableName);
        } finally {
            dbHelper.release();
        }
    }

    public long countStationFeeds(long stationId, long stationLid) {
        SQLiteDatabase db = dbHelper.openReadable();
        try {
            return DatabaseUtils.queryNumEntries(db, stationFeedMapTable.tableName,
                    "station_id" + " = " + stationId + " AND " +
                            "station_lid" + " = " + stationLid);
        } finally {
            dbHelper.release();
        }
    }

    public Genre getGenre(long genreId) {
        SQLiteDatabase db = dbHelper.openReadable();
        try {
            return queryGenre(genreId, db);
        } finally {
            dbHelper.release();
        }
    }

    public ContentValues episodeToContentValues(Episode episode) {
        ContentValues cv = new ContentValues();
        cv.put("episode_id", episode.getEpisodeId());
        cv.put("news_item_id", episode.getNewsItemId());
        cv.put("season_id", episode.getSeasonId());
        cv.put("episode_number", episode.getEpisodeNumber());
        cv.put("feed_id", episode.getFeedId());
        cv.put("feed_id_real", episode.getFeedIdReal());
        cv.put("feed_name", episode.getFeedName());
        cv.put("name", episode.getName());
        cv.put("description", episode.getDescription());
        cv.put("banner", episode.getBanner());
        cv.put("bitrate", episode.getBitrate());
        int endTime = episode.getEpisodeEnd();
        int startTime = episode.getEpisodeStart();
        // The stored offset is never before the clip start. With start 30, end 90 and offset 10,
        // the offset becomes 30.
        int offset = Math.max(episode.getOffset(), startTime);
        // a clipped episode stores the length of its clip as duration
        int newDuration = endTime > offset ? endTime - startTime : episode.getDuration();
        cv.put("duration", newDuration);
        cv.put("offset", offset);
        cv.put("episode_start", episode.getEpisodeStart());
        cv.put("episode_end", episode.getEpisodeEnd());
        cv.put("retry", episode.getRetry());
        cv.put("date_string", episode.getDateString());
        cv.put("heard", episode.getHeard());
        cv.put("episode_rating", episode.getRating());
        cv.put("favorite", episode.isFavorite());
        cv.put("skippable", episode.isSkippable());
        cv.put("auth_required", episode.isAuthRequired());
        cv.put("auth_method", episode.getAuthMethod());
        cv.put("liveUrl", episode.getLiveUrl());
        cv.put("source_url", episode.getSourceUrl());
        cv.put("url", episode.getUrl());
        cv.put("playlist_file", episode.getPlaylistFile());
        cv.put("file", episode.getFile());
        cv.put("image_file", episode.getImageFile());
        cv.put("thumbnail", episode.getThumbnail());
        cv.put("image_url", episode.getImageUrl());
        cv.put("info_url", episode.getInfoUrl());
        cv.put("unlisted", episode.isUnlisted());
        cv.put("published_ordering", episode.getPublishedOrdering());
        // A parent id of -1 means no parent, so the column is left out of the values.
        if (episode.getParentId() != -1L) {
            cv.put("episode_parent", episode.getParentId());
        }
        // Without a type, type_id, type and reason are all left out, not written as null.
        if (episode.getType() != null) {
            cv.put("type_id", episode.getType().ordinal());
            cv.put("type", episode.getTypeLabel());
            cv.put("reason", episode.getReason());
        }
        return cv;
    }

    public ContentValues feedToContentValues(Feed feed) {
        ContentValues cv = new ContentValues();
        cv.put("_id", feed.getId());
        cv.put("provider_id", feed.getProviderId());
        cv.put("feed_id_real", feed.getFeedIdReal());
        cv.put("from_episode_station", feed.isFromEpisodeStation());
        cv.put("num_recent", feed.getNumRecent());
        cv.put("premium_id", feed.getPremiumId());
        cv.put("genre_id", feed.getGenreId());
        cv.put("name", feed.getName());
        cv.put("summary", feed.getSummary());
        cv.put("description", feed.getDescription());
        cv.put("banner", feed.getBanner());
        cv.put("thumbnail", feed.getThumbnail());
        cv.put("small_thumbnail", feed.getSmallThumbnail());
        cv.put("large_thumbnail", feed.getLargeThumbnail());
        cv.put("liveUrl", feed.getLiveUrl());
        cv.put("bitrate", feed.getBitrate());
        cv.put("published", feed.getPublished());
        cv.put("skippable", feed.isSkippable());
        cv.put("favorite", feed.isFavorite());
        cv.put("display_ads", feed.isDisplayAds());
        cv.put("display_ad_types", feed.getDisplayAdTypes());
        cv.put("auth_required", feed.isAuthRequired());
        cv.put("auth_method", feed.getAuthMethod());
        cv.put("donation_email", feed.getDonationEmail());
        cv.put("donation_url", feed.getDonationUrl());
        cv.put("duration", feed.getDuration());
        cv.put("total_duration", feed.getTotalDuration());
        cv.put("date_string", feed.getDateString());
        cv.put("heard", feed.getHeard());
        cv.put("most_recent_episode_title", feed.getMostRecentEpisodeTitle());
        cv.put("cached", feed.isCached());
        cv.put("retry", feed.getRetry());
        cv.put("no_report", feed.isNoReport());
        return cv;
    }

    public Feed loadFeed(long feedId) {
        return fetchFeed(feedId, false, false);
    }

    /**
     * Only front page episodes that have a map row are returned, ordered by the map's position. An
     * episode whose feed is missing is still returned, with no feed set.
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
            EpisodeCursor cursor = new EpisodeCursor(db.rawQuery(query, null));
            while (cursor.moveToNext()) {
                episodes.add(cursor.getItem());
            }
            cursor.close();

            for (Episode episode : episodes) {
                Feed feed = queryFeed(episode.getFeedId(), db);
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
     * The chosen station lid goes first. The other favorites follow in the order
     * getFavoriteStations returns them, and the chosen lid is skipped when it comes up again.
     */
    public void setStationOrder(long stationId, long stationLid) {
        // Holds the helper across the nested calls, each of which opens and releases it on its
        // own.
        dbHelper.acquire();
        try {
            List<Long> stationLids = new ArrayList<>();
            stationLids.add(stationLid);

            List<Station> allStations = getFavoriteStations();
            for (Station station : allStations) {
                if (station.getLid() != stationLid) {
                    stationLids.add(station.getLid());
                }
            }

            Feed feed = getFeed(stationId);
            updateStationFeeds(feed, stationLids);
        } finally {
            dbHelper.release();
        }
    }

    public long countCarousels(long stationId, long carouselId) {
        SQLiteDatabase db = dbHelper.openReadable();
        try {
            return DatabaseUtils.queryNumEntries(db, carouselsTable.tableName,
                    "station_id" + " = " + stationId + " AND " +
                            "carousel_id" + " = " + carouselId);
        } finally {
            dbHelper.release();
        }
    }

    public Episode getPlaylistItem(long position) {
        SQLiteDatabase db = dbHelper.openReadable();
        try {
            return queryEpisode(position, db);
        } finally {
            dbHelper.release();
        }
    }

    /**
     * Copies the database file to "stitcher.db" in external storage, replacing any file of that
     * name. Returns the copy's path, or null when there is no storage directory or any read, write
     * or close fails.
     */
    public String exportDatabase2() {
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
            // The copy runs in chunks of 0x1000 = 4096 bytes.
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
            // A failed close also counts as a failed export, since the copy may be incomplete.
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
     * Searches only front page episodes. The key is episode_id plus news_item_id, so one
     * episode_id can match several rows. LIMIT 1 keeps the first and the rest are ignored.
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
            EpisodeCursor cursor = new EpisodeCursor(db.rawQuery(query, null));
            if (cursor.moveToFirst()) {
                episode = cursor.getItem();
            }
            cursor.close();

            if (episode != null) {
                episode.setFeed(queryFeed(episode.getFeedId(), db));
            }
        } finally {
            dbHelper.release();
        }
        return episode;
    }

    /**
     * Returns null when no carousel matches. The null is still passed to resolveCarouselItem.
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
                    new CarouselCursor(db.rawQuery(query, null));
            if (cursor.moveToNext()) {
                carousel = cursor.getItem();
            }
            cursor.close();
        } finally {
            dbHelper.release();
        }
        // Runs after the helper is released, on the parsed JSON alone.
        resolveCarouselItem(carousel);
        return carousel;
    }

    /**
     * Fills in the given items and returns the same list. A null list is returned as is.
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
     * The delete is queued on the helper and runs later. A null episode is ignored.
     */
    public void deleteBookmark(Episode episode) {
        if (episode == null) {
            return;
        }
        String debugMsg = ApiConstants.debugCache ? "deleteBookmarkAsync(): " + episode : null;
        dbHelper.execute(new DeleteBookmarkTask(this, debugMsg, episode));
    }

    /**
     * Copies the feed's auth settings onto every stored episode of that feed in one transaction,
     * so episodes never end up half updated.
     */
    public void updateFeedAuth(Feed feed) {
        ContentValues cv = new ContentValues();
        cv.put("auth_required", feed.isAuthRequired());
        cv.put("auth_method", feed.getAuthMethod());
        SQLiteDatabase db = dbHelper.openWritable();
        try {
            db.beginTransaction();
            try {
                Iterable<Episode> episodes =
                        loadEpisodes(feed, false, (FeedFilter) null);
                for (Episode episode : episodes) {
                    updateEpisodeRelated(episode.getEpisodeId(), cv, db);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            dbHelper.release();
        }
    }


}
