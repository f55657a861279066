/*
 * Stand-in for the Cast framework's media client (outside code that no registry serves). It is the
 * stand-in device's player itself: it takes the media loaded on it (a URL with its length, start
 * position and the sender's custom data), plays and pauses it, reports its state and a position that
 * advances with the clock while playing, and reports the end (idle, reason FINISHED) when the
 * position reaches the length. Listeners hear of every change on the main thread's Handler.
 */
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteMediaClient {
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;

    public static final int IDLE_REASON_NONE = 0;
    public static final int IDLE_REASON_FINISHED = 1;
    public static final int IDLE_REASON_CANCELED = 2;

    public interface Listener {
        void onStatusUpdated();
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private final Runnable finish = new Runnable() {
        @Override
        public void run() {
            position = duration;
            setIdle(IDLE_REASON_FINISHED);
        }
    };
    private Handler handler;
    private String contentUrl;
    private JSONObject customData;
    private long duration;
    private long position;
    /** Uptime at which the position was last taken while playing. */
    private long playingSince;
    private int playerState = PLAYER_STATE_IDLE;
    private int idleReason = IDLE_REASON_NONE;

    /** Loads the media at positionMs; a length of 0 or less (a live stream) never ends. */
    public synchronized void load(String url, long durationMs, long positionMs, boolean autoplay, JSONObject customData) {
        contentUrl = url;
        this.customData = customData;
        duration = durationMs;
        position = Math.max(0, positionMs);
        idleReason = IDLE_REASON_NONE;
        playerState = PLAYER_STATE_PAUSED;
        if (autoplay)
            play();
        else
            statusUpdated();
    }

    /**
     * The state changes at once here, and listeners are called right away on the caller's thread,
     * whichever it is. The Cast framework instead sends a request to the receiver and reports the
     * new status later, on the main thread.
     */
    public synchronized void play() {
        if (contentUrl == null || playerState == PLAYER_STATE_PLAYING)
            return;
        if (playerState == PLAYER_STATE_IDLE) {
            if (idleReason == IDLE_REASON_FINISHED)
                position = 0;
            idleReason = IDLE_REASON_NONE;
        }
        playerState = PLAYER_STATE_PLAYING;
        playingSince = SystemClock.uptimeMillis();
        if (duration > 0)
            handler().postDelayed(finish, Math.max(0, duration - position));
        statusUpdated();
    }

    public synchronized void pause() {
        if (playerState != PLAYER_STATE_PLAYING)
            return;
        position = getApproximateStreamPosition();
        handler().removeCallbacks(finish);
        playerState = PLAYER_STATE_PAUSED;
        statusUpdated();
    }

    public synchronized void seek(long positionMs) {
        if (contentUrl == null)
            return;
        boolean playing = playerState == PLAYER_STATE_PLAYING;
        if (playing)
            pause();
        position = duration > 0 ? Math.min(Math.max(0, positionMs), duration) : Math.max(0, positionMs);
        if (playing)
            play();
        else
            statusUpdated();
    }

    /** Stops the media: the player goes idle (CANCELED) and keeps the position it stopped at. */
    public synchronized void stop() {
        if (contentUrl == null || playerState == PLAYER_STATE_IDLE)
            return;
        position = getApproximateStreamPosition();
        setIdle(IDLE_REASON_CANCELED);
    }

    public synchronized long getApproximateStreamPosition() {
        if (playerState != PLAYER_STATE_PLAYING)
            return position;
        long now = position + SystemClock.uptimeMillis() - playingSince;
        return duration > 0 ? Math.min(now, duration) : now;
    }

    public synchronized long getStreamDuration() {
        return duration;
    }

    public synchronized int getPlayerState() {
        return playerState;
    }

    public synchronized int getIdleReason() {
        return idleReason;
    }

    public synchronized boolean isPlaying() {
        return playerState == PLAYER_STATE_PLAYING;
    }

    /** True while media is loaded and not idle. */
    public synchronized boolean hasMediaSession() {
        return contentUrl != null && playerState != PLAYER_STATE_IDLE;
    }

    public synchronized String getContentUrl() {
        return contentUrl;
    }

    /** The custom data the sender loaded with the media (null when none). */
    public synchronized JSONObject getCustomData() {
        return customData;
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void setIdle(int reason) {
        handler().removeCallbacks(finish);
        playerState = PLAYER_STATE_IDLE;
        idleReason = reason;
        statusUpdated();
    }

    private Handler handler() {
        if (handler == null || handler.getLooper() != Looper.getMainLooper())
            handler = new Handler(Looper.getMainLooper());
        return handler;
    }

    private void statusUpdated() {
        for (Listener listener : listeners)
            listener.onStatusUpdated();
    }
}
