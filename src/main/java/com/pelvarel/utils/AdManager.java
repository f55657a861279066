/*
 * Decides whether and how ads may be requested, and builds the targeting data sent with each
 * request, as one process-wide instance obtained through getInstance. A local playback receiver,
 * registered by the first setSection call, copies the player's feed, station, category, session
 * and episode extras into fields. buildAdParams later reads those fields, the user profile and the
 * location. canShowAd gates both request builders, which return null when it fails. Roadblock and
 * ad cart timing lives in SharedPreferences: the last roadblock wall-clock time, a running
 * listening-seconds counter, and the counter value when an ad cart was last seen. The pending
 * flags, section, playlist name and pending start are kept only in memory.
 */
package com.pelvarel.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.DeviceStatusMonitor;
import android.support.v7.UserSessionPrefs;
import android.support.v7.LocationHelper;
import android.text.TextUtils;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.pelvarel.api.classes.ApiConstants;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.api.classes.Genre;
import com.pelvarel.api.classes.Station;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.receivers.StitcherBroadcastReceiver;

import java.util.Calendar;
import java.util.Date;

/**
 * Google DFP manager.
 */
public final class AdManager {

    /**
     * Instance tag.
     */
    private static final String TAG = AdManager.class.getSimpleName();

    /**
     * Instance.
     */
    private static volatile AdManager instance = null;
    /**
     * Section.
     */
    private String section;
    /**
     * Roadblock pending flag.
     */
    private boolean roadblockPending = false;
    /**
     * Ad cart pending flag.
     */
    private boolean adCartPending = false;
    /**
     * Playlist name.
     */
    private String playlistName = null;
    /**
     * Playing flag.
     */
    private boolean playing;
    /**
     * Pending start.
     */
    private long pendingStart = -1;
    /**
     * Current feed.
     */
    private Feed currentFeed = null;

    /**
     * Episode ID.
     */
    private long episodeId;
    /**
     * Roadblock feed.
     */
    private Episode roadblockFeed = null;
    /**
     * Recommended flag.
     */
    private boolean recommended;
    /**
     * Station ID.
     */
    private long stationId;
    /**
     * Category ID.
     */
    private long categoryId;
    /**
     * Session start.
     */
    private long sessionStart;
    /**
     * App preferences.
     */
    private SharedPreferences prefs = null;
    /**
     * Database.
     */
    private StitcherDatabase stationRepository = null;
    /**
     * Account monitor.
     */
    private DeviceStatusMonitor accountState = null;
    /**
     * Storage prefs.
     */
    private UserSessionPrefs userProfile = null;

    /**
     * Local receiver for playback.
     */
    private final StitcherBroadcastReceiver playbackReceiver = new StitcherBroadcastReceiver("AdPlaybackReceiver") {

        // Runs on every playback broadcast and overwrites all playback fields at once. Any missing
        // extra falls back to the ApiConstants unknown value or false, so state from an earlier
        // broadcast never survives. The values feed buildAdParams, addStationParams and canShowAd.
        @Override
        public void localReceiverOnReceive(final Context context,
                                           final Intent intent) {
            currentFeed = (Feed) intent.getSerializableExtra(StitcherPlayer.KEY_PLAYER_FEED);
            // A null feed, or a feed that refuses ads, both give false here. Because playing and
            // currentFeed are always set together, playing is true exactly when currentFeed is
            // non-null and allows ads.
            final boolean newPlaying = (currentFeed != null) && currentFeed.allowsAds();

            if (newPlaying != playing) {
                playing = newPlaying;
            }

            // A broadcast without a station extra resets stationId to the unknown value.
            // addStationParams only adds station keys for a zero id when recommended is true.
            stationId = intent.getLongExtra(StitcherPlayer.KEY_STATION_ID, ApiConstants.UNKNOWN_STATION_ID);
            categoryId = intent.getLongExtra(StitcherPlayer.KEY_CATEGORY_ID, ApiConstants.UNKNOWN_CATEGORY_ID);
            sessionStart = intent.getLongExtra(StitcherPlayer.KEY_SESSION_ID, ApiConstants.UNKNOWN_START_TIME);
            episodeId = intent.getLongExtra(StitcherPlayer.KEY_EPISODE_ID, ApiConstants.UNKNOWN_EPISODE_ID);
            recommended = intent.getBooleanExtra(StitcherPlayer.KEY_RECOMMENDED, false);
        }
    };

