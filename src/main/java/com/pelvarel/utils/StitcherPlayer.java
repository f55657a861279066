package com.pelvarel.utils;

/**
 * Extras that PlaybackService puts on its now-playing broadcasts (NOW_PLAYING_INFO_CHANGED and
 * PLAYBACK_PROGRESS) for the ad targeting in AdManager.
 */
public class StitcherPlayer {
    /** The playing episode's show (Feed). */
    public static final String KEY_PLAYER_FEED = "com.pelvarel.app.extra.PLAYER_FEED";
    /** The station whose list is playing (long). */
    public static final String KEY_STATION_ID = "com.pelvarel.app.extra.PLAYER_STATION_ID";
    /** The category of what is playing (long); the player does not know one, so it is left out. */
    public static final String KEY_CATEGORY_ID = "com.pelvarel.app.extra.PLAYER_CATEGORY_ID";
    /** When the playing list was started, in ms since the epoch (long). */
    public static final String KEY_SESSION_ID = "com.pelvarel.app.extra.PLAYER_SESSION_ID";
    /** The playing episode's id (long). */
    public static final String KEY_EPISODE_ID = "com.pelvarel.app.extra.PLAYER_EPISODE_ID";
    /** Whether the list is a recommendation list (boolean). */
    public static final String KEY_RECOMMENDED = "com.pelvarel.app.extra.PLAYER_RECOMMENDED";
}
