/*
 * Holds one episode's data and derives display and playback state from it. Sort comparators order
 * lists by published time, title, duration, id, heard state or stored position, and the published
 * time is parsed from the date text on every comparison. The indexOf helpers find an episode's
 * position in a list by id, starting from an Episode, a long, a Long or a view tag. setFeed fills
 * in feed id and name only where they are still unset, and availability combines the local file,
 * the connection state and the media or live stream URL.
 */
package com.pelvarel.api.classes;

import android.support.v7.DeviceStatusMonitor;
import android.text.TextUtils;

import com.pelvarel.utils.SubscriptionHelper;
import com.pelvarel.utils.TimeFormatter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One episode of a feed, as parsed from the API and stored in the episodes table. Several names
 * read the same value, because callers use each of them (for example getId and getEpisodeId).
 */
public class Episode {

    /**
     * Front page entry types; the server sends the ordinal as type_id.
     */
    public enum EpisodeType {
        /**
         * The server maps type_id to these by ordinal, so any new constant has to go at the end to
         * keep existing type_id values meaning the same.
         */
        UNKNOWN, EPISODE, WEB
    }

    //
    // Sort orders
    //

    public static final Comparator<Episode> NEWEST_FIRST = new Comparator<Episode>() {
        public int compare(Episode a, Episode b) {
            // Arguments swapped for descending order; an episode with no readable date has time 0
            // and so sorts last.
            return Long.compare(b.getPublishedTime(), a.getPublishedTime());
        }
    };

    public static final Comparator<Episode> OLDEST_FIRST = new Comparator<Episode>() {
        public int compare(Episode a, Episode b) {
            // Here episodes with no readable date (time 0) come first.
            return Long.compare(a.getPublishedTime(), b.getPublishedTime());
        }
    };

    /**
     * The default order is newest first, the order in which the episodes are queried.
     */
    public static final Comparator<Episode> BY_DEFAULT = NEWEST_FIRST;

    public static final Comparator<Episode> BY_TITLE = new Comparator<Episode>() {
        public int compare(Episode a, Episode b) {
            // Null titles count as empty and so sort before any title; because case is ignored,
            // "apple" sorts before "Banana".
            return String.CASE_INSENSITIVE_ORDER.compare(emptyIfNull(a.title), emptyIfNull(b.title));
        }
    };

    public static final Comparator<Episode> BY_TITLE_REVERSE = new Comparator<Episode>() {
        public int compare(Episode a, Episode b) {
            // Swapping the arguments reverses BY_TITLE exactly, including where null titles go.
            return BY_TITLE.compare(b, a);
        }
    };

    public static final Comparator<Episode> LONGEST_FIRST = new Comparator<Episode>() {
        public int compare(Episode a, Episode b) {
            // Arguments swapped for descending order; Integer.compare avoids the overflow that
            // subtracting durations could hit.
            return Integer.compare(b.duration, a.duration);
        }
    };

    public static final Comparator<Episode> SHORTEST_FIRST = new Comparator<Episode>() {
        public int compare(Episode a, Episode b) {
            return Integer.compare(a.duration, b.duration);
        }
    };

    /**
     * Keeps the stored (custom) order: all elements compare equal and the sort is stable.
     */
    public static final Comparator<Episode> BY_POSITION = new Comparator<Episode>() {
        public int compare(Episode a, Episode b) {
            return 0;
        }
    };

    /**
     * Most recently added first; ids grow as episodes are added on the server.
     */
    public static final Comparator<Episode> BY_UPDATED = new Comparator<Episode>() {
        public int compare(Episode a, Episode b) {
            // A higher id sorts first.
            return Long.compare(b.id, a.id);
        }
    };

    /**
     * Heard state 0 (new) first, then 1 (started), then 2 (heard).
     */
    public static final Comparator<Episode> UNHEARD_FIRST = new Comparator<Episode>() {
        public int compare(Episode a, Episode b) {
            // Episodes in the same state compare equal, so under a stable sort they keep whatever
            // order they already had.
            return Integer.compare(a.heard, b.heard);
        }
    };

