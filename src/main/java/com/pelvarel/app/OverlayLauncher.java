/*
 * launch records each request code in a static set before it starts the overlay.
 * handleActivityResult later answers true for any code that launch has recorded.
 */
package com.pelvarel.app;

import android.app.Activity;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

/**
 * Starts the one-time tip overlays for a result, and claims their results (by the request codes they
 * were started with) before the other result handlers of StitcherActivity see them.
 */
public final class OverlayLauncher
{
    /**
     * Shared by all callers for the life of the process; codes are only ever added to it.
     */
    private static final Set<Integer> requestCodes = new HashSet<Integer>();

    private OverlayLauncher()
    {
    }

    public static void launch(Activity activity, Intent intent, int requestCode)
    {
        requestCodes.add(requestCode);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * @return whether the result was an overlay's
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        return requestCodes.contains(requestCode);
    }
}
