package com.pelvarel.app;

/**
 * Broadcast types of the background work; the player's buffering update is the one the screens read.
 */
public class AsyncTaskChain {
    /** Sent by PlaybackService with extra "percent" as the stream buffers. */
    public static final String TYPE_BUFFERING_UPDATE = "BUFFER_UPDATE";
}
