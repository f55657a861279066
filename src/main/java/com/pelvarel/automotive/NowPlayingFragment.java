/*
 * Binds now-playing extras from an intent to three views. On resume it first draws from the
 * activity's last intent, then listens for player broadcasts and asks the player for fresh info;
 * on pause it stops listening. The activity reference is set on attach and cleared on detach, and
 * binding is skipped while the views or the activity are missing.
 */
package com.pelvarel.automotive;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.pelvarel.app.R;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.utils.TextFormatter;
import com.pelvarel.ux.StitcherTextView;

/**
 * The car screen's now playing tab: artwork, title and show of what the player plays, from its
 * NOW_PLAYING_INFO_CHANGED broadcasts.
 */
public class NowPlayingFragment extends Fragment {
    /**
     * Cast from getActivity at attach, so the fragment works only inside
     * AutomotiveActivityCarMode; it is null once detached.
     */
    protected AutomotiveActivityCarMode carModeActivity;
    protected NetworkImageView artImage;
    protected StitcherTextView titleText;
    protected StitcherTextView feedText;

    /**
     * Binds whatever intent arrives without checking its action.
     */
    protected final StitcherBroadcastReceiver nowPlayingReceiver = new StitcherBroadcastReceiver("CarModeNowPlayingReceiver") {
        @Override
        public void onReceive(String action, Intent intent) {
            bindNowPlaying(intent);
        }
    };

    protected void bindNowPlaying(Intent intent) {
        // titleText stays null until onCreateView and carModeActivity becomes null after onDetach;
        // in either case nothing is drawn.
        if (this.titleText == null || this.carModeActivity == null) {
            return;
        }

        // An ad hides the episode: a fixed title, an empty show name and no artwork URL.
        boolean isAd = intent.getBooleanExtra("isAd", false);
        this.titleText.setText(isAd ? "Advertisement" : TextFormatter.format(intent.getStringExtra("title")));
        this.feedText.setText(isAd ? "" : TextFormatter.format(intent.getStringExtra("feedName")));
        // With a null URL, Volley's NetworkImageView shows the default image set in onCreateView.
        this.artImage.setImageUrl(isAd ? null : intent.getStringExtra("albumArt"), this.carModeActivity.imageLoader);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.carModeActivity = (AutomotiveActivityCarMode) this.getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_car_mode_now_playing, parent, false);
        this.artImage = (NetworkImageView)rootView.findViewById(R.id.car_mode_now_playing_art);
        this.artImage.setDefaultImageResId(R.drawable.car_mode_default_art);
        this.titleText = (StitcherTextView)rootView.findViewById(R.id.car_mode_now_playing_title);
        this.feedText = (StitcherTextView)rootView.findViewById(R.id.car_mode_now_playing_feed);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows what the activity last heard at once; the player's reply brings it up to date.
        this.bindNowPlaying(this.carModeActivity.nowPlayingIntent);
        // The receiver is registered before the request goes out, so the player's reply cannot be
        // missed.
        this.nowPlayingReceiver.registerLocalReceiver();
        StitcherApp.sendLocalBroadcast(new Intent("GET_NOW_PLAYING_INFO"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume; the views keep their last bound values while
        // paused.
        this.nowPlayingReceiver.unregisterLocalReceiver();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a late bind skips drawing instead of reaching an activity that is gone.
        this.carModeActivity = null;
    }
}
