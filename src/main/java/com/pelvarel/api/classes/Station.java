/*
 * Holds one station and its feeds, filled through setters after either constructor. Alias getters
 * return the same fields under several names, so setting one field changes every alias that reads
 * it. Group ids come either as comma-separated text, parsed into a long array, or directly as an
 * array. Each setter replaces its field outright, and the list and array getters return the stored
 * objects, not copies.
 */
package com.pelvarel.api.classes;

import java.util.ArrayList;
import java.util.List;

/**
 * A station: a list of feeds. stationId is the kind of station (2 for a plain API station, 1 for a
 * favorites list, 13 for listen later...); id is the list id within it. Several names read the
 * same value, because callers use each of them.
 */
public class Station {

    /**
     * Together with id, this forms the key that StationGroup.updateStation matches on.
     */
    private long stationId;
    private long id;
    private String name;
    private String description;
    private String smallThumbnailUrl;
    private String keywords;
    private String synonyms;
    private String banner;
    private boolean explicit;
    private boolean sponsored;
    private boolean episodeList;
    private boolean offline;
    /**
     * Starts as an empty array, not null, so callers can loop over it without a check;
     * setGroupIds(long[]) can still store null.
     */
    private long[] groupIds = new long[0];
    private List<Feed> feeds = new ArrayList<Feed>();

    /**
     * Leaves both ids at 0, so isValid is false until setId is called.
     */
    public Station() {
    }

    public Station(long stationId, long id) {
        this.stationId = stationId;
        this.id = id;
    }

    public long getStationId() { return stationId; }
    /**
     * Despite its name, this sets stationId, the value getStationId returns.
     */
    public void setItemType(long stationId) { this.stationId = stationId; }

    public long getId() { return id; }
    public long getListId() { return id; }
    public long getStationLid() { return id; }
    public long getSlid() { return id; }
    public long getLocalId() { return id; }
    public void setId(long id) { this.id = id; }

    /** A station without a list id is not a real one. */
    public boolean isValid() { return id != 0; }

    public String getName() { return name; }
    public String getTitle() { return name; }
    public void setName(String name) { this.name = name; }

    public String getDescription() { return description; }
    public String getSubtitle() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getThumbnail() { return smallThumbnailUrl; }
    public String getThumbnailUrl() { return smallThumbnailUrl; }
    public String getImageUrl() { return smallThumbnailUrl; }
    public void setSmallThumbnailUrl(String smallThumbnailUrl) { this.smallThumbnailUrl = smallThumbnailUrl; }

    public String getKeywords() { return keywords; }
    public void setKeywords(String keywords) { this.keywords = keywords; }

    public String getSynonyms() { return synonyms; }
    public void setSynonyms(String synonyms) { this.synonyms = synonyms; }

    public String getBanner() { return banner; }
    public void setBanner(String banner) { this.banner = banner; }

    public boolean isExplicit() { return explicit; }
    public void setExplicit(boolean explicit) { this.explicit = explicit; }

    public boolean isSponsored() { return sponsored; }
    public void setSponsored(boolean sponsored) { this.sponsored = sponsored; }

    /** An episode list holds one feed per episode. */
    public boolean isEpisodeList() { return episodeList; }
    public boolean isEpisodeStation() { return episodeList; }
    public void setEpisodeList(boolean episodeList) { this.episodeList = episodeList; }

    /** Kept for offline listening. */
    public boolean isAvailableOffline() { return offline; }
    public void setOffline(boolean offline) { this.offline = offline; }

    public long[] getGroupIds() { return groupIds; }

    /**
     * Takes the comma-separated group ids of the "group" attribute, e.g. "3,7". Blank or
     * non-numeric parts are skipped; null gives no groups.
     */
    public void setGroupIds(String text) {
        List<Long> ids = new ArrayList<Long>();
        if (text != null) {
            // For example "3, x,,7" splits into "3", " x", "" and "7"; after trimming, 3 and 7
            // parse, and the rest throw and are skipped. Numbers outside the long range also throw
            // and are skipped.
            for (String part : text.split(",")) {
                try {
                    ids.add(Long.parseLong(part.trim()));
                } catch (NumberFormatException e) {
                    // skipped
                }
            }
        }
        // Each call builds a fresh array in input order, duplicates kept, and it replaces the old
        // one; empty or all-invalid text gives an empty array.
        groupIds = new long[ids.size()];
        for (int i = 0; i < groupIds.length; i++) {
            groupIds[i] = ids.get(i);
        }
    }

    /**
     * Returns the live list, so changes made through it change the station.
     */
    public List<Feed> getFeeds() { return feeds; }

    // Filled from the local store (StitcherDatabase)
    public void setFeeds(List<Feed> feeds) { this.feeds = feeds; }
    /**
     * Stores the array reference as given. A literal null argument to setGroupIds does not
     * compile, because both overloads take a reference type.
     */
    public void setGroupIds(long[] groupIds) { this.groupIds = groupIds; }
}
