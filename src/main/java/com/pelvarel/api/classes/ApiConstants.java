/*
 * Holds the app's static settings: debug switches, network timeouts, list refresh intervals,
 * sentinel ids, notification id hashes and fixed identifiers. Nearly every duration is built with
 * TimeUnit.MILLISECONDS.convert, so it is in milliseconds; maxAgeSeconds is the one value kept in
 * seconds. Every debug flag, including the upper-case aliases, is derived from debugEnabled, so
 * changing that one expression turns all of them on or off together.
 */
package com.pelvarel.api.classes;

import android.text.TextUtils;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Constants shared throughout the API
 */
public final class ApiConstants {

    //
    // Debug Constants
    //

    public static final boolean debugEnabled    = !TextUtils.isEmpty("");

    /**
     * Each topic flag copies debugEnabled. Because debugEnabled comes from a method call, none of
     * these flags is a compile-time constant, so guards such as if (debugLogging) stay in the code
     * and are checked at run time.
     */
    public static final boolean debugLogging    = debugEnabled;
    public static final boolean debugNetwork    = debugEnabled;
    public static final boolean debugPlayback   = debugEnabled;
    public static final boolean debugDownload   = debugEnabled;
    public static final boolean debugCache      = debugEnabled;
    public static final boolean debugAds        = debugEnabled;
    public static final boolean debugAnalytics  = debugEnabled;
    public static final boolean debugSync       = debugEnabled;
    public static final boolean debugUi         = debugEnabled;

    // Names used by LoaderService and the data layer
    public static final boolean DEBUG           = debugLogging;
    /**
     * These aliases point at the topic flags rather than at debugEnabled, so DEBUG_LISTS follows
     * debugCache and LOG_INTENTS follows debugLogging.
     */
    public static final boolean DEBUG_SYNC      = debugSync;
    public static final boolean DEBUG_LISTS     = debugCache;
    public static final boolean LOG_INTENTS     = debugLogging;

    //
    // Network Constants
    //

    /**
     * Connection timeout (15 seconds)
     */
    public static final long connectTimeoutMs           = TimeUnit.MILLISECONDS.convert(15, TimeUnit.SECONDS);

    /**
     * Read timeout (15 seconds)
     */
    public static final long readTimeoutMs              = TimeUnit.MILLISECONDS.convert(15, TimeUnit.SECONDS);

    /**
     * Write timeout (15 seconds)
     */
    public static final long writeTimeoutMs             = TimeUnit.MILLISECONDS.convert(15, TimeUnit.SECONDS);

    /**
     * Request timeout (15 seconds)
     */
    public static final long requestTimeoutMs           = TimeUnit.MILLISECONDS.convert(15, TimeUnit.SECONDS);

    //
    // Refresh intervals (milliseconds; a stored list older than its interval is reloaded)
    //

    public static final long CLEANUP_INTERVAL                   = TimeUnit.MILLISECONDS.convert(24, TimeUnit.HOURS);

    /**
     * 4 hours gives 4 × 3,600,000 = 14,400,000 ms.
     */
    public static final long REFRESH_INTERVAL                   = TimeUnit.MILLISECONDS.convert(4, TimeUnit.HOURS);

    /**
     * 30 minutes gives 1,800,000 ms, the same value used by the station, favorites and
     * listen-later intervals below.
     */
    public static final long FRONT_PAGE_REFRESH_INTERVAL        = TimeUnit.MILLISECONDS.convert(30, TimeUnit.MINUTES);

    /**
     * 12 hours gives 43,200,000 ms, so premium pages are reloaded far less often than the front
     * page.
     */
    public static final long PREMIUM_PAGE_REFRESH_INTERVAL      = TimeUnit.MILLISECONDS.convert(12, TimeUnit.HOURS);

    /**
     * Same 30-minute value as the front page.
     */
    public static final long STATION_REFRESH_INTERVAL           = TimeUnit.MILLISECONDS.convert(30, TimeUnit.MINUTES);

    /**
     * Same 30-minute value as the front page.
     */
    public static final long FAVORITES_REFRESH_INTERVAL         = TimeUnit.MILLISECONDS.convert(30, TimeUnit.MINUTES);

