/*
 * Pairs a fixed id and phrase with a feed list that starts empty. getFeeds returns the live list,
 * and setFeeds stores the given reference without copying.
 */
package com.pelvarel.api.classes;

import java.util.ArrayList;
import java.util.List;

/**
 * A stored search phrase and the feeds it found.
 */
public class SearchQuery {

    private final long id;
    private final String phrase;
    private List<Feed> feeds = new ArrayList<Feed>();

    public SearchQuery(long id, String phrase) {
        this.id = id;
        this.phrase = phrase;
    }

    public long getId() { return id; }
    public String getPhrase() { return phrase; }

    public List<Feed> getFeeds() { return feeds; }
    public void setFeeds(List<Feed> feeds) { this.feeds = feeds; }
}
