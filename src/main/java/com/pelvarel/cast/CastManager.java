/*
 * Tracks Google Cast state and decides whether audio plays on the phone or on a cast device. One
 * lazily built instance registers itself with the shared CastContext as both cast-state listener
 * and session listener. The session callbacks are forwarded to handle and log methods, which call
 * setPlaybackLocation to move playback between local and remote through PlaybackService.
 * getCastPlayer2 keeps one CastPlayer bound to the current session's RemoteMediaClient. A stored
 * flag is set when a session is suspended and cleared after a successful remote switch or a stop;
 * it lets a later switch to REMOTE detect that the cast device now plays a different playlist and
 * stop casting instead.
 */
package com.pelvarel.cast;

import android.content.Intent;
import android.support.v7.GoogleSignInHelper;
import android.support.v7.UserSessionPrefs;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pelvarel.api.classes.ApiConstants;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.utils.StitcherLogger;

public class CastManager implements  CastStateListener, SessionManagerListener {
    private static final String TAG = CastManager.class.getSimpleName();

    /**
     * volatile, so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile CastManager sInstance = null;

    /**
     * Mirror of the framework cast state. It is read once at construction and then updated only by
     * onCastStateChanged, and it keeps NO_DEVICES_AVAILABLE when the constructor fails.
     */
    private int					castState = CastState.NO_DEVICES_AVAILABLE;
    /**
     * True between onSessionSuspended and the next resume or end. handleSessionResumed reads it to
     * skip the REMOTE switch after a suspension.
     */
    private boolean				suspended = false;
    /**
     * Created lazily by getCastPlayer2 once a RemoteMediaClient exists, and reused across sessions
     * by re-attaching clients. It is set back to null only when a stale session is stopped in
     * setPlaybackLocation.
     */
    private CastPlayer			castPlayer = null;

    /**
     * Where playback currently runs. It starts LOCAL and is written only inside
     * setPlaybackLocation.
     */
    private PlaybackLocation    playbackLocation = PlaybackLocation.LOCAL;

    private CastManager() {
        // Any exception here is caught and logged. The instance then still exists but has no
        // listeners registered, so it never receives cast or session callbacks and castState stays
        // at its initial value.
        try {
            CastContext castContext = CastContext.getSharedInstance(StitcherApp.getAppContext());
            castState = castContext.getCastState();
            if (ApiConstants.debugLogging) StitcherLogger.d(TAG, "CastHelper(): mCastState = " + castState + " (" + CastState.toString(castState) + ")");

            // Registering for CastSession.class means the session callbacks below only get
            // CastSession objects, which their casts from Session rely on.
            castContext.getSessionManager().addSessionManagerListener(this, CastSession.class);
            castContext.addCastStateListener(this);
        }
        catch (Exception e) {
            StitcherLogger.breadcrumb(TAG, "CastHelper constructor exception - GMS status = " + GoogleSignInHelper.c() + " versionCode = " + GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE, e);
        }
    }

    public static CastManager getInstance() {
        // The unsynchronized check avoids taking the lock once the instance exists. The second
        // check inside the lock stops two threads that both saw null from building two instances,
        // each registering its own listeners.
        if (sInstance == null) {
            synchronized (CastManager.class) {
                if (sInstance == null)
                    sInstance = new CastManager();
            }
        }
        return sInstance;
    }

