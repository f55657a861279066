/*
 * A two-valued switch between the local player and the cast session.
 */
package com.pelvarel.cast;

/**
 * Where the playing episode plays: on this device, or on the cast device of the current session.
 */
public enum PlaybackLocation {
    LOCAL,
    REMOTE
}
