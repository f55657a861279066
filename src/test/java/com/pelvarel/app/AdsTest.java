/*
 * Starts ads through the app's own paths and checks what follows: the roadblock screen once
 * listening passes the limit, and the ad cart played ahead of a show's episodes. PlaybackService
 * is created in this test so it can be destroyed at teardown, and every media source reports a
 * ten-minute duration, so playback reaches PLAYING without real audio. Screens opened with open()
 * are tracked and then paused, stopped and destroyed, player and run ending after them. Listening
 * time is set from ApiConstants.maxAgeSeconds, so the tests do not depend on its value. The
 * station test checks that loading a cart leaves the station's own show list as it was.
 */
package com.pelvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.UserSessionPrefs;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.pelvarel.api.classes.ApiConstants;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.api.classes.Station;
import com.pelvarel.services.LoaderService;
import com.pelvarel.services.LoaderServiceHelper;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.services.PlaybackState;
import com.pelvarel.utils.AdManager;
import com.pelvarel.utils.StitcherDatabase;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The roadblock and the ad cart, started by the app itself: after a playlist starts, and before a show's episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private LauncherRun run;
    /**
     * Created in setUp but not started; each test starts playback through the app instead.
     */
    private ServiceController<PlaybackService> player;
    /**
     * Every activity opened with open(), kept so teardown can take each one through pause, stop
     * and destroy.
     */
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() throws Exception {
        run = new LauncherRun();
        Field field = AdManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        // Robolectric's MediaInfo takes a duration of 600000 ms and a preparation delay of 0, so
        // every source prepares at once and never ends during a test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // the player runs here, so that it ends with the test
        player = Robolectric.buildService(PlaybackService.class).create();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens)
            screen.pause().stop().destroy();
        player.destroy();
        run.stop();
    }

    /**
     * Builds the activity through setup(), so it is created, started and resumed, and records its
     * controller for teardown.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen;
    }

    @Test
    public void aUserPastTheListeningLimitWhoStartsAPlaylistGetsTheRoadblock() throws Exception {
        ActivityController<LaunchContainer> launcher = open(LaunchContainer.class, new Intent(Intent.ACTION_MAIN));
        run.settle();
        // five seconds short of the limit, then a front-page row's Play, and ten seconds of it
        UserSessionPrefs.getInstance().addListeningSeconds((int) (ApiConstants.maxAgeSeconds - UserSessionPrefs.getInstance().getListeningSeconds()) - 5);
        ListView list = (ListView) launcher.get().findViewById(R.id.vwEpisodes);
        // Builds the first row after the list's headers straight from the adapter, because the
        // ListView is not laid out under Robolectric, then clicks its action button to open the
        // popup menu.
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.episode_action_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.front_page_play));
        run.runUntil(() -> PlaybackService.getState() == PlaybackState.PLAYING);
        // Ten seconds of playback carries the total five seconds past the limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        // away from the app and back: the roadblock opens and shows the server's ad
        launcher.pause().stop();
        // The pause, stop, start and resume round trip is what makes the launcher check the limit
        // and start the roadblock.
        launcher.start().resume();
        Intent roadblock = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(RoadblockAdActivity.class.getName(), roadblock.getComponent().getClassName());
        final Activity screen = open(RoadblockAdActivity.class, roadblock).get();
        // The ad view becomes visible only once the ad's load has finished, so the test waits on
        // that rather than a fixed time.
        run.runUntil(() -> screen.findViewById(R.id.roadblock_ad).getVisibility() == View.VISIBLE);
        assertEquals("A word from our sponsor", ((TextView) screen.findViewById(R.id.roadblock_sponsor)).getText().toString());
    }

    @Test
    public void playingAShowWithTheWelcomeFlagPlaysTheAdCartFirst() throws Exception {
        LoaderServiceHelper.loadFeed(1L, false, false);
        // The show's feed must be loaded and stored before the show page is opened, so the page
        // finds feed 1 in the database.
        ShowInfoFragmentTest.runUntilBroadcast(run, "FEED_LOADED");
        Bundle info = new Bundle();
        info.putLong("feedId", 1L);
        // ShowInfoFragmentTest.Host is given feedId 1 in its extras, and its content view is the
        // show page whose Play button is clicked below.
        View page = open(ShowInfoFragmentTest.Host.class, new Intent().putExtras(info)).get().findViewById(android.R.id.content);

        // the show page's Play, after ten hours of listening
        UserSessionPrefs.getInstance().addListeningSeconds((int) ApiConstants.maxAgeSeconds);
        page.findViewById(2131821391).performClick();
        run.runUntil(() -> PlaybackService.getState() == PlaybackState.PLAYING);
        // The first episode played is the cart's first ad, not the show's.
        assertEquals(90001L, PlaybackService.getCurrentEpisodeId());
        List<Long> ids = new ArrayList<Long>();
        // Reads the stored playlist in order, to check that the cart comes before the show's
        // episodes.
        for (Episode episode : StitcherDatabase.getInstance().getPlaylist())
            ids.add(episode.getId());
        // the cart's two ads, then the show from its newest episode
        assertEquals(Arrays.asList(90001L, 90101L, 1003L), ids.subList(0, 3));
        // the cart just played: past the limit (which the user's load set back), the roadblock screen asks for no ad until the cart interval of listening
        UserSessionPrefs.getInstance().setListeningSeconds(ApiConstants.maxAgeSeconds);
        // Even at the limit, a roadblock opened right after a cart finishes at once without
        // showing an ad.
        assertTrue(open(RoadblockAdActivity.class, new Intent()).get().isFinishing());
    }

    @Test
    public void afterAnAdCartLoadTheStationStillListsItsShows() throws Exception {
        // Browse > Culture > Science Now, from the drawer
        LaunchContainer launcher = run.open(new Intent(Intent.ACTION_MAIN));
        ((android.support.design.widget.NavigationView) launcher.findViewById(R.id.launch_navigation)).getMenu().performIdentifierAction(R.id.section_browse, 0);
        // Runs the drawer's fragment transaction now, so the groups grid exists before it is
        // looked up.
        launcher.getSupportFragmentManager().executePendingTransactions();
        final AdapterView<?> groups = (AdapterView<?>) launcher.findViewById(2131821008);
        run.runUntil(() -> groups.getAdapter() != null && groups.getAdapter().getCount() > 0);
        // Position 1 is the second group; the station then opened is expected to list Deep Field
        // and Lab Notes.
        groups.performItemClick(null, 1, groups.getAdapter().getItemId(1));
        StationFeedFragment shows = scienceNow(launcher);
        assertEquals("[Deep Field, Lab Notes]", names(shows).toString());

        // Loads an ad cart for the very list id of the station being viewed, which is the overlap
        // this test guards.
        StitcherApp.startServiceSafely(new Intent(launcher, LoaderService.class).setAction("LOAD_AD_CART").putExtra("stationId", shows.listId));
        ShowInfoFragmentTest.runUntilBroadcast(run, "AD_CART_LOADED");

        // back to the group's stations, and the station again
        launcher.onBackPressed();
        // Going back and opening the station again reads its shows anew, and they must be
        // unchanged by the cart load.
        assertEquals("[Deep Field, Lab Notes]", names(scienceNow(launcher)).toString());
    }

    /** Taps Science Now in the group's stations that are shown. */
    private StationFeedFragment scienceNow(LaunchContainer launcher) throws Exception {
        // Idles first so the pending fragment change runs before the content fragment is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        final AdapterView<?> stations = ((StationGroupFragment) launcher.getSupportFragmentManager().findFragmentById(R.id.launch_content)).getListView();
        // Waits for more than one item, because the tap below is on position 1.
        run.runUntil(() -> stations.getAdapter() != null && stations.getAdapter().getCount() > 1);
        stations.performItemClick(null, 1, stations.getAdapter().getItemId(1));
        shadowOf(Looper.getMainLooper()).idle();
        final StationFeedFragment shows = (StationFeedFragment) launcher.getSupportFragmentManager().findFragmentById(R.id.launch_content);
        // The station's shows load on their own, so the wait lasts until the adapter has items.
        run.runUntil(() -> shows.getListAdapter() != null && !shows.getListAdapter().isEmpty());
        return shows;
    }

    /**
     * Every adapter item is cast to Feed, so this suits only a station's list of shows.
     */
    private static List<String> names(StationFeedFragment shows) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < shows.getListAdapter().getCount(); i++)
            names.add(((Feed) shows.getListAdapter().getItem(i)).getName());
        return names;
    }
}
