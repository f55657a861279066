/*
 * Stand-in for the Cast framework (outside code that no registry serves): a session with the
 * stand-in device; while connected it hands out the device's media client.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession extends Session {
    private final RemoteMediaClient remoteMediaClient;

    CastSession(String sessionId, RemoteMediaClient remoteMediaClient) {
        super(sessionId);
        this.remoteMediaClient = remoteMediaClient;
    }

    /** The device's media client, or null once the session has ended. */
    public RemoteMediaClient getRemoteMediaClient() {
        return connected ? remoteMediaClient : null;
    }
}
