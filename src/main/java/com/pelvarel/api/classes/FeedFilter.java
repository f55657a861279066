/*
 * Immutable value for one season of a feed: all five fields are final and set only by the
 * constructor, and each getter returns a field directly, with getOrder and getName as aliases of
 * the season number and title.
 */
package com.pelvarel.api.classes;

/**
 * A season of a feed; episodes are filtered by it. The season number orders the seasons.
 */
public class FeedFilter {

    private final long id;
    private final int seasonNumber;
    private final String title;
    private final String description;
    private final String published;

    public FeedFilter(long id, int seasonNumber, String title, String description, String published) {
        this.id = id;
        this.seasonNumber = seasonNumber;
        this.title = title;
        this.description = description;
        this.published = published;
    }

    public long getId() { return id; }
    public int getSeasonNumber() { return seasonNumber; }
    /**
     * Same value as getSeasonNumber, so seasons ordered by this are ordered by season number.
     */
    public int getOrder() { return seasonNumber; }
    public String getTitle() { return title; }
    public String getName() { return title; }
    public String getDescription() { return description; }
    /** The time span text, e.g. "2016 - 2017". */
    public String getPublished() { return published; }
}
