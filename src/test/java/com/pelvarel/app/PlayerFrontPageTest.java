package com.pelvarel.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.services.PlaybackState;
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
 * A front-page row's play, on the server's front page, into the launcher's player bar and from it the player.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerFrontPageTest {
    private LauncherRun run;
    private ActivityController<PlayerActivity> player;
    private ServiceController<PlaybackService> service;

    @After
    public void stop() {
        if (player != null) {
            player.pause().stop().destroy();
        }
        service.destroy();
        run.stop();
    }

    @Test
    public void aFrontPageRowPlaysAndTheBarOpensThePlayerOnIt() throws Exception {
        run = new LauncherRun();
        LaunchContainer launcher = run.open(new Intent(Intent.ACTION_MAIN));
        run.settle();
        final Episode episode = LauncherRun.rows(launcher).get(1);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(episode.getUrl()), new ShadowMediaPlayer.MediaInfo(600000, 0));
        // the player runs here, so that it ends with the test
        service = Robolectric.buildService(PlaybackService.class).create();

        // the row's button, then Play in its menu
        ListView list = (ListView) launcher.findViewById(R.id.vwEpisodes);
        int row = list.getHeaderViewsCount() + 1;
        list.getAdapter().getView(row, null, list).findViewById(R.id.episode_action_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.front_page_play));
        run.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return PlaybackService.getState() == PlaybackState.PLAYING;
            }
        });
        assertEquals(episode.getId(), PlaybackService.getCurrentEpisodeId());

        // the launcher's bar: the episode's length, and its button opens the player
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.player_container).getVisibility());
        assertEquals(600, ((ProgressBar) launcher.findViewById(R.id.player_container).findViewById(R.id.progressBar)).getMax());
        launcher.findViewById(R.id.ib_detailed_player).performClick();
        player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        String title = TextFormatter.format(episode.getTitle()).toString();
        assertEquals(title, ((TextView) player.get().findViewById(R.id.title_text)).getText().toString());
        assertEquals(title, ((TextView) player.get().findViewById(R.id.detail_title)).getText().toString());
    }
}
