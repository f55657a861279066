/*
 * Keeps at most one player at a time. handle receives every command and either acts on the current
 * player or, for play commands, has startPlaylist rebuild the stored playlist and call play with
 * an index. play makes a new MediaPlayer or hands the episode to the cast device; onPrepared seeks
 * to the kept offset and resume starts it. pause, stopPlayer and onCompletion write the position
 * back through keepPosition. The main-looper handler runs the once-a-second progress tick and the
 * sleep timer; countSleep is called wherever playing starts or stops, so the timer counts playing
 * time only.
 */
package com.pelvarel.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v7.DeviceStatusMonitor;
import android.support.v7.UserSessionPrefs;

import com.pelvarel.api.classes.ApiConstants;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.api.classes.Playlist;
import com.pelvarel.app.AsyncTaskChain;
import com.pelvarel.app.R;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.automotive.Constants;
import com.pelvarel.cast.CastManager;
import com.pelvarel.cast.CastPlayer;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.utils.AdManager;
import com.pelvarel.utils.StitcherDatabase;
import com.pelvarel.utils.StitcherLogger;
import com.pelvarel.utils.StitcherPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays the playlist that StitcherDatabase keeps, one episode at a time, on the platform's
 * MediaPlayer, and keeps each episode's played position. Commands are local broadcasts, from the
 * screens and from PlaybackControl; a play command starts the service when it is not running. The
 * state, the playlist and its index are static, so screens can read them at any time.
 */
public class PlaybackService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener, CastPlayer.Listener {
    private static final String TAG = PlaybackService.class.getSimpleName();
    /** The commands that start the service; the others only act on a running one. */
    private static final List<String> PLAY_ACTIONS = Arrays.asList("PLAY_PAUSE_TOGGLE", "PLAY_FROM_PLAYLIST", "PLAY_RECO_PLAYLIST",
            "PLAY_FRONT_PAGE_ITEMS", "PLAY_STATION", "PLAY_FEED", "PLAY_EPISODE", "START_PLAYBACK");
    /**
     * A running service acts on these; when none is running, the receiver drops them.
     */
    private static final List<String> CONTROL_ACTIONS = Arrays.asList("SKIP", "THIRTY_BACK", "THIRTY_FORWARD", "SEEK_REQUEST", "THUMBS_UP",
            "ACTION_SPEED_CHANGE", "GET_NOW_PLAYING_INFO", "SHOW_PLAY_STATUS_NOTIFICATION", "HIDE_PLAY_STATUS_NOTIFICATION", "SLEEP_TIMER_CHANGED");
    /**
     * Set in onCreate and cleared in onDestroy; the static methods and the receiver use it to tell
     * whether the service is running.
     */
    private static PlaybackService instance = null;
    /**
     * IDLE when there is nothing to play, LOADING from play until onPrepared, PLAYING while audio
     * runs, and STOPPED after a pause, an end or an error.
     */
    private static PlaybackState state = PlaybackState.IDLE;
    private static List<Episode> playlist = new ArrayList<Episode>();
    /**
     * -1 until an episode has been played. play leaves it unchanged when asked for an index out of
     * range, so getCurrentEpisode still names the last one.
     */
    private static int playlistIndex = -1;
    private static String playlistId = "";
    private static long stationId = 0L;
    /**
     * Wall-clock ms when the current playlist was started; now-playing info reports it as the
     * session id.
     */
    private static long sessionStart = 0L;
    /**
     * True while the playlist came from PLAY_RECO_PLAYLIST.
     */
    private static boolean recommended = false;
    private static final StitcherBroadcastReceiver commandReceiver = new StitcherBroadcastReceiver("PlaybackCommandReceiver") {
        @Override
        public void onReceive(String action, Intent intent) {
            // A running service takes every command here, play or control; the action list matters
            // only when there is no instance.
            if (instance != null) {
                instance.handle(intent);
            } else if (PLAY_ACTIONS.contains(action)) {
                // A copy of the command goes to startService, so onStartCommand hands it to handle
                // once onCreate has set the instance.
                StitcherApp.startServiceSafely(new Intent(intent).setClass(StitcherApp.getAppContext(), PlaybackService.class));
            }
        }

        @Override
        public void registerLocalReceiver() {
            IntentFilter filter = new IntentFilter();
            for (String action : PLAY_ACTIONS) filter.addAction(action);
            for (String action : CONTROL_ACTIONS) filter.addAction(action);
            registerLocalReceiver(filter);
        }
    };

