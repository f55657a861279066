/*
 * Plain mutable record with public fields, all starting at Java defaults (0 or null).
 */
package com.pelvarel.api.classes;

/**
 * A queued usage report: one post_usage row, sent to url with data.
 */
public class PostUsage {

    public long id;
    public long timestamp;
    public int attempts;
    public String url;
    public String data;
}
