/*
 * Builds analytics events for the offline-list features and sends them. Each public method starts
 * from the shared StationID/ListID map, adds its own flags as "true" or "false" strings, and hands
 * the event name and map to logEvent. logEvent can echo the event to the debug log, then calls
 * FlurryAgent. It catches any Exception from the SDK and only logs it, so a failed send does not
 * reach the caller.
 */
package com.pelvarel.utils;

import com.flurry.android.FlurryAgent;
import com.pelvarel.api.classes.ApiConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * Analytics events, sent through the analytics SDK with their parameters as strings.
 */
public final class AnalyticsLogger {
    private static final String TAG = AnalyticsLogger.class.getSimpleName();

    private AnalyticsLogger() {
    }

    /**
     * A favourites list was added; canDownload says whether it could be saved for offline now.
     */
    public static void logStationAdded(long stationId, long listId, boolean canDownload) {
        Map<String, String> params = stationParams(stationId, listId);
        params.put("CanDownload", String.valueOf(canDownload));
        logEvent("StationAdded", params);
    }

    /**
     * The "save for offline" switch of a list was turned on or off.
     */
    public static void trackOfflineToggle(long stationId, long listId, boolean enabled) {
        Map<String, String> params = stationParams(stationId, listId);
        params.put("Enabled", String.valueOf(enabled));
        logEvent("OfflineToggle", params);
    }

    /**
     * Saving a list for offline: confirmed is true when the user kept it on in the choice dialog,
     * false when the download waits for a connection that allows it.
     */
    public static void trackOfflineDownload(long stationId, long listId, boolean enabled, boolean confirmed) {
        Map<String, String> params = stationParams(stationId, listId);
        params.put("Enabled", String.valueOf(enabled));
        params.put("Confirmed", String.valueOf(confirmed));
        logEvent("OfflineDownload", params);
    }

    /**
     * Returns a new mutable HashMap on each call, so every event can add its own keys; e.g. (5,
     * 12) gives StationID "5" and ListID "12".
     */
    private static Map<String, String> stationParams(long stationId, long listId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("StationID", String.valueOf(stationId));
        params.put("ListID", String.valueOf(listId));
        return params;
    }

    private static void logEvent(String event, Map<String, String> params) {
        // When the debugAnalytics flag is on, the event name and the map's toString go to the
        // debug log before the send is tried.
        if (ApiConstants.debugAnalytics)
            StitcherLogger.d(TAG, event + " " + params);
        try {
            FlurryAgent.logEvent(event, params);
        } catch (Exception e) {
            StitcherLogger.e(TAG, e);
        }
    }
}
