/*
 * Runs a car-mode screen while a MySpin connection is active. It hosts two tab fragments, a top
 * and bottom status bar, a menu panel and an alert panel, and it turns view taps into local
 * broadcasts, station loads or tab switches. The shared fields loading, nowPlayingIntent,
 * playbackState and currentTab drive updateUi, which setLoading and selectTab both call to redraw
 * artwork, status text, bar colors and the connectivity icon. Delayed callbacks for the menu, the
 * alert and loading are posted on the Handler taken from StitcherApp and are removed in onStop.
 * The current tab is read from the automotive settings JSON in onCreate, applied in onStart and
 * written back in onPause, so onCreate must run before any view, handler or settings field is
 * used.
 */
package com.pelvarel.automotive;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.DeviceStatusMonitor;
import android.support.v7.UserSessionPrefs;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.bosch.myspin.serversdk.VehicleDataListener;
import com.bosch.myspin.serversdk.vehicledata.MySpinVehicleData;
import com.pelvarel.api.classes.ApiConstants;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderServiceHelper;
import com.pelvarel.services.PlaybackControl;
import com.pelvarel.services.PlaybackState;
import com.pelvarel.utils.ImageCache;
import com.pelvarel.utils.SaveInstanceState;
import com.pelvarel.utils.StitcherDatabase;
import com.pelvarel.utils.StitcherLogger;
import com.pelvarel.utils.TextFormatter;
import com.pelvarel.ux.StitcherTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a VehicleDataListener it is registered for vehicle data key 3 in onResume and unregistered in
 * onPause, so onVehicleDataUpdate only arrives between those two calls.
 */
public class AutomotiveActivityCarMode extends AppCompatActivity implements VehicleDataListener, CarModeCallbacks {
    private static final String TAG;
    protected StitcherTextView alertBodyText;
    protected StitcherTextView alertHintText;
    protected StitcherDatabase dataManager;
    protected DeviceStatusMonitor connectionState;
    protected UserSessionPrefs settingsStore;
    protected JSONObject settings;
    protected ImageLoader imageLoader;
    protected Handler handler;
    protected boolean active = false;
    /**
     * Set by showAlertWithTimeout when the timeout is negative. While true, activateAlert_Close
     * does nothing, but hideAlert still hides the panel.
     */
    protected boolean alertPinned = false;
    /**
     * Starts as c and is replaced in onCreate by the tab name stored in settings. onStart maps c
     * to b, or to a when offline.
     */
    protected CarModeTab currentTab = CarModeTab.c;
    protected CarModeFrontPageFragment frontPageFragment;
    protected NowPlayingFragment nowPlayingFragment;
    protected View overlay;
    protected RelativeLayout topBar;
    protected StitcherTextView headerText;
    protected RelativeLayout bottomBar;
    protected StitcherTextView playStatusText;
    protected StitcherTextView subtitleText;
    protected RelativeLayout artworkContainer;
    protected RelativeLayout menuTab;
    protected NetworkImageView albumArt;
    protected ImageView placeholderArt;
    protected ImageView statusIcon;
    protected RelativeLayout menuPanel;
    protected RelativeLayout alertPanel;
    protected RelativeLayout dialogContainer;
    protected StitcherTextView alertTitleText;

