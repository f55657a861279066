/*
 * Holds only string keys and int codes, with no logic. Sender and listeners must agree on these
 * exact values, because intents match extras by name and events by number.
 */
package com.pelvarel.automotive;

/**
 * Extras and event codes of the playback events that the car front page listens to. The player
 * puts them on its NOW_PLAYING_INFO_CHANGED broadcasts; a FRONT_PAGE_LOADED broadcast of the
 * loader counts as eventEpisodeLoaded.
 */
public final class Constants {
    /** long: the sender's running number of the event, for the log. */
    public static final String extraMessageNumber = "messageNumber";
    /** int: one of the event codes below. */
    public static final String extraEvent = "event";
    /** long: the episode that the event is about. */
    public static final String extraEpisodeId = "episodeId";
    /** int: the playlist position that the event is about. */
    public static final String extraPosition = "playlistIndex";

    /**
     * No event code below is -1, so an invalid event id never matches a real event.
     */
    public static final int invalidEventId = -1;
    public static final int invalidPosition = -1;
    public static final long invalidEpisodeId = -1L;

    /** The items to show were loaded (the front page). */
    public static final int eventEpisodeLoaded = 1;
    /** The audio of the episode at extraPosition was loaded. */
    public static final int legacyEventEpisodeLoaded = 2;
    /** The episode extraEpisodeId started playing. */
    public static final int legacyEventPlaybackStarted = 3;
    /** Playback stopped. */
    public static final int legacyEventPlaybackStopped = 4;

    /**
     * The private constructor prevents instances; the class is only a holder of constants.
     */
    private Constants() {
    }
}
