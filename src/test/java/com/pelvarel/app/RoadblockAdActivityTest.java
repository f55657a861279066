/*
 * Shows RoadblockAdActivity against a local ApiServer. It checks that the screen displays the
 * server's ad and returns that ad's feed and episode ids, and that a second screen opened right
 * after closes at once. Each test starts with fresh app state, cleared StitcherDatabase and
 * AdManager singletons, and the API host pointed at the server. tearDown clears the host and stops
 * the server. The ad is fetched through LoaderService, which the test runs by hand from the intent
 * the screen started.
 */
package com.pelvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.ApiXmlParser;
import android.support.v7.UserSessionPrefs;
import android.view.View;
import android.widget.TextView;

import com.pelvarel.api.classes.ApiConstants;
import com.pelvarel.services.LoaderService;
import com.pelvarel.utils.AdConfig;
import com.pelvarel.utils.AdManager;
import com.pelvarel.utils.StitcherDatabase;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class RoadblockAdActivityTest {
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        FreshApp.resetAll();
        // Both classes keep their singleton in a static instance field; nulling it drops whatever
        // a previous test left there.
        for (Class<?> type : new Class<?>[] { StitcherDatabase.class, AdManager.class }) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // Port 0 lets the server take any free port, which port() reads back for the API host.
        server = ApiServer.start(0);
        ApiXmlParser.setApiHost("http://127.0.0.1:" + server.port());
    }

    @After
    public void tearDown() {
        ApiXmlParser.setApiHost(null);
        server.stop();
    }

    @Test
    public void theRoadblockShowsTheServersAdAndReturnsIt() throws Exception {
        // a listener past the first hours, with a roadblock due
        UserSessionPrefs.getInstance().addListeningSeconds((int) ApiConstants.maxAgeSeconds);
        // AdManager is credited exactly its default cart interval of listening.
        AdManager.getInstance().addListeningSeconds(AdConfig.DEFAULT_AD_CART_INTERVAL);
        Activity screen = Robolectric.buildActivity(RoadblockAdActivity.class).setup().get();

        // the screen asked the loader for the server's ad
        Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("LOAD_ROADBLOCK_INTENT_ACTION", load.getAction());
        // Robolectric only records started services, so the loader is built from that intent and
        // given one start command.
        Robolectric.buildService(LoaderService.class, load).create().startCommand(0, 1);
        // The ad comes over a socket from the server, outside the looper's clock, so the loop
        // idles the main looper and sleeps in real time, for at most 20 seconds, until the ad view
        // is visible.
        long end = System.currentTimeMillis() + 20000;
        while (screen.findViewById(R.id.roadblock_ad).getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("A word from our sponsor", ((TextView) screen.findViewById(R.id.roadblock_sponsor)).getText().toString());
        assertEquals("Sponsor message", ((TextView) screen.findViewById(R.id.roadblock_title)).getText().toString());

        screen.findViewById(R.id.roadblock_close).performClick();
        assertTrue(screen.isFinishing());
        // Closing returns RESULT_OK with the ad's feed id 900 and episode id 90001 from the
        // server's answer.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(900L, shadowOf(screen).getResultIntent().getLongExtra("feedId", 0L));
        assertEquals(90001L, shadowOf(screen).getResultIntent().getLongExtra("episodeId", 0L));

        // the next one waits its interval
        Activity again = Robolectric.buildActivity(RoadblockAdActivity.class).setup().get();
        // With no listening added since the first screen, the second one finishes at once with
        // RESULT_CANCELED.
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }
}
