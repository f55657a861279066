/*
 * Drives PlayerActivity against a running PlaybackService in Robolectric. Before each test, three
 * episodes of one feed are stored, and Robolectric's media player is told that each lasts 600000
 * ms. Simulated time passes only through run, which advances the paused main looper's clock, so
 * every elapsed-time assertion is the sum of the run calls before it. playAndOpen starts playback
 * through PlaybackControl, lets it get under way, then builds the screen; assertions read texts,
 * icons and the service's static state. The service made in start is destroyed in stop, after any
 * player screen has been taken down.
 */
package com.pelvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.UserSessionPrefs;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.services.PlaybackControl;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.services.PlaybackState;
import com.pelvarel.utils.StitcherDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The player screens over the player service: three 10-minute episodes on the front page.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Created fresh in start and destroyed in stop, so each test's playback ends with the test.
     */
    private ServiceController<PlaybackService> service;
    /**
     * Null until playAndOpen runs; stop tears it down only when it is set.
     */
    private ActivityController<PlayerActivity> player;

    @Before
    public void start() throws Exception {
        FreshApp.resetAll();
        // Clears the database singleton's static instance field by reflection, so this test's
        // getInstance calls do not get an object left by a previous test.
        Field db = StitcherDatabase.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
        UserSessionPrefs.getInstance().setUserId(5);
        UserSessionPrefs.getInstance().setSeenWizard(true);
        Feed feed = new Feed();
        feed.setId(10);
        feed.setName("Show 10");
        for (long id = 1; id <= 3; id++) {
            String url = "http://127.0.0.1/audio/" + id + ".mp3";
            // Registers a 600000 ms (10-minute) length and a 100 ms preparation delay for each
            // episode's URL, so the media player can prepare it without any network.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 100));
            Episode episode = new Episode(id, "Episode " + id, "", url, null);
            episode.setPublished("2020-01-0" + id);
            episode.setType(Episode.EpisodeType.EPISODE);
            episode.setFeed(feed);
            feed.addEpisode(episode, true);
        }
        // Positions given to PlaybackControl.play index these stored episodes in order: play(1)
        // shows Episode 2 below.
        StitcherDatabase.getInstance().saveEpisodes(feed.getEpisodes(), true, false);
        service = Robolectric.buildService(PlaybackService.class).create();
    }

    @After
    public void stop() {
        if (player != null) {
            player.pause().stop().destroy();
        }
        service.destroy();
    }

    private static void run(long ms) {
        // idleFor moves the main looper's clock forward by ms and runs everything that falls due
        // in that span, including playback progress updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Plays the front page from position, as a row's play does, and opens the player. */
    private PlayerActivity playAndOpen(int position) {
        PlaybackControl.play(position);
        // One second is well past the 100 ms preparation, so playback is under way before the
        // screen opens; this second also counts toward every elapsed time asserted later.
        run(1000);
        player = Robolectric.buildActivity(PlayerActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("playlistIndex", -1)).setup();
        // Runs tasks posted while the activity went through setup, so its views show the current
        // episode.
        run(0);
        return player.get();
    }

    private String text(int id) {
        return ((TextView) player.get().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        // performClick returns true only when a click listener handled the click, so a missing
        // listener fails here rather than at a later assertion.
        assertTrue(player.get().findViewById(id).performClick());
        run(0);
    }

    private int playIcon() {
        // Reads the resource id the drawable was created from, taking the playButton inside
        // player_controls; the screen also has ib_play_pause, a second play control.
        return shadowOf(((ImageButton) player.get().findViewById(R.id.player_controls).findViewById(R.id.playButton)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void thePlayerShowsWhatPlays() {
        playAndOpen(1);
        assertEquals("Episode 2", text(R.id.title_text));
        assertEquals("Show 10", text(R.id.feed_name_text));
        assertEquals("Episode 2", text(R.id.detail_title));
        assertEquals(R.drawable.ic_player_pause, playIcon());
        assertTrue(player.get().findViewById(R.id.seek_bar).isShown());
        // Elapsed is the 1 s from playAndOpen plus these 5 s, shown as 0:06.
        run(5000);
        assertEquals("0:06", text(R.id.elapsed_text));
    }

    @Test
    public void pauseAndResume() {
        playAndOpen(0);
        // playButton and ib_play_pause both toggle the same service: a pause leaves it STOPPED,
        // the other control resumes it, and the icon follows the state each time.
        click(R.id.playButton);
        assertEquals(PlaybackState.STOPPED, PlaybackService.getState());
        assertEquals(R.drawable.ic_player_play, playIcon());
        click(R.id.ib_play_pause);
        assertEquals(PlaybackState.PLAYING, PlaybackService.getState());
        assertEquals(R.drawable.ic_player_pause, playIcon());
    }

    @Test
    public void skipMovesToTheNextInThePlaylist() {
        playAndOpen(0);
        click(R.id.ib_skip);
        // Gives the next episode in the list time to prepare and start before its id and titles
        // are checked.
        run(1000);
        assertEquals(2L, PlaybackService.getCurrentEpisodeId());
        assertEquals("Episode 2", text(R.id.title_text));
        assertEquals("Episode 2", text(R.id.detail_title));
    }

    @Test
    public void seekAndTheThirtySecondJumpsMoveThePosition() {
        playAndOpen(0);
        SeekBar seekBar = (SeekBar) player.get().findViewById(R.id.seek_bar);
        // Progress 100 reads back as 1:40, so the bar's progress is in seconds.
        seekBar.setProgress(100);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        run(1000);
        assertEquals("1:40", text(R.id.elapsed_text));
        click(R.id.ib_forward);
        run(1000);
        // Each reading is the previous one plus the jump and the second just run: 1:40 + 0:30 +
        // 0:01 = 2:11.
        assertEquals("2:11", text(R.id.elapsed_text));
        click(R.id.ib_rewind);
        click(R.id.ib_rewind);
        run(1000);
        // Two 30-second rewinds and one more second of play: 2:11 − 1:00 + 0:01 = 1:12.
        assertEquals("1:12", text(R.id.elapsed_text));
        // 8:48 is the 10-minute length less 1:12, so duration_text shows the time remaining.
        assertEquals("8:48", text(R.id.duration_text));
    }

    @Test
    public void theSpeedCycles() {
        playAndOpen(0);
        click(R.id.ib_speed);
        // A delta of 0 is exact comparison, which holds because 1.25 and 0.5 are exact float
        // values.
        assertEquals(1.25f, UserSessionPrefs.getInstance().getPlaybackSpeed(), 0f);
        ImageButton speed = (ImageButton) player.get().findViewById(R.id.ib_speed);
        assertEquals(R.drawable.ic_speed_one_quarter, shadowOf(speed.getDrawable()).getCreatedFromResId());
        click(R.id.ib_speed);
        click(R.id.ib_speed);
        click(R.id.ib_speed);
        // Three clicks after 1.25 the speed is 0.5, so the cycle turns back down to slower speeds
        // and does not only rise.
        assertEquals(0.5f, UserSessionPrefs.getInstance().getPlaybackSpeed(), 0f);
        assertEquals(R.drawable.ic_speed_half, shadowOf(speed.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theSleepTimerPausesPlaybackWhenItEnds() {
        playAndOpen(0);
        click(R.id.ib_sleep_timer);
        // Robolectric records started activities without launching them, so the sleep timer screen
        // is built from the recorded intent.
        Intent started = shadowOf(player.get()).getNextStartedActivity();
        assertEquals(SleepTimerActivity.class.getName(), started.getComponent().getClassName());
        SleepTimerActivity timer = Robolectric.buildActivity(SleepTimerActivity.class, started).setup().get();
        ListView choices = (ListView) timer.findViewById(R.id.sleep_timer_list);
        // Item 1 sets a timer whose end falls between 299 and 301 seconds after this choice, which
        // the two waits below bracket.
        shadowOf(choices).performItemClick(1);
        run(0);
        assertTrue(timer.isFinishing());
        // Just short of the timer's end playback must still run; two more seconds carry it past
        // the end.
        run(299000);
        assertEquals(PlaybackState.PLAYING, PlaybackService.getState());
        run(2000);
        assertEquals(PlaybackState.STOPPED, PlaybackService.getState());
        assertEquals(R.drawable.ic_player_play, playIcon());
    }

    @Test
    public void thePositionIsKeptForTheNextPlay() {
        playAndOpen(0);
        // Episode 1 has then played 1 s in playAndOpen plus these 40 s, about 0:41, before the
        // pause.
        run(40000);
        click(R.id.playButton);
        // The first screen is destroyed so that playAndOpen can build a new one and keep it in the
        // player field.
        player.pause().stop().destroy();
        PlaybackControl.play(2);
        run(5000);
        // After 5 s of another episode, playing position 0 resumes Episode 1 from its kept 0:41,
        // and the second run inside playAndOpen brings it to 0:42.
        playAndOpen(0);
        assertEquals("0:42", text(R.id.elapsed_text));
    }
}
