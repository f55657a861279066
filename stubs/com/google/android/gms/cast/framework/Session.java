/*
 * Stand-in for the Cast framework (outside code that no registry serves): a connection to the
 * stand-in device, connected from its start until its end.
 */
package com.google.android.gms.cast.framework;

public abstract class Session {
    final String sessionId;
    boolean connected;

    Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + sessionId + (connected ? ", connected]" : "]");
    }
}
