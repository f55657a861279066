/*
 * Stand-in for the Cast framework (outside code that no registry serves): the base of a view that
 * follows the cast session; it holds the session's media client while the session is connected.
 */
package com.google.android.gms.cast.framework.media.uicontroller;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class UIController {
    private RemoteMediaClient remoteMediaClient;

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }

    public void onMediaStatusUpdated() {
    }

    public void onSessionConnected(CastSession castSession) {
        remoteMediaClient = castSession.getRemoteMediaClient();
    }

    public void onSessionEnded() {
        remoteMediaClient = null;
    }
}