    /**
     * Same 30-minute value as the front page.
     */
    public static final long LISTEN_LATER_REFRESH_INTERVAL      = TimeUnit.MILLISECONDS.convert(30, TimeUnit.MINUTES);

    // Minimum time between two roadblock ads
    public static final long ROADBLOCK_INTERVAL                 = TimeUnit.MILLISECONDS.convert(30, TimeUnit.MINUTES);

    //
    // Defaults for ids absent from an intent
    //

    public static final long UNKNOWN_STATION_ID                 = -1L;

    /**
     * All four unknown-id defaults share -1, so a caller must compare against the constant for the
     * id it is reading.
     */
    public static final long UNKNOWN_CATEGORY_ID                = -1L;

    /**
     * -1 is the marker for a start time absent from the intent.
     */
    public static final long UNKNOWN_START_TIME                 = -1L;

    /**
     * -1 is the marker for an episode id absent from the intent.
     */
    public static final long UNKNOWN_EPISODE_ID                 = -1L;

    //
    // Misc
    //

    /**
     * Maximum session age
     */
    public static final long sessionMaxAgeMs           = TimeUnit.MILLISECONDS.convert(12, TimeUnit.HOURS);

    /**
     * At 4 hours (14,400,000 ms) this is shorter than sessionMaxAgeMs at 12 hours.
     */
    public static final long sessionRefreshMs          = TimeUnit.MILLISECONDS.convert(4, TimeUnit.HOURS);

    /**
     * 30 minutes, 1,800,000 ms.
     */
    public static final long pollIntervalMs             = TimeUnit.MILLISECONDS.convert(30, TimeUnit.MINUTES);

    /**
     * 30 minutes, 1,800,000 ms, equal to pollIntervalMs.
     */
    public static final long retryDelayMs               = TimeUnit.MILLISECONDS.convert(30, TimeUnit.MINUTES);

    /**
     * 5 minutes gives 300,000 ms.
     */
    public static final long shortDelayMs               = TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);

    /**
     * Also 5 minutes, 300,000 ms, equal to shortDelayMs.
     */
    public static final long shortRetryMs               = TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);

    // Sync frequency
    public static final long syncIntervalMs             = TimeUnit.MILLISECONDS.convert(30, TimeUnit.MINUTES);

    // Report frequency
    public static final long reportIntervalMs           = TimeUnit.MILLISECONDS.convert(30, TimeUnit.MINUTES);

    // Daily job
    public static final long dailyIntervalMs            = TimeUnit.MILLISECONDS.convert(24, TimeUnit.HOURS);

    /**
     * 30 minutes, 1,800,000 ms.
     */
    public static final long playbackSaveMs             = TimeUnit.MILLISECONDS.convert(30, TimeUnit.MINUTES);

    // Expressed in seconds, not milliseconds
    public static final long maxAgeSeconds             = TimeUnit.SECONDS.convert(10, TimeUnit.HOURS);

    /**
     * 10 minutes gives 600,000 ms.
     */
    public static final long idleTimeoutMs             = TimeUnit.MILLISECONDS.convert(10, TimeUnit.MINUTES);

    /**
     * Facebook permissions requested at login
     */
    public static final String[] requiredPermissions   = { "email", "publish_actions" };

    /**
     * Hash to identify the application.
     */
    public static final int appNameHash                         = "STITCHER".hashCode();

    /**
     * Hash to identify the playback foreground notification ID.
     */
    public static final int playbackForegroundHash              = "STITCHER_PLAYBACK_FOREGROUND".hashCode();

    /**
     * Hash to identify the player notification ID.
     */
    public static final int playerHash                          = "STITCHER_PLAYER".hashCode();

    /**
     * Hash to identify the Download notification ID.
     */
    public static final int downloadHash                        = "STITCHER_DOWNLOAD".hashCode();

    /**
     * Unlike the other durations, these two entries are written directly and not passed through
     * TimeUnit.
     */
    public static final long[] retryBackoffMs                   = new long[] { 10, 250 };

    /**
     * Names of id parameters
     */
    public static final String[] idParamNames                   = new String[] {"aid", "lid", "fid", "eid", "sid"};

    /**
     * Parsed once when the class is initialised. A malformed string here would throw and make the
     * whole class fail to load.
     */
    public static final UUID clientUuid                         = UUID.fromString("B3093027-F77A-4C37-860A-6502360DDA76");
}