    /**
     * Shows the cast button and returns its item only when the user is not a guest and casting is
     * enabled. Otherwise the item is removed from the menu and null is returned.
     */
    public static MenuItem setUpMediaRouteButton(Menu menu, int menuItemId) {
        MenuItem item = null;
        try {
            // Both conditions come from user session preferences. A guest, or a user with casting
            // turned off, falls through to removing the item.
            if (!UserSessionPrefs.getInstance().isGuest() && UserSessionPrefs.getInstance().isCastEnabled()) {

                item = CastButtonFactory.setUpMediaRouteButton(StitcherApp.getAppContext(), menu, menuItemId);
                item.getActionView().setAlpha(0.84f);
                return item;
            }

            // Removing the item means the menu shows no cast button at all, rather than an
            // inactive one.
            menu.removeItem(menuItemId);
        }
        catch (Exception ex) {
            StitcherLogger.e(TAG, "setUpMediaRouteButton exception - GMS status = " + GoogleSignInHelper.c() + " versionCode = " + GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE, ex);
            // the button may already be set up when only styling it failed
            return item;
        }

        return null;
    }

    /**
     * This method can only switch from REMOTE to LOCAL. It returns early when there is no current
     * session or playback is not remote, so by the final comparison isRemotePlaying is always
     * true. A switch therefore happens only when the session reports it is not connected.
     */
    public void checkCastSessionState() {
        if (ApiConstants.debugLogging) StitcherLogger.d(TAG, "checkCastSessionState()");

        try {
            CastContext     castContext = CastContext.getSharedInstance(StitcherApp.getAppContext());
            SessionManager  sessionManager = castContext.getSessionManager();

            CastSession castSession = sessionManager.getCurrentCastSession();
            if (castSession == null) {
                if (ApiConstants.debugLogging) StitcherLogger.d(TAG, "checkCastSessionState(): IGNORING because no current CastSession");
                return;
            }

            boolean isRemotePlaying = isPlayingRemotely();
            if (!isRemotePlaying) {
                if (ApiConstants.debugLogging) StitcherLogger.d(TAG, "checkCastSessionState(): IGNORING because not remote");
                return;
            }

            boolean castSessionIsConnected = castSession.isConnected();
            // Given the earlier returns, the REMOTE value computed here only ever shows up in the
            // log message.
            PlaybackLocation newPlaybackLocation = (castSessionIsConnected) ? PlaybackLocation.REMOTE : PlaybackLocation.LOCAL;

            // Trace: remote playback with a connected session gives true == true and returns. With
            // a disconnected session it gives false != true and switches to LOCAL.
            if (castSessionIsConnected == isRemotePlaying) {
                if (ApiConstants.debugLogging) StitcherLogger.d(TAG, "checkCastSessionState(): IGNORING because already " + newPlaybackLocation);
                return;
            }

            if (ApiConstants.debugLogging) StitcherLogger.d(TAG, "checkCastSessionState(): SWITCHING to " + newPlaybackLocation);
            setPlaybackLocation(newPlaybackLocation, castSession);
        }
        catch (Exception e) {
            StitcherLogger.e(TAG, e);
        }
    }

    public int getCastState() {
        if (ApiConstants.debugLogging) StitcherLogger.d(TAG, "getCastState(): mCastState = " + castState + " (" + CastState.toString(castState) + ")");
        return castState;
    }

    /**
     * Returns the shared CastPlayer, or null when none exists yet. An existing player is detached
     * when there is no client and re-attached when the session's client differs. A new player is
     * built only when a client exists; otherwise playback is forced LOCAL. Each lookup null-checks
     * the one before it, so a missing manager or session ends in the no-client branch.
     */
    public CastPlayer getCastPlayer2() {
        if (ApiConstants.debugLogging) StitcherLogger.d(TAG, "getCastPlayer(): mCastPlayer = " + castPlayer);

        try {
            CastContext castContext = CastContext.getSharedInstance(StitcherApp.getAppContext());
            SessionManager sessionManager = (castContext != null) ? castContext.getSessionManager() : null;
            CastSession castSession = (sessionManager != null) ? sessionManager.getCurrentCastSession() : null;
            RemoteMediaClient remoteMediaClient = (castSession != null) ? castSession.getRemoteMediaClient() : null;

            if (castPlayer != null) {
                if (remoteMediaClient == null)
                    castPlayer.detachClient();
                else if (!castPlayer.isSameClient(remoteMediaClient))
                    castPlayer.attachClient(remoteMediaClient);

                return castPlayer;
            }

            if (remoteMediaClient != null) {
                if (ApiConstants.debugLogging) StitcherLogger.d(TAG, "getCastPlayer(): CREATING CastPlayer");
                castPlayer = new CastPlayer(remoteMediaClient);
            }
            else {
                if (ApiConstants.debugLogging) StitcherLogger.d(TAG, "getCastPlayer(): FAILED CastSession = " + castSession);
                // With no client there is nothing to play remotely, so playback is moved back to
                // the phone. When this runs inside the REMOTE branch of setPlaybackLocation, it
                // takes the same monitor again, which Java allows because intrinsic locks are
                // reentrant.
                setPlaybackLocation(PlaybackLocation.LOCAL, null);
            }
        }
        catch (Exception e) {
            StitcherLogger.e(TAG, e);
        }

        return castPlayer;
    }

