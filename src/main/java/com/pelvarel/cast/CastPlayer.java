/*
 * One player outlives session changes: attachClient swaps clients, saving the old client's state
 * through detachClient first. While no client is attached, the getters fall back to that saved
 * state, and play, pause and seek commands are dropped without notice. Status callbacks from the
 * client are split into completion, when the device went idle because the media finished, and
 * plain updates.
 */
package com.pelvarel.cast;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.pelvarel.api.classes.ApiConstants;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.utils.StitcherLogger;

import org.json.JSONObject;

/**
 * The player for the cast device: wraps the current session's RemoteMediaClient. PlaybackService
 * loads the playing episode on it (with the episode and playlist ids as the media's custom data),
 * plays, pauses and seeks it, and hears of its changes and of the end of the episode through
 * Listener. When the client goes (the session ended) the player keeps the last position, episode
 * and playing state it saw, so that playback can go on locally from there.
 */
public class CastPlayer implements RemoteMediaClient.Listener {
    private static final String TAG = CastPlayer.class.getSimpleName();

    /**
     * Custom-data keys written by load and read back by getPlayingEpisodeId and saveCastState; all
     * three must use the same names.
     */
    private static final String KEY_EPISODE_ID = "episodeId";
    private static final String KEY_PLAYLIST_ID = "playlistId";

    public interface Listener {
        /** State or position of the remote playback changed. */
        void onRemoteStatusUpdated(CastPlayer castPlayer);

        /** The device played the episode to its end. */
        void onRemoteCompletion(CastPlayer castPlayer, long episodeId);
    }

    /**
     * Null when there is no session; every method checks it before use.
     */
    private RemoteMediaClient remoteMediaClient = null;
    private Listener listener = null;
    /**
     * The last* fields hold the state saved by saveCastState; until the first save they are 0, an
     * empty string and false.
     */
    private long lastEpisodeId = 0;
    private String lastPlaylistId = "";
    private long lastPosition = 0;
    private boolean lastPlaying = false;

    /**
     * The client may be null; the player then waits for attachClient.
     */
    public CastPlayer(RemoteMediaClient remoteMediaClient) {
        attachClient(remoteMediaClient);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isSameClient(RemoteMediaClient remoteMediaClient) {
        // A reference comparison in which two nulls also match, so attaching null to a detached
        // player does nothing.
        return this.remoteMediaClient == remoteMediaClient;
    }

    public void attachClient(RemoteMediaClient remoteMediaClient) {
        if (isSameClient(remoteMediaClient))
            return;
        // Detaching first saves the old client's state and removes this listener from it before
        // the switch; attaching null therefore only detaches.
        detachClient();
        this.remoteMediaClient = remoteMediaClient;
        if (remoteMediaClient != null)
            remoteMediaClient.addListener(this);
    }

    /** Keeps what the device last reported, then lets go of the client. */
    public void detachClient() {
        if (remoteMediaClient == null)
            return;
        // Must run while the client is still set, because saveCastState reads from the client and
        // returns at once without one.
        saveCastState();
        remoteMediaClient.removeListener(this);
        remoteMediaClient = null;
    }

    /** Drops the client and the listener; the player is not used again. */
    public void release() {
        // Detaching saves the state, so the getters still answer after release.
        detachClient();
        listener = null;
    }

    /**
     * Loads the episode on the device at positionMs. Returns false when there is no client.
     */
    public boolean load(Episode episode, String playlistId, long positionMs, boolean autoplay) {
        // A null episode is refused in the same way as a missing client.
        if (remoteMediaClient == null || episode == null)
            return false;
        JSONObject customData = new JSONObject();
        // A failed put is only logged; the load still goes out with whatever custom data was set.
        try {
            customData.put(KEY_EPISODE_ID, episode.getId());
            // A null playlist is stored as an empty string, so the key is always present in the
            // custom data.
            customData.put(KEY_PLAYLIST_ID, playlistId == null ? "" : playlistId);
        }
        catch (Exception e) {
            StitcherLogger.e(TAG, e);
        }
        if (ApiConstants.debugLogging) StitcherLogger.d(TAG, "load(): episode = " + episode.getId() + " : position = " + positionMs);
        // The episode duration is multiplied by 1000 before it reaches the client, so 1800 becomes
        // 1,800,000. The long literal makes the product long even if the duration is an int.
        remoteMediaClient.load(episode.getUrl(), episode.getDuration() * 1000L, positionMs, autoplay, customData);
        return true;
    }

    public void play() {
        if (remoteMediaClient != null)
            remoteMediaClient.play();
    }

    public void pause() {
        if (remoteMediaClient != null)
            remoteMediaClient.pause();
    }

    public void seekTo(long positionMs) {
        if (remoteMediaClient != null)
            remoteMediaClient.seek(positionMs);
    }

    public boolean isPlaying() {
        // Without a client, this reports the playing state saved at detach.
        return remoteMediaClient != null ? remoteMediaClient.isPlaying() : lastPlaying;
    }

    /** Position in ms on the device, or the last one it reported once the client is gone. */
    public long getPosition() {
        return remoteMediaClient != null ? remoteMediaClient.getApproximateStreamPosition() : lastPosition;
    }

    public long getDuration() {
        // Unlike the position, the duration is not saved, so it is 0 without a client.
        return remoteMediaClient != null ? remoteMediaClient.getStreamDuration() : 0;
    }

    /** The episode loaded on the device (0 when none), or the last one once the client is gone. */
    public long getPlayingEpisodeId() {
        if (remoteMediaClient == null)
            return lastEpisodeId;
        JSONObject customData = remoteMediaClient.getCustomData();
        // Missing custom data, or data without the key, reads as 0, the same value as no episode.
        return customData == null ? 0 : customData.optLong(KEY_EPISODE_ID, 0);
    }

    /**
     * Takes what the device has loaded (episode, playlist, position, playing) as the last cast
     * state. With nothing loaded on the device the playlist id becomes "".
     */
    public void saveCastState() {
        if (remoteMediaClient == null)
            return;
        JSONObject customData = remoteMediaClient.getCustomData();
        // Both ids come from the same custom data; when there is none, they become an empty string
        // and 0.
        lastPlaylistId = customData == null ? "" : customData.optString(KEY_PLAYLIST_ID, "");
        lastEpisodeId = customData == null ? 0 : customData.optLong(KEY_EPISODE_ID, 0);
        lastPosition = remoteMediaClient.getApproximateStreamPosition();
        lastPlaying = remoteMediaClient.isPlaying();
    }

    /** The playlist of the last saved cast state; never null. */
    public String getLastPlaylistId() {
        return lastPlaylistId;
    }

    @Override
    public void onStatusUpdated() {
        // Read once into locals, so the check and the calls below see the same objects even if a
        // listener detaches or releases the player meanwhile.
        RemoteMediaClient client = remoteMediaClient;
        Listener l = listener;
        if (client == null || l == null)
            return;
        // Only idle with the finished reason counts as completion; idle for any other reason, such
        // as an error or a stop, goes out as a plain status update.
        if (client.getPlayerState() == RemoteMediaClient.PLAYER_STATE_IDLE && client.getIdleReason() == RemoteMediaClient.IDLE_REASON_FINISHED)
            l.onRemoteCompletion(this, getPlayingEpisodeId());
        else
            l.onRemoteStatusUpdated(this);
    }
}
