/*
 * Stand-in for the Cast framework (outside code that no registry serves). There is one device on the
 * network, a media player that is always available (so the state starts at NOT_CONNECTED); its
 * player is a RemoteMediaClient, handed out by the session while one is connected.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CastContext {
    /** The name the cast button shows for the device. */
    public static final String DEVICE_NAME = "Living room speaker";

    private static CastContext sharedInstance;

    private final RemoteMediaClient device = new RemoteMediaClient();
    private final SessionManager sessionManager = new SessionManager(this);
    private final List<CastStateListener> castStateListeners = new CopyOnWriteArrayList<CastStateListener>();
    private int castState = CastState.NOT_CONNECTED;

    private CastContext() {
    }

    /**
     * Any thread may call this here, and the context is ignored, while the Cast framework requires
     * the main thread and reads its options provider from the app's manifest.
     */
    public static synchronized CastContext getSharedInstance(Context context) {
        if (sharedInstance == null)
            sharedInstance = new CastContext();
        return sharedInstance;
    }

    public int getCastState() {
        return castState;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void addCastStateListener(CastStateListener listener) {
        if (!castStateListeners.contains(listener))
            castStateListeners.add(listener);
    }

    RemoteMediaClient getDevice() {
        return device;
    }

    void setCastState(int newState) {
        if (newState == castState)
            return;
        castState = newState;
        for (CastStateListener listener : castStateListeners)
            listener.onCastStateChanged(newState);
    }
}
