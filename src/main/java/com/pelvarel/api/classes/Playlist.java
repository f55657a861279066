/*
 * Carries a list of items to play and how it was made: title, source, sort order and shuffle. The
 * constructor stores only feed ids, so items start as Long values. Later code swaps each index for
 * a resolved object through the typed setItem overloads, so callers of getItem must check which
 * type they get. The metadata fields are final; only the items list changes after construction.
 */
package com.pelvarel.api.classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A list to play, passed between screens and services in an intent. Items go in as ids (Long)
 * so the list stays serializable; StitcherDatabase.resolveReferences swaps them for the objects.
 */
public class Playlist implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum PlayListSource {
        RECOMMENDATIONS
    }

    public enum PlayListSortOrder {
        DEFAULT
    }

    /** What the items are. */
    public enum PlayListType {
        ITEM_EPISODE, LIVE_STATION, ITEM_STATION, ITEM_STATION_GROUP
    }

    private final String title;
    private final PlayListSource source;
    private final PlayListSortOrder sortOrder;
    private final boolean shuffle;
    private final Long sourceId;
    private final long selectedId;
    private final PlayListType type;
    private final List<Object> items = new ArrayList<Object>();

    /**
     * A list of feeds (played as their latest episodes), starting at the selected feed.
     * sourceId is the feed the list was made for.
     */
    public Playlist(String title, PlayListSource source, PlayListSortOrder sortOrder, boolean shuffle, Long sourceId,
            Feed selected, List<Feed> feeds) {
        this.title = title;
        this.source = source;
        this.sortOrder = sortOrder;
        this.shuffle = shuffle;
        this.sourceId = sourceId;
        // A null selection is stored as 0, the same value getSourceId gives for a missing source.
        this.selectedId = selected == null ? 0L : selected.getId();
        // This constructor always sets LIVE_STATION; it takes no type argument.
        this.type = PlayListType.LIVE_STATION;
        // A null list gives an empty playlist, but a null element inside it throws
        // NullPointerException at feed.getId().
        if (feeds != null) {
            for (Feed feed : feeds) {
                // Order follows the feeds list, so index i holds the id of feeds.get(i).
                items.add(Long.valueOf(feed.getId()));
            }
        }
    }

    public PlayListType getType() { return type; }

    public long getSourceId() { return sourceId == null ? 0L : sourceId.longValue(); }

    /** The feed the list was made for, or fallback when there is none. */
    public long getParentFeedId(long fallback) { return sourceId == null ? fallback : sourceId.longValue(); }

    public int size() { return items.size(); }

    /** A Long id until resolved, then the object (or null when it did not resolve). */
    public Object getItem(int index) { return items.get(index); }

    /**
     * The overloads limit what can replace an id to these four types; an index outside 0 to
     * size()-1 throws IndexOutOfBoundsException.
     */
    public void setItem(int index, Episode episode) { items.set(index, episode); }
    public void setItem(int index, Feed feed) { items.set(index, feed); }
    public void setItem(int index, Station station) { items.set(index, station); }
    public void setItem(int index, StationGroup group) { items.set(index, group); }

    /**
     * Removes by position and shifts later items down one, so indexes taken before the call no
     * longer match.
     */
    public void removeItem(int index) { items.remove(index); }
}
