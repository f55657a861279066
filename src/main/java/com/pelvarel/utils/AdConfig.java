/*
 * Constants for ad pacing and the density name table, plus the mapping from a stored episode-list
 * sort to its sort button icon; nothing here keeps state.
 */
package com.pelvarel.utils;

import java.util.concurrent.TimeUnit;

/**
 * Ad pacing defaults and the screen density names.
 */
public final class AdConfig {

    /**
     * Density names, lowest first; entry 2 ("hdpi") is the default when none is stored.
     */
    public static final String[] densities = { "ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi" };

    /**
     * Listening seconds between two ad carts when the server sets no interval (30 minutes).
     */
    public static final int DEFAULT_AD_CART_INTERVAL = (int) TimeUnit.SECONDS.convert(30, TimeUnit.MINUTES);

    /**
     * No banner ads for this long after signing up (milliseconds, 24 hours).
     */
    public static final long SIGN_UP_GRACE_PERIOD = TimeUnit.MILLISECONDS.convert(24, TimeUnit.HOURS);

    /**
     * Private and empty, so the class is never instantiated and every member is used statically.
     */
    private AdConfig() {
    }

    /**
     * The icon of the episode list's sort button for the stored sort: oldest first, a season, or
     * newest first (also for DEFAULT and any other sort).
     */
    public static int getFilterIcon(ListMode mode) {
        // equals is called on the constant, so a null mode falls through to the newest-first icon
        // instead of throwing.
        if (ListMode.OLDEST.equals(mode))
            return com.pelvarel.app.R.drawable.ic_sort_oldest;
        if (ListMode.SEASON.equals(mode))
            return com.pelvarel.app.R.drawable.ic_sort_season;
        return com.pelvarel.app.R.drawable.ic_sort_newest;
    }
}