    /**
     * Moves playback to the given location through PlaybackService, serialized on this instance. A
     * request for the current location returns at once, so repeated session callbacks change
     * nothing. The castSession argument is only logged.
     */
    private void setPlaybackLocation(PlaybackLocation playbackLocation, CastSession castSession) {
        synchronized (this) {
            if (ApiConstants.debugLogging) StitcherLogger.d(TAG, "setPlaybackLocation(): playbackLocation = " + playbackLocation + " : castSession = " + castSession);

            if (this.playbackLocation == playbackLocation) {
                if (ApiConstants.debugLogging) StitcherLogger.d(TAG, "setPlaybackLocation(): playbackLocation hasn't changed - doing nothing");
                return;
            }

            this.playbackLocation = playbackLocation;
            // If the last session was suspended and the flag was never cleared, the cast device's
            // last playlist is compared with the phone's before taking over.
            if (PlaybackLocation.REMOTE.equals(this.playbackLocation)) {
                boolean wasLastSessionEndedUnexpectedly = wasLastSessionEndedUnexpectedly();
                if (wasLastSessionEndedUnexpectedly) {
                    castPlayer = getCastPlayer2();
                    if (castPlayer != null) {
                        castPlayer.saveCastState();
                        String lastPlaylistIdFromCast = castPlayer.getLastPlaylistId();
                        if (ApiConstants.debugLogging)
                            StitcherLogger.d(TAG, "setPlaybackLocation lastCastPlaylistId: " + lastPlaylistIdFromCast);
                        // Trace: the cast player reports playlist "A" while the phone has "B", so
                        // casting stops and playback stays LOCAL. An empty id or a matching id
                        // falls through to the normal remote switch.
                        if (!lastPlaylistIdFromCast.isEmpty() && !lastPlaylistIdFromCast.equals(PlaybackService.getCurrentPlaylistId())) {
                            if (ApiConstants.debugLogging)
                                StitcherLogger.d(TAG, "setPlaybackLocation stopping Casting due to last Cast session ending unexpectedly and playlists have changed");
                            // Writing LOCAL before stopCasting means the onSessionEnded callback
                            // that ending the session produces reaches handleSessionEnded, whose
                            // LOCAL request hits the early return here instead of switching again.
                            this.playbackLocation = PlaybackLocation.LOCAL;
                            // stopCasting detaches the client before ending the session. The flag
                            // is then cleared so the next REMOTE switch skips this check.
                            stopCasting();
                            setLastSessionEndedUnexpectedly(false);
                            castPlayer.release();
                            castPlayer = null;
                            return;
                        } else if (ApiConstants.debugLogging) {
                            StitcherLogger.d(TAG, "setPlaybackLocation playlist didn't change");
                        }
                    }
                }

                // The async call reports whether the switch could start. The suspension flag is
                // cleared only on success.
                boolean switchedToRemotePlayingOK = PlaybackService.switchToRemotePlayingAsync();
                if (!switchedToRemotePlayingOK) {
                    if (ApiConstants.debugLogging) StitcherLogger.d(TAG, "setPlaybackLocation() doing nothing as switchToRemotePlayingAsync failed!");
                }
                else {
                    setLastSessionEndedUnexpectedly(false);
                    this.playbackLocation = playbackLocation;
                }
            }
            else {
                // The LOCAL path needs no playlist check and leaves the stored flag as it is.
                boolean switchedToLocalPlayingOK = PlaybackService.switchToLocalPlayingAsync();
                if (!switchedToLocalPlayingOK) {
                    if (ApiConstants.debugLogging) StitcherLogger.d(TAG, "setPlaybackLocation() doing nothing as switchToLocalPlayingAsync failed!");
                }
                else {
                    this.playbackLocation = playbackLocation;
                }
            }
        }
    }

