/*
 * Each method turns one play request into a local broadcast for PlaybackService's command
 * receiver. Every action used here is in that receiver's list of play actions, so a request starts
 * the service when it is not running. Nothing is returned and nothing waits for playback. The
 * outcome arrives later in the service's own broadcasts, such as NOW_PLAYING_INFO_CHANGED.
 */
package com.pelvarel.services;

import android.content.Intent;

import com.pelvarel.api.classes.Playlist;
import com.pelvarel.app.StitcherApp;

/**
 * Starts playback from code. Each call sends the same local command that the screens send, so it
 * may be called from any thread; PlaybackService acts on it on the main thread, starting itself
 * first when it is not running.
 */
public class PlaybackControl {
    private static void send(Intent intent) {
        StitcherApp.sendLocalBroadcast(intent);
    }

    /** The stored playlist, from its first episode. */
    public static void play() {
        send(new Intent("START_PLAYBACK"));
    }

    /** The front page, from the episode at this position. */
    public static void play(int position) {
        // position is an index into the stored front page items; loadFpEpisodes turns it into a
        // playlist index.
        send(new Intent("PLAY_FRONT_PAGE_ITEMS").putExtra("position", position));
    }

    /** The listen-later list, from this episode. */
    public static void playEpisode(long episodeId) {
        send(new Intent("PLAY_EPISODE").putExtra("episodeId", episodeId));
    }

    /** A station's shows in list order, from the show feedId (0 for the first). */
    public static void playStation(long stationId, long listId, long feedId) {
        send(new Intent("PLAY_STATION").putExtra("stationId", stationId).putExtra("listId", listId).putExtra("feedId", feedId));
    }

    /**
     * Same as playStation with feedId 0, so the first show's episodes lead.
     */
    public static void playStationList(long stationId, long listId) {
        playStation(stationId, listId, 0L);
    }

    /** A show's latest episodes, newest first, or all of them from episodeId when one is given; with allowWelcomeAdCart, after the welcome ad cart. */
    public static void playFeed(long feedId, long episodeId, boolean allowWelcomeAdCart) {
        send(new Intent("PLAY_FEED").putExtra("feedId", feedId).putExtra("episodeId", episodeId).putExtra("allowWelcomeAdCart", allowWelcomeAdCart));
    }

    /**
     * The shows recommended for feedId (with it when parentFeedIncluded), or the shows of playList
     * when one is given; wizardRecoPlaylist puts the show itself second.
     */
    public static void playRecoList(long feedId, boolean parentFeedIncluded, Playlist playList, boolean wizardRecoPlaylist) {
        // The playlist rides as a Serializable extra and is read back with getSerializableExtra.
        // Null leaves the service to use the recommendations for feedId.
        send(new Intent("PLAY_RECO_PLAYLIST").putExtra("parentFeedId", feedId).putExtra("parentFeedIncluded", parentFeedIncluded)
                .putExtra("playList", playList).putExtra("wizardRecoPlaylist", wizardRecoPlaylist));
    }
}
