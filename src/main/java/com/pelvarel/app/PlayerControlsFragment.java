/*
 * Shows now-playing controls and fills them from local broadcasts sent by the playback side. It
 * runs in one of two modes: mode 0 inflates the full controls with a sliding panel, seek bar and
 * extra buttons, and mode 1 inflates a smaller details layout. A receiver registered between
 * onStart and onStop turns incoming intents into applyBundle, updateControls or updateBuffer
 * calls, and onResume asks for fresh now-playing info so the views are refilled. Taps are sent
 * back as local broadcasts, or handed to the host PlayerActivity when this fragment is attached as
 * its controls.
 */
package com.pelvarel.app;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.UserSessionPrefs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.cast.CastManager;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.services.PlaybackState;
import com.pelvarel.utils.ImageCache;
import com.pelvarel.utils.SaveInstanceState;
import com.pelvarel.utils.StitcherLogger;
import com.pelvarel.utils.TextFormatter;
import com.pelvarel.utils.TimeFormatter;

/**
 * Listens to its own buttons, so a single onClick routes every tap by view id.
 */
public class PlayerControlsFragment extends Fragment implements OnClickListener {
    private static final String LOG_TAG = PlayerControlsFragment.class.getSimpleName();
    /**
     * Only receives while the fragment is started. Buffering updates carry a percent, state
     * changes trigger a full refresh, and now-playing changes carry a bundle that applyBundle
     * unpacks.
     */
    private final StitcherBroadcastReceiver playerReceiver = new StitcherBroadcastReceiver("PlayerReceiver") {
        public void onReceive(Context context, Intent intent) {
            if (AsyncTaskChain.TYPE_BUFFERING_UPDATE.equals(intent.getAction())) {
                updateBuffer(intent.getIntExtra("percent", 0));
            } else if ("PLAYLIST_STATE_CHANGED".equals(intent.getAction())) {
                updateControls();
            } else if ("NOW_PLAYING_INFO_CHANGED".equals(intent.getAction())) {
                applyBundle(intent.getExtras());
            }
        }
    };
    /**
     * Sets the panel to VISIBLE only when the slide-in ends.
     */
    private final AnimationListener showAnimationListener = new AnimationListener() {
        public void onAnimationEnd(Animation animation) {
            slidingPanel.setVisibility(0);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    };
    /**
     * Sets the panel to GONE only after the slide-out ends, so it stays visible while it animates
     * down.
     */
    private final AnimationListener hideAnimationListener = new AnimationListener() {
        public void onAnimationEnd(Animation animation) {
            slidingPanel.setVisibility(8);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    };
    private ImageButton forwardButton;
    /**
     * Fields marked with this annotation are written in onSaveInstanceState and read back in
     * onCreate through the SaveInstanceState helper.
     */
    @SaveInstanceState
    private boolean isLive;
    @SaveInstanceState
    private boolean isSkippable;
    private BaseActivity mActivity;
    private ImageLoader mImageLoader;
    @SaveInstanceState
    private boolean panelShown = false;
    private ImageButton playButton;
    private PlayerActivity playerActivity;
    private ImageButton playerPlayPauseButton;
    private SeekBar seekBar;
    private View separatorView;
    private ImageButton skipButton;
    private ViewGroup slidingPanel;
    private LinearLayout buttonBar;
    private ImageButton speedButton;
    private View speedDivider;
    private ImageButton sleepTimerButton;
    private ImageButton thumbsUpButton;
    @SaveInstanceState
    private int thumbsUpIndex = Integer.MAX_VALUE;
    @SaveInstanceState
    private int thumbsUpState = 0;
    private ImageButton rewindButton;
    @SaveInstanceState
    private int playlistIndex;private NetworkImageView albumArtView;
    private TextView elapsedText;
    private TextView durationText;
    private ProgressBar bufferingSpinner;
    private ProgressBar progressBar;
    @SaveInstanceState
    private int duration;
    private TextView feedNameText;
    @SaveInstanceState
    private boolean isAd;
    /**
     * Set in onCreate from the arguments or the saved state. It picks the layout and decides which
     * views exist, so every mode-0-only view stays null in mode 1.
     */
    private int playerMode;
    private View detailsButton;
    private TextView titleText;

    /**
     * Takes the arguments bundle, where the "playerMode" int chooses the layout.
     */
    public static PlayerControlsFragment newInstance(Bundle arguments) {
        PlayerControlsFragment fragment = new PlayerControlsFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The progress bar exists in both layouts, but the seek bar and duration label are bound only
     * in mode 0, hence the guard.
     */
    private void setDuration(int duration) {
        this.duration = duration;
        this.progressBar.setMax(duration);
        if (this.playerMode == 0) {
            this.seekBar.setMax(duration);
            this.durationText.setText(TimeFormatter.formatTime(duration));
        }
    }

    private void sendAction(String action) {
        StitcherApp.sendLocalBroadcast(new Intent(action));
    }

    /**
     * In mode 0 the right label shows the remaining time, not the total. For example, duration
     * 600000 and offset 120000 display 480000, and an offset past the end is clamped to 0.
     */
    private void updateProgress(int offset) {
        this.progressBar.setProgress(offset);
        if (this.playerMode == 0) {
            this.seekBar.setProgress(offset);
            this.elapsedText.setText(TimeFormatter.formatTime(offset));
            this.durationText.setText(TimeFormatter.formatTime(Math.max(0, this.duration - offset)));
        }
    }

    /**
     * Ignores a null bundle. Order matters here: duration has to be stored before updateBuffer,
     * which scales the buffer percent by it.
     */
    private void applyBundle(Bundle bundle) {
        if (bundle != null) {
            this.playlistIndex = bundle.getInt("playlistIndex");
            this.isLive = bundle.getBoolean("live");
            this.isSkippable = bundle.getBoolean("isSkippable", true);
            this.isAd = bundle.getBoolean("isAd", false);
            // Clears the thumbs-up marker when playback moved to another playlist item, so the
            // rating never carries over to the next episode.
            if (this.thumbsUpIndex != this.playlistIndex) {
                this.thumbsUpIndex = Integer.MAX_VALUE;
                this.thumbsUpState = 0;
            }
            updateControls();
            setDuration(bundle.getInt("duration", 0));
            updateProgress(bundle.getInt("offset", 0));
            // Runs after setDuration because the buffer position is computed from the new
            // duration.
            updateBuffer(bundle.getInt("percent"));
            if (this.playerMode == 1) {
                this.albumArtView.setImageUrl(bundle.getString("albumArt"), this.mImageLoader);
                this.feedNameText.setText(TextFormatter.format(bundle.getString("feedName")));
                this.titleText.setText(TextFormatter.format(bundle.getString("title")));
            }
            // Reopens the panel when it was recorded as shown, the item is not live and the panel
            // is not already visible.
            if (this.panelShown && !this.isLive && !isPanelShowing()) {
                togglePanel();
            }
        }
    }

    /**
     * Always false in mode 1 or before the views are bound, which keeps togglePanel and onStart
     * from touching a missing panel.
     */
    private boolean isPanelShowing() {
        return this.playerMode != 1 && this.slidingPanel != null && this.slidingPanel.getVisibility() == 0;
    }

    /**
     * When this fragment is the registered controls of a PlayerActivity, the activity handles the
     * play/pause tap; otherwise a toggle broadcast is sent.
     */
    private void attachToPlayerActivity() {
        if (this.playerActivity != null) {
            this.playerActivity.onPlayPauseClicked(this);
        } else {
            sendAction("PLAY_PAUSE_TOGGLE");
        }
    }

    /**
     * Turns a buffer percent into the same units as the duration. For example, duration 300000 at
     * 40 percent gives a secondary progress of 120000.
     */
    private void updateBuffer(int percent) {
        int progress = (int) (((float) (this.duration * percent)) / 100.0f);
        this.progressBar.setSecondaryProgress(progress);
        if (this.playerMode == 0) {
            this.seekBar.setSecondaryProgress(progress);
        }
    }

    /**
     * Rebuilds button visibility, enabled state and images from the service's playback state plus
     * the live, ad, skippable and thumbs fields. It is called on resume, on state changes, after
     * each bundle and after speed or thumbs-up taps.
     */
    private void updateControls() {
        PlaybackState state = PlaybackService.getState();
        boolean isStopped = PlaybackState.STOPPED.equals(state) || PlaybackState.IDLE.equals(state);
        boolean isTransitioning = PlaybackState.LOADING.equals(state) || PlaybackService.isTuningIn();
        // In mode 1 this button is not part of this layout, so it is looked up in the host
        // activity's views instead.
        if (this.playerPlayPauseButton == null) {
            this.playerPlayPauseButton = (ImageButton) this.mActivity.findViewById(R.id.ib_play_pause);
        }
        // Listeners are set again on every refresh, and missing views are skipped because mode 1
        // leaves several of them null.
        for (View v : new View[]{this.thumbsUpButton, this.speedButton, this.playerPlayPauseButton, this.bufferingSpinner, this.playButton, this.skipButton, this.detailsButton, this.rewindButton, this.forwardButton, this.sleepTimerButton}) {
            if (v != null) {
                v.setOnClickListener(this);
            }
        }
        Episode episode = PlaybackService.getCurrentEpisode();
        boolean streamingDRMEpisode = episode == null ? false : episode.isStreamingDrm();
        // The speed control appears only on API 23 or newer, for episodes that are not DRM
        // streams, and when not casting. The bar's weight sum grows from 4 to 6 to make room for
        // the button and its divider.
        if (Build.VERSION.SDK_INT >= 23 && !streamingDRMEpisode && !CastManager.isPlayingRemotely()) {
            if (this.buttonBar != null) {
                this.buttonBar.setWeightSum(6.0f);
            }
            if (this.speedButton != null) {
                this.speedButton.setVisibility(0);
                this.speedButton.setEnabled(true);
                float speed = UserSessionPrefs.getInstance().getPlaybackSpeed();
                // Maps the stored speed to an icon by exact float match. Any other value, such as
                // 0.75, falls through to the three-quarters icon.
                int resourceId = speed == 0.5f ? R.drawable.ic_speed_half : speed == 1.0f ? R.drawable.ic_speed_one : speed == 1.25f ? R.drawable.ic_speed_one_quarter : speed == 1.5f ? R.drawable.ic_speed_one_half : speed == 2.0f ? R.drawable.ic_speed_two : R.drawable.ic_speed_three_quarters;

                speedButton.setImageResource(resourceId);

            }
            if (this.speedDivider != null) {
                this.speedDivider.setVisibility(0);
            }
        } else {
            if (this.buttonBar != null) {
                this.buttonBar.setWeightSum(4.0f);
            }
            if (this.speedButton != null) {
                this.speedButton.setVisibility(8);
                this.speedButton.setEnabled(false);
            }
            if (this.speedDivider != null) {
                this.speedDivider.setVisibility(8);
            }
        }

        if (this.bufferingSpinner != null) {
            // The spinner is shown while loading or tuning in and is otherwise INVISIBLE, so it
            // keeps its space. The play button below does the reverse.
            this.bufferingSpinner.setVisibility(isTransitioning ? 0 : 4);
        }
        int playButtonResource;
        // Live items show only the live play image and hide thumbs, speed, seek and skip controls,
        // since they have no position to seek.
        if (this.isLive) {
            playButtonResource = isStopped ? R.drawable.ic_player_play_live_stopped : R.drawable.ic_player_play_live;
            for (View v2 : new View[]{this.thumbsUpButton, this.separatorView, this.speedButton, this.speedDivider, this.playerPlayPauseButton, this.rewindButton, this.forwardButton, this.skipButton}) {
                if (v2 != null) {
                    v2.setVisibility(8);
                }
            }
        } else {
            playButtonResource = isStopped ? R.drawable.ic_player_play : R.drawable.ic_player_pause;
            if (this.playerMode == 0) {
                for (View v22 : new View[]{this.thumbsUpButton, this.separatorView, this.playerPlayPauseButton, this.rewindButton, this.forwardButton, this.skipButton}) {
                    if (v22 != null) {
                        v22.setVisibility(0);
                    }
                }
            } else {
                // In mode 1 skip is always hidden for non-live items.
                this.skipButton.setVisibility(8);
            }
            if (this.playerPlayPauseButton != null) {
                this.playerPlayPauseButton.setVisibility(0);
                // This button always shows the pause image for non-live items, whatever the
                // playback state.
                this.playerPlayPauseButton.setImageResource(R.drawable.ic_player_pause);
            }
        }
        this.playButton.setImageResource(playButtonResource);
        this.playButton.setVisibility(isTransitioning ? 4 : 0);
        // Both enabled and clickable follow isSkippable, so an unskippable item ignores taps on
        // skip.
        this.skipButton.setEnabled(this.isSkippable);
        this.skipButton.setClickable(this.isSkippable);
        // Ads and live items disable and deselect rewind, thumbs, sleep timer and forward. In mode
        // 1 the else branch is skipped and these views are left as they are.
        if (this.isAd || this.isLive) {
            for (View v22 : new View[]{this.rewindButton, this.thumbsUpButton, this.sleepTimerButton, this.forwardButton}) {
                if (v22 != null) {
                    v22.setEnabled(false);
                    v22.setSelected(false);
                }
            }
        } else if (this.playerMode == 0) {
            for (View v22 : new View[]{this.rewindButton, this.thumbsUpButton, this.sleepTimerButton, this.forwardButton}) {
                if (v22 != null) {
                    v22.setEnabled(true);
                }
            }
            // A positive state shows a selected, locked thumb. A negative one locks it unselected,
            // and zero leaves it tappable.
            if (this.thumbsUpState > 0) {
                this.thumbsUpButton.setEnabled(false);
                this.thumbsUpButton.setSelected(true);
            } else if (this.thumbsUpState < 0) {
                this.thumbsUpButton.setEnabled(false);
                this.thumbsUpButton.setSelected(false);
            } else {
                this.thumbsUpButton.setEnabled(true);
                this.thumbsUpButton.setSelected(false);
            }
        }
    }

    /**
     * Slides the mode-0 panel in or out by its own measured height and records the intended state
     * in panelShown. In mode 1 it only clears panelShown.
     */
    public void togglePanel() {
        int height = 0;
        if (this.playerMode == 1) {
            this.panelShown = false;
            return;
        }
        int panelVisibility = this.slidingPanel.getVisibility();
        // Make the panel visible for a moment so its full height can be measured.
        try {
            this.slidingPanel.setVisibility(0);
            // The panel is measured while forced visible. If measuring throws, the error is
            // logged, panelShown is cleared and no animation starts.
            this.slidingPanel.measure(-1, -2);
            height = this.slidingPanel.getMeasuredHeight();
        } catch (Exception e) {
            StitcherLogger.e(LOG_TAG, e);
            this.panelShown = false;
            return;
        } finally {
            // Restores the earlier visibility even on failure, so measuring never leaves the panel
            // showing.
            this.slidingPanel.setVisibility(panelVisibility);
        }
        TranslateAnimation animation;
        // Hiding slides the panel down by its height over 450 ms, and showing slides it up from
        // that offset over 300 ms. The listeners set the final visibility.
        if (isPanelShowing()) {
            this.panelShown = false;
            animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, (float) height);
            animation.setDuration(450);
            animation.setAnimationListener(this.hideAnimationListener);
            this.slidingPanel.startAnimation(animation);
            return;
        }
        this.panelShown = true;
        animation = new TranslateAnimation(0.0f, 0.0f, (float) height, 0.0f);
        animation.setDuration(300);
        animation.setAnimationListener(this.showAnimationListener);
        this.slidingPanel.startAnimation(animation);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must be a BaseActivity, since it is cast here without a check.
        this.mActivity = (BaseActivity) getActivity();
        this.mImageLoader = new ImageLoader(ImageCache.getRequestQueue(), ImageCache.getImageCache());
        // Registers as the activity's controls only in mode 0, when the host is a PlayerActivity
        // and none is set yet. In every other case playerActivity is cleared, so play/pause falls
        // back to broadcasts.
        if (this.playerActivity == null && (getArguments() == null || getArguments().getInt("playerMode") == 0) && (this.mActivity instanceof PlayerActivity)) {
            this.playerActivity = (PlayerActivity) this.mActivity;
            this.playerActivity.setControlsFragment(this);
            return;
        }
        this.playerActivity = null;
    }

    @Override
    public void onClick(View v) {
        // Reads the playback state once for the cases that depend on it.
        PlaybackState state = PlaybackService.getState();
        switch (v.getId()) {
            case R.id.ib_detailed_player:
                // Opens the detailed player at the item currently shown.
                PlayerActivity.Launcher.launch(this.mActivity, playlistIndex);
                break;
            case R.id.ib_forward:
                sendAction("THIRTY_FORWARD");
                break;
            case R.id.ib_play_pause:
                // For live streams the button image is cleared unless playback is stopped, and a
                // toggle is broadcast. Otherwise the tap is handed to the player activity, or
                // toggles playback outside one.
                if (isLive) {
                    if (!PlaybackState.STOPPED.equals(state)) {
                        ((ImageView) v).setImageDrawable(null);
                    }
                    sendAction("PLAY_PAUSE_TOGGLE");
                    break;
                } else {
                    attachToPlayerActivity();
                    // Returns straight after delegating, because the toggle is handled by the
                    // activity or by attachToPlayerActivity's broadcast.
                    return;
                }
            case R.id.ib_skip:
                sendAction("SKIP");
                break;
            case R.id.playButton:
            case R.id.buffering_spinner:
                // While tuning in or loading, a short toast is shown and no toggle is sent, so
                // repeated taps cannot queue toggles during a transition.
                if (PlaybackService.isTuningIn()) {
                    Toast.makeText(this.mActivity, this.mActivity.getString(R.string.tuning_in), 0).show();
                    break;
                } else if (PlaybackState.LOADING.equals(state)) {
                    Toast.makeText(this.mActivity, this.mActivity.getString(R.string.loading), 0).show();
                    break;
                } else {
                    sendAction("PLAY_PAUSE_TOGGLE");
                    break;
                }
            case R.id.ib_rewind:
                sendAction("THIRTY_BACK");
                break;
            case R.id.ib_sleep_timer:
                startActivity(new Intent(this.mActivity, SleepTimerActivity.class));
                break;
            case R.id.ib_speed:
                // Changes the stored speed first so the broadcast and the icon refresh both see
                // the new value.
                UserSessionPrefs.getInstance().cyclePlaybackSpeed();
                sendAction("ACTION_SPEED_CHANGE");
                updateControls();
                break;
            case R.id.ib_thumbs_up:
                // Remembers the item index so that later bundles for the same index keep the thumb
                // locked.
                thumbsUpState = 1;
                thumbsUpIndex = playlistIndex;
                sendAction("THUMBS_UP");
                updateControls();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restores the annotated fields before super.onCreate, so they are set before any later
        // lifecycle step reads them.
        SaveInstanceState.InstanceStateHelper.restoreFields(PlayerControlsFragment.class, this, savedInstanceState);
        super.onCreate(savedInstanceState);
        // A saved playerMode is used only when it is non-zero. Otherwise the arguments decide,
        // defaulting to mode 0 when there are none.
        if (savedInstanceState == null || savedInstanceState.getInt("playerMode") == 0) {
            if (getArguments() != null) {
                this.playerMode = getArguments().getInt("playerMode");
            } else {
                this.playerMode = 0;
            }
        } else {
            this.playerMode = savedInstanceState.getInt("playerMode");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated with no parent, so the container's layout params are not applied to the root
        // view.
        View rootView = inflater.inflate(playerMode == 0 ? R.layout.player_controls_fragment : R.layout.player_controls_fragment_details, null);


        this.albumArtView = (NetworkImageView) rootView.findViewById(R.id.ib_player_album_art);
        this.detailsButton = rootView.findViewById(R.id.ib_detailed_player);
        this.feedNameText = (TextView) rootView.findViewById(R.id.feed_name_text);
        this.bufferingSpinner = (ProgressBar) rootView.findViewById(R.id.buffering_spinner);
        this.playButton = (ImageButton) rootView.findViewById(R.id.playButton);
        this.skipButton = (ImageButton) rootView.findViewById(R.id.ib_skip);
        this.progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        this.titleText = (TextView) rootView.findViewById(R.id.title_text);
        // These views exist only in the mode-0 layout. Every later use either checks for null or
        // runs only in mode 0.
        if (this.playerMode == 0) {
            this.playerPlayPauseButton = (ImageButton) rootView.findViewById(R.id.ib_play_pause);
            this.rewindButton = (ImageButton) rootView.findViewById(R.id.ib_rewind);
            this.forwardButton = (ImageButton) rootView.findViewById(R.id.ib_forward);
            this.slidingPanel = (ViewGroup) rootView.findViewById(R.id.panel);
            this.buttonBar = (LinearLayout) rootView.findViewById(R.id.button_bar);
            this.thumbsUpButton = (ImageButton) rootView.findViewById(R.id.ib_thumbs_up);
            this.separatorView = rootView.findViewById(R.id.separator);
            this.speedButton = (ImageButton) rootView.findViewById(R.id.ib_speed);
            this.speedDivider = rootView.findViewById(R.id.speed_divider);
            this.sleepTimerButton = (ImageButton) rootView.findViewById(R.id.ib_sleep_timer);
            this.elapsedText = (TextView) rootView.findViewById(R.id.elapsed_text);
            this.durationText = (TextView) rootView.findViewById(R.id.duration_text);
            this.seekBar = (SeekBar) rootView.findViewById(R.id.seek_bar);
            // The seek bar is the only view that gets a change listener rather than a click
            // listener.
            this.seekBar.setOnSeekBarChangeListener(new SeekBarListener());
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Unhooks this fragment from the activity so it no longer receives play/pause taps after
        // it is destroyed.
        if (this.playerActivity != null) {
            this.playerActivity.setControlsFragment(null);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateControls();
        // The reply comes back as NOW_PLAYING_INFO_CHANGED, which applyBundle uses to fill the
        // duration, progress and labels.
        StitcherApp.sendLocalBroadcast(new Intent("GET_NOW_PLAYING_INFO"));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the annotated fields before the superclass writes its own state.
        SaveInstanceState.InstanceStateHelper.saveFields(PlayerControlsFragment.class, this, outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here pairs with the unregister in onStop, so no UI updates arrive while the
        // fragment is stopped.
        this.playerReceiver.registerLocalReceiver();
        // A panel that is still visible on start is slid closed by togglePanel, which also clears
        // panelShown.
        if (isPanelShowing()) {
            togglePanel();
        }
    }

    @Override
    public void onStop() {
        this.playerReceiver.unregisterLocalReceiver();
        super.onStop();
    }

    class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        SeekBarListener() {
        }

        /**
         * Dragging only updates the local labels and bars; no seek is sent until the touch ends.
         */
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                PlayerControlsFragment.this.updateProgress(progress);
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        /**
         * Sends one seek request with the final thumb position when the user releases the seek
         * bar.
         */
        public void onStopTrackingTouch(SeekBar seekBar) {
            Intent intent = new Intent("SEEK_REQUEST");
            intent.putExtra("progress", seekBar.getProgress());
            StitcherApp.sendLocalBroadcast(intent);
        }
    }
}