    /** The application registers the player's commands at its start, so a command starts the service. */
    public static void registerCommandReceiver() {
        commandReceiver.registerLocalReceiver();
    }

    /**
     * Posts to the main looper, so the progress tick, the sleep timer and the cast switches run
     * there, whatever thread posts them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private StitcherDatabase db;
    private UserSessionPrefs settings;
    private MediaPlayer player = null;
    /**
     * True only between onPrepared and the next stopPlayer. While it is true, player is non-null
     * and its position is the episode's real position.
     */
    private boolean prepared = false;
    /**
     * Reset to 0 by play; 100 for a downloaded file.
     */
    private int bufferPercent = 0;
    /** Sleep timer: ms left, counted only while playing (0 is off), and the uptime it counts from. */
    private long sleepRemaining = 0L;
    private long sleepCountFrom = 0L;
    /** The uptime up to which playing has been counted as listening time (0 when not playing). */
    private long listenedUntil = 0L;

    /** Every second while playing: now-playing info (for the progress bars), PLAYBACK_PROGRESS and the listening time (in UserSessionPrefs). */
    private final Runnable progressTick = new Runnable() {
        public void run() {
            long now = SystemClock.uptimeMillis();
            // Whole seconds since the last tick are added and the fraction is dropped: a tick 2500
            // ms after the last adds 2 seconds, and one under 1000 ms adds none. listenedUntil is
            // 0 on the first tick after resume, so a paused gap is never counted.
            if (listenedUntil != 0L && now - listenedUntil >= 1000L) {
                settings.addListeningSeconds((int) ((now - listenedUntil) / 1000L));
            }
            listenedUntil = now;
            sendNowPlaying();
            Episode episode = getCurrentEpisode();
            if (episode != null) {
                StitcherApp.sendLocalBroadcast(new Intent("PLAYBACK_PROGRESS").putExtras(nowPlaying())
                        .putExtra("com.pelvarel.app.extra.PLAYBACK_PROGRESS_EPISODE_ID", String.valueOf(episode.getId()))
                        .putExtra("com.pelvarel.app.extra.PLAYBACK_PROGRESS_CURRENT_POSITION", (long) position())
                        .putExtra("com.pelvarel.app.extra.PLAYBACK_PROGRESS_CURRENT_LENGTH", (long) duration()));
            }
            // Reschedules itself. Only the removals in resume, pause, stopPlayer and onDestroy end
            // the chain.
            handler.postDelayed(this, 1000L);
        }
    };

    private final Runnable sleepEnd = new Runnable() {
        public void run() {
            // Both values are cleared before pausing. Left as they were, the countSleep call in
            // pause would keep 1 ms, and the next play would pause again almost at once.
            sleepRemaining = 0L;
            sleepCountFrom = 0L;
            settings.setSleepTimeRemainingWhenStopped(0);
            if (state == PlaybackState.PLAYING) {
                pause();
            }
        }
    };

    public static PlaybackState getState() {
        return state;
    }

    /** True from a play request until a pause, the end or an error. */
    public static boolean isPlaying() {
        return state == PlaybackState.PLAYING || state == PlaybackState.LOADING;
    }

    /**
     * True only while a live stream is loading, the wait before its audio starts.
     */
    public static boolean isTuningIn() {
        Episode episode = getCurrentEpisode();
        return state == PlaybackState.LOADING && episode != null && episode.isLiveStream();
    }