    private long id;
    private long newsItemId;
    private long seasonId;
    private int episodeNumber;
    private long feedId;
    /**
     * 0 means unset; getFeedIdReal then falls back to the feed and then to feedId.
     */
    private long feedIdReal;
    private String feedName;
    /**
     * May be null; setFeed, getLiveUrl and isLiveStream all allow for that.
     */
    private Feed feed;
    private String title;
    private String description;
    private String url;
    private String originalUrl;
    private int duration;
    private int bitrate;
    private String published;
    private String imageUrl;
    private String infoUrl;
    private String thumbnailUrl;
    private String banner;
    private String authMethod;
    private boolean authRequired;
    private boolean skippable;
    private boolean unlisted;
    private boolean favorite;
    /**
     * -1 means no parent has been set.
     */
    private long parentId = -1L;
    /**
     * startTime and endTime default to -1, so an unset value can be told apart from one at second
     * 0.
     */
    private int startTime = -1;
    private int endTime = -1;
    /**
     * Playback position, written by both setOffset and setStartPosition.
     */
    private int offset;
    /** 0 = new, 1 = started, 2 = heard */
    private int heard;
    private int retry;
    private int rating;
    private int size;
    private String file;
    private String imageFile;
    private String playlistFile;
    /** 0 = none, 1 = queued, 2 = downloading */
    private int downloadStatus;
    /**
     * Null until set; isWebContent treats null as not web.
     */
    private EpisodeType type;
    private String typeName;
    private String reason;
    private boolean selected;
    private boolean roadblock;

    /**
     * All fields keep their defaults: -1 for parent, start and end, heard 0 (new), and zero or
     * null elsewhere.
     */
    public Episode() {
    }

