/*
 * Adds list state to a Station: check and edit flags, whether it can be deleted, an unheard count,
 * a playlist id, thumbnail URLs and feed ids. Items order by name without regard to case, a null
 * name sorting as an empty string, and the static comparator only delegates to compareTo so either
 * form can be used for sorting.
 */
package com.pelvarel.api.classes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A favorites list (a station the user keeps), shown with a check box and up to six thumbnails.
 */
public class CheckableItem extends Station implements Comparable<CheckableItem> {

    /** By name, ignoring case. */
    public static final Comparator<CheckableItem> COMPARATOR = new Comparator<CheckableItem>() {
        public int compare(CheckableItem a, CheckableItem b) {
            return a.compareTo(b);
        }
    };

    private boolean checked;
    private boolean editable;
    /** A list is deletable unless the server says no_delete. */
    private boolean deletable = true;
    private int unheardCount;
    private long playlistId;
    private List<String> thumbnails = new ArrayList<String>();
    private List<Long> feedIds = new ArrayList<Long>();

    public CheckableItem(long stationId, long listId) {
        super(stationId, listId);
    }

    public CheckableItem(long stationId, long listId, String name) {
        super(stationId, listId);
        setName(name);
    }

    /**
     * Null names count as empty, so a nameless item sorts before every named one; for example,
     * null against "abc" compares "" with "abc" and gives a negative number.
     */
    public int compareTo(CheckableItem other) {
        String a = getName() == null ? "" : getName();
        String b = other.getName() == null ? "" : other.getName();
        return String.CASE_INSENSITIVE_ORDER.compare(a, b);
    }

    /** The list id: StationGridAdapter tells the main and live lists by it. */
    public long getTypeId() { return getListId(); }

    public boolean isChecked() { return checked; }
    public void setChecked(boolean checked) { this.checked = checked; }

    public boolean isEditable() { return editable; }
    public void setEditable(boolean editable) { this.editable = editable; }

    public boolean isDeletable() { return deletable; }
    public void setDeletable(boolean deletable) { this.deletable = deletable; }

    /** Lists the user made can be deleted; the built-in ones cannot. */
    public boolean isCustom() { return deletable; }

    public int getUnheardCount() { return unheardCount; }
    public void setUnheardCount(int unheardCount) { this.unheardCount = unheardCount; }

    public void setPlaylistId(long playlistId) { this.playlistId = playlistId; }

    /**
     * Both getters return the stored list itself, so changes made through them change this item's
     * thumbnails.
     */
    public List<String> getImageUrls() { return thumbnails; }
    public List<String> getDetails() { return thumbnails; }
    /**
     * A null argument is replaced by a new empty list, so setThumbnailUrl can always add to it.
     */
    public void setThumbnails(List<String> thumbnails) { this.thumbnails = thumbnails == null ? new ArrayList<String>() : thumbnails; }

    /** Each thumbnail element of a list adds one URL. */
    public void setThumbnailUrl(String url) {
        if (url != null) {
            thumbnails.add(url);
        }
    }

    public void addFeedId(long feedId) { feedIds.add(feedId); }
}
