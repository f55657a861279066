/*
 * Gives app receivers one entry point that catches and logs exceptions, swaps a null action for an
 * empty string, optionally logs the broadcast, and then passes it to a string-action onReceive. By
 * default that method calls four empty hooks in a fixed order, so a subclass overrides whichever
 * hook it needs or the whole dispatch. Two flags track global registration with the app context
 * and local registration with LocalBroadcastManager, which makes repeated register and unregister
 * calls no-ops. Local registration can build its filter from a static table keyed by receiver
 * name, optionally prefixed by the receiver's class name.
 */
package com.pelvarel.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import com.pelvarel.api.classes.ApiConstants;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.utils.StitcherLogger;
import com.pelvarel.utils.TextFormatter;

public abstract class StitcherBroadcastReceiver extends BroadcastReceiver {
    /**
     * Each flag is set just before registering and cleared just before unregistering. The
     * unregister methods check it because Android throws when asked to unregister a receiver that
     * is not registered.
     */
    private boolean mIsReceiverRegisteredLocally = false;
    private boolean mIsReceiverRegisteredGlobally = false;
    /**
     * Used as the key into LOCAL_ACTIONS and in log lines. It is never empty, because the
     * constructor substitutes a generated name.
     */
    private final String mReceiverName;

    /**
     * Passes null, so the receiver gets an "anonymous#" name. That name matches no table entry, so
     * registerLocalReceiver() then registers nothing.
     */
    @Deprecated
    public StitcherBroadcastReceiver() {
        this(null);
    }

    public StitcherBroadcastReceiver(final String receiverName) {
        // An empty or null name becomes "anonymous#" followed by the hash code, for example
        // anonymous#123456.
        mReceiverName = TextUtils.isEmpty(receiverName) ? ("anonymous#" + hashCode()) : receiverName;
    }


    /**
     * Works on the default toString form "package.Class@hash": it cuts at '$' for a nested class,
     * or at '@' otherwise, and then keeps what follows the last dot.
     * "com.example.Outer$AdReceiver@1f" gives "Outer", so a nested receiver reports its enclosing
     * class, while "com.example.Top@1f" gives "Top".
     */
    private String getReceiverClassName () {
        String      receiverClass = toString();
        int         posDollar = receiverClass.indexOf('$');
        int         posAt = ((posDollar < 0) ? receiverClass.indexOf('@') : posDollar);
        if (posAt >= 0) receiverClass = receiverClass.substring(0, posAt);
        int         posDot = receiverClass.lastIndexOf('.');
        if (posDot >= 0 && posDot < receiverClass.length()) receiverClass = receiverClass.substring(posDot + 1);

        return receiverClass;
    }


