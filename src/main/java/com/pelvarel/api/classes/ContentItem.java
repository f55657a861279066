package com.pelvarel.api.classes;

/**
 * An item of a content list (see StationGroupFragment.getItem).
 */
public interface ContentItem {
}
