/*
 * Builds the page from two containers and adds its two fragments only on first creation, because
 * after a recreation the fragment manager restores them and adding them again would duplicate
 * them. setInfoVisible and setPlayerVisible switch each container between VISIBLE and GONE.
 */
package com.pelvarel.app;

import android.os.Bundle;
import android.view.View;

/**
 * An episode's page: EpisodeInfoFragment (which reads this activity's extras) above the player,
 * which stays hidden until the page hands over to it. Callers start it for a result (request 5);
 * the fragment then answers with a "showInfo" result and finishes.
 */
public class EpisodeInfoActivity extends BaseActivity {

    private View infoView;
    private View playerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_episode_info);
        infoView = findViewById(R.id.episode_info_container);
        playerView = findViewById(R.id.episode_player_container);
        if (savedInstanceState == null) {
            Bundle player = new Bundle();
            // Passed to PlayerControlsFragment through its arguments bundle.
            player.putInt("playerMode", 1);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.episode_info_container, new EpisodeInfoFragment(), EpisodeInfoFragment.TAG)
                    .add(R.id.episode_player_container, PlayerControlsFragment.newInstance(player))
                    .commit();
        }
    }

    /** True when a caller waits for this page's result. */
    public boolean isStartedForResult() {
        // getCallingActivity is non-null only when the page was launched with
        // startActivityForResult; a plain startActivity gives false.
        return getCallingActivity() != null;
    }

    public void setInfoVisible(boolean visible) {
        infoView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setPlayerVisible(boolean visible) {
        playerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
