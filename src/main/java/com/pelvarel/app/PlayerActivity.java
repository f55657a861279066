/*
 * onCreate adds three fragments into fixed containers, once per fresh start. onPostResume then
 * adjusts the compact controls: it opens their panel and hides the open-player button in both
 * controls containers. While the activity is started, a receiver keeps the show page in step with
 * playback by comparing each playlist index it hears against shownIndex. Other screens open the
 * player through the nested Launcher, and the intent's extras pass unchanged to ShowInfoFragment.
 */
package com.pelvarel.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.PlaybackService;

/**
 * The full player: what plays (PlayerControlsFragment in details mode), the show page of what plays
 * (ShowInfoFragment in player mode, in show_info_container; the intent's extras are its info bundle)
 * and the controls (PlayerControlsFragment in compact mode, with its panel open). A compact controls
 * fragment links itself here, and its play/pause button comes back through onPlayPauseClicked.
 */
public class PlayerActivity extends DrawerActivity {
    private PlayerControlsFragment controlsFragment;
    /**
     * The playlist index whose show page is on screen. It starts from the intent's playlistIndex,
     * which is -1 when the player opens on what plays now.
     */
    private int shownIndex;

    /** The show page follows what plays: when another playlist entry plays, its page is shown. */
    private final StitcherBroadcastReceiver nowPlayingReceiver = new StitcherBroadcastReceiver("NowPlayingReceiver") {
        @Override
        protected void onReceive(Intent intent) {
            // Example: with shownIndex 2, a broadcast with index 3 and a current episode refreshes
            // the page with index 3 and that episode's ids; a second broadcast with index 3 is
            // ignored.
            int index = intent.getIntExtra("playlistIndex", -1);
            Episode episode = PlaybackService.getCurrentEpisode();
            Fragment page = getSupportFragmentManager().findFragmentById(R.id.show_info_container);
            // A missing index, the index already shown, no current episode or a page of another
            // type leaves the page as it is.
            if (index < 0 || index == shownIndex || episode == null || !(page instanceof ShowInfoFragment)) {
                return;
            }
            shownIndex = index;
            Bundle info = new Bundle();
            info.putInt("playlistIndex", index);
            info.putLong("episodeId", episode.getId());
            info.putLong("feedId", episode.getFeedId());
            ((ShowInfoFragment) page).refreshInfoPage3(info);
        }
    };

    public static class Launcher {
        /** Opens the player on what plays now. */
        public static void launch(Activity activity) {
            launch(activity, -1);
        }

        /** Opens the player on the playlist's entry at playlistIndex (-1: what plays now). */
        public static void launch(Activity activity, int playlistIndex) {
            // SINGLE_TOP keeps a second player from being stacked on one that is already at the
            // top.
            activity.startActivity(new Intent(activity, PlayerActivity.class).putExtra("playlistIndex", playlistIndex)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
    }

    public void setControlsFragment(PlayerControlsFragment fragment) {
        this.controlsFragment = fragment;
    }

    /**
     * The play/pause button of either controls fragment sends the same PLAY_PAUSE_TOGGLE local
     * broadcast.
     */
    public void onPlayPauseClicked(PlayerControlsFragment fragment) {
        StitcherApp.sendLocalBroadcast(new Intent("PLAY_PAUSE_TOGGLE"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        setTitle(getString(R.string.player_title));
        this.shownIndex = getIntent().getIntExtra("playlistIndex", -1);
        // On recreation the fragment manager restores the three fragments itself; adding them
        // again would stack duplicates.
        if (savedInstanceState == null) {
            Bundle details = new Bundle();
            details.putInt("playerMode", 1);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.player_details, PlayerControlsFragment.newInstance(details))
                    .add(R.id.show_info_container, ShowInfoFragment.newInstance(getIntent().getExtras()))
                    .add(R.id.player_controls, PlayerControlsFragment.newInstance(new Bundle()))
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.nowPlayingReceiver.registerLocalReceiver();
    }

    @Override
    protected void onStop() {
        this.nowPlayingReceiver.unregisterLocalReceiver();
        super.onStop();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // This is the full player: the controls' panel shows, and the button that opens the player is not needed.
        View panel = findViewById(R.id.panel);
        // togglePanel flips the panel, so it is called only while the panel is not visible. The
        // step is skipped until a compact controls fragment has linked itself.
        if (this.controlsFragment != null && panel != null && panel.getVisibility() != View.VISIBLE) {
            this.controlsFragment.togglePanel();
        }
        for (int container : new int[]{R.id.player_details, R.id.player_controls}) {
            // Searching inside each container finds the button of each controls fragment; a search
            // from the activity's root would stop at the first match.
            View openPlayer = findViewById(container).findViewById(R.id.ib_detailed_player);
            if (openPlayer != null) {
                openPlayer.setVisibility(View.GONE);
            }
        }
    }
}
