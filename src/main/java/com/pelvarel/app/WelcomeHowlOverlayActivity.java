/*
 * Reuses MyStationsOverlayActivity, passing its own seen-flag key and welcome title and text
 * resources through the superclass constructor.
 */
package com.pelvarel.app;

/**
 * The one-time welcome for a user whose premium subscription moved over from the other app.
 */
public class WelcomeHowlOverlayActivity extends MyStationsOverlayActivity
{
    public WelcomeHowlOverlayActivity()
    {
        super("SEEN_OVERLAY_WELCOME_HOWL", R.string.overlay_welcome_howl_title, R.string.overlay_welcome_howl_text);
    }
}
