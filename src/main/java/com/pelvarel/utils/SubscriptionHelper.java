/*
 * Holds two enums stored by ordinal, each with a lookup that turns a stored int back into a
 * constant.
 */
package com.pelvarel.utils;

/**
 * The subscription state that the server sends (by ordinal) and the source that started a sign-in.
 */
public final class SubscriptionHelper
{
    private SubscriptionHelper()
    {
    }

    /** Subscription state; stored and sent as its ordinal. AD_FREE is the paid state. */
    public enum FilterMode
    {
        NONE, DEFAULT, AD_FREE, OFF;

        public static FilterMode fromOrdinal(int ordinal)
        {
            // Out-of-range input falls back to NONE instead of throwing: 2 gives AD_FREE, while -1
            // or 4 give NONE.
            return (ordinal >= 0 && ordinal < values().length) ? values()[ordinal] : NONE;
        }
    }

    public enum AuthSource
    {
        NONE, DEEP_LINK;

        public static AuthSource fromOrdinal(int ordinal)
        {
            // Only 0 and 1 are valid here; anything else also gives NONE.
            return (ordinal >= 0 && ordinal < values().length) ? values()[ordinal] : NONE;
        }
    }
}
