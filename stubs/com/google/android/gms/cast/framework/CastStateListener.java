/*
 * Stand-in for the Cast framework (outside code that no registry serves): told when the cast state
 * of the stand-in device changes.
 */
package com.google.android.gms.cast.framework;

public interface CastStateListener {
    void onCastStateChanged(int newState);
}
