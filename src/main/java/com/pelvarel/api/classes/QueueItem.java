/*
 * Adds the episode fields to the usage row; ping starts at 1, the others at 0.
 */
package com.pelvarel.api.classes;

/**
 * A queued episode preload: one preload_feeds row (the post_usage columns plus the episode).
 */
public class QueueItem extends PostUsage {

    public long episodeId;
    public int size;
    public int ping = 1;
}