    public boolean isRegisteredGlobally() { return mIsReceiverRegisteredGlobally; }
    public boolean isRegisteredLocally() { return mIsReceiverRegisteredLocally; }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent != null) {
                String action = intent.getAction();
                // Switching on a null String throws NullPointerException, and both the logging
                // switch below and subclasses such as AutoRefreshReceiver switch on the action.
                if (action == null) action = "";

                if (ApiConstants.debugDownload) {
                    switch (action) {
                        // frequent broadcasts are not logged
                        case Intent.ACTION_BATTERY_CHANGED:
                        case "BUFFER_UPDATE":
                        case "TRANSPORT_GOT_PACKET":
                        case "TIME_UPDATE":
                            break;

                        default:
                            StitcherLogger.d(getReceiverClassName(), "BROADCAST received by " + mReceiverName + '(' + Thread.currentThread().getId() + "): action = " + action + " : intent extras = " + TextFormatter.describeIntent(intent));
                    }
                }

                // A subclass that overrides this String overload, as AutoRefreshReceiver does,
                // replaces the hook fan-out entirely.
                onReceive(action, intent);
            }
            else throw new RuntimeException(getReceiverClassName() + " in " + mReceiverName + '(' + Thread.currentThread().getId() + "): null intent received");
        }
        catch (Exception ex) {
            // The null-intent exception thrown above lands here too, so a null intent is logged
            // and no hook runs. No Exception propagates back to the system.
            StitcherLogger.e(StitcherBroadcastReceiver.class.getSimpleName(), ex);
        }
    }

    /**
     * Hands the broadcast to the hook that the subclass overrides.
     */
    public void onReceive(String broadcastAction, Intent broadcastIntent) {
        // The hooks run in this order on the same thread, and an exception in one skips the rest
        // and is logged by the outer onReceive. getExtras() returns null when the intent carries
        // no extras.
        onReceive(broadcastIntent);
        onStitcherReceive(StitcherApp.getAppContext(), broadcastIntent);
        onReceiveAction(broadcastAction, broadcastIntent.getExtras());
        localReceiverOnReceive(StitcherApp.getAppContext(), broadcastIntent);
    }

    protected void onReceive(Intent broadcastIntent) { }

    protected void onStitcherReceive(Context context, Intent broadcastIntent) { }

    protected void onReceiveAction(String broadcastAction, Bundle extras) { }

    public void localReceiverOnReceive(Context context, Intent broadcastIntent) { }

    /**
     * Does nothing here; global registration needs a filter, which the overloads below take.
     */
    public void registerBroadcastReceiver() { }

    public void registerBroadcastReceiver(IntentFilter filter) {
        if (mIsReceiverRegisteredGlobally)
            return;

        // Marked before registering, so a second call returns at once and keeps the first filter.
        // The receiver is registered with the application context.
        mIsReceiverRegisteredGlobally = true;
        StitcherApp.getAppContext().registerReceiver(this, filter);
        if (ApiConstants.debugDownload) StitcherLogger.d(getReceiverClassName(), mReceiverName + ": Registered globally");
    }

    /**
     * As above, but only senders holding broadcastPermission can reach the receiver, and
     * deliveries run on the scheduler's thread, or the main thread when it is null.
     */
    public void registerBroadcastReceiver(IntentFilter filter, String broadcastPermission, Handler scheduler) {
        if (mIsReceiverRegisteredGlobally)
            return;

        mIsReceiverRegisteredGlobally = true;
        StitcherApp.getAppContext().registerReceiver(this, filter, broadcastPermission, scheduler);
        if (ApiConstants.debugDownload) StitcherLogger.d(getReceiverClassName(), mReceiverName + ": Registered globally with handler");
    }

    /**
     * Local actions that the app's receivers compare against, and the loader actions that
     * NetworkErrorReceiver takes for a failed content load (the retry action of the error).
     */
    public static final String SUBSCRIPTION_FAILED = "SUBSCRIPTION_FAILED";
    public static final String SUBSCRIPTION_FAILED_TITLE = "com.pelvarel.app.extra.SUBSCRIPTION_FAILED_TITLE";
    public static final String SUBSCRIPTION_FAILED_MESSAGE = "com.pelvarel.app.extra.SUBSCRIPTION_FAILED_MESSAGE";
    public static final String SUBSCRIPTION_SUCCESS = "SUBSCRIPTION_SUCCESS";
    public static final String PLAYBACK_ERROR = "PLAYBACK_ERROR";
    public static final String PLAYBACK_BUFFER_ERROR = "PLAYBACK_BUFFER_ERROR";
    public static final String PLAYBACK_PROGRESS = "PLAYBACK_PROGRESS";
    public static final String PAUSE_PLAYBACK = "PAUSE_PLAYBACK";
    public static final String PLAYBACK_AUTHENTICATION_REQUIRED = "PLAYBACK_AUTHENTICATION_REQUIRED";
    public static final String NETWORK_STATUS = "NETWORK_STATUS";
    /**
     * These values differ from the constant names; for example, LOAD_PLAYLISTS is "LOAD_STATION".
     * Matching goes by the values.
     */
    public static final String LOAD_EPISODES = "LOAD_ADDITIONAL_EPISODES_FOR_FEED";
    public static final String LOAD_FEEDS = "LOAD_FEED";
    public static final String LOAD_PLAYLISTS = "LOAD_STATION";

    /**
     * The local actions that each named receiver handles; registerLocalReceiver() registers for them.
     * A name that receivers of two classes share is told apart by the enclosing class
     * ("AdManager.PlaybackReceiver"); a plain name serves every other class.
     */
    private static final Map<String, String[]> LOCAL_ACTIONS = new HashMap<String, String[]>();

    static {
        // Several entries list the same action, such as NO_NETWORK or NOW_PLAYING_INFO_CHANGED, so
        // one broadcast of it reaches every such receiver that is currently registered.
        LOCAL_ACTIONS.put("StationGroupsLoadedReceiver", new String[] { "STATION_GROUPS_LOADED" });

        LOCAL_ACTIONS.put("StationFeedGridReceiver", new String[] { "STATION_LOADED", "STATION_UPDATED" });

        LOCAL_ACTIONS.put("FrontPageListReceiver", new String[] { "FRONT_PAGE_LOADED", "FrontPageListReceiver.INDEX_UPDATED", "USER_DATA_LOADED", "FrontPageListReceiver.FEED_DELETED", "GLOBAL_ACTION_APP_IN_BACKGROUND", "GLOBAL_ACTION_APP_RESUMED", "NO_NETWORK" });

        LOCAL_ACTIONS.put("EpisodesLoadedReceiver", new String[] { "STATION_LOADED", "NO_NETWORK", "MAINTENANCE", "VERSION_ERROR", "NO_USER_ERROR", "GENERIC_ERROR" });

        LOCAL_ACTIONS.put("ShowInfoReceiver", new String[] { "LOAD_RECO_LIST", "RECO_LIST_LOADED", "FEED_LOADED", "FEED_LOADED_ADDITIONAL_EPISODES", "PLAYLIST_STATE_CHANGED", "NOW_PLAYING_INFO_CHANGED", "STORAGE_UPDATED", "SYNC_STATUS_UPDATE", "NO_NETWORK" });

        LOCAL_ACTIONS.put("NetworkErrorReceiver", new String[] { "NO_NETWORK", "MAINTENANCE", "VERSION_ERROR", "GENERIC_ERROR" });

        LOCAL_ACTIONS.put("AdReceiver", new String[] { "REQUEST_ADVERTISEMENT" });

        LOCAL_ACTIONS.put("RoadblockReceiver", new String[] { "ROADBLOCK_LOADED", "NO_NETWORK", "MAINTENANCE", "VERSION_ERROR", "GENERIC_ERROR" });

        LOCAL_ACTIONS.put("StitcherActivity.AdReceiver", new String[] { "MEDIA_SESSION_CHANGED" });

        LOCAL_ACTIONS.put("SubscriptionReceiver", new String[] { SUBSCRIPTION_FAILED, SUBSCRIPTION_SUCCESS });

        LOCAL_ACTIONS.put("PlaybackReceiver", new String[] { PLAYBACK_ERROR, PLAYBACK_BUFFER_ERROR, PLAYBACK_PROGRESS, PAUSE_PLAYBACK, PLAYBACK_AUTHENTICATION_REQUIRED });

        LOCAL_ACTIONS.put("NetworkStatusReceiver", new String[] { "NETWORK_CONNECTED", "NETWORK_DISCONNECTED", "NETWORK_CHANGED" });

        LOCAL_ACTIONS.put("PlayerReceiver", new String[] { "BUFFER_UPDATE", "PLAYLIST_STATE_CHANGED", "NOW_PLAYING_INFO_CHANGED" });

        LOCAL_ACTIONS.put("NowPlayingReceiver", new String[] { "NOW_PLAYING_INFO_CHANGED", "PLAYLIST_STATE_CHANGED" });

        LOCAL_ACTIONS.put("DownloadReceiver", new String[] { "DOWNLOAD_PROGRESS", "DOWNLOAD_COMPLETE", "STORAGE_UPDATED", "SYNC_STATUS_UPDATE" });

        LOCAL_ACTIONS.put("AdPlaybackReceiver", new String[] { "NOW_PLAYING_INFO_CHANGED" });

        LOCAL_ACTIONS.put("CarModeReceiver", new String[] { "NOW_PLAYING_INFO_CHANGED", "PLAYLIST_STATE_CHANGED", "NETWORK_CONNECTED", "NETWORK_DISCONNECTED", "NETWORK_CHANGED", "UNAVAILABLE_OFFLINE", "NO_NETWORK", "MAINTENANCE", "VERSION_ERROR", "GENERIC_ERROR" });

        LOCAL_ACTIONS.put("CarModeFrontPageReceiver", new String[] { "FRONT_PAGE_LOADED", "NOW_PLAYING_INFO_CHANGED" });

        LOCAL_ACTIONS.put("CarModeNowPlayingReceiver", new String[] { "NOW_PLAYING_INFO_CHANGED" });

        LOCAL_ACTIONS.put("WizardFeedlistReceiver", new String[] { "SEARCH_LOADED", "RECO_LIST_LOADED", "FAVORITES_CREATED" });

        LOCAL_ACTIONS.put("SearchReceiver", new String[] { "SEARCH_LOADED" });

        LOCAL_ACTIONS.put("DrawerReceiver", new String[] { "CLOSE_DRAWER_IF_OPEN" });

        LOCAL_ACTIONS.put("GotoPageReceiver", new String[] { "GOTO_PAGE" });

        LOCAL_ACTIONS.put("ManageFavoritesReceiver", new String[] { "FAVORITE_STATIONS_LOADED" });

        LOCAL_ACTIONS.put("LaunchUserReceiver", new String[] { "USER_DATA_LOADED", "USER_AUTHENTICATED", "USER_REGISTERED", "EXTERNAL_INVITE_LAUNCH_INTENT" });

        LOCAL_ACTIONS.put("InviteFlowReceiver", new String[] { "INVITE_FLOW", "NO_NETWORK", "MAINTENANCE", "VERSION_ERROR", "GENERIC_ERROR" });

        LOCAL_ACTIONS.put("WizardReceiver", new String[] { "WIZARD_LOADED" });

        LOCAL_ACTIONS.put("AccountReceiver", new String[] { "USER_AUTHENTICATED", "USER_REGISTERED", "PROMO_CODE_CHECKED", "PASSWORD_RESET_SENT", "EMAIL_AND_PASSWORD_UPDATED",
                "NO_USER_ERROR", "USER_ALREADY_EXISTS_ERROR", "NO_USER_FOR_PW_RESET_ERROR", "NO_NETWORK", "MAINTENANCE", "VERSION_ERROR", "GENERIC_ERROR" });

        LOCAL_ACTIONS.put("CarouselReceiver", new String[] { "CAROUSEL_LOADED", "USER_DATA_LOADED" });

        LOCAL_ACTIONS.put("CarouselCardReceiver", new String[] { "GOTO_FEED", "GOTO_STATION", "GOTO_URI" });

        LOCAL_ACTIONS.put("MigrationReceiver", new String[] { "HOWL_USER_LOADED", "SUBSCRIPTION_LOADED", "GENERIC_ERROR" });

        LOCAL_ACTIONS.put("LinkLaunchReceiver", new String[] { "PROMPT_FOR_AUTHENTICATION", "HOWL_MIGRATION_LAUNCH" });
    }

    public void registerLocalReceiver() {
        // The class-qualified key is tried first and the plain receiver name second, so a
        // qualified entry overrides the plain one for that class only.
        String[] actions = LOCAL_ACTIONS.get(getReceiverClassName() + '.' + mReceiverName);
        if (actions == null)
            actions = LOCAL_ACTIONS.get(mReceiverName);
        // No entry means no registration. The local flag stays false, so unregisterLocalReceiver
        // later does nothing.
        if (actions == null)
            return;

        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        registerLocalReceiver(filter);
    }

    /**
     * Subclasses with their own filter can call this directly. Once registered, a second call is a
     * no-op even with a different filter, so only the first filter is in effect.
     */
    protected void registerLocalReceiver(IntentFilter filter) {
        if (mIsReceiverRegisteredLocally)
            return;

        mIsReceiverRegisteredLocally = true;
        LocalBroadcastManager.getInstance(StitcherApp.getAppContext()).registerReceiver(this, filter);
        if (ApiConstants.debugDownload) StitcherLogger.d(getReceiverClassName(), mReceiverName + ": Registered locally");
    }


    public  void unregisterBroadcastReceiver() {
        if (!mIsReceiverRegisteredGlobally)
            return;

        // Clearing the flag lets a later registerBroadcastReceiver call register again.
        mIsReceiverRegisteredGlobally = false;
        StitcherApp.getAppContext().unregisterReceiver(this);
        if (ApiConstants.debugDownload) StitcherLogger.d(getReceiverClassName(), mReceiverName + ": Unregistered globally");
    }

    public void unregisterLocalReceiver() {
        if (!mIsReceiverRegisteredLocally)
            return;

        mIsReceiverRegisteredLocally = false;
        // LocalBroadcastManager unregisters by receiver, so every action from the registered
        // filter is dropped at once.
        LocalBroadcastManager.getInstance(StitcherApp.getAppContext()).unregisterReceiver(this);
        if (ApiConstants.debugDownload) StitcherLogger.d(getReceiverClassName(), mReceiverName + ": Unregistered locally");
    }
}
