/*
 * Routes local broadcasts to the car-mode activity: player and playlist changes update its
 * playback state, network changes redraw it, and the offline notice and loader errors become
 * alerts. Registering also subscribes this object to head-unit connection changes through the
 * SDK's shared instance, and unregistering undoes both steps in reverse order. A disconnect can
 * therefore close the activity only while the receiver is registered.
 */
package com.pelvarel.automotive;

import android.content.Intent;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.pelvarel.app.R;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.services.PlaybackState;

/**
 * The car screen's receiver: player news, loader errors, network changes and the "unavailable
 * offline" notice (actions in StitcherBroadcastReceiver.LOCAL_ACTIONS under "CarModeReceiver").
 * While registered it also follows the head unit: when it disconnects, car mode closes.
 */
class AutomotiveActivityCarMode$1 extends StitcherBroadcastReceiver implements MySpinServerSDK.ConnectionStateListener {
    final AutomotiveActivityCarMode activity;

    AutomotiveActivityCarMode$1(AutomotiveActivityCarMode activity, String receiverName) {
        super(receiverName);
        this.activity = activity;
    }

    @Override
    public void onReceive(String action, Intent intent) {
        switch (action) {
            case "NOW_PLAYING_INFO_CHANGED":
                // The player's updates end only the loading of its own audio; a load that a car action
                // began ends with its playlist (PLAYLIST_STATE_CHANGED), an error or the timeout.
                this.activity.updatePlaybackState(this.activity.loading && !PlaybackState.LOADING.equals(this.activity.playbackState), intent, PlaybackService.getState());
                break;
            case "PLAYLIST_STATE_CHANGED":
                // A playlist change always ends loading, and it passes the activity's last
                // now-playing intent rather than this broadcast's own intent.
                this.activity.updatePlaybackState(false, this.activity.nowPlayingIntent, PlaybackService.getState());
                break;
            // All three network actions share one redraw, and none of their extras are read.
            case "NETWORK_CONNECTED":
            case "NETWORK_DISCONNECTED":
            case "NETWORK_CHANGED":
                this.activity.refreshUi();
                break;
            case "UNAVAILABLE_OFFLINE":
                this.activity.showAlert(AlertType.INFO, this.activity.getString(R.string.car_mode_unavailable_offline_title), this.activity.getString(R.string.car_mode_unavailable_offline_body), (String)null);
                break;
            default:
                // A loader error (NO_NETWORK, MAINTENANCE, VERSION_ERROR, GENERIC_ERROR)
                this.activity.setLoading(false);
                // Every action not listed above lands here, so it must carry the error message
                // extra; a missing extra gives a null alert body.
                this.activity.showAlert(AlertType.ERROR, this.activity.getString(R.string.car_mode_load_failed_title), intent.getStringExtra("com.pelvarel.app.EXTRA_ERROR_MESSAGE"), (String)null);
        }
    }

    @Override
    public void registerLocalReceiver() {
        super.registerLocalReceiver();
        // The SDK's shared instance keeps this listener until unregisterLocalReceiver removes it,
        // so the two calls must always be paired.
        MySpinServerSDK.sharedInstance().registerConnectionStateListener(this);
    }

    @Override
    public void unregisterLocalReceiver() {
        // Steps run in reverse order of registration: the connection listener goes first.
        MySpinServerSDK.sharedInstance().unregisterConnectionStateListener(this);
        super.unregisterLocalReceiver();
    }

    @Override
    public void onConnectionStateChanged(boolean connected) {
        // Only a disconnect acts; a reconnect leaves the activity as it is.
        if (!connected) {
            this.activity.finish();
        }
    }
}
