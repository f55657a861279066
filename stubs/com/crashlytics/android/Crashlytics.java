/*
 * Stand-in for the crash reporter's SDK, which no registry serves: only the member that the app calls.
 * It reports nothing anywhere; a log line goes to the platform log.
 */
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics
{
    private Crashlytics()
    {
    }

    public static void log(int priority, String tag, String msg)
    {
        Log.println(priority, tag, msg);
    }
}