    /**
     * Constructor.
     */
    private AdManager() {
        // Runs once, from inside the getInstance lock. The application context must already be
        // available, or the first getInstance call fails here.
        prefs = StitcherApp.getAppContext().getSharedPreferences("StitcherPrefs", Context.MODE_PRIVATE);
        stationRepository = StitcherDatabase.getInstance();
        accountState = DeviceStatusMonitor.getInstance();
        userProfile = UserSessionPrefs.getInstance();
    }

    /**
     * @return Ad params
     */
    private Bundle buildAdParams() {
        final Bundle extras = new Bundle();

        // Age goes in as an int, but Gender is converted to its decimal string. Ad targeting sees
        // the two keys with different value types.
        extras.putInt("Age", userProfile.getDfpAge());
        extras.putString("Gender",
                Integer.toString(userProfile.getDfpGender()));
        extras.putString("UserGenre", userProfile
                .getDfpGenre());
        extras.putString("UserGenre2",
                userProfile.getDfpParentGenre());
        extras.putString("TestGroup",
                userProfile.getDfpTestGroup());
        extras.putString("Population",
                userProfile.getDfpPopulation());
        extras.putString("Referrer",
                userProfile.getReferrer());
        extras.putString("PostalCode", LocationHelper.getInstance().getPostalCode());

        // The division is done on longs before widening to float, so partial hours are dropped.
        // For example, 5400 seconds gives 1 and "1", and 363600 seconds gives 101, which becomes
        // "100 plus". Exactly 100 hours stays "100" because the test is strictly greater.
        final float hours = userProfile.getListeningSeconds() / 3600L;
        final Integer hoursInt = (int) hours;

        extras.putString(
                "TotalHours",
                (hours > 100) ? "100 plus"
                        : "" + hoursInt);
        extras.putInt("ShowCount",
                userProfile.getDfpShowCount());
        // section stays null until setSection is first called, so the key is present but empty
        // before that.
        extras.putString("Section", section);

        // A feed whose id is 0 counts as no feed, so none of the feed or genre keys are added for
        // it.
        if ((currentFeed != null) && (currentFeed.getId() != 0L)) {
            extras.putLong("FeedID", currentFeed.getId());
            extras.putString("FeedName", currentFeed.getName());
            extras.putLong("ProviderId", currentFeed.getProviderId());

            final Genre currentGenre = currentFeed.getGenre();

            if (currentGenre != null) {
                extras.putString("FeedGenre",
                        currentGenre.getName());
                extras.putLong("GenreID", currentGenre.getId());
            }

        }

        // Only a zero episode id is left out. Any other unknown marker the receiver stored is
        // still sent.
        if (episodeId != 0L) {
            extras.putLong("EpisodeID", episodeId);
        }

        // The category id is passed as the third argument. addStationParams compares it against
        // the slid values from the database.
        addStationParams(extras, stationId, categoryId);

        return extras;
    }

    /**
     * @return true if roadblock interval elapsed
     */
    private boolean isRoadblockIntervalElapsed() {
        // The comparison is strict, so a gap exactly equal to the interval does not yet count as
        // elapsed.
        return (getTimeSinceRoadblock() > ApiConstants.ROADBLOCK_INTERVAL);
    }

    /**
     * @return instance
     */
    public static AdManager getInstance() {
        // Double-checked locking: the unsynchronized read skips the lock once the instance exists.
        // The second check stops two threads that both saw null from each building an instance.
        // volatile makes the fully constructed object visible to other threads.
        if (instance == null) {
            //first check
            synchronized (AdManager.class) {
                if (instance == null) {
                    //second check
                    instance = new AdManager();
                }
            }
        }

        return instance;
    }