    @SaveInstanceState
    protected boolean loading = false;
    @SaveInstanceState
    protected Intent nowPlayingIntent = new Intent();
    @SaveInstanceState
    protected PlaybackState playbackState = PlaybackState.IDLE;
    /**
     * Registered in onResume only when connectionState.isSpinConnected() holds, and unregistered
     * in onPause.
     */
    protected final StitcherBroadcastReceiver carModeReceiver = new AutomotiveActivityCarMode$1(this, "CarModeReceiver");
    /**
     * Posted 15 seconds after loading turns on, and removed when it turns off or the activity
     * stops.
     */
    protected final Runnable stallRunnable = new AutomotiveActivityCarMode$2(this);
    /**
     * Posted 90 seconds after loading turns on, alongside stallRunnable, and removed at the same
     * points.
     */
    protected final Runnable stallTimeoutRunnable = new AutomotiveActivityCarMode$3(this);
    /**
     * Posted by showMenu with a 15 second delay, and removed by hideMenu and onStop.
     */
    protected final Runnable menuCloseRunnable = new AutomotiveActivityCarMode$4(this);
    /**
     * Posted by showAlertWithTimeout for a non-negative timeout, and removed by hideAlert, by each
     * new alert and by onStop.
     */
    protected final Runnable alertDismissRunnable = new AutomotiveActivityCarMode$5(this);

    static {
        TAG = AutomotiveActivityCarMode.class.getSimpleName();
    }

    public AutomotiveActivityCarMode() {
        super();
    }

    protected Intent prepareIntent(Intent intent) {
        return intent;
    }

    /**
     * Tab fragments are tagged with the enum constant's name: onCreate adds the front page
     * fragment under b and the now playing fragment under a. A tab with no fragment under its
     * name, such as c, yields null, and selectTab copes with that.
     */
    protected Fragment findTabFragment(CarModeTab tab) {
        return this.getSupportFragmentManager().findFragmentByTag(tab.name());
    }

    protected void refreshUi() {
        this.updateUi();
    }

    public void loadStationAndPlay(long stationId, long listId) {
        if(ApiConstants.debugLogging) {
            StitcherLogger.d(TAG, "loadStationAndPlay( sid = " + stationId + " : lid = " + listId + " )");
        }

        // When connectionState.isOffline() holds, playback is started directly; otherwise the station goes
        // through the loader service. Unlike the favorites actions, this path does not set
        // loading.
        if(this.connectionState.isOffline()) {
            PlaybackControl.playStation(stationId, listId, 0L);
        } else {
            LoaderServiceHelper.loadStation(stationId, listId, 0L, true, (Bundle)null, true, false, false);
        }

    }

    /**
     * Uses a fixed 15000 ms timeout, so alerts shown this way close after 15 seconds unless tapped
     * or replaced.
     */
    public void showAlert(AlertType type, String title, String body, String hint) {
        this.showAlertWithTimeout(type, title, body, hint, 15000L);
    }

    /**
     * An empty title falls back to a fixed default and an empty body to an empty string. The
     * default dismiss hint is used only when the hint is empty and the timeout is zero or more. A
     * negative timeout pins the alert.
     */
    public void showAlertWithTimeout(AlertType type, String title, String body, String hint, long timeout) {
        this.alertTitleText.setText(TextUtils.isEmpty(title)?"Alert from Audiolane":TextFormatter.format(title));
        this.alertBodyText.setText(TextUtils.isEmpty(body)?"":TextFormatter.format(body));
        this.alertHintText.setText(TextUtils.isEmpty(hint) && timeout >= 0L?"Tap to dismiss.":TextFormatter.format(hint));

        int titleColor ;
        // The default branch gives the same color as INFO, so an unlisted type is shown like an
        // info alert.
        switch(type) {
            case INFO:
                titleColor = this.getResources().getColor(2131689482);
                break;
            case WARNING:
                titleColor = this.getResources().getColor(2131689483);
                break;
            case ERROR:
                titleColor = this.getResources().getColor(2131689481);
                break;
            default:
                titleColor = this.getResources().getColor(2131689482);
        }

        this.alertTitleText.setTextColor(titleColor);
        // Removes the previous alert's pending dismissal before anything is posted. Without it, an
        // alert shown at 0 s with 15 s and a second one shown at 10 s would have the second hidden
        // at 15 s by the first timer.
        this.handler.removeCallbacks(this.alertDismissRunnable);
        // A negative timeout keeps the alert on screen until it is closed explicitly
        if(timeout < 0L) {
            this.alertPinned = true;
        } else {
            this.alertPinned = false;
            this.handler.postDelayed(this.alertDismissRunnable, timeout);
        }

        this.alertPanel.setVisibility(View.VISIBLE);
    }

