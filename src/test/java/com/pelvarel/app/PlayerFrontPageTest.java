/*
 * Plays an episode from the launcher's front page as a user would, through a row's action button
 * and the Play item of its popup menu. It then opens the player from the launcher's bar and checks
 * the player and its show page. LauncherRun owns the launcher and the polling helpers. Each test
 * first calls playRow, which sets the run, service and player fields that stop tears down. Loads
 * arrive asynchronously, so waits go through run.runUntil with a condition instead of a fixed
 * delay.
 */
package com.pelvarel.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.UserSessionPrefs;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.services.PlaybackState;
import com.pelvarel.utils.ListMode;
import com.pelvarel.utils.StitcherDatabase;
import com.pelvarel.utils.TextFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.Callable;

/**
 * A front-page row's play, on the server's front page, into the launcher's player bar and from it the player,
 * whose show page lists each season's episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerFrontPageTest {
    /**
     * Assigned in playRow, which every test calls first.
     */
    private LauncherRun run;
    private ActivityController<PlayerActivity> player;
    private ServiceController<PlaybackService> service;

    @After
    public void stop() {
        // Still null when a test stops before openPlayer has built a player.
        if (player != null) {
            player.pause().stop().destroy();
        }
        service.destroy();
        run.stop();
    }

    /**
     * Signs in on the launcher's sign-in screen, plays the front page's row at this position (its button, then
     * Play in its menu) and opens the player from the launcher's bar.
     */
    private LaunchContainer playRow(int position) throws Exception {
        run = new LauncherRun();
        // User id 0 is set before the launcher opens, and the launcher then takes the sign-in path
        // that submitAccount fills in.
        UserSessionPrefs.getInstance().setUserId(0);
        LaunchContainer launcher = run.open(new Intent(Intent.ACTION_MAIN));
        run.settle();
        run.submitAccount(launcher, R.id.account_sign_in, "listener@example.com", "listen123");
        // The row's episode as the front page loaded it, read before playing so its URL can be
        // registered and its id checked afterwards.
        final Episode episode = LauncherRun.rows(launcher).get(position);
        // A 10-minute length and no preparation delay for that URL, so playback can start as soon
        // as it is asked for.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(episode.getUrl()), new ShadowMediaPlayer.MediaInfo(600000, 0));
        // the player runs here, so that it ends with the test
        service = Robolectric.buildService(PlaybackService.class).create();

        ListView list = (ListView) launcher.findViewById(R.id.vwEpisodes);
        // getView counts header views, so the view for a list position is offset by the header
        // count.
        int row = list.getHeaderViewsCount() + position;
        list.getAdapter().getView(row, null, list).findViewById(R.id.episode_action_button).performClick();
        // The newest popup is the row's menu; its click listener is called with the Play item as a
        // tap on that item would call it.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.front_page_play));
        // The test polls the service state until playback starts, instead of waiting a fixed time.
        run.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return PlaybackService.getState() == PlaybackState.PLAYING;
            }
        });
        // Confirms the service plays the chosen row's episode and not another position's.
        assertEquals(episode.getId(), PlaybackService.getCurrentEpisodeId());
        openPlayer(launcher);
        return launcher;
    }

    private ShowInfoFragment openPlayer(LaunchContainer launcher) {
        // the launcher's bar: the episode's length, and its button opens the player
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.player_container).getVisibility());
        // The bar's progress maximum is 600, the 600000 ms length in seconds.
        assertEquals(600, ((ProgressBar) launcher.findViewById(R.id.player_container).findViewById(R.id.progressBar)).getMax());
        launcher.findViewById(R.id.ib_detailed_player).performClick();
        // The button only records a start intent, so the player is built from that intent.
        player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the show page held in show_info_container, which the season test works on.
        return (ShowInfoFragment) player.get().getSupportFragmentManager().findFragmentById(R.id.show_info_container);
    }

    @Test
    public void aFrontPageRowPlaysAndTheBarOpensThePlayerOnIt() throws Exception {
        playRow(1);
        final Episode episode = PlaybackService.getCurrentEpisode();
        // The expected title is passed through TextFormatter, and both player texts must equal
        // that formatted form.
        String title = TextFormatter.format(episode.getTitle()).toString();
        assertEquals(title, ((TextView) player.get().findViewById(R.id.title_text)).getText().toString());
        assertEquals(title, ((TextView) player.get().findViewById(R.id.detail_title)).getText().toString());
    }

    @Test
    public void aShowReachedFromTheFrontPageOffersItsSeasonsAndKeepsSeasonAndOrder() throws Exception {
        // "Airports", the newest episode of a show with two seasons: its show page is the player's
        LaunchContainer launcher = playRow(4);
        // The player's show page opens on the season header showing Season 1.
        ShowInfoFragment page = (ShowInfoFragment) player.get().getSupportFragmentManager().findFragmentById(R.id.show_info_container);
        assertEquals("Season 1", ((TextView) ShowInfoFragmentTest.header(page).findViewById(2131821360)).getText().toString());
        // each season's episodes, which the front page did not store, load
        seasonRows(page, "[Grandma's phone, First night]");
        // After the switch to Season 2 and a click on the header's view 2131821359, the rows read
        // oldest first: Neighbours before Airports.
        ShowInfoFragmentTest.clickSeason(page, "Season 2");
        ShowInfoFragmentTest.header(page).findViewById(2131821359).performClick();
        seasonRows(page, "[Neighbours, Airports]");

        // the player closed and opened again: a new page, on the same season and order
        player.pause().stop().destroy();
        // A new player and page after the old one was destroyed; season and order come back from
        // stored state, the order read here from the database under 0 and 3.
        page = openPlayer(launcher);
        assertEquals("Season 2", ((TextView) ShowInfoFragmentTest.header(page).findViewById(2131821360)).getText().toString());
        assertEquals(ListMode.OLDEST, StitcherDatabase.getInstance().getSortOrder(0L, 3L));
        seasonRows(page, "[Neighbours, Airports]");
    }

    private void seasonRows(final ShowInfoFragment page, final String rows) throws Exception {
        // Polls until the page's rows, as a list string, equal the expected text; a season's
        // episodes arrive from a load, so early checks may see other rows.
        run.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return rows.equals(ShowInfoFragmentTest.rows(page).toString());
            }
        });
    }
}