    /**
     * @param extras Bundle
     * @param sid    Station Id
     * @param slid   Unique Station Id
     */
    private void addStationParams(final Bundle extras, final long sid,
                                  final long slid) {
        // Station keys are added only for a non-zero station or a recommended stream. A
        // recommended stream always gets the fixed name and type and never queries the database.
        if ((sid != 0L) || recommended) {
            extras.putLong("StationID", sid);

            if (recommended) {
                extras.putString("StnName", "Recommended");
                extras.putString("StnType", "Reco");
            } else {
                final Station currentStation = stationRepository
                        .getStationById(sid, categoryId);

                // The database name is written first so that the special case for station 9 below
                // can overwrite it.
                if (currentStation != null) {
                    extras.putString("StnName",
                            currentStation.getName());
                }

                // The order of checks decides the type. Station 9 wins first, then the two slid
                // matches, then the plain id list. So station 1 whose slid equals
                // getSlidForSid(1L) is labelled "Favorites", not "Custom Playlist".
                if (sid == 9L) {
                    extras.putString("StnName",
                            "Front Page");
                    extras.putString("StnType",
                            "Headlines");
                } else if (slid == stationRepository
                        .getSlidForSid(1L)) {
                    extras.putString("StnType",
                            "Favorites");
                } else if (slid == stationRepository
                        .getSlidForSid(3L)) {
                    extras.putString("StnType",
                            "Live Favorites");
                } else if ((sid == 1L)
                        || (sid == 3L)
                        || (sid == 13L)) {
                    extras.putString("StnType",
                            "Custom Playlist");
                } else {
                    extras.putString("StnType",
                            "Browse");
                }
            }
        }
    }

    /**
     * @return true if the current state allows roadblock
     */
    public boolean canShowRoadblock() {
        // @formatter:off
        return accountState.isNetworkConnected()
                && !accountState.isHandsFreeOrLocked()
                && !isRoadblockPending()
                && !isAdCartPending()
                && !userProfile.isMinimizeCellularData()
                && (userProfile.getListeningSeconds() > 0)
                && isRoadblockIntervalElapsed();
        // @formatter:on
    }

    /**
     * Resets the roadblock time.
     */
    public void markRoadblockShown() {
        // Stores wall-clock milliseconds with a synchronous commit, so the next interval check
        // sees the new time straight away.
        prefs.edit()
                .putLong("lastRoadblockShow", Calendar.getInstance().getTimeInMillis()).commit();
    }

    /**
     * @return last time roadblock was shown
     */
    public long getLastRoadblockShow() {
        // The default of 0 means a roadblock has never been shown. The elapsed time is then the
        // whole epoch offset, which passes the interval check.
        return prefs.getLong("lastRoadblockShow", 0);
    }

    /**
     * @return time since roadblock was shown last
     */
    public long getTimeSinceRoadblock() {
        // Clamped at zero, so if the clock moves behind the stored time the result is 0, not
        // negative.
        return Math.max(0, Calendar.getInstance().getTimeInMillis()
                - getLastRoadblockShow());
    }

    /**
     * @param section the section to set
     */
    public void setSection(final int section) {
        // The int is mapped to a name here. canShowAd compares this name with "Player".
        this.section = sectionName(section);

        // The guard prevents a second registration on repeated calls. After unregisterReceiver,
        // the next setSection registers the receiver again.
        if (!playbackReceiver.isRegisteredLocally()) {
            playbackReceiver.registerLocalReceiver();
        }
    }

    /**
     * @param pendingStart the pendingStart to set
     */
    public void setPendingStart(final long pendingStart) {
        // -1 means no pending start, matching clearPendingStart.
        this.pendingStart = pendingStart;
    }