    /**
     * A JSONException is logged only when debugPlayback is set and is otherwise swallowed, so the
     * settings object is left without that key.
     */
    public void putSetting(String key, String stringValue) {
        try {
            this.settings.put(key, stringValue);
        } catch (JSONException e) {
            if(ApiConstants.debugPlayback) {
                StitcherLogger.e(TAG, "putSetting( key = " + key + " : string value = " + stringValue + " ): " + e.getMessage(), e);
            }
        }

    }

    /**
     * Timers change only when the flag actually flips. For example, setLoading(true) at 0 s and
     * again at 10 s leaves stallRunnable due at 15 s, not 25 s. Turning loading off cancels both
     * timers, and the UI is redrawn in every case.
     */
    protected void setLoading(boolean eventLoading) {
        if(eventLoading && !this.loading) {
            this.handler.postDelayed(this.stallRunnable, 15000L);
            this.handler.postDelayed(this.stallTimeoutRunnable, 90000L);
        } else if(!eventLoading && this.loading) {
            this.handler.removeCallbacks(this.stallTimeoutRunnable);
            this.handler.removeCallbacks(this.stallRunnable);
        }

        this.loading = eventLoading;
        this.updateUi();
    }

    /**
     * A null intent is replaced by an empty one, so updateUi can always read extras from
     * nowPlayingIntent without a null check.
     */
    protected void setPlaybackInfo(boolean eventLoading, Intent newNowPlayingIntent) {
        if(newNowPlayingIntent == null) {
            newNowPlayingIntent = new Intent();
        }

        this.nowPlayingIntent = newNowPlayingIntent;
        this.setLoading(eventLoading);
    }

    /**
     * A null state is treated as IDLE. A LOADING state forces loading on even if eventLoading is
     * false: (false, intent, LOADING) calls setPlaybackInfo(true, intent), which starts the stall
     * timers if loading was off.
     */
    protected void updatePlaybackState(boolean eventLoading, Intent newNowPlayingIntent, PlaybackState newPlaybackState) {
        if(newPlaybackState == null) {
            newPlaybackState = PlaybackState.IDLE;
        }

        this.playbackState = newPlaybackState;
        boolean isLoading = eventLoading || PlaybackState.LOADING.equals(this.playbackState);
        this.setPlaybackInfo(isLoading, newNowPlayingIntent);
    }

    /**
     * Tapping a pinned alert has no effect; only hideAlert closes it.
     */
    public void activateAlert_Close(View view) {
        if(!this.alertPinned) {
            this.hideAlert();
        }

    }

    public void activateMenu_Close(View view) {
        this.hideMenu();
    }

    public void activateMenu_Open(View view) {
        this.showMenu();
    }

    public void activateMenu_Toggle(View view) {
        this.toggleMenu();
    }

    /**
     * Each player control closes the menu first, then sends a local broadcast whose action string
     * names the command; this activity does not act on the command itself.
     */
    public void activatePlayerControl_AddOrRemoveFavorite(View view) {
        this.activateMenu_Close(view);
        StitcherApp.sendLocalBroadcast(new Intent("TOGGLE_FAVORITE"));
    }

    public void activatePlayerControl_PlayPause(View view) {
        this.activateMenu_Close(view);
        StitcherApp.sendLocalBroadcast(new Intent("PLAY_PAUSE_TOGGLE"));
    }

    public void activatePlayerControl_SkipNext(View view) {
        this.activateMenu_Close(view);
        StitcherApp.sendLocalBroadcast(new Intent("SKIP"));
    }

    public void activatePlayerControl_ThirtyBack(View view) {
        this.activateMenu_Close(view);
        StitcherApp.sendLocalBroadcast(new Intent("THIRTY_BACK"));
    }

