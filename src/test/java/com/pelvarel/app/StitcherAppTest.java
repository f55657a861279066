/*
 * Checks that registering and unregistering foreground listeners moves StitcherApp between
 * foreground and background, and which listeners hear each move.
 */
package com.pelvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StitcherAppTest
{
    static class Screen implements ForegroundListener
    {
        /**
         * Each callback appends one letter, so the string records the order of calls.
         */
        String heard = "";

        @Override
        public void onAppForeground() { heard += "F"; }

        @Override
        public void onAppBackground() { heard += "B"; }
    }

    @Test
    public void goingToTheBackgroundAndBackReachesTheForegroundListeners() throws Exception
    {
        // Reset first, so listeners left by earlier tests cannot change the count of registered
        // ones.
        FreshApp.reset();
        Screen first = new Screen(), second = new Screen();
        StitcherApp.registerForegroundListener(first);
        StitcherApp.registerForegroundListener(second);
        StitcherApp.unregisterForegroundListener(first);
        assertFalse(StitcherApp.isBackground());

        StitcherApp.unregisterForegroundListener(second);
        assertTrue(StitcherApp.isBackground());
        StitcherApp.registerForegroundListener(first);
        StitcherApp.unregisterForegroundListener(first);

        // Trace: first's register brings the app to the foreground (F). Second's register and
        // first's unregister change nothing. Second's unregister sends it to the background (B,
        // heard only by second). First then brings it back (F) and takes it away again (B).
        assertEquals("FFB", first.heard);
        assertEquals("B", second.heard);
    }
}