    /**
     * @param feed the first episode of the feed will be used as a roadblock
     *             feed.
     */
    public void setRoadblockFeed(Feed feed) {
        synchronized (this) {
            // A null feed, or one with no episodes, leaves the current roadblockFeed unchanged
            // instead of clearing it.
            if ((feed != null) && (feed.getEpisodes() != null) && !feed.getEpisodes().isEmpty()) {
                // Takes the first episode and marks it as a roadblock that starts from position 0.
                roadblockFeed = (Episode) feed.getEpisodes().get(0);
                roadblockFeed.setRoadblock(true);
                roadblockFeed.setStartPosition(0);
            }
        }
    }

    /**
     * @param id the advertising id to save
     */
    public void storeGoogleAdId(String id) {
        // Null is stored as an empty string, which is also the getter's default. Readers therefore
        // see "" for both absent and null ids.
        prefs.edit()
                .putString("google_ad_id", (id != null) ? id : "")
                .commit();
    }

    /**
     * @param roadblockRequested the roadblockRequested to set
     */
    public void setRoadblockRequested(boolean roadblockRequested) {
        // Stored with a synchronous commit.
        prefs.edit()
                .putBoolean("REQUEST_ROADBLOCK", roadblockRequested)
                .commit();
    }

    /**
     * Sets pending flags.
     *
     * @param roadblockPending
     * @param adCartPending
     */
    public void setPendingFlags(final boolean roadblockPending, final boolean adCartPending) {
        // Both flags are always overwritten together. canShowRoadblock and shouldRequestRoadblock
        // both refuse while either flag is set.
        this.roadblockPending = roadblockPending;
        this.adCartPending = adCartPending;
    }

    /**
     * @param section the section to name
     * @return the section name
     */
    protected String sectionName(final int section) {
        /** Section Name */
        String sectionName;

        // 1 maps to Premium, 2 and 3 to MyStations, 6 and 7 to Player, and 0 to FrontPage. Every
        // other value, including 4, 5 and negatives, falls through to Browse.
        switch (section) {
            case 1:
                sectionName = "Premium";
                break;

            case 2:
            case 3:
                sectionName = "MyStations";
                break;
            case 6:
            case 7:
                sectionName = "Player";
                break;
            case 0:
                sectionName = "FrontPage";
                break;
            default:
                sectionName = "Browse";
                break;
        }

        return sectionName;
    }

    /**
     * Unregisters broadcast receivers.
     */
    public void unregisterReceiver() {
        // Only this receiver is unregistered. The playback fields keep their last values until a
        // later broadcast arrives.
        playbackReceiver.unregisterLocalReceiver();
    }

    /**
     * @param playlistName the _playlistName to set
     */
    public void setPlaylistName(String playlistName) {
        this.playlistName = playlistName;
    }

    /**
     * @param seconds Set ad refresh time.
     */
    public void setAdRefreshTime(int seconds) {
        // getAdRefreshTime falls back to 30 when nothing has been stored.
        prefs.edit()
                .putInt("adRefreshTime", seconds)
                .commit();
    }

    /**
     * @return true if can show an ad
     */
    public boolean canShowAd() {
        // @formatter:off
        return !StitcherApp.isBackground() &&
                !accountState.isOffline() &&
                !accountState.isAutoConnected() &&
                !accountState.isLandscape() &&
                !SubscriptionHelper.FilterMode.AD_FREE.equals(userProfile.getSubscriptionState()) &&
                (userProfile.getListeningSeconds() >= ApiConstants.maxAgeSeconds) &&
                isPastSignUpGrace() &&
                (!"Player".equals(section) ||
                        (!playing && ((currentFeed == null) || currentFeed.allowsAds())));
        // @formatter:on
    }

    /**
     * @return google ad id
     */
    public String getGoogleAdId() {
        // Returns "" when no id was stored.
        return prefs.getString("google_ad_id", "");
    }

    /**
     * @param interval Ad cart interval.
     */
    public void setAdCartInterval(int interval) {
        // getAdCartInterval falls back to AdConfig.DEFAULT_AD_CART_INTERVAL when unset.
        prefs.edit()
                .putInt("AD_CART_INTERVAL", interval)
                .commit();
    }

