package com.pelvarel.services;

import android.content.Intent;
import android.os.Bundle;

import com.pelvarel.api.classes.FeedFilter;
import com.pelvarel.app.StitcherApp;

import java.util.Date;

/**
 * Starts LoaderService with an action and the extras that its onStartCommand reads.
 */
public final class LoaderServiceHelper
{
    private LoaderServiceHelper()
    {
    }

    private static Intent intent(String action)
    {
        return new Intent(StitcherApp.getAppContext(), LoaderService.class).setAction(action);
    }

    private static void start(Intent intent)
    {
        StitcherApp.startServiceSafely(intent);
    }

    private static void start(Intent intent, Bundle extras)
    {
        if (extras != null)
            intent.putExtras(extras);
        start(intent);
    }

    public static void loadFrontPage(boolean userInitiated, boolean clearOldItems)
    {
        start(intent("LOAD_FRONT_PAGE").putExtra("ufpUserInitiated", userInitiated).putExtra("ufpClearOldItems", clearOldItems));
    }

    /**
     * Pull to refresh (the front page's only call): the front page again from its first item, in place of
     * the stored items, so new episodes come in at the top; count is how many the page holds now.
     */
    public static void loadEpisodes(int count, boolean userInitiated)
    {
        loadFrontPage(userInitiated, true);
    }

    public static void loadEpisodes(long feedId, long stationId, long listId, int firstEpisode, int maxEpisodes, FeedFilter season)
    {
        start(intent("LOAD_ADDITIONAL_EPISODES_FOR_FEED").putExtra("feedId", feedId).putExtra("stationId", stationId).putExtra("listId", listId)
                .putExtra("indexOfFirstEpisodeToGrab", firstEpisode).putExtra("maxResultsToReturnForFeed", maxEpisodes)
                .putExtra("seasonId", season == null ? 0L : season.getId()));
    }

    public static void loadStation(long stationId, long listId, long feedId, boolean autoPlay, Bundle extras, boolean alertOnLoadFail, boolean loadEpisodesToCache, boolean autoRefresh)
    {
        start(intent("LOAD_STATION").putExtra("stationId", stationId).putExtra("listId", listId).putExtra("feedId", feedId)
                .putExtra("KEY_IS_AUTO_PLAY", autoPlay).putExtra("ALERT_ON_LOAD_FAIL", alertOnLoadFail)
                .putExtra("LOAD_EPISODES_TO_CACHE", loadEpisodesToCache).putExtra("KEY_IS_AUTO_REFRESH", autoRefresh), extras);
    }

    public static void loadListenLater(boolean alertOnLoadFail, boolean loadEpisodesToCache, boolean autoRefresh)
    {
        start(intent("LOAD_LISTEN_LATER").putExtra("ALERT_ON_LOAD_FAIL", alertOnLoadFail)
                .putExtra("LOAD_EPISODES_TO_CACHE", loadEpisodesToCache).putExtra("KEY_IS_AUTO_REFRESH", autoRefresh));
    }

    public static void loadStationGroups()
    {
        start(intent("LOAD_STATION_GROUPS"));
    }

    public static void loadFeed(long feedId, boolean autoPlay, boolean allowWelcomeAdCart)
    {
        loadFeed(feedId, autoPlay, null, allowWelcomeAdCart);
    }

    public static void loadFeed(long feedId, boolean autoPlay, Bundle extras, boolean allowWelcomeAdCart)
    {
        start(intent("LOAD_FEED").putExtra("feedId", feedId).putExtra("KEY_IS_AUTO_PLAY", autoPlay)
                .putExtra("KEY_ALLOW_WELCOME_AD_CART", allowWelcomeAdCart), extras);
    }

    public static void loadAid(String alertId, Bundle extras)
    {
        start(intent("LOAD_ALERT_AND_PLAY").putExtra("alertId", alertId), extras);
    }

    public static void loadEpisode(long episodeId, Bundle extras)
    {
        start(intent("LOAD_EPISODE_FEED_AND_PLAY").putExtra("episodeId", episodeId), extras);
    }

    public static void loadShareKey(String shareKey, String refId, Bundle extras)
    {
        start(intent("LOAD_SHARE_KEY_AND_PLAY").putExtra("shareKey", shareKey).putExtra("refid", refId), extras);
    }

    /** Caches the episodes of a list for offline use, even off Wi-Fi. */
    public static void loadList(long listId)
    {
        start(intent("CACHE_EPISODES").putExtra("listId", listId).putExtra("forceDownload", true));
    }

    public static void startDownloads(boolean forceDownload)
    {
        start(intent("CACHE_EPISODES").putExtra("forceDownload", forceDownload));
    }

    public static void migrateSubscription(int sbid, String guid, Date expiration, String subscriptionSource)
    {
        start(intent("LOAD_HOWL_USER").putExtra("sbid", sbid).putExtra("guid", guid).putExtra("expiration", expiration)
                .putExtra("subscriptionSource", subscriptionSource));
    }

    public static void submitEmail(String email)
    {
        start(intent("RESET_PASSWORD").putExtra("com.pelvarel.app.EMAIL", email));
    }

    /** The user's data and the startup checks, as when the app comes to the foreground. */
    public static void startLoading()
    {
        start(intent("LOAD_USER"));
    }

    /** The auto-refresh alarm's refresh. */
    public static void startLoader()
    {
        start(intent("REFRESH").putExtra("KEY_IS_AUTO_REFRESH", true));
    }

    public static void refreshAll()
    {
        start(intent("REFRESH").putExtra("KEY_IS_AUTO_REFRESH", false));
    }
}
