/*
 * Stand-in for the push-message receiver: push messaging is an outside service that this build has
 * no registration with, so there is nothing to unregister.
 */
package com.pelvarel.receivers;

/**
 * Static-only holder whose unregister call does nothing.
 */
public final class PushNotificationReceiver
{
    private PushNotificationReceiver()
    {
    }

    public static void unregisterPushNotifications()
    {
    }
}