    /**
     * @return publisher ad request, or null if no ad can be shown
     */
    public PublisherAdRequest createPublisherAdRequest() {
        // canShowAd needs the app to be in the foreground, online, not auto-connected, not
        // landscape, and not on the ad-free subscription. It also needs at least maxAgeSeconds of
        // listening and a finished sign-up grace period. In the Player section it additionally
        // needs playing to be false and the feed to be null or allow ads. Because the receiver
        // sets both fields together, that holds only when the last broadcast carried no feed.
        if (canShowAd()) {
            try {
                // Targeting extras are attached through the AdMob adapter. Gender is also set
                // directly on the builder.
                PublisherAdRequest.Builder adRequest = new PublisherAdRequest.Builder()
                        .setGender(userProfile.getDfpGender())
                        .addNetworkExtrasBundle(AdMobAdapter.class, buildAdParams());

                // Location and birthday are optional. A null value just leaves that builder field
                // unset.
                Location location = LocationHelper.getInstance().getLocation();
                if (location != null) {
                    adRequest.setLocation(location);
                }

                Date birthday = userProfile.getDfpBirthday();
                if (birthday != null) {
                    adRequest.setBirthday(birthday);
                }

                return adRequest.build();
            } catch (Exception ex) {
                // Any failure while building is logged and turned into the same null result as a
                // refused ad. Callers must handle null either way.
                StitcherLogger.e(TAG, ex);
            }
        }

        return null;
    }

    /**
     * @param interval Set new user welcome ad cart interval.
     */
    public void setWelcomeAdCartInterval(int interval) {
        // Stored with a synchronous commit.
        prefs.edit()
                .putInt("KEY_WELCOME_AD_CART_INTERVAL", interval)
                .commit();
    }

    /**
     * @return ad request, or null if no ad can be shown
     */
    public AdRequest createAdRequest() {
        // Same gating and fields as createPublisherAdRequest, but this builds a plain AdRequest.
        if (canShowAd()) {
            try {
                AdRequest.Builder adRequest = new AdRequest.Builder()
                        .setGender(userProfile.getDfpGender())
                        .addNetworkExtrasBundle(AdMobAdapter.class, buildAdParams());

                Location location = LocationHelper.getInstance().getLocation();
                if (location != null) {
                    adRequest.setLocation(location);
                }

                Date birthday = userProfile.getDfpBirthday();
                if (birthday != null) {
                    adRequest.setBirthday(birthday);
                }

                return adRequest.build();
            } catch (Exception ex) {
                StitcherLogger.e(TAG, ex);
            }
        }

        return null;
    }

    /**
     * Adds listening seconds.
     */
    public void addListeningSeconds(int seconds) {
        // Read, add, write, with no locking. A negative argument lowers the total, and concurrent
        // callers can overwrite each other's additions.
        prefs.edit()
                .putLong("listening_seconds_for_ad_cart_calcs", getListeningSeconds() + seconds)
                .commit();
    }

    /**
     * Resets pending flags.
     */
    public void resetPending() {
        // Clears both flags, so roadblock and ad cart checks can pass again.
        adCartPending = false;
        roadblockPending = false;
    }

    /**
     * @return the roadblockPending
     */
    public boolean isRoadblockPending() {
        return roadblockPending;
    }

    /**
     * @return true if ad cart is pending for display
     */
    public boolean isAdCartPending() {
        return adCartPending;
    }

    /**
     * @return the pendingStart
     */
    public long getPendingStart() {
        return pendingStart;
    }

    /**
     * @return the _playlistName
     */
    public String getPlaylistName() {
        return playlistName;
    }

    /**
     * @return true if has playlist name
     */
    public boolean hasPlaylistName() {
        // False for both null and "".
        return !TextUtils.isEmpty(playlistName);
    }

    /**
     * Clears playlist name.
     */
    public void clearPlaylistName() {
        playlistName = null;
    }

