/*
 * Holds an optional metadata map and optional issue tags, and merges both into a new map on each
 * toMap call, with the tags under "hs-tags".
 */
package com.helpshift.support;

import java.util.HashMap;
import java.util.Map;

public class Metadata {

    private Map<String, Object> metadata;
    private String[] issueTags;

    public Metadata(final Map<String, Object> metadata) {
        this(metadata, null);
    }

    public Metadata(final Map<String, Object> metadata, final String[] issueTags) {
        if (metadata != null) {
            this.metadata = metadata;
        }

        // An empty tag array counts as no tags, so toMap then adds no "hs-tags" key.
        if(issueTags != null &&  issueTags.length > 0){
            this.issueTags = issueTags;
        }
    }

    public Map<String, Object> toMap() {
        Map<String, Object> returnMap = new HashMap<String, Object>();

        if (metadata != null) {
            returnMap.putAll(metadata);
        }

        if(issueTags != null){
            // Put after the metadata entries, so this replaces any "hs-tags" value from the
            // metadata map.
            returnMap.put("hs-tags",issueTags);
        }

        return returnMap;
    }
}