    public void activatePlayerControl_ThirtyForward(View view) {
        this.activateMenu_Close(view);
        StitcherApp.sendLocalBroadcast(new Intent("THIRTY_FORWARD"));
    }

    /**
     * When offline, an info alert is shown with a null hint, so the 15 second timeout gives it the
     * default dismiss hint. When tab b is already showing, the front page navigation is reset to 0
     * rather than reselecting the tab.
     */
    public void activateRibbonTab_FrontPage(View view) {
        this.activateMenu_Close(view);
        if(this.connectionState.isOffline()) {
            this.showAlert(AlertType.INFO, this.getString(2131296570), this.getString(2131296558), (String)null);
        } else if(CarModeTab.b.equals(this.currentTab)) {
            this.frontPageFragment.updateNavigation(0);
        } else {
            this.selectTab(CarModeTab.b);
        }

    }

    public void activateRibbonTab_Nothing(View view) {
        this.activateMenu_Close(view);
    }

    public void activateRibbonTab_NowPlaying(View view) {
        this.activateMenu_Close(view);
        this.selectTab(CarModeTab.a);
    }

    /**
     * Calls frontPageFragment directly. That field is set in onCreate, either to a new fragment or
     * to the one found under tab b's tag.
     */
    public void activateUserAction_NextNewsItem(View view) {
        this.activateMenu_Close(view);
        this.frontPageFragment.moveToNext();
    }

    /**
     * Plays station 1 with the list id that dataManager stores for station 1. Only the online path
     * sets loading, which starts the stall timers. Tab a is selected in both cases.
     */
    public void activateUserAction_PlayFavorites(View view) {
        this.activateMenu_Close(view);
        if(this.connectionState.isOffline()) {
            PlaybackControl.playStation(1L, this.dataManager.getSlidForSid(1L), 0L);
        } else {
            this.setLoading(true);
            LoaderServiceHelper.loadStation(1L, this.dataManager.getSlidForSid(1L), 0L, true, (Bundle)null, true, false, false);
        }

        this.selectTab(CarModeTab.a);
    }

    /**
     * Unlike activateUserAction_PlayFavorites, the offline path only broadcasts
     * UNAVAILABLE_OFFLINE and stays on the current tab.
     */
    public void activateUserAction_PlayLiveFavorites(View view) {
        this.activateMenu_Close(view);
        if(this.connectionState.isOffline()) {
            StitcherApp.sendLocalBroadcast(new Intent("UNAVAILABLE_OFFLINE"));
        } else {
            this.setLoading(true);
            LoaderServiceHelper.loadStation(1L, this.dataManager.getSlidForSid(3L), 0L, true, (Bundle)null, true, false, false);
            this.selectTab(CarModeTab.a);
        }

    }

    public void activateUserAction_PreviousNewsItem(View view) {
        this.activateMenu_Close(view);
        this.frontPageFragment.moveToPrevious();
    }

    /**
     * When online, asks the loader service to refresh everything and switches to tab b; when
     * offline, only the unavailable broadcast is sent.
     */
    public void activateUserAction_RefreshAllShows(View view) {
        this.activateMenu_Close(view);
        if(this.connectionState.isOffline()) {
            StitcherApp.sendLocalBroadcast(new Intent("UNAVAILABLE_OFFLINE"));
        } else {
            LoaderServiceHelper.refreshAll();
            this.selectTab(CarModeTab.b);
        }

    }

    public void activateUserAction_SelectNewsItem(View view) {
        this.activateMenu_Close(view);
        this.frontPageFragment.playSelected();
    }

