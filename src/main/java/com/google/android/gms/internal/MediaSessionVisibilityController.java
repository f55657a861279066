/*
 * Ties a view's visibility to the cast media session. The view is shown while the remote media
 * client has a media session, and otherwise takes the visibility given to the constructor. The
 * UIController callbacks for status updates, connection and session end each drive that choice.
 */
package com.google.android.gms.internal;

import android.view.View;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.uicontroller.UIController;

public class MediaSessionVisibilityController extends UIController {
    private final View mView;
    /**
     * A View visibility value supplied by the caller, used whenever there is no client or no media
     * session.
     */
    private final int visibilityWithoutSession;

    public MediaSessionVisibilityController(View view, int i) {
        this.mView = view;
        this.visibilityWithoutSession = i;
    }

    private void updateVisibility() {
        RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
        // Shown (0 is View.VISIBLE) only while a client has a media session; otherwise the
        // constructor's visibility applies.
        if (remoteMediaClient == null || !remoteMediaClient.hasMediaSession()) {
            this.mView.setVisibility(this.visibilityWithoutSession);
        } else {
            this.mView.setVisibility(0);
        }
    }

    @Override
    public void onMediaStatusUpdated() {
        // Rechecked on every status update, because a media session can start or stop while the
        // cast session stays connected.
        updateVisibility();
    }

    @Override
    public void onSessionConnected(CastSession castSession) {
        // The base call comes first so that getRemoteMediaClient inside updateVisibility can
        // return the client of the session that just connected.
        super.onSessionConnected(castSession);
        updateVisibility();
    }

    @Override
    public void onSessionEnded() {
        // Set directly, not via updateVisibility, so the view hides whatever the client still reports.
        this.mView.setVisibility(this.visibilityWithoutSession);
        super.onSessionEnded();
    }
}
