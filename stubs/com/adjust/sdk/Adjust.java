/*
 * Stand-in for the attribution SDK, which no registry serves: only the members that the app calls.
 * It keeps the offline flag and the tracked events in memory and sends nothing.
 */
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.List;

public final class Adjust
{
    /**
     * This flag is never read here; the real SDK holds back sending while offline.
     */
    private static boolean offline = false;
    private static final List<AdjustEvent> events = new ArrayList<AdjustEvent>();

    private Adjust()
    {
    }

    public static synchronized void setOfflineMode(boolean enabled)
    {
        offline = enabled;
    }

    public static synchronized void trackEvent(AdjustEvent event)
    {
        events.add(event);
    }
}
