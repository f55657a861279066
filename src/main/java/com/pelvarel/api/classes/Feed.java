/*
 * Holds one show, podcast or live stream, as a set of fields filled through setters, together with
 * the list of its latest episodes and its seasons. Many getters are aliases that read the same
 * field. Several derived answers, such as the now-playing text and the play and download state,
 * come from the first episode in the list, so that list is expected newest first. The static
 * comparators order lists of feeds by parsed date strings or by name. The static index helpers
 * find a feed in a list by id, by view tag or by an episode it holds. copy gives a snapshot whose
 * lists can change on their own while the Episode objects stay shared.
 */
package com.pelvarel.api.classes;

import com.pelvarel.utils.TimeFormatter;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A show (podcast feed or live stream) with its latest episodes and seasons. Several names read
 * the same value, because callers use each of them (for example getName and getTitle).
 */
public class Feed implements Cloneable, java.io.Serializable {

    //
    // Sort orders
    //

    public static final Comparator<Feed> NEWEST_FIRST = new Comparator<Feed>() {
        public int compare(Feed a, Feed b) {
            // Dates go through time, so a feed with a missing or unparseable published date counts
            // as 0 and sorts last here.
            return Long.compare(time(b.published), time(a.published));
        }
    };

    public static final Comparator<Feed> OLDEST_FIRST = new Comparator<Feed>() {
        public int compare(Feed a, Feed b) {
            // Same key with the order swapped, so feeds without a parseable date come first.
            return Long.compare(time(a.published), time(b.published));
        }
    };

    public static final Comparator<Feed> BY_TITLE = new Comparator<Feed>() {
        public int compare(Feed a, Feed b) {
            // A null name compares as the empty string, so unnamed feeds sort before named ones;
            // case is ignored, so "abc" and "ABC" tie and keep their relative order in a stable
            // sort.
            return String.CASE_INSENSITIVE_ORDER.compare(a.name == null ? "" : a.name, b.name == null ? "" : b.name);
        }
    };

    public static final Comparator<Feed> BY_TITLE_REVERSE = new Comparator<Feed>() {
        public int compare(Feed a, Feed b) {
            // Swapping the arguments reverses BY_TITLE exactly, including how null names are
            // handled.
            return BY_TITLE.compare(b, a);
        }
    };

    /**
     * Keeps the stored order: all elements compare equal and the sort is stable.
     */
    public static final Comparator<Feed> BY_POSITION = new Comparator<Feed>() {
        public int compare(Feed a, Feed b) {
            return 0;
        }
    };

    public static final Comparator<Feed> BY_DEFAULT = BY_POSITION;

    /**
     * Latest episode date (date_string) first.
     */
    public static final Comparator<Feed> BY_UPDATED = new Comparator<Feed>() {
        public int compare(Feed a, Feed b) {
            // Compares the latest-episode dates, newest first; a null or unparseable date becomes
            // 0 and falls to the end.
            return Long.compare(time(b.dateString), time(a.dateString));
        }
    };

    /**
     * Favorites: the feed with the most recent episode first.
     */
    public static final Comparator<Feed> FAVORITES_ORDER = BY_UPDATED;

    private static long time(String text) {
        Date date = Episode.parseDate(text);
        // A null result from Episode.parseDate maps to 0, so every comparator above gets a plain
        // long to compare instead of dereferencing null.
        return date == null ? 0L : date.getTime();
    }

    private long id;
    private long feedIdReal;
    private long providerId;
    private long premiumFeedId;
    private long parentId;
    private Genre genre;
    private String name;
    private String summary;
    private String description;
    private String banner;
    private String published;
    private String dateString;
    private String donationEmail;
    private String donationUrl;
    private String thumbnailUrl;
    private String smallThumbnailUrl;
    private String largeThumbnailUrl;
    private String streamUrl;
    private String displayAdTypes;
    private String mostRecentEpisodeTitle;
    private int bitrate;
    private int adsAllowed;
    private int numRecent;
    private int episodeCount;
    private int duration;
    private int totalDuration;
    private int totalSize;
    private int heard;
    private int retry;
    private boolean favorite;
    private boolean skippable;
    private boolean noReport;
    private boolean authRequired;
    private String authMethod;
    private boolean displayAds;
    private boolean explicit;
    private boolean fromEpisodeList;
    private boolean listenLater;
    private boolean cached;
    private boolean autoDownload;
    private boolean saved;
    private List<Episode> episodes = new ArrayList<Episode>();
    private List<Episode> unlistedEpisodes = new ArrayList<Episode>();
    private List<FeedFilter> seasons = new ArrayList<FeedFilter>();

