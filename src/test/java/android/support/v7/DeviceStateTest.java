/*
 * Checks that DeviceStatusMonitor notices lost connectivity: with no active network, a scheduled
 * update run on the main looper flips the monitor to offline and sends exactly one local
 * NETWORK_DISCONNECTED broadcast.
 */
package android.support.v7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pelvarel.app.FreshApp;
import com.pelvarel.app.StitcherApp;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceStateTest
{
    @Test
    public void reportsOfflineWhenConnectivityIsLost() throws Exception
    {
        // Starts from reset app state, so the monitor's first reading is online as asserted below.
        FreshApp.resetAll();
        final List<String> heard = new ArrayList<String>();
        // Registered before the change so the single broadcast is caught; it records actions in
        // the order heard.
        LocalBroadcastManager.getInstance(StitcherApp.getAppContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, new IntentFilter("NETWORK_DISCONNECTED"));
        DeviceStatusMonitor state = DeviceStatusMonitor.getInstance();
        assertFalse(state.isOffline());

        ConnectivityManager connectivity = (ConnectivityManager) StitcherApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow ConnectivityManager reports no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        state.scheduleNetworkUpdate();
        // The update is posted to the main looper, so its clock is advanced three seconds to run
        // it before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertTrue(state.isOffline());
        assertFalse(state.isNetworkConnected());
        assertEquals(Arrays.asList("NETWORK_DISCONNECTED"), heard);
    }
}