    /**
     * Clears pending start.
     */
    public void clearPendingStart() {
        // Restores the -1 marker used at construction.
        pendingStart = -1L;
    }

    /**
     * Clears roadblock feed.
     */
    public void clearRoadblockFeed() {
        // Locks this, like the other roadblockFeed accessors, so a clear cannot interleave with
        // setRoadblockFeed.
        synchronized (this) {
            roadblockFeed = null;
        }
    }

    /**
     * @return the roadblockFeed
     */
    public Episode getRoadblockFeed() {
        // The same Episode object that setRoadblockFeed flagged is returned.
        synchronized (this) {
            return roadblockFeed;
        }
    }

    /**
     * @return true if has roadblock feed
     */
    public boolean hasRoadblockFeed() {
        // Used by shouldRequestRoadblock to avoid requesting a second roadblock while one is held.
        synchronized (this) {
            return roadblockFeed != null;
        }
    }

    /**
     * @return Ad refresh time
     */
    public int getAdRefreshTime() {
        // 30 when unset.
        return prefs.getInt("adRefreshTime", 30);
    }

    /**
     * @return Ad cart interval value which will be used.
     */
    public int getAdCartInterval() {
        // The stored value takes priority over the AdConfig default.
        return prefs.getInt("AD_CART_INTERVAL", AdConfig.DEFAULT_AD_CART_INTERVAL);
    }

    /**
     * @return true if roadblock should be requested
     */
    public boolean shouldRequestRoadblock() {
        // Unlike canShowRoadblock, this needs unlimited data, no held roadblock feed, and enough
        // listening since the last ad cart. For example, with a counter of 5000, a last-seen value
        // of 3800 and an interval of 1200, the gap of 1200 meets the threshold.
        return accountState.isNetworkConnected()
                && accountState.isUnlimitedDataAllowed()
                && !hasRoadblockFeed()
                && !isRoadblockPending()
                && !isAdCartPending()
                && !userProfile.isMinimizeCellularData()
                && (userProfile.getListeningSeconds() >= ApiConstants.maxAgeSeconds)
                && (getListeningSinceAdCart() >= getAdCartInterval());
    }

    /**
     * @return the signUpTime
     */
    public long getSignUpTime() {
        // 0 when unset, which puts the grace end at the epoch plus the grace period, so the check
        // normally passes.
        return prefs.getLong("KEY_USER_SIGN_UP_TIME", 0);
    }

    /**
     * @return true if past sign up grace period, no ads if not past
     */
    public boolean isPastSignUpGrace() {
        /** Signup grace period */
        long signupGrace = AdConfig.SIGN_UP_GRACE_PERIOD;
        // Strict comparison: ads are blocked until after the exact end of the grace period.
        return System.currentTimeMillis() > (getSignUpTime() + signupGrace);
    }

    /**
     * @return Listening for seconds time when ad cart was seen last.
     */
    public long getLastAdCartSeenTime() {
        // This holds a listening-seconds counter value, not a wall-clock time, so it is compared
        // only with getListeningSeconds.
        return prefs.getLong("KEY_LAST_AD_CART_SEEN_TIME", 0);
    }

    /**
     * Saves last ad cart seen time in user session prefs.
     */
    public void markAdCartSeen() {
        // Snapshots the current listening counter, so getListeningSinceAdCart starts again from 0.
        prefs.edit()
                .putLong("KEY_LAST_AD_CART_SEEN_TIME", getListeningSeconds())
                .commit();
    }

    /**
     * @return Seconds user was listening.
     */
    public long getListeningSeconds() {
        // 0 until addListeningSeconds first writes the counter.
        return prefs.getLong("listening_seconds_for_ad_cart_calcs", 0);
    }

    /**
     * @return Get time since ad cart was shown.
     */
    public long getListeningSinceAdCart() {
        // Clamped at zero if the stored last-seen value exceeds the current counter.
        return Math.max(0, getListeningSeconds() - getLastAdCartSeenTime());
    }
}
