package com.google.android.gms.internal;

import android.view.View;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.uicontroller.UIController;

public class zzyd extends UIController {
    private final View mView;
    private final int zzauh;

    public zzyd(View view, int i) {
        this.mView = view;
        this.zzauh = i;
    }

    private void zztV() {
        RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
        // Shown (0 is View.VISIBLE) only while a client has a media session; otherwise the
        // constructor's visibility applies.
        if (remoteMediaClient == null || !remoteMediaClient.hasMediaSession()) {
            this.mView.setVisibility(this.zzauh);
        } else {
            this.mView.setVisibility(0);
        }
    }

    @Override
    public void onMediaStatusUpdated() {
        zztV();
    }

    @Override
    public void onSessionConnected(CastSession castSession) {
        super.onSessionConnected(castSession);
        zztV();
    }

    @Override
    public void onSessionEnded() {
        // Set directly, not via zztV, so the view hides whatever the client still reports.
        this.mView.setVisibility(this.zzauh);
        super.onSessionEnded();
    }
}
