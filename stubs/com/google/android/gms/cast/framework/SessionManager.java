/*
 * Stand-in for the Cast framework (outside code that no registry serves): starts and ends the one
 * session with the stand-in device and tells the listeners, on the caller's thread. A session is
 * started by the cast button (CastButtonFactory) or by a test's own call to startSession().
 */
package com.google.android.gms.cast.framework;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManager {
    private final CastContext castContext;
    private final List<SessionManagerListener<CastSession>> listeners = new CopyOnWriteArrayList<SessionManagerListener<CastSession>>();
    private CastSession currentSession;
    private int sessionCount;

    SessionManager(CastContext castContext) {
        this.castContext = castContext;
    }

    /** Only CastSession exists here; listeners for any other session type never hear anything. */
    @SuppressWarnings("unchecked")
    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        if (sessionClass == CastSession.class && !listeners.contains(listener))
            listeners.add((SessionManagerListener<CastSession>) listener);
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    /** Connects to the device; does nothing while a session is on. */
    public void startSession() {
        if (currentSession != null)
            return;
        CastSession session = new CastSession("session-" + (++sessionCount), castContext.getDevice());
        castContext.setCastState(CastState.CONNECTING);
        for (SessionManagerListener<CastSession> listener : listeners)
            listener.onSessionStarting(session);
        session.connected = true;
        currentSession = session;
        castContext.setCastState(CastState.CONNECTED);
        for (SessionManagerListener<CastSession> listener : listeners)
            listener.onSessionStarted(session, session.sessionId);
    }

    /**
     * Disconnects; with stopCasting the device then stops what it plays (after the listeners have
     * heard of the end, as a device does once its sender has left).
     */
    public void endCurrentSession(boolean stopCasting) {
        CastSession session = currentSession;
        if (session == null)
            return;
        for (SessionManagerListener<CastSession> listener : listeners)
            listener.onSessionEnding(session);
        session.connected = false;
        currentSession = null;
        castContext.setCastState(CastState.NOT_CONNECTED);
        for (SessionManagerListener<CastSession> listener : listeners)
            listener.onSessionEnded(session, 0);
        if (stopCasting)
            castContext.getDevice().stop();
    }
}
