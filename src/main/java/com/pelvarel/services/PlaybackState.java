/*
 * Lists the four states PlaybackService can be in, from nothing loaded to a loaded episode not
 * playing.
 */
package com.pelvarel.services;

/**
 * What PlaybackService is doing: IDLE with nothing loaded, LOADING while an episode prepares (or a
 * live stream tunes in), PLAYING, and STOPPED when an episode is loaded but not playing (paused,
 * finished or failed).
 */
public enum PlaybackState {
    IDLE, LOADING, PLAYING, STOPPED
}
