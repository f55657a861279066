/*
 * Tests that a StitcherBroadcastReceiver created with a receiver name gets only the local
 * broadcasts that belong to that name, and that an aborted delayed broadcast is never delivered.
 * listen subclasses the receiver so that every action it hears is appended to heard, in the order
 * it arrives.
 */
package com.pelvarel.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelvarel.app.FreshApp;
import com.pelvarel.app.StitcherApp;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StitcherBroadcastReceiverTest
{
    private final List<String> heard = new ArrayList<String>();

    private StitcherBroadcastReceiver listen(String name)
    {
        StitcherBroadcastReceiver receiver = new StitcherBroadcastReceiver(name) {
            @Override
            protected void onStitcherReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        };
        // Registration uses the actions tied to the name, and each test unregisters before it
        // asserts, so nothing can be added to heard afterwards.
        receiver.registerLocalReceiver();
        return receiver;
    }

    @Before
    public void setUp() throws Exception
    {
        FreshApp.reset();
    }

    @Test
    public void aLocalBroadcastReachesTheReceiverRegisteredByName()
    {
        StitcherBroadcastReceiver receiver = listen("StationGroupsLoadedReceiver");
        StitcherApp.sendLocalBroadcast(new Intent("STATION_GROUPS_LOADED"));
        StitcherApp.sendLocalBroadcast(new Intent("STATION_LOADED"));
        // Local broadcasts are handed over on the main looper, and idle() delivers both of them
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        receiver.unregisterLocalReceiver();

        // STATION_LOADED was sent too, but only STATION_GROUPS_LOADED is heard, because the other
        // action is not among the actions of this name.
        assertEquals(Arrays.asList("STATION_GROUPS_LOADED"), heard);
    }

    @Test
    public void aDelayedBroadcastThatIsAbortedNeverArrives()
    {
        StitcherBroadcastReceiver receiver = listen("AdReceiver");
        Intent aborted = StitcherApp.sendBroadcastDelayed(new Intent("REQUEST_ADVERTISEMENT"), 1000L);
        StitcherApp.sendBroadcastDelayed(new Intent("REQUEST_ADVERTISEMENT").putExtra("kept", true), 1000L);
        // Aborting the first delayed intent returns null, and the 2-second idle passes the 1000 ms
        // delay, so only the kept copy arrives and heard holds one entry.
        assertNull(StitcherApp.abortBroadcast(aborted));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        receiver.unregisterLocalReceiver();

        assertEquals(Arrays.asList("REQUEST_ADVERTISEMENT"), heard);
    }
}