    /**
     * While loading, currentArtworkUrl is null, so the placeholder is shown even though albumArt
     * is still given the intent's URL. For example, with loading on, isAd false and an albumArt
     * extra present, albumArt turns invisible and placeholderArt visible. The isPlaying variable
     * holds the intent's "isAd" extra.
     */
    protected void updateUi() {
        String currentArtworkUrl = (String)(this.loading?null:this.nowPlayingIntent.getStringExtra("albumArt"));
        boolean isPlaying = this.nowPlayingIntent.getBooleanExtra("isAd", false);
        // When the "isAd" extra is true, a fixed default image is shown with a null URL, and the
        // artwork stays visible whatever the URL.
        if(isPlaying) {
            this.albumArt.setDefaultImageResId(2130837665);
            this.albumArt.setImageUrl((String)null, this.imageLoader);
        } else {
            this.albumArt.setDefaultImageResId(2130838133);
            this.albumArt.setImageUrl(this.nowPlayingIntent.getStringExtra("albumArt"), this.imageLoader);
        }

        if(!isPlaying && TextUtils.isEmpty(currentArtworkUrl)) {
            this.albumArt.setVisibility(View.INVISIBLE);
            this.placeholderArt.setVisibility(View.VISIBLE);
        } else {
            this.albumArt.setVisibility(View.VISIBLE);
            this.placeholderArt.setVisibility(View.INVISIBLE);
        }

        // There are three text states: loading, with text that depends on whether tab a is showing
        // and an empty subtitle; IDLE, with a fixed subtitle; and any other state, where the
        // subtitle is either the fixed advertisement label or the formatted "feedName" extra.
        if(this.loading) {
            if(CarModeTab.a.equals(this.currentTab)) {
                this.playStatusText.setText(this.getResources().getString(2131296816));
                this.playStatusText.setTextColor(this.getResources().getColor(2131689504));
            } else {
                this.playStatusText.setText(this.getResources().getString(2131296550));
                this.playStatusText.setTextColor(this.getResources().getColor(2131689502));
            }

            this.subtitleText.setText((CharSequence)null);
        } else if(PlaybackState.IDLE.equals(this.playbackState)) {
            this.playStatusText.setText(this.getResources().getString(2131296816));
            this.playStatusText.setTextColor(this.getResources().getColor(2131689504));
            this.subtitleText.setText(this.getResources().getString(2131296549));
            this.subtitleText.setTextColor(this.getResources().getColor(2131689499));
        } else {
            this.playStatusText.setText(this.getResources().getString(2131296816));
            this.playStatusText.setTextColor(this.getResources().getColor(2131689504));
            this.subtitleText.setText(isPlaying?"Advertisement":TextFormatter.format(this.nowPlayingIntent.getStringExtra("feedName")));
            this.subtitleText.setTextColor(this.getResources().getColor(2131689507));
        }

        int statusBarColorBrightBlue = this.getResources().getColor(2131689495);
        int statusBarColorLightBlue = this.getResources().getColor(2131689494);
        int statusBarColorBlack = this.getResources().getColor(2131689507);
        int statusBarColorGray = this.getResources().getColor(2131689499);
        // Tab a gets a bright top bar and a light bottom bar, tab b the reverse, and any other tab
        // gets bright on both.
        switch(this.currentTab) {
        case a:
            this.topBar.setBackgroundColor(statusBarColorBrightBlue);
            this.bottomBar.setBackgroundColor(statusBarColorLightBlue);
            break;
        case b:
            this.topBar.setBackgroundColor(statusBarColorLightBlue);
            this.bottomBar.setBackgroundColor(statusBarColorBrightBlue);
            break;
        default:
            this.topBar.setBackgroundColor(statusBarColorBrightBlue);
            this.bottomBar.setBackgroundColor(statusBarColorBrightBlue);
        }

        this.headerText.setTextColor(this.connectionState.isOffline()?statusBarColorGray:statusBarColorBlack);
        // Offline shows one icon and having offline content shows another. Otherwise the icon is
        // set but hidden.
        if(this.connectionState.isOffline()) {
            this.statusIcon.setImageDrawable(this.getResources().getDrawable(2130838130));
            this.statusIcon.setVisibility(View.VISIBLE);
        } else if(this.connectionState.hasOfflineContent()) {
            this.statusIcon.setImageDrawable(this.getResources().getDrawable(2130837806));
            this.statusIcon.setVisibility(View.VISIBLE);
        } else {
            this.statusIcon.setImageDrawable(this.getResources().getDrawable(2130838131));
            this.statusIcon.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * The old fragment must be looked up before currentTab is reassigned. For example, going from
     * b to a detaches the front page fragment and attaches the now playing one. Reselecting b
     * gives the same fragment, so there is no animation or detach, only an attach if it is still
     * detached from onCreate.
     */
    protected void selectTab(CarModeTab tab) {
        if(ApiConstants.debugPlayback) {
            StitcherLogger.d(TAG, "selectTab( tab = " + tab + " )");
        }

        Fragment oldTabFragment = this.findTabFragment(this.currentTab);
        this.currentTab = tab;
        Fragment newTabFragment = this.findTabFragment(tab);
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();

        try {
            if(oldTabFragment != newTabFragment) {
                transaction.setCustomAnimations(2130968609, 2130968602);
                if(oldTabFragment != null && !oldTabFragment.isDetached()) {
                    transaction.detach(oldTabFragment);
                }
            }

            if(newTabFragment != null && newTabFragment.isDetached()) {
                transaction.attach(newTabFragment);
            }
        } finally {
            // Committed in finally, so the transaction is committed even when building it throws.
            transaction.commit();
        }

        // Redraws after the switch because status text and bar colors depend on currentTab.
        this.updateUi();
    }

    public void setOverlayVisible(boolean visible) {
        this.overlay.setVisibility(visible ?View.VISIBLE: View.INVISIBLE);
    }

    /**
     * Acts only when the panel's visibility is not 0. Calling it while the panel is open therefore
     * does not restart the 15 second close timer: a menu opened at 0 s and shown again at 10 s
     * still closes at 15 s.
     */
    public void showMenu() {
        if(this.menuPanel.getVisibility() != 0) {
            this.handler.removeCallbacks(this.menuCloseRunnable);
            this.handler.postDelayed(this.menuCloseRunnable, 15000L);
            this.menuTab.setBackgroundColor(this.getResources().getColor(2131689494));
            this.menuPanel.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Runs unconditionally, so it is safe to call when the menu is already closed; each activate
     * handler relies on this by calling it first.
     */
    public void hideMenu() {
        this.menuTab.setBackgroundColor(this.getResources().getColor(2131689495));
        this.menuPanel.setVisibility(View.INVISIBLE);
        this.handler.removeCallbacks(this.menuCloseRunnable);
    }

    public void toggleMenu() {
        if(this.menuPanel.getVisibility() == 0) {
            this.hideMenu();
        } else {
            this.showMenu();
        }

    }

    /**
     * Ignores alertPinned, which makes it the way to close a pinned alert.
     */
    public void hideAlert() {
        this.alertPanel.setVisibility(View.INVISIBLE);
        this.handler.removeCallbacks(this.alertDismissRunnable);
    }

    /**
     * Back is ignored while MySpinServerSDK reports a connection. Otherwise the connection flag is
     * cleared before finishing, so a later onResume on this activity would finish at once.
     */
    @Override
    public void onBackPressed() {
        if(ApiConstants.debugPlayback) {
            StitcherLogger.d(TAG, "onBackPressed()");
        }

        if(!MySpinServerSDK.sharedInstance().isConnected()) {
            this.connectionState.setSpinConnected(false);
            this.finish();
            super.onBackPressed();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if(ApiConstants.debugPlayback) {
            StitcherLogger.d(TAG, "onConfigurationChanged( newConfig = " + newConfig + " )");
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Saved fields are restored before super.onCreate, so restored fragments and later lifecycle
     * calls see the saved loading, intent and playback state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(ApiConstants.debugPlayback) {
            StitcherLogger.d(TAG, "onCreate( savedInstanceState = " + savedInstanceState + " )");
        }

        SaveInstanceState.InstanceStateHelper.restoreFields(AutomotiveActivityCarMode.class, this, savedInstanceState);
        super.onCreate(savedInstanceState);
        this.dataManager = StitcherDatabase.getInstance();
        this.connectionState = DeviceStatusMonitor.getInstance();
        this.settingsStore = UserSessionPrefs.getInstance();
        this.settings = this.settingsStore.getAutomotiveSettings();
        this.imageLoader = new ImageLoader(ImageCache.getRequestQueue(), ImageCache.getImageCache());
        this.handler = StitcherApp.getHandler();

        // Any failure, such as a missing key or a name that is not a CarModeTab constant, falls
        // back to c.
        try {
            this.currentTab = CarModeTab.valueOf(this.settings.getString("currentTab"));
        } catch (Exception e) {
            this.currentTab = CarModeTab.c;
        }

        this.setContentView(2130903096);
        this.overlay = this.findViewById(2131820861);
        this.topBar = (RelativeLayout) this.findViewById(2131820848);
        this.headerText = (StitcherTextView) this.findViewById(2131820849);
        this.bottomBar = (RelativeLayout) this.findViewById(2131820845);
        this.playStatusText = (StitcherTextView) this.findViewById(2131820846);
        this.subtitleText = (StitcherTextView) this.findViewById(2131820847);
        this.artworkContainer = (RelativeLayout) this.findViewById(2131820841);
        this.albumArt = (NetworkImageView) this.findViewById(2131820842);
        this.placeholderArt = (ImageView) this.findViewById(2131820843);
        this.menuTab = (RelativeLayout) this.findViewById(2131820850);
        this.statusIcon = (ImageView) this.findViewById(2131820844);
        this.menuPanel = (RelativeLayout) this.findViewById(2131820852);
        this.menuPanel.setVisibility(View.INVISIBLE);
        this.alertPanel = (RelativeLayout) this.findViewById(2131820855);
        this.alertPanel.setVisibility(View.INVISIBLE);
        this.dialogContainer = (RelativeLayout) this.findViewById(2131820857);
        this.alertTitleText = (StitcherTextView) this.findViewById(2131820858);
        this.alertBodyText = (StitcherTextView) this.findViewById(2131820859);
        this.alertHintText = (StitcherTextView) this.findViewById(2131820860);
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();

        try {
            // On a fresh start both fragments are created into the same container under their tab
            // names. After recreation the fragment manager already holds them, so they are looked
            // up by tag instead.
            if(savedInstanceState == null) {
                transaction.add(2131820838, this.frontPageFragment = new CarModeFrontPageFragment(), CarModeTab.b.name());
                transaction.add(2131820838, this.nowPlayingFragment = new NowPlayingFragment(), CarModeTab.a.name());
            } else {
                this.frontPageFragment = (CarModeFrontPageFragment) this.findTabFragment(CarModeTab.b);
                this.nowPlayingFragment = (NowPlayingFragment) this.findTabFragment(CarModeTab.a);
            }

            // Both fragments start detached so that onStart's selectTab attaches exactly one of
            // them.
            transaction.detach(this.frontPageFragment).detach(this.nowPlayingFragment);
        } finally {
            transaction.commit();
        }

        // The requested orientation depends on whether MySpinServerSDK reports a connection at
        // creation time.
        this.setRequestedOrientation(MySpinServerSDK.sharedInstance().isConnected()?0:6);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(ApiConstants.debugPlayback) {
            StitcherLogger.d(TAG, "onKeyUp( keyCode = " + keyCode + " : event = " + event + " )");
        }

        // Key code 82 toggles the menu and consumes the event; every other key goes to the
        // superclass.
        if(82 == keyCode) {
            this.toggleMenu();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void onPause() {
        if(ApiConstants.debugPlayback) {
            StitcherLogger.d(TAG, "onPause()");
        }

        // Saves the tab name into settings before storing the settings, so onCreate can restore it
        // next time. Failure to unregister the listener is logged only when debugLogging is set.
        super.onPause();
        this.putSetting("currentTab", this.currentTab.name());
        this.settingsStore.setAutomotiveSettings(this.settings);

        try {
            MySpinServerSDK.sharedInstance().unregisterVehicleDataListener(this);
        } catch (Exception e) {
            if(ApiConstants.debugLogging) {
                StitcherLogger.e(TAG, "onPause(): MySpinServerSDK.sharedInstance().unregisterCarDataChangedListener()", e);
            }
        }

        this.carModeReceiver.unregisterLocalReceiver();
    }

    @Override
    public void onResume() {
        if(ApiConstants.debugPlayback) {
            StitcherLogger.d(TAG, "onResume()");
        }

        super.onResume();
        // When connectionState.isSpinConnected() is false the activity finishes immediately, without registering
        // the receiver or the vehicle data listener.
        if(this.connectionState.isSpinConnected()) {
            this.loading = false;
            this.carModeReceiver.registerLocalReceiver();

            try {
                // Registers only for vehicle data key 3, the one key onVehicleDataUpdate acts on.
                // A failure is logged only when debugLogging is set.
                MySpinServerSDK.sharedInstance().registerVehicleDataListenerForKey(this, 3L);
            } catch (Exception e) {
                if(ApiConstants.debugLogging) {
                    StitcherLogger.e(TAG, "onResume(): MySpinServerSDK.sharedInstance().registerCarDataChangedListener()", e);
                }
            }

            StitcherApp.sendLocalBroadcast(new Intent("GET_NOW_PLAYING_INFO"));
        } else {
            this.finish();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Annotated fields are written before super saves the view and fragment state, mirroring
        // the order used in onCreate.
        SaveInstanceState.InstanceStateHelper.saveFields(AutomotiveActivityCarMode.class, this, outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        if(ApiConstants.debugPlayback) {
            StitcherLogger.d(TAG, "onStart()");
        }

        super.onStart();
        // Tab choice: a when connectionState.isOffline() holds; b when the stored tab is c; otherwise the
        // tab restored from settings.
        if(this.connectionState.isOffline()) {
            this.selectTab(CarModeTab.a);
        } else if(CarModeTab.c.equals(this.currentTab)) {
            this.selectTab(CarModeTab.b);
        } else {
            this.selectTab(this.currentTab);
        }

    }

    @Override
    public void onStop() {
        if(ApiConstants.debugPlayback) {
            StitcherLogger.d(TAG, "onStop()");
        }

        // Removes all four delayed callbacks this class posts, so none of them runs while the
        // activity is stopped. A restart posts them again only on a new menu, alert or loading
        // transition.
        this.handler.removeCallbacks(this.alertDismissRunnable);
        this.handler.removeCallbacks(this.menuCloseRunnable);
        this.handler.removeCallbacks(this.stallRunnable);
        this.handler.removeCallbacks(this.stallTimeoutRunnable);
        super.onStop();
    }

    @Override
    public void onVehicleDataUpdate(long eventKey, MySpinVehicleData data) {
        if(ApiConstants.debugLogging) {
            StitcherLogger.d(TAG, "onVehicleDataUpdate(): param key = " + eventKey + " : data key = " + (data == null?"":data.getVehicleDataKey()) + " : mySpinVehicleData = " + data);
        }

        // Only key 3 carrying a Boolean "value" toggles the overlay. Other keys, null data or
        // non-Boolean values are ignored, and null data is logged with an empty key.
        if(data != null && data.getVehicleDataKey() == 3L) {
            Object value = data.get("value");
            if(value instanceof Boolean) {
                this.setOverlayVisible(((Boolean)value).booleanValue());
            }
        }

    }
}