    //
    // Static helpers
    //

    /**
     * One id for a feed seen through one of its episodes: the feed id in the high 32 bits, the
     * episode id in the low 32 bits. Real feed ids stay below 2^32, so the two never meet.
     */
    public static long combineId(long feedId, long episodeId) {
        // The episode id is masked to its low 32 bits so a negative value cannot spill sign bits
        // into the feed half; for example combineId(5, 7) is 5 << 32 | 7 = 21474836487, and
        // combineId(5, -1) keeps 5 in the high half with 4294967295 below it.
        return (feedId << 32) | (episodeId & 0xFFFFFFFFL);
    }

    public static int indexOf(long feedId, List<Feed> feeds) {
        if (feeds != null) {
            // Linear scan that returns the first match; null entries are skipped and a null list
            // gives -1.
            for (int i = 0; i < feeds.size(); i++) {
                Feed f = feeds.get(i);
                if (f != null && f.id == feedId) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static int indexOf(Feed feed, List<Feed> feeds) {
        // Matches by id only, so a different Feed object with the same id is found.
        return feed == null ? -1 : indexOf(feed.id, feeds);
    }

    /**
     * A view tag is either a Feed or a Long feed id.
     */
    public static int indexOfTag(Object tag, List<Feed> feeds) {
        if (tag instanceof Feed) {
            return indexOf((Feed) tag, feeds);
        }
        if (tag instanceof Long) {
            return indexOf(((Long) tag).longValue(), feeds);
        }
        // Any other tag gives -1, including null and an Integer id, because only an exact Long is
        // unboxed.
        return -1;
    }

    public static int findIndex(Object tag, List<Feed> feeds) {
        return indexOfTag(tag, feeds);
    }

    /**
     * Index of the first feed holding an episode with this id, or -1.
     */
    public static int indexOfEpisode(long episodeId, List<Feed> feeds) {
        if (feeds != null) {
            for (int i = 0; i < feeds.size(); i++) {
                Feed f = feeds.get(i);
                // Only this feed's listed episodes are searched through Episode.indexOf;
                // unlistedEpisodes are never looked at.
                if (f != null && Episode.indexOf(episodeId, f.episodes) >= 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * A copy with its own episode and season lists; the episodes themselves are shared.
     */
    public Feed copy() {
        try {
            // clone copies every field shallowly, so without the next three lines the copy would
            // share the original's lists and changes to one would show in the other.
            Feed feed = (Feed) clone();
            feed.episodes = new ArrayList<Episode>(episodes);
            feed.unlistedEpisodes = new ArrayList<Episode>(unlistedEpisodes);
            feed.seasons = new ArrayList<FeedFilter>(seasons);
            return feed;
        } catch (CloneNotSupportedException e) {
            // Cannot be reached while Feed implements Cloneable, so the error marks an impossible
            // state rather than a recoverable one.
            throw new AssertionError(e);
        }
    }

    //
    // Identity
    //

    public long getId() { return id; }
    public long getFeedId() { return id; }
    public long getLocalId() { return id; }
    public void setId(long id) { this.id = id; }

    /** The feed's own id when id is a combined or derived one (see combineId). */
    public long getFeedIdReal() { return feedIdReal; }
    public void setOriginalId(long feedIdReal) { this.feedIdReal = feedIdReal; }
    public void setRealId(long feedIdReal) { this.feedIdReal = feedIdReal; }

    public long getProviderId() { return providerId; }
    /** The provider sponsors the show. */
    public long getSponsorId() { return providerId; }
    public void setProviderId(long providerId) { this.providerId = providerId; }

    public long getPremiumId() { return premiumFeedId; }
    public void setPremiumFeedId(long premiumFeedId) { this.premiumFeedId = premiumFeedId; }

    /** The show itself: its own id when id is a combined one (see combineId), else id. */
    public long getParentId() { return feedIdReal != 0L ? feedIdReal : id; }
    /** The feed this one was recommended from; 0 when none. */
    public long getSourceId() { return parentId; }

    public Genre getGenre() { return genre; }
    /**
     * 0 stands for no genre.
     */
    public long getGenreId() { return genre == null ? 0L : genre.getId(); }
    public void setGenre(Genre genre) { this.genre = genre; }

    public int getNumRecent() { return numRecent; }
    /** How many of the latest episodes are cached offline. */
    public int getCacheCount() { return numRecent; }

    //
    // Text and images
    //

    public String getName() { return name; }
    public String getTitle() { return name; }
    public void setName(String name) { this.name = name; }

    public String getSummary() { return summary; }
    public String getSubtitle() { return summary; }
    public String getPublisher() { return summary; }
    public void setSummary(String summary) { this.summary = summary; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getBanner() { return banner; }
    public String getBannerUrl() { return banner; }
    public void setBanner(String banner) { this.banner = banner; }

    public String getPublished() { return published; }
    public String getPubDate() { return published; }
    public void setPublished(String published) { this.published = published; }

    /** Date of the latest episode. */
    public String getDateString() { return dateString; }
    public void setDateString(String dateString) { this.dateString = dateString; }

    public String getDonationEmail() { return donationEmail; }
    public void setDonationEmail(String donationEmail) { this.donationEmail = donationEmail; }

    public String getDonationUrl() { return donationUrl; }
    public void setDonationUrl(String donationUrl) { this.donationUrl = donationUrl; }

    public String getThumbnailUrl() { return thumbnailUrl; }
    public String getThumbnail() { return thumbnailUrl; }
    public String getImageUrl() { return thumbnailUrl; }
    public String getArtworkUrl() { return thumbnailUrl; }
    public String getLogoUrl() { return thumbnailUrl; }
    public void setThumbnailUrl(String thumbnailUrl) { this.thumbnailUrl = thumbnailUrl; }

    public String getSmallThumbnail() { return smallThumbnailUrl; }
    public void setSmallThumbnailUrl(String smallThumbnailUrl) { this.smallThumbnailUrl = smallThumbnailUrl; }

    public String getLargeThumbnail() { return largeThumbnailUrl; }
    public void setLargeThumbnailUrl(String largeThumbnailUrl) { this.largeThumbnailUrl = largeThumbnailUrl; }

    public String getMostRecentEpisodeTitle() { return mostRecentEpisodeTitle; }
    public void setMostRecentEpisodeTitle(String title) { this.mostRecentEpisodeTitle = title; }
    public String getDetails() { return mostRecentEpisodeTitle; }

    /** Title of the latest episode loaded, else the stored most recent title. */
    public String getNowPlayingText() {
        Episode latest = getLatestEpisode();
        // An episode with a null or empty title falls back to the stored title, which may itself
        // be null.
        return latest != null && !TextUtils.isEmpty(latest.getTitle()) ? latest.getTitle() : mostRecentEpisodeTitle;
    }

    public String getEpisodeImageUrl() {
        Episode latest = getLatestEpisode();
        // Null when no episode is loaded.
        return latest == null ? null : latest.getImageUrl();
    }

    public int getEpisodeCount() { return episodeCount; }
    public void setEpisodeCount(int episodeCount) { this.episodeCount = episodeCount; }
    public String getEpisodeCountText() {
        // Locale.US fixes the digit format; for example 1 gives "1 episode", while 0 and 2 give "0
        // episodes" and "2 episodes".
        return String.format(Locale.US, episodeCount == 1 ? "%d episode" : "%d episodes", episodeCount);
    }

    //
    // Live stream
    //

    public String getStreamUrl() { return streamUrl; }
    public String getLiveUrl() { return streamUrl; }
    public void setStreamUrl(String streamUrl) { this.streamUrl = streamUrl; }

    /** A live stream is a feed with a stream URL. */
    public boolean isLiveStream() { return !TextUtils.isEmpty(streamUrl); }
    public boolean isLive() { return isLiveStream(); }
    public boolean isOnAir() { return isLiveStream(); }
    /** Live streams are kept as the premium (station 3) favorites and show their bitrate. */
    public boolean isPremium() { return isLiveStream(); }

    /** 1 for a live stream, 0 for a podcast. */
    public int getMediaType() { return isLiveStream() ? 1 : 0; }
    public int getType() { return getMediaType(); }

    public int getBitrate() { return bitrate; }
    public void setBitrate(int bitrate) { this.bitrate = bitrate; }

    //
    // Flags
    //

    public boolean isFavorite() { return favorite; }
    public void setFavorite(boolean favorite) { this.favorite = favorite; }
    /** In a favorites station (1 or 3) is being a favorite. */
    public void setInStations(boolean favorite) { this.favorite = favorite; }
    /**
     * Turns the flag into 1 or 0, so summing over a list counts its favorites.
     */
    public int getFavoriteCount() { return favorite ? 1 : 0; }

    public boolean isSkippable() { return skippable; }
    public void setSkippable(boolean skippable) { this.skippable = skippable; }

    public boolean isNoReport() { return noReport; }
    public void setNoReport(boolean noReport) { this.noReport = noReport; }

    public boolean isAuthRequired() { return authRequired; }
    public void setAuthRequired(boolean authRequired) { this.authRequired = authRequired; }

    public String getAuthMethod() { return authMethod; }
    public void setAuthMethod(String authMethod) { this.authMethod = authMethod; }

    public boolean isDisplayAds() { return displayAds; }
    public void setDisplayAds(boolean displayAds) { this.displayAds = displayAds; }
    public String getDisplayAdTypes() { return displayAdTypes; }

    /** adsAllowed is sent as 0 or 1. */
    public boolean allowsAds() { return adsAllowed != 0; }
    public void setAdsAllowed(int adsAllowed) { this.adsAllowed = adsAllowed; }

    public boolean isExplicit() { return explicit; }

    public boolean isFromEpisodeStation() { return fromEpisodeList; }
    public void setFromEpisodeList(boolean fromEpisodeList) { this.fromEpisodeList = fromEpisodeList; }

    public void setListenLater(boolean listenLater) { this.listenLater = listenLater; }

    public boolean isCached() { return cached; }
    public void setCached(boolean cached) { this.cached = cached; }

    public boolean isAutoDownload() { return autoDownload; }

    public boolean isSaved() { return saved; }

    //
    // Listening summary
    //

    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
    public String getDurationText() { return TimeFormatter.formatTime(duration); }

    public int getTotalDuration() { return totalDuration; }
    /** Total size of the latest episodes. */
    public void setTotalSize(int totalSize) { this.totalSize = totalSize; }

    public int getHeard() { return heard; }
    public void setHeard(int heard) { this.heard = heard; }
    /**
     * A feed counts as new, and so as badged, only while heard is exactly 0.
     */
    public boolean isNew() { return heard == 0; }
    public boolean isBadged() { return isNew(); }

    public int getRetry() { return retry; }
    public void setRetry(int retry) { this.retry = retry; }

    //
    // Episodes
    //

    public List<Episode> getEpisodes() { return episodes; }

    /**
     * Stores the given list itself, null included; if it is an ArrayList, later adds go into the
     * caller's list, otherwise the first add copies it (see mutableEpisodes).
     */
    public void setEpisodes(List<Episode> episodes) { this.episodes = episodes; }

    public void setLatestEpisodes(List<Episode> episodes) {
        // Unlike setEpisodes, null becomes an empty list here, so the latest-episode getters and
        // later adds start from an empty list.
        this.episodes = episodes == null ? new ArrayList<Episode>() : episodes;
    }

    public void setLatestEpisode(Episode episode) {
        // Always a fresh list, so the previous list object is left unchanged; a null episode
        // leaves the list empty.
        this.episodes = new ArrayList<Episode>();
        if (episode != null) {
            episodes.add(episode);
        }
    }

    /**
     * Adds the episode; counted says whether it also counts in episodeCount. The list is copied
     * first when it cannot be changed (for example Collections.emptyList()).
     */
    public void addEpisode(Episode episode, boolean counted) {
        mutableEpisodes().add(episode);
        if (counted) {
            // For example, an episodeCount of 10 with counted true becomes 11; the list size and
            // episodeCount are kept separately and need not match.
            episodeCount++;
        }
    }

    /** Adds the episode without counting it in episodeCount. */
    public void addEpisode(Episode episode) { addEpisode(episode, false); }

    public void addEpisodes(List<Episode> more) {
        if (more != null) {
            // A null list is ignored; new entries go after the existing ones, so the first episode
            // stays the one treated as latest.
            mutableEpisodes().addAll(more);
        }
    }

    private List<Episode> mutableEpisodes() {
        // Any list that is not an ArrayList, such as an unmodifiable, fixed-size or other list
        // type, is copied into a new ArrayList, and null becomes an empty one, so the caller can
        // always add.
        if (!(episodes instanceof ArrayList)) {
            episodes = episodes == null ? new ArrayList<Episode>() : new ArrayList<Episode>(episodes);
        }
        return episodes;
    }

    /**
     * Uses the field directly; the initializer and copy keep it as an ArrayList.
     */
    public void addUnlistedEpisode(Episode episode) { unlistedEpisodes.add(episode); }

    private Episode getLatestEpisode() {
        // Index 0 is treated as the latest episode, so episode lists are expected newest first; a
        // null or empty list gives null.
        return episodes == null || episodes.isEmpty() ? null : episodes.get(0);
    }

    /** Play state of the latest episode, else the feed's heard state. */
    public int getPlayState() {
        Episode latest = getLatestEpisode();
        // With no episode loaded, the feed's heard value stands in for the play state.
        return latest == null ? heard : latest.getPlayState();
    }

    public boolean isQueued() { Episode e = getLatestEpisode(); return e != null && e.isQueued(); }
    public boolean isDownloading() { Episode e = getLatestEpisode(); return e != null && e.isDownloading(); }
    public boolean isDownloaded() { Episode e = getLatestEpisode(); return e != null && e.isDownloaded(); }
    /**
     * 0 when no episode is loaded.
     */
    public int getDownloadState() { Episode e = getLatestEpisode(); return e == null ? 0 : e.getDownloadStatus(); }

    public boolean hasDownloads() {
        if (episodes != null) {
            // Unlike isDownloaded, any loaded episode counts, not only the first; null entries are
            // skipped.
            for (Episode e : episodes) {
                if (e != null && e.isDownloaded()) {
                    return true;
                }
            }
        }
        return false;
    }
    public boolean isAvailableOffline() { return hasDownloads(); }

    //
    // Seasons
    //

    public List<FeedFilter> getSeasons() { return seasons; }
    public List<FeedFilter> getFilters() { return seasons; }
    /**
     * Appends in call order; nothing here sorts seasons by number.
     */
    public void addSeason(FeedFilter season) { seasons.add(season); }

    // Read back from the local store (StitcherDatabase)
    public void setNumRecent(int numRecent) { this.numRecent = numRecent; }
    public void setDisplayAdTypes(String displayAdTypes) { this.displayAdTypes = displayAdTypes; }
    public void setTotalDuration(int totalDuration) { this.totalDuration = totalDuration; }

    /**
     * Keeps one episode per id, in the place of its first copy and with the data of its last, so
     * stored and newly loaded episodes can be merged by adding both.
     */
    public void removeDuplicateEpisodes() {
        Map<Long, Episode> byId = new LinkedHashMap<Long, Episode>();
        for (Episode episode : mutableEpisodes()) {
            // A put on an existing key replaces the value but keeps the key's first insertion
            // position.
            byId.put(episode.getId(), episode);
        }
        // For example, [A (id 1), B (id 2), A' (id 1)] becomes [A', B]; the result is a new
        // ArrayList, so a list passed in earlier through setEpisodes is no longer referenced.
        episodes = new ArrayList<Episode>(byId.values());
    }
}
