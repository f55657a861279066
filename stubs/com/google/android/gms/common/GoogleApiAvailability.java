/*
 * Stand-in for the Play-services availability class (outside code that no registry serves): only the
 * version code of the services library, which the app writes in its cast logs.
 */
package com.google.android.gms.common;

/**
 * The version code is fixed at 1 here, unlike the services library, where it is that library's own
 * build version.
 */
public class GoogleApiAvailability {
    /** The version of this stand-in. */
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 1;
}
