package com.pelvarel.utils;

import android.graphics.drawable.Drawable;

import com.pelvarel.app.StitcherApp;

/**
 * The small status icons drawn beside an episode row's date.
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
            id = android.R.drawable.stat_sys_download_done;
        } else if (disconnected) {
            id = android.R.drawable.presence_invisible;
        } else if (state == 0) {
            id = android.R.drawable.presence_online;
        } else {
            return null;
        }
        return StitcherApp.getAppContext().getResources().getDrawable(id);
    }
}