    /** The playlist's current episode, or null. */
    public static Episode getCurrentEpisode() {
        // Both statics are copied into locals, so the bounds check and the get use the same list
        // and index.
        List<Episode> list = playlist;
        int index = playlistIndex;
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    /** The current episode's id, or -1. */
    public static long getCurrentEpisodeId() {
        Episode episode = getCurrentEpisode();
        return episode == null ? -1L : episode.getId();
    }

    /** Names what the playlist was built from (command, station, list and show), so a cast receiver can tell it is the same. */
    public static String getCurrentPlaylistId() {
        return playlistId;
    }

    /** Ms left on the sleep timer (0 when it is off). */
    public static long getSleepTimeRemaining() {
        PlaybackService service = instance;
        if (service == null) {
            // With no service running, the value that countSleep last kept in UserSessionPrefs;
            // negatives read as 0.
            return Math.max(0, UserSessionPrefs.getInstance().getSleepTimeRemainingWhenStopped());
        }
        // While counting, the time played since counting began is taken off: 600000 ms left,
        // counted from 120000 ms ago, gives 480000.
        return service.sleepCountFrom == 0L ? service.sleepRemaining : Math.max(0L, service.sleepRemaining - (SystemClock.uptimeMillis() - service.sleepCountFrom));
    }

    /** Casting takes over: the local player stops, keeping its position, and the device plays on from there. False when the service is not running. */
    public static boolean switchToRemotePlayingAsync() {
        final PlaybackService service = instance;
        if (service == null) {
            return false;
        }
        service.handler.post(new Runnable() {
            public void run() {
                // Read before stopPlayer, which turns PLAYING and LOADING into STOPPED.
                boolean wasPlaying = isPlaying();
                // stopPlayer writes the position into the episode's offset through keepPosition,
                // so the offset read below is the one the local player reached.
                service.stopPlayer();
                Episode episode = getCurrentEpisode();
                CastPlayer p = CastManager.getInstance().getCastPlayer2();
                if (p != null && episode != null) {
                    p.setListener(service);
                    // Offsets are whole seconds, so the device resumes up to a second before where
                    // the local player was.
                    p.load(episode, playlistId, episode.getOffset() * 1000L, wasPlaying);
                }
            }
        });
        // True only means the switch was posted; it runs later on the main looper.
        return true;
    }

    /** Back from casting: the episode goes on locally where the device was, playing if it played. */
    public static boolean switchToLocalPlayingAsync() {
        final PlaybackService service = instance;
        if (service == null) {
            return false;
        }
        // read now: once the session has ended the device stops
        CastPlayer p = CastManager.getInstance().getCastPlayer2();
        final long episodeId = p == null ? 0L : p.getPlayingEpisodeId();
        final long positionMs = p == null ? 0L : p.getPosition();
        final boolean wasPlaying = p != null && p.isPlaying();
        service.handler.post(new Runnable() {
            public void run() {
                Episode episode = getCurrentEpisode();
                service.stopPlayer();
                // The device's position is taken only when it was playing this playlist's current
                // episode; otherwise the local offset stays as it was. Example: 95400 ms on the
                // device becomes an offset of 95 s.
                if (episode != null && episode.getId() == episodeId) {
                    episode.setOffset((int) (positionMs / 1000));
                    service.db.updateOffset(episode);
                    if (wasPlaying) {
                        // play starts from the offset just written, since onPrepared seeks to it.
                        service.play(playlistIndex);
                    }
                }
                service.sendNowPlaying();
            }
        });
        return true;
    }

    /** The cast device's player while playback is remote, else null. */
    private static CastPlayer remote() {
        // Null whenever casting is not active, so callers fall back to the local player.
        return CastManager.isPlayingRemotely() ? CastManager.getInstance().getCastPlayer2() : null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        db = StitcherDatabase.getInstance();
        settings = UserSessionPrefs.getInstance();
        // A timer left from a previous run resumes with what it had left, but counts only once
        // playing starts.
        sleepRemaining = Math.max(0, settings.getSleepTimeRemainingWhenStopped());
        commandReceiver.registerLocalReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart with a null intent, or an intent without an action, does nothing.
        if (intent != null && intent.getAction() != null) {
            handle(intent);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service on
        // its own.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // The position is kept before the statics are reset, while getCurrentEpisode still names
        // the episode.
        stopPlayer();
        handler.removeCallbacksAndMessages(null);
        stopForeground(true);
        instance = null;
        // Static state is reset, so screens reading it after the service ends see IDLE and no
        // current episode.
        state = PlaybackState.IDLE;
        playlist = new ArrayList<Episode>();
        playlistIndex = -1;
        super.onDestroy();
    }

    private void handle(Intent intent) {
        String action = intent.getAction();
        // Read once before the switch, so SKIP and THUMBS_UP act on the episode that was current
        // when the command arrived.
        Episode episode = getCurrentEpisode();
        CastPlayer cast = remote();
        switch (action) {
            case "PLAY_PAUSE_TOGGLE":
                // The toggle tries, in order: pause while playing; resume a paused local player;
                // resume the cast device when it holds the current episode; then start the stored
                // playlist. While LOADING, with none of the first three, it does nothing.
                if (state == PlaybackState.PLAYING) {
                    pause();
                } else if (prepared) {
                    resume();
                } else if (cast != null && cast.getPlayingEpisodeId() == getCurrentEpisodeId()) {
                    cast.play();
                } else if (state != PlaybackState.LOADING) {
                    // Nothing loaded: the stored playlist, where it was left.
                    if (playlist.isEmpty()) {
                        playlist = db.getPlaylist();
                    }
                    // playlistIndex -1, meaning nothing played yet, becomes 0, the first episode.
                    play(Math.max(0, playlistIndex));
                }
                break;
            case "SKIP":
                if (episode != null) {
                    // Past the last episode, play stops instead: with 5 episodes and index 4,
                    // play(5) leaves the state STOPPED.
                    play(playlistIndex + 1);
                }
                break;
            case "THIRTY_BACK":
                // seekTo clamps to the episode: at 12 s, thirty back goes to 0.
                seekTo(position() - 30000);
                break;
            case "THIRTY_FORWARD":
                seekTo(position() + 30000);
                break;
            case "SEEK_REQUEST":
                // progress is in seconds.
                seekTo(intent.getIntExtra("progress", 0) * 1000);
                break;
            case "THUMBS_UP":
                if (episode != null) {
                    db.upRateEpisode(episode.getId());
                }
                break;
            case "ACTION_SPEED_CHANGE":
                applySpeed();
                break;
            case "GET_NOW_PLAYING_INFO":
                sendNowPlaying();
                break;
            // The old timer is stopped first, so its sleepEnd is removed before the new value
            // replaces sleepRemaining. The new timer then counts only if playing.
            case "SLEEP_TIMER_CHANGED":
                // The sleep timer screen has put the chosen timeout in UserSessionPrefs (0 or less turns it off).
                countSleep(false);
                sleepRemaining = Math.max(0, settings.getSleepTimerPreference());
                settings.setSleepTimeRemainingWhenStopped((int) sleepRemaining);
                countSleep(state == PlaybackState.PLAYING);
                break;
            case "SHOW_PLAY_STATUS_NOTIFICATION":
                showNotification();
                break;
            case "HIDE_PLAY_STATUS_NOTIFICATION":
                stopForeground(true);
                break;
            default:
                // Every play command except PLAY_PAUSE_TOGGLE lands here, PLAY_FROM_PLAYLIST
                // included.
                startPlaylist(action, intent);
        }
    }

    /** Builds the playlist that a play command asks for in StitcherDatabase and plays it from the episode asked for. */
    private void startPlaylist(String action, Intent intent) {
        if ("PLAY_FEED".equals(action) && intent.getBooleanExtra("allowWelcomeAdCart", false) && intent.getLongExtra("episodeId", 0L) == 0L) {
            // The welcome ad cart plays first: the loader puts it ahead of the show's episodes and starts that playlist
            // (a linked episode plays as it is, from its offset).
            StitcherApp.startServiceSafely(new Intent(this, LoaderService.class).setAction("LOAD_AD_CART").putExtra("KEY_IS_WELCOME_AD_CART", true)
                    .putExtra("KEY_IS_FORCE_NEXT", true).putExtra("nextFeedId", intent.getLongExtra("feedId", 0L)));
            // Returns before stopPlayer, so this command neither stops nor changes what plays now.
            return;
        }
        long episodeId = intent.getLongExtra("episodeId", 0L);
        long listId = intent.getLongExtra("listId", 0L);
        long feedId = intent.getLongExtra("feedId", 0L);
        // Missing extras read as 0, so without a position the first episode is the fallback.
        int index = intent.getIntExtra("position", 0);
        long station = intent.getLongExtra("stationId", 0L);
        boolean reco = false;
        // Stops before the database rebuilds the playlist, so keepPosition writes the outgoing
        // episode's offset while it is still the current one.
        stopPlayer();
        switch (action) {
            case "PLAY_FRONT_PAGE_ITEMS":
                index = db.loadFpEpisodes(index);
                break;
            case "PLAY_EPISODE":
                index = db.setListenLaterPlaylist(episodeId);
                // Listen later is reported as station 13.
                station = 13L;
                break;
            case "PLAY_STATION":
                List<Feed> feeds = db.getStationFeeds(station, listId, true);
                // Counting the episodes of the shows before feedId gives the index of its first one.
                index = db.countItemsAfter(station, false, feeds, Math.max(0, Feed.indexOf(feedId, feeds)), false);
                break;
            case "PLAY_FEED":
                // Past episodes come with their playlist already stored; a linked episode plays among all the show's stored ones.
                if (!intent.getBooleanExtra("pastEpisode", false)) {
                    Feed feed = db.getFeed(feedId);
                    db.saveEpisodes(feed, episodeId != 0L ? db.loadEpisodes(feed, false, null) : db.getLatestEpisodes(feed));
                    index = 0;
                }
                break;
            case "PLAY_RECO_PLAYLIST":
                Playlist playList = (Playlist) intent.getSerializableExtra("playList");
                // Stays null when no playlist came with the command; otherwise only its Feed items
                // are kept.
                List<Feed> recoFeeds = null;
                if (playList != null) {
                    db.resolveReferences(playList, false);
                    recoFeeds = new ArrayList<Feed>();
                    for (int i = 0; i < playList.size(); i++) {
                        if (playList.getItem(i) instanceof Feed) {
                            recoFeeds.add((Feed) playList.getItem(i));
                        }
                    }
                }
                // The parent show's id replaces feedId, so playlistId names the show the
                // recommendations are for.
                feedId = intent.getLongExtra("parentFeedId", 0L);
                index = db.countItemsAfter(feedId, intent.getBooleanExtra("parentFeedIncluded", false), recoFeeds, 0,
                        intent.getBooleanExtra("wizardRecoPlaylist", false));
                reco = true;
                break;
            case "START_PLAYBACK":
                index = 0;
                break;
        }
        // PLAY_FROM_PLAYLIST moves within the current playlist, so the playlist's id, station,
        // recommended flag and session start stay as they were.
        if (!"PLAY_FROM_PLAYLIST".equals(action)) {
            // Example: PLAY_FEED for show 42 with no station or list gives PLAY_FEED:0:0:42.
            playlistId = action + ':' + station + ':' + listId + ':' + feedId;
            stationId = station;
            recommended = reco;
            sessionStart = System.currentTimeMillis();
            AdManager.getInstance().setPlaylistName(playlistId);
        }
        playlist = db.getPlaylist();
        // An episode id found in the rebuilt playlist wins over the computed index; a negative
        // result falls back to the index.
        int found = Episode.indexOf(episodeId, playlist);
        play(found >= 0 ? found : index);
        // Sent after play, so listeners reading the statics see the new playlist and index.
        StitcherApp.sendLocalBroadcast(new Intent("PLAYLIST_STATE_CHANGED"));
    }

    /** Starts the playlist's episode at index from its kept position; past the end, playback stops. */
    private void play(int index) {
        stopPlayer();
        // Out of range leaves playlistIndex as it was. The state is IDLE only when the playlist is
        // empty.
        if (index < 0 || index >= playlist.size()) {
            state = playlist.isEmpty() ? PlaybackState.IDLE : PlaybackState.STOPPED;
            sendNowPlaying();
            return;
        }
        playlistIndex = index;
        Episode episode = playlist.get(index);
        // A guest cannot play an episode that needs an account: playback stops and the screens are
        // told, with the index already moved to that episode.
        if (episode.isAuthRequired() && settings.isGuest()) {
            state = PlaybackState.STOPPED;
            StitcherApp.sendLocalBroadcast(new Intent("PLAYBACK_AUTHENTICATION_REQUIRED"));
            sendNowPlaying();
            return;
        }
        // LOADING lasts until onPrepared calls resume or the device reports its status.
        state = PlaybackState.LOADING;
        bufferPercent = 0;
        CastPlayer cast = remote();
        if (cast != null) {
            cast.setListener(this);
            // The device starts from the kept offset, in ms, and plays at once. No local
            // MediaPlayer is made, so prepared stays false and position and duration come from the
            // device.
            cast.load(episode, playlistId, episode.getOffset() * 1000L, true);
            sendNowPlaying();
            return;
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnBufferingUpdateListener(this);
        try {
            // Live streams use their live URL. A downloaded file replaces either, but only when
            // the file is still on storage.
            String source = episode.isLiveStream() ? episode.getLiveUrl() : episode.getUrl();
            if (episode.isDownloaded()) {
                File file = new File(DeviceStatusMonitor.getInstance().ensureStorageDirectory(), episode.getFile());
                if (file.exists()) {
                    source = file.getPath();
                    // A local file needs no buffering, so it shows as fully buffered.
                    bufferPercent = 100;
                }
            }
            player.setDataSource(source);
            player.prepareAsync();
        } catch (Exception x) {
            StitcherLogger.e(TAG, x);
            // A setDataSource or prepareAsync failure goes through onError with prepared false, so
            // the screens get PLAYBACK_ERROR.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        sendNowPlaying();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        Episode episode = getCurrentEpisode();
        // The offset is kept in seconds; a live stream always starts from 0.
        int offset = episode.isLiveStream() ? 0 : episode.getOffset() * 1000;
        // A kept offset at or past the end is ignored, and the episode plays from the start: 4000
        // s into a 3600 s episode starts at 0.
        if (offset > 0 && offset < mp.getDuration()) {
            mp.seekTo(offset);
        }
        resume();
    }

    /** An episode heard to the end starts over next time; the next one follows unless the sleep timer ends with this one. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Episode episode = getCurrentEpisode();
        stopPlayer();
        // Set after stopPlayer, whose keepPosition would otherwise write the end position back
        // over the 0.
        episode.setOffset(0);
        db.updateOffset(episode);
        // An end-of-episode sleep timer is used up here and stops the playlist, even when
        // continuous play is on.
        if (settings.isSleepTimeEndOfEpisode()) {
            settings.setSleepTimeEndOfEpisode(false);
        } else if (settings.isUseContinuousPlay() && playlistIndex + 1 < playlist.size()) {
            play(playlistIndex + 1);
            return;
        }
        sendNowPlaying();
        // Reached when playback stops after this episode; the state is already STOPPED from
        // stopPlayer.
        StitcherApp.sendLocalBroadcast(new Intent("PAUSE_PLAYBACK"));
    }

    /** A failure before the audio started is a playback error, one after it a buffering error. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        StitcherLogger.e(TAG, "MediaPlayer error " + what + '/' + extra);
        // Read before stopPlayer, which clears prepared.
        boolean started = prepared;
        stopPlayer();
        StitcherApp.sendLocalBroadcast(new Intent(started ? "PLAYBACK_BUFFER_ERROR" : "PLAYBACK_ERROR"));
        sendNowPlaying();
        // Returning true tells MediaPlayer the error is handled, so it does not also call
        // onCompletion.
        return true;
    }

    /** The device played the current episode to its end: as a local end, the next one follows on the device. */
    @Override
    public void onRemoteCompletion(CastPlayer castPlayer, long episodeId) {
        // A completion for any other episode, such as one from an earlier load, is ignored.
        if (episodeId == getCurrentEpisodeId()) {
            // No MediaPlayer is involved, and onCompletion never uses its argument.
            onCompletion(null);
        }
    }

    /** The state follows the device's. */
    @Override
    public void onRemoteStatusUpdated(CastPlayer castPlayer) {
        // Anything but playing counts as STOPPED, and the sleep timer follows.
        state = castPlayer.isPlaying() ? PlaybackState.PLAYING : PlaybackState.STOPPED;
        countSleep(state == PlaybackState.PLAYING);
        sendNowPlaying();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferPercent = percent;
        StitcherApp.sendLocalBroadcast(new Intent(AsyncTaskChain.TYPE_BUFFERING_UPDATE).putExtra("percent", percent));
    }

    private void resume() {
        // State must be PLAYING before applySpeed, which sets the speed only while playing.
        player.start();
        state = PlaybackState.PLAYING;
        applySpeed();
        countSleep(true);
        // Removing first keeps a single tick chain; listenedUntil 0 makes the first tick count
        // nothing.
        handler.removeCallbacks(progressTick);
        listenedUntil = 0L;
        progressTick.run();
    }

    private void pause() {
        // Pauses on the device when casting, else on the local player, which stays prepared so the
        // toggle can resume it.
        CastPlayer cast = remote();
        if (cast != null) {
            cast.pause();
        } else {
            player.pause();
        }
        // keepPosition writes only for a prepared local player, so a cast pause keeps no position
        // here.
        keepPosition();
        state = PlaybackState.STOPPED;
        countSleep(false);
        handler.removeCallbacks(progressTick);
        sendNowPlaying();
        StitcherApp.sendLocalBroadcast(new Intent("PAUSE_PLAYBACK"));
    }

    /** Keeps the played position and lets the player go; the state is STOPPED (IDLE stays IDLE). */
    private void stopPlayer() {
        if (player != null) {
            // Must come before release and the null, since keepPosition reads the position from
            // player.
            keepPosition();
            player.release();
            player = null;
        }
        prepared = false;
        countSleep(false);
        handler.removeCallbacks(progressTick);
        // IDLE stays IDLE, so a service with nothing loaded never reports STOPPED.
        if (state != PlaybackState.IDLE) {
            state = PlaybackState.STOPPED;
        }
    }

    private void keepPosition() {
        Episode episode = getCurrentEpisode();
        if (prepared && episode != null && !episode.isLiveStream()) {
            // Whole seconds: 95999 ms keeps 95.
            episode.setOffset(player.getCurrentPosition() / 1000);
            db.updateOffset(episode);
        }
    }

    /** Ms into the current episode (on the device while casting). */
    private int position() {
        Episode episode = getCurrentEpisode();
        CastPlayer cast = remote();
        // A prepared local player wins, then the cast device, then the kept offset; with no
        // episode, 0.
        return prepared ? player.getCurrentPosition() : cast != null ? (int) cast.getPosition() : episode == null ? 0 : episode.getOffset() * 1000;
    }

    /** Ms the current episode lasts. */
    private int duration() {
        Episode episode = getCurrentEpisode();
        CastPlayer cast = remote();
        return prepared ? player.getDuration() : cast != null ? (int) cast.getDuration() : episode == null ? 0 : episode.getDuration() * 1000;
    }

    /** Within the episode; live streams do not seek. Before the audio is ready, it becomes the start position. */
    private void seekTo(int ms) {
        Episode episode = getCurrentEpisode();
        if (episode == null || episode.isLiveStream()) {
            return;
        }
        // Clamped from 0 to the duration; a duration of 0 or less clamps only from below. Example:
        // 3650000 in a 3600000 ms episode goes to 3600000.
        int target = Math.max(0, duration() > 0 ? Math.min(ms, duration()) : ms);
        CastPlayer cast = remote();
        if (prepared) {
            player.seekTo(target);
        } else if (cast != null) {
            cast.seekTo(target);
        }
        // The offset is set in memory only, not written to the database; a player not yet prepared
        // starts from it in onPrepared.
        episode.setOffset(target / 1000);
        sendNowPlaying();
    }

    /** The speed kept in UserSessionPrefs; set only while playing, as a speed set on a paused player starts it. */
    private void applySpeed() {
        Episode episode = getCurrentEpisode();
        // PlaybackParams exists from API 23; live streams keep normal speed.
        if (Build.VERSION.SDK_INT >= 23 && state == PlaybackState.PLAYING && player != null && !episode.isLiveStream()) {
            try {
                player.setPlaybackParams(new PlaybackParams().setSpeed(settings.getPlaybackSpeed()));
            } catch (RuntimeException x) {
                StitcherLogger.e(TAG, x);
            }
        }
    }

    /** Stops counting the sleep timer, keeping what is left in UserSessionPrefs, then counts on when playing. */
    private void countSleep(boolean playing) {
        handler.removeCallbacks(sleepEnd);
        long now = SystemClock.uptimeMillis();
        if (sleepCountFrom != 0L) {
            // Counted time comes off the remainder, but never below 1 ms, so a timer that ran over
            // before sleepEnd ran stays on. With 300000 left and 300200 counted, 1 is kept, and
            // the next play pauses after 1 ms.
            sleepRemaining = Math.max(1L, sleepRemaining - (now - sleepCountFrom));
            sleepCountFrom = 0L;
            settings.setSleepTimeRemainingWhenStopped((int) sleepRemaining);
        }
        // 0 means off, so nothing is scheduled then.
        if (playing && sleepRemaining > 0L) {
            sleepCountFrom = now;
            handler.postDelayed(sleepEnd, sleepRemaining);
        }
    }

    private Bundle nowPlaying() {
        Bundle bundle = new Bundle();
        bundle.putInt("playlistIndex", playlistIndex);
        Episode episode = getCurrentEpisode();
        if (episode == null) {
            return bundle;
        }
        Feed feed = episode.getFeed();
        // A show marked no-report counts as an ad. An ad is skippable only if its episode says so;
        // other episodes always are.
        boolean ad = feed != null && feed.isNoReport();
        bundle.putBoolean("live", episode.isLiveStream());
        bundle.putBoolean("isAd", ad);
        bundle.putBoolean("isSkippable", !ad || episode.isSkippable());
        bundle.putInt("duration", duration() / 1000);
        bundle.putInt("offset", position() / 1000);
        bundle.putInt("percent", bufferPercent);
        String art = episode.getArtworkUrl();
        // The episode's own art first, the show's image when it has none.
        bundle.putString("albumArt", art == null && feed != null ? feed.getImageUrl() : art);
        bundle.putString("feedName", feed != null ? feed.getName() : episode.getFeedName());
        bundle.putString("title", episode.getTitle());
        bundle.putSerializable(StitcherPlayer.KEY_PLAYER_FEED, feed);
        bundle.putLong(StitcherPlayer.KEY_STATION_ID, stationId);
        bundle.putLong(StitcherPlayer.KEY_SESSION_ID, sessionStart);
        bundle.putLong(StitcherPlayer.KEY_EPISODE_ID, episode.getId());
        bundle.putBoolean(StitcherPlayer.KEY_RECOMMENDED, recommended);
        // The event that the car front page reads: this episode plays (or loads to play), or playback stopped.
        bundle.putInt(Constants.extraEvent, isPlaying() ? Constants.legacyEventPlaybackStarted : Constants.legacyEventPlaybackStopped);
        bundle.putLong(Constants.extraEpisodeId, episode.getId());
        return bundle;
    }

    private void sendNowPlaying() {
        StitcherApp.sendLocalBroadcast(new Intent("NOW_PLAYING_INFO_CHANGED").putExtras(nowPlaying()));
    }

    /** While the app is in the background, what plays shows in a notification that keeps the service running. */
    private void showNotification() {
        Episode episode = getCurrentEpisode();
        // Only while playing or loading; otherwise the call is ignored and the notification is
        // left as it was.
        if (episode == null || !isPlaying()) {
            return;
        }
        // Notification channels are needed from API 26 on; the channel is created each time the
        // notification is shown.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("playback", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        Bundle info = nowPlaying();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "playback").setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(info.getString("title")).setContentText(info.getString("feedName")).setOngoing(true);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            // Tapping opens the app's launch activity. FLAG_UPDATE_CURRENT reuses one
            // PendingIntent with request code 0.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // HIDE_PLAY_STATUS_NOTIFICATION undoes this with stopForeground.
        startForeground(ApiConstants.playbackForegroundHash, builder.build());
    }
}