    /**
     * The feed stays unset, so feedId is 0 and isLiveStream is false until setFeed or setFeedId is
     * called.
     */
    public Episode(long id, String title, String description, String url, String thumbnailUrl) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.url = url;
        this.thumbnailUrl = thumbnailUrl;
    }

    //
    // Static helpers
    //

    private static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"; null or unparsable text gives null.
     */
    public static Date parseDate(String text) {
        // Null and empty text return before any formatter is built.
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        // The full pattern is tried first, because DateFormat.parse reads only as much text as it
        // needs: the date-only pattern would also accept a full timestamp and silently drop its
        // time of day.
        for (String pattern : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" }) {
            try {
                // A new formatter per attempt means no SimpleDateFormat state is shared between
                // threads; Locale.US keeps parsing the same whatever the device locale.
                return new SimpleDateFormat(pattern, Locale.US).parse(text.trim());
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    /**
     * The subscription state from its ordinal as text ("2"); anything else is NONE.
     */
    public static SubscriptionHelper.FilterMode toFilterMode(String ordinal) {
        try {
            // For example, " 2 " trims to "2" and goes to fromOrdinal, while null becomes "" and
            // fails parseInt, giving NONE.
            return SubscriptionHelper.FilterMode.fromOrdinal(Integer.parseInt(emptyIfNull(ordinal).trim()));
        } catch (NumberFormatException e) {
            return SubscriptionHelper.FilterMode.NONE;
        }
    }

    public static int indexOf(long episodeId, List<Episode> episodes) {
        // A null list gives -1, the same as an id that is not found; null entries are skipped.
        if (episodes != null) {
            for (int i = 0; i < episodes.size(); i++) {
                Episode e = episodes.get(i);
                if (e != null && e.id == episodeId) {
                    // If an id appears twice, the first match wins.
                    return i;
                }
            }
        }
        return -1;
    }

    public static int indexOf(Episode episode, List<Episode> episodes) {
        // A null episode gives -1 rather than throwing.
        return episode == null ? -1 : indexOf(episode.id, episodes);
    }

    public static int indexOfId(Long episodeId, List<Episode> episodes) {
        // The Long is unboxed only after the null check, so a null id gives -1.
        return episodeId == null ? -1 : indexOf(episodeId.longValue(), episodes);
    }

    /**
     * A view tag is either an Episode or a Long episode id.
     */
    public static int indexOfTag(Object tag, List<Episode> episodes) {
        if (tag instanceof Episode) {
            return indexOf((Episode) tag, episodes);
        }
        if (tag instanceof Long) {
            return indexOf(((Long) tag).longValue(), episodes);
        }
        // Any other tag, including null, gives -1.
        return -1;
    }

    public static int findIndex(Object tag, List<Episode> episodes) {
        return indexOfTag(tag, episodes);
    }

    //
    // Identity
    //

    public long getId() { return id; }
    public long getEpisodeId() { return id; }
    public void setId(long id) { this.id = id; }

    public long getNewsItemId() { return newsItemId; }
    /** Front page entries are told apart by id and news item id. */
    public long getSecondaryId() { return newsItemId; }

    public long getSeasonId() { return seasonId; }
    public void setSeasonId(long seasonId) { this.seasonId = seasonId; }

    public int getEpisodeNumber() { return episodeNumber; }
    public void setEpisodeNumber(int episodeNumber) { this.episodeNumber = episodeNumber; }

    public long getParentId() { return parentId; }
    public void setParentId(long parentId) { this.parentId = parentId; }

    //
    // Feed
    //

    public Feed getFeed() { return feed; }
    /** The feed an episode comes from; its name and logo are shown with the episode. */
    public Feed getSource() { return feed; }

    /**
     * Also takes the feed's id and name when none is set yet.
     */
    public void setFeed(Feed feed) {
        // The feed is stored even when null, but a null feed leaves feedId and feedName as they
        // were.
        this.feed = feed;
        if (feed != null) {
            // Only a zero feedId and a null feedName are filled in, so values already set take
            // priority over the feed object's.
            if (feedId == 0) {
                feedId = feed.getId();
            }
            if (feedName == null) {
                feedName = feed.getName();
            }
        }
    }

    public long getFeedId() { return feedId; }
    public void setFeedId(long feedId) { this.feedId = feedId; }

    /**
     * The feed's own id when the feed id is a combined one (see Feed.combineId); else the feed id.
     */
    public long getFeedIdReal() {
        // The order is an explicitly set real id, then the feed's real id, then feedId, with 0
        // meaning unset at each step. For example, with feedIdReal 0 and a feed whose real id is
        // 42 the result is 42; with no feed it is feedId.
        if (feedIdReal != 0) return feedIdReal;
        if (feed != null && feed.getFeedIdReal() != 0) return feed.getFeedIdReal();
        return feedId;
    }
    public long getSourceFeedId() { return getFeedIdReal(); }

    public String getFeedName() { return feedName; }
    public String getFeedTitle() { return feedName; }
    public void setFeedName(String feedName) { this.feedName = feedName; }

    //
    // Text and images
    //

    public String getTitle() { return title; }
    public String getName() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getBanner() { return banner; }
    public void setBanner(String banner) { this.banner = banner; }

    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }

    /** The episode's own image, else the feed's thumbnail. */
    public String getArtworkUrl() { return TextUtils.isEmpty(imageUrl) ? thumbnailUrl : imageUrl; }

    public String getThumbnail() { return thumbnailUrl; }
    public void setThumbnailUrl(String thumbnailUrl) { this.thumbnailUrl = thumbnailUrl; }

    public String getInfoUrl() { return infoUrl; }
    public String getWebUrl() { return infoUrl; }
    public void setInfoUrl(String infoUrl) { this.infoUrl = infoUrl; }

    public String getPubDate() { return published; }
    public String getDateString() { return published; }
    public String getDateText() { return published; }
    public void setPublished(String published) { this.published = published; }
    public void setPubDate(String published) { this.published = published; }

    /** Published time in seconds, 0 when the date is missing or unreadable. */
    public int getPublishedOrdering() { return (int) (getPublishedTime() / 1000L); }

    /**
     * Nothing is cached, so each comparator call parses the date again and sorting n episodes
     * parses on the order of n log n times.
     */
    private long getPublishedTime() {
        Date date = parseDate(published);
        // A missing or unreadable date maps to 0, the epoch.
        return date == null ? 0L : date.getTime();
    }

    public EpisodeType getType() { return type; }
    public void setType(EpisodeType type) { this.type = type; }

    public String getTypeLabel() { return typeName; }
    public String getLabel() { return typeName; }
    public void setTypeName(String typeName) { this.typeName = typeName; }

    public String getReason() { return reason; }
    public void setReason(String reason) { this.reason = reason; }

    public String getDurationText() { return TimeFormatter.formatTime(duration); }

    /**
     * The status line is the formatted duration; the secondary line is the raw published text.
     */
    public String getStatusText() { return getDurationText(); }

    public String getSecondaryStatusText() { return getDateText(); }

    //
    // URLs
    //

    public String getUrl() { return url; }
    public String getMediaUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    /** The server's original episode URL. */
    public String getSourceUrl() { return originalUrl; }
    public String getRemoteUrl() { return originalUrl; }
    public String getLink() { return originalUrl; }
    public void setOriginalUrl(String originalUrl) { this.originalUrl = originalUrl; }

    /** The live stream URL of the episode's feed, if it is a live feed. */
    public String getLiveUrl() { return feed == null ? null : feed.getStreamUrl(); }

    /**
     * False whenever no feed is attached, whatever the episode itself is.
     */
    public boolean isLiveStream() { return feed != null && feed.isLiveStream(); }

    /**
     * A null type is not WEB.
     */
    public boolean isWebContent() { return type == EpisodeType.WEB; }

    //
    // Playback
    //

    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }

    public int getBitrate() { return bitrate; }
    public void setBitrate(int bitrate) { this.bitrate = bitrate; }

    public int getOffset() { return offset; }
    public void setOffset(int offset) { this.offset = offset; }
    /**
     * setStartPosition writes offset, not startTime.
     */
    public void setStartPosition(int offset) { this.offset = offset; }

    public int getStartTime() { return startTime; }
    public int getEpisodeStart() { return startTime; }
    public void setStartTime(int startTime) { this.startTime = startTime; }

    public int getEndTime() { return endTime; }
    public int getEpisodeEnd() { return endTime; }
    public void setEndTime(int endTime) { this.endTime = endTime; }

    public int getHeard() { return heard; }
    public int getPlayState() { return heard; }
    public int getStatus() { return heard; }
    public int getState() { return heard; }
    public int getPlayedStatus() { return heard; }
    /**
     * These three setters write the same heard field that the five getters above read.
     */
    public void setHeard(int heard) { this.heard = heard; }
    public void setPlayState(int heard) { this.heard = heard; }
    public void setHeardStatus(int heard) { this.heard = heard; }

    /**
     * Only state 0 counts as new; a started episode (1) does not.
     */
    public boolean isNew() { return heard == 0; }

    public int getRetry() { return retry; }
    public void setRetry(int retry) { this.retry = retry; }
    /**
     * Writes the same field as setRetry.
     */
    public void setRetryCount(int retry) { this.retry = retry; }

    public int getRating() { return rating; }

    public int getSize() { return size; }

    public boolean isFavorite() { return favorite; }

    public boolean isSkippable() { return skippable; }
    public void setSkippable(boolean skippable) { this.skippable = skippable; }

    public boolean isAuthRequired() { return authRequired; }
    public void setAuthRequired(boolean authRequired) { this.authRequired = authRequired; }

    /** Episodes behind an authorization play as protected streams. */
    public boolean isStreamingDrm() { return authRequired; }

    /** Protected episodes are not shared. */
    public boolean isShareBlocked() { return authRequired; }

    public String getAuthMethod() { return authMethod; }
    public void setAuthMethod(String authMethod) { this.authMethod = authMethod; }

    public boolean isUnlisted() { return unlisted; }
    public void setUnlisted(boolean unlisted) { this.unlisted = unlisted; }

    public void setRoadblock(boolean roadblock) { this.roadblock = roadblock; }

    public boolean isSelected() { return selected; }

    /**
     * Returns true when the selection changed.
     */
    public boolean setSelected(boolean selected) {
        // The old value is compared before it is overwritten, so the caller learns whether
        // anything actually changed.
        boolean changed = this.selected != selected;
        this.selected = selected;
        return changed;
    }

    //
    // Local files and downloads
    //

    public String getFile() { return file; }
    public String getFileName() { return file; }
    public void setFile(String file) { this.file = file; }
    public void setFileName(String file) { this.file = file; }

    public String getImageFile() { return imageFile; }
    public String getImageFileName() { return imageFile; }
    public void setImageFile(String imageFile) { this.imageFile = imageFile; }
    public void setImageFileName(String imageFile) { this.imageFile = imageFile; }

    public String getPlaylistFile() { return playlistFile; }
    public void setPlaylistFile(String playlistFile) { this.playlistFile = playlistFile; }

    public int getDownloadStatus() { return downloadStatus; }
    public void setDownloadStatus(int downloadStatus) { this.downloadStatus = downloadStatus; }

    /**
     * Any other downloadStatus, including 0, makes both of these false.
     */
    public boolean isQueued() { return downloadStatus == 1; }
    public boolean isDownloading() { return downloadStatus == 2; }

    /** The audio file is on the device. */
    public boolean isDownloaded() { return !TextUtils.isEmpty(file); }
    /**
     * Offline availability depends only on whether a file name is set; the file itself is never
     * checked.
     */
    public boolean isAvailableOffline() { return isDownloaded(); }

    /** Playable now: on the device, or, while there is a connection, with a URL to stream from. */
    public boolean isAvailable() { return isDownloaded() || !DeviceStatusMonitor.getInstance().isOffline() && (!TextUtils.isEmpty(url) || isLiveStream()); }

    // Read back from the local store (StitcherDatabase)
    public void setNewsItemId(long newsItemId) { this.newsItemId = newsItemId; }
    /**
     * A non-zero value here takes priority in getFeedIdReal over the feed's own real id.
     */
    public void setFeedIdReal(long feedIdReal) { this.feedIdReal = feedIdReal; }
    public void setRating(int rating) { this.rating = rating; }
    public void setFavorite(boolean favorite) { this.favorite = favorite; }
}
