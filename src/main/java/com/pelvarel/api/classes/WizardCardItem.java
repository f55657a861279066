package com.pelvarel.api.classes;

/**
 * One pick on a wizard card.
 */
public class WizardCardItem {

    private final long id;
    private final String imageUrl;
    private final String title;

    public WizardCardItem(long id, String imageUrl, String title) {
        this.id = id;
        this.imageUrl = imageUrl;
        this.title = title;
    }
}