    /**
     * Does nothing unless debug logging is on; the castSession argument is not used.
     */
    private void logSessionEvent(String message, CastSession castSession) {
        if (!ApiConstants.debugLogging)
            return;

        // element 1 is the session callback that called this method
        StackTraceElement[] stackTraceElements = new Throwable().fillInStackTrace().getStackTrace();
        StitcherLogger.d(TAG, "SessionManagerListener " + stackTraceElements[1].getMethodName() + " " + message);
    }

    /**
     * Kept under a preference key rather than in a field. wasLastSessionEndedUnexpectedly reads
     * the same key, so the value is not tied to this instance.
     */
    private static void setLastSessionEndedUnexpectedly(boolean wasLastSessionEndedUnexpectedly) {
        StitcherApp.putPrefBoolean("last_cast_session_ended_unexpectedly", wasLastSessionEndedUnexpectedly);
    }

    /**
     * Goes through getInstance, so calling it first can build the singleton and register its
     * listeners.
     */
    public static boolean isPlayingRemotely() {
        return (PlaybackLocation.REMOTE.equals(getInstance().playbackLocation));
    }

    public static boolean isConnected() {
        return (getInstance().getCastState() == CastState.CONNECTED ? true : false);
    }

    public static boolean wasLastSessionEndedUnexpectedly() {
        return StitcherApp.getPrefBoolean("last_cast_session_ended_unexpectedly", false);
    }

    @Override
    public void onCastStateChanged(int newState) {
        // Notifications of the same state are dropped, so the broadcast below fires only on a real
        // change.
        if (newState == castState)
            return;

        if (ApiConstants.debugLogging) StitcherLogger.d(TAG, "onCastStateChanged(): old state = " + castState + " (" + CastState.toString(castState) + ") : new state = " + newState + " (" + CastState.toString(newState) + ")");
        castState = newState;

        // MEDIA_SESSION_CHANGED is one of the actions in the receivers' local-action table, where
        // it is listed for StitcherActivity.AdReceiver.
        StitcherApp.sendLocalBroadcast(new Intent("MEDIA_SESSION_CHANGED"));
    }

    /**
     * The framework callbacks below only cast and forward; the public handle and log methods carry
     * the behaviour.
     */
    @Override
    public void onSessionEnded(Session session, int error) {
        handleSessionEnded((CastSession)session, error);
    }

    @Override
    public void onSessionEnding(Session session) {
        logSessionEnding((CastSession)session);
    }

    @Override
    public void onSessionResumeFailed(Session session, int error) {
        handleSessionResumeFailed((CastSession)session, error);
    }

    @Override
    public void onSessionResumed(Session session, boolean error) {
        handleSessionResumed((CastSession)session, error);
    }

    @Override
    public void onSessionResuming(Session session, String sessionId) {
        logSessionResuming((CastSession)session, sessionId);
    }

    @Override
    public void onSessionStartFailed(Session session, int error) {
        handleSessionStartFailed((CastSession)session, error);
    }

