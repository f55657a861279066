/*
 * Picks a status icon for a row from its flags and loads it through the application context's
 * resources. Each method checks conditions in a fixed priority, so the first state that matches
 * wins. The two row variants decide dim or bright once, at the top.
 */
package com.pelvarel.utils;

import android.graphics.drawable.Drawable;

import com.pelvarel.app.StitcherApp;

/**
 * The small status icons drawn beside an episode row's date (listen later) and the status icons of
 * the show page's rows, whose play-state icons come bright (playable) or dim (not playable now).
 */
public final class DrawableFactory {

    private DrawableFactory() {
    }

    /**
     * The first that applies: playing now, being downloaded (download status 2), waiting to
     * download (1), downloaded, out of reach (disconnected and not downloaded), new (state 0).
     * Anything else has no icon.
     */
    public static Drawable getStatusDrawable(int state, int playedStatus, boolean active, boolean disconnected, int type, boolean downloaded, int downloadStatus) {
        int id;
        if (active) {
            id = android.R.drawable.ic_media_play;
        } else if (downloadStatus == 2) {
            id = android.R.drawable.stat_sys_download;
        } else if (downloadStatus == 1) {
            id = android.R.drawable.presence_away;
        } else if (downloaded) {
            // Checked after both download statuses, so a row with status 1 or 2 shows the progress
            // icon even when downloaded is true.
            id = android.R.drawable.stat_sys_download_done;
        } else if (disconnected) {
            id = android.R.drawable.presence_invisible;
        } else if (state == 0) {
            id = android.R.drawable.presence_online;
        } else {
            // Returns null rather than an empty drawable, so callers must handle a row with no
            // icon.
            return null;
        }
        return StitcherApp.getAppContext().getResources().getDrawable(id);
    }

    /**
     * Episode rows (ShowInfoFragment's episodes): playing, then queued or downloading, then the play
     * state (a new episode is unheard, any other one heard); dim when the row is disabled and the
     * episode not downloaded.
     */
    public static Drawable getStatusDrawable(boolean isNew, boolean queued, boolean playing, boolean disabled, boolean live, boolean downloaded, boolean downloading) {
        // Dimming needs both conditions: disabled and not downloaded. For example, disabled=true
        // with downloaded=true still picks the bright variants.
        boolean dim = disabled && !downloaded;
        if (playing) {
            // A live item gets its own playing icon, whatever dim says.
            return get(live ? 2130838333 : dim ? 2130838326 : 2130838325);
        }
        if (queued || downloading) {
            return get(2130838076);
        }
        // Live items share the icons of new ones; an item that is neither new nor live takes the
        // heard pair.
        return get(isNew || live ? (dim ? 2130838332 : 2130838331) : (dim ? 2130838328 : 2130838327));
    }

    /** Show rows (related shows): mediaType 1 is a live stream; playState 1 partly heard, 2 heard. */
    public static Drawable createStatusIcon(int mediaType, int playState, boolean playing, boolean disabled, boolean premium, boolean availableOffline, int downloadState) {
        boolean dim = disabled && !availableOffline;
        if (playing) {
            return get(mediaType == 1 ? 2130838333 : dim ? 2130838326 : 2130838325);
        }
        // Any non-zero downloadState shows the same icon as queued or downloading in the method
        // above.
        if (downloadState != 0) {
            return get(2130838076);
        }
        // A live stream is forced to case 0. For example, mediaType 1 with playState 2 still takes
        // the default, unheard pair.
        switch (mediaType == 1 ? 0 : playState) {
            case 1:
                return get(dim ? 2130838330 : 2130838329);
            case 2:
                return get(dim ? 2130838328 : 2130838327);
            default:
                return get(dim ? 2130838332 : 2130838331);
        }
    }

    private static Drawable get(int id) {
        return StitcherApp.getAppContext().getResources().getDrawable(id);
    }
}
