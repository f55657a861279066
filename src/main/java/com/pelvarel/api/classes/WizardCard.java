/*
 * Holds one card's fixed title, subtitle and type, plus a list of items that starts empty.
 * setItems stores the list reference as given and getItems returns it live, so changes made
 * through either one show on the card.
 */
package com.pelvarel.api.classes;

import java.util.ArrayList;
import java.util.List;

/**
 * One card of the favorites wizard: a titled set of shows or genres to pick from.
 */
public class WizardCard implements java.io.Serializable {

    private final String title;
    private final String subtitle;
    private final String type;
    private List<WizardCardItem> items = new ArrayList<WizardCardItem>();

    public WizardCard(String title, String subtitle, String type) {
        this.title = title;
        this.subtitle = subtitle;
        this.type = type;
    }

    public void setItems(List<WizardCardItem> items) { this.items = items; }

    public String getTitle() { return title; }
    public String getSubtitle() { return subtitle; }
    /** "category" (genres to check) or "feed" (shows to follow). */
    public String getType() { return type; }
    public List<WizardCardItem> getItems() { return items; }
}