    @Override
    public void onSessionStarted(Session session, String sessionId) {
        handleSessionStarted((CastSession)session, sessionId);
    }

    @Override
    public void onSessionStarting(Session session) {
        logSessionStarting((CastSession)session);
    }

    @Override
    public void onSessionSuspended(Session session, int error) {
        handleSessionSuspended((CastSession)session, error);
    }

    public void logSessionEnding(CastSession castSession) {
        logSessionEvent("", castSession);
    }

    public void logSessionResuming(CastSession castSession, String sessionId) {
        logSessionEvent("SessionId: " + sessionId, castSession);
    }

    public void logSessionStarting(CastSession castSession) {
        logSessionEvent("", castSession);
    }

    /**
     * An ended session always returns playback to the phone and clears the in-memory suspension
     * mark. The stored flag is left for the next REMOTE switch to check.
     */
    public void handleSessionEnded(CastSession castSession, int error) {
        logSessionEvent("Error: " + error, castSession);
        setPlaybackLocation(PlaybackLocation.LOCAL, castSession);
        suspended = false;
    }

    public void handleSessionResumeFailed(CastSession castSession, int error) {
        logSessionEvent("Error: " + error, castSession);
        setPlaybackLocation(PlaybackLocation.LOCAL, castSession);
    }

    /**
     * Suspension does not change playbackLocation, so a resume after a suspension needs no switch.
     * Only a resume this instance did not see suspended switches to REMOTE. The framework's
     * wasSuspended argument is only logged.
     */
    public void handleSessionResumed(CastSession castSession, boolean wasSuspended) {
        logSessionEvent("WasSuspended: " + wasSuspended, castSession);

        if (!suspended) {
            setPlaybackLocation(PlaybackLocation.REMOTE, castSession);
        }

        suspended = false;
    }

    public void handleSessionStartFailed(CastSession castSession, int error) {
        logSessionEvent("Error: " + error, castSession);
        setPlaybackLocation(PlaybackLocation.LOCAL, castSession);
    }

    public void handleSessionStarted(CastSession castSession, String sessionId) {
        logSessionEvent("SessionId: " + sessionId, castSession);
        setPlaybackLocation(PlaybackLocation.REMOTE, castSession);
    }

    /**
     * Leaves playback where it is and only marks the suspension, in memory and in the stored flag.
     * The flag stays set if no resume or remote switch follows.
     */
    public void handleSessionSuspended(CastSession castSession, int reason) {
        logSessionEvent("Reason: " + reason, castSession);
        this.suspended = true;
        setLastSessionEndedUnexpectedly(true);
    }

    /**
     * endCurrentSession(true) asks the Cast framework to also stop casting on the receiver. The
     * resulting onSessionEnded callback then moves playback to LOCAL unless it is already there.
     */
    public void stopCasting() {
        if (ApiConstants.debugLogging) StitcherLogger.d(TAG, "stopCasting()");

        try {
            if (castPlayer != null) {
                castPlayer.detachClient();
            }

            CastContext castContext = CastContext.getSharedInstance(StitcherApp.getAppContext());
            castContext.getSessionManager().endCurrentSession(true);
        }
        catch (Exception ex) {
            StitcherLogger.e(TAG, ex);
        }
    }

    /**
     * Returns 0 when there is no cast player or the lookup throws. Going through getCastPlayer2
     * can also re-bind the player or force playback LOCAL as a side effect.
     */
    public long getPlayingEpisodeId() {
        long episodeId = 0;
        try {
        CastPlayer castPlayer = getCastPlayer2();
        if (castPlayer != null) {
            episodeId = castPlayer.getPlayingEpisodeId();
        }
        }
        catch (Exception ex) {
            StitcherLogger.e(TAG, ex);
        }
        if (ApiConstants.debugLogging) StitcherLogger.d(TAG, "getPlayingEpisodeId(): returning " + episodeId);
        return episodeId;
    }
}
