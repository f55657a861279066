/*
 * Immutable serializable pick: an id, an image URL and a title, set once in the constructor, so a
 * serialized card carries its items.
 */
package com.pelvarel.api.classes;

/**
 * One pick on a wizard card.
 */
public class WizardCardItem implements java.io.Serializable {

    private final long id;
    private final String imageUrl;
    private final String title;

    public WizardCardItem(long id, String imageUrl, String title) {
        this.id = id;
        this.imageUrl = imageUrl;
        this.title = title;
    }

    public long getId() { return id; }
    public String getImageUrl() { return imageUrl; }
    public String getTitle() { return title; }
}
