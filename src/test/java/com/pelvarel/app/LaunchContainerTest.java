/*
 * Runs the launcher against the local ApiServer and checks the results: the front page's episode
 * order, the tab switch, pull to refresh, deep links, alerts and the listen-later link. @Before
 * gives each test a fresh LauncherRun, which resets the app and signs in user 1. @After destroys
 * the player, when there is one, before it stops the run. Launch tests read the started-service
 * queue with LauncherRun.started before anything runs it. Playback tests register media with
 * startPlayer and then wait in playing() until PlaybackService reports PLAYING.
 */
package com.pelvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.os.Looper;
import android.support.v7.IntentErrorDialog;
import android.support.v7.UserSessionPrefs;
import android.widget.TextView;
import android.widget.ListView;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.services.PlaybackState;
import com.pelvarel.utils.StitcherDatabase;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The launcher against the API server stand-in: the front page, its tabs and pull to refresh, a deep link
 * and an alert.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchContainerTest
{
    /**
     * Fresh for each test; it owns the server and every launcher opened through it.
     */
    private LauncherRun run;
    /**
     * Null unless the test called startPlayer, so stop() destroys it only in that case.
     */
    private ServiceController<PlaybackService> player;

    @Before
    public void start() throws Exception
    {
        run = new LauncherRun();
    }

    @After
    public void stop()
    {
        // The player is destroyed while the run's server is still listening; run.stop() shuts the
        // server down afterwards.
        if (player != null)
            player.destroy();
        run.stop();
    }

    /** The player, run here so that it ends with the test. */
    private void startPlayer()
    {
        // ShadowMediaPlayer needs a MediaInfo for each data source it may be given. Each of these
        // four episode ids gets a 600000 ms (ten minute) duration and a 0 ms preparation delay, on
        // URLs built from the run's server port.
        for (long id : new long[] { 1002, 3002, 3004, 5003 })
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:" + run.server.port() + "/audio/" + id + ".mp3"), new ShadowMediaPlayer.MediaInfo(600000, 0));
        // The service is only built and created here, so the test holds its controller and @After
        // can destroy it.
        player = Robolectric.buildService(PlaybackService.class).create();
    }

    private void playing() throws Exception
    {
        // Polls the static PlaybackService state. Between polls, runUntil also runs the services
        // the launch has queued.
        run.runUntil(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return PlaybackService.getState() == PlaybackState.PLAYING;
            }
        });
        // One more idle lets main-thread work posted with the state change run before the
        // assertions read it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Long> ids(LaunchContainer launcher)
    {
        List<Long> ids = new ArrayList<Long>();
        for (Episode episode : LauncherRun.rows(launcher))
            ids.add(episode.getId());
        return ids;
    }

    private LaunchContainer openFrontPage() throws Exception
    {
        // settle returns only when LoaderService is idle, no started service is waiting and the
        // main looper is idle, so the list is filled on return.
        LaunchContainer launcher = run.open(new Intent(Intent.ACTION_MAIN));
        run.settle();
        return launcher;
    }

    @Test
    public void theFrontPageListsTheServersEpisodesInOrder() throws Exception
    {
        // the newest episode of each show: the favourites' first, then newest first (the banned show left out)
        assertEquals(Arrays.asList(1003L, 7003L, 2002L, 5003L, 3004L, 4002L, 6002L), ids(openFrontPage()));
    }

    @Test
    public void switchingTabLoadsTheOtherList() throws Exception
    {
        LaunchContainer launcher = openFrontPage();

        // The right tab must also store the news-only flag in UserSessionPrefs, which the next
        // assertion reads back.
        launcher.findViewById(R.id.right_tab).performClick();
        run.settle();
        assertTrue(UserSessionPrefs.getInstance().isUfpNewsItemsOnly());
        assertEquals("the News shows only", Arrays.asList(1003L, 2002L), ids(launcher));

        launcher.findViewById(R.id.left_tab).performClick();
        run.settle();
        // Back on the left tab, the full list of seven rows returns, as in the front-page order
        // test.
        assertEquals(7, ids(launcher).size());
    }

    @Test
    public void pullToRefreshBringsTheServersNewEpisode() throws Exception
    {
        LaunchContainer launcher = openFrontPage();
        // Publishes episode 6003 of show 6 after the first load, so only a refresh can bring it
        // in.
        run.server.publish(6, 6003, "Ants", "2024-05-08 10:00:00");

        // SwipeRefreshLayout keeps its listener in the private field mListener. Reflection reads
        // it and calls onRefresh directly, in place of a pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(launcher.findViewById(R.id.swipeRefresh))).onRefresh();
        run.settle();

        // 6003 replaces 6002 as show 6's newest and moves from last place to fifth. The list stays
        // at seven rows.
        assertEquals(Arrays.asList(1003L, 7003L, 2002L, 5003L, 6003L, 3004L, 4002L), ids(launcher));
    }

    @Test
    public void aDeepLinkToAShowStartsThatShowsLoad() throws Exception
    {
        // No settle follows, so nothing drains the started-service queue and the LOAD_FEED intent
        // is still there to read.
        run.open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://podcasts.example/s?fid=3")));

        // started() consumes every queued intent before the first LOAD_FEED one. It returns null
        // when there is none, and the next line then throws.
        Intent load = LauncherRun.started("LOAD_FEED");
        assertEquals(3L, load.getLongExtra("feedId", 0L));
        assertTrue(load.getBooleanExtra("KEY_IS_AUTO_PLAY", false));
    }

    @Test
    public void anAlertStartsItsEpisodesLoad() throws Exception
    {
        run.open(new Intent("ALERT_LAUNCH").putExtra("type", "eid").putExtra("value", "3004").putExtra("fromAlert", true).putExtra("alertId", "7"));

        // started() consumes the queue in order. ACTION_NOTIFICATION must therefore be queued
        // before LOAD_EPISODE_FEED_AND_PLAY, or this lookup would skip past the play intent.
        assertEquals("7", LauncherRun.started("ACTION_NOTIFICATION").getStringExtra("alertId"));
        Intent load = LauncherRun.started("LOAD_EPISODE_FEED_AND_PLAY");
        assertEquals(3004L, load.getLongExtra("episodeId", 0L));
        assertTrue(load.getBooleanExtra("fromAlert", false));

        // an alert of type url plays what its link names, and reports its own id
        run.open(new Intent("ALERT_LAUNCH").putExtra("type", "url").putExtra("value", "https://podcasts.example/s?eid=3002").putExtra("fromAlert", true).putExtra("alertId", "8"));
        // The first alert's intents were consumed above, so these lookups see only the second
        // launch's.
        assertEquals("8", LauncherRun.started("ACTION_NOTIFICATION").getStringExtra("alertId"));
        assertEquals(3002L, LauncherRun.started("LOAD_EPISODE_FEED_AND_PLAY").getLongExtra("episodeId", 0L));
    }

    @Test
    public void aSignedOutUsersMigrationAlertOpensTheSignInWithTheLinksEmail() throws Exception
    {
        // LauncherRun signed in user 1; setting 0 before the open makes this launch run signed
        // out.
        UserSessionPrefs.getInstance().setUserId(0);
        // the migration's link: the app's own scheme with "howl"
        String scheme = StitcherDatabase.getInstance().getCarouselUri(0L).getScheme() + "howl";
        LaunchContainer launcher = run.open(new Intent("ALERT_LAUNCH").putExtra("type", "url").putExtra("value", scheme + "://welcome?result=0&email=ann@example.org"));
        // One second of looper time lets the account fragment be added and its email field filled
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(launcher.getSupportFragmentManager().findFragmentById(R.id.launch_content) instanceof AccountFragment);
        assertEquals("ann@example.org", ((TextView) launcher.findViewById(R.id.account_email)).getText().toString());
    }

    @Test
    public void aLinkToAnUnknownShowShowsTheServersError() throws Exception
    {
        run.open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://podcasts.example/s?fid=999")));
        // the error dialog shows one at a time: a screen an earlier test left open may be the one to show it
        run.runUntil(() -> {
            Dialog shown = ShadowDialog.getLatestDialog();
            TextView text = shown == null ? null : (TextView) shown.findViewById(2131820965);
            return text != null && "Show not found".equals(text.getText().toString());
        });
    }

    @Test
    public void anEpisodesShareLinkOpensTheAppAndPlaysThatEpisodeFromItsOffset() throws Exception
    {
        startPlayer();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.tunecast.example/s?eid=3002&refid=asa&offset=30"));
        // Checks first that the manifest routes this link to LaunchContainer, so a routing change
        // fails here rather than during playback.
        assertEquals(LaunchContainer.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        run.open(link);
        playing();

        // not the show's newest (3004): the linked one, started from its offset (s)
        assertEquals(3002L, PlaybackService.getCurrentEpisodeId());
        // The offset is read from the playing episode and compared as an int with the link's
        // offset parameter of 30.
        assertEquals(30, PlaybackService.getCurrentEpisode().getOffset());
    }

    @Test
    public void anUnknownEpisodesLinkShowsAnError() throws Exception
    {
        run.open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://podcasts.example/s?eid=99999")));

        // the launch error dialog: IntentErrorDialog.a() is the one showing (screens that earlier tests left started may show it first)
        run.runUntil(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return new IntentErrorDialog().a() != null && new IntentErrorDialog().a().getDialog().isShowing();
            }
        });
    }

    @Test
    public void theListenLaterLinkOpensTheListenLaterListAndPlaysIt() throws Exception
    {
        startPlayer();
        LaunchContainer launcher = run.open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://podcasts.example/listenlater")));
        playing();

        // The list is read from the fragment now in launch_content, not from the front page's
        // vwEpisodes.
        ListView list = (ListView) launcher.getSupportFragmentManager().findFragmentById(R.id.launch_content).getView().findViewById(android.R.id.list);
        // The expected title is a string resource looked up by its raw numeric id.
        assertEquals(launcher.getString(2131296739), launcher.getTitle().toString());
        // Header rows are subtracted, so only the two listen-later episodes are counted.
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount());
        // The first episode row sits at index getHeaderViewsCount(), and it must be the one
        // playing.
        assertEquals(((Episode) list.getAdapter().getItem(list.getHeaderViewsCount())).getId(), PlaybackService.getCurrentEpisodeId());
    }
}
