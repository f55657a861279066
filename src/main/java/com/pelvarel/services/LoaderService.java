/*
 * Runs the app's background loading. Each start intent's action is mapped to a numeric code, and
 * then to a method that either answers at once from stored data or queues a task on a static
 * thread pool. The should* checks decide whether a network load is needed. They combine
 * isConnected() with whether the data is stored and whether the refresh interval has passed for a
 * (station id, list id) key in StitcherDatabase, and the apply* methods save results and record
 * those keys. Replies go out through broadcastIntent or a play* helper, and both call stopSelf for
 * the request's startId. The static access$ methods forward to private members for callers outside
 * this class.
 */
package com.pelvarel.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.AdCartParser;
import android.support.v7.AddFavoritesListRequest;
import android.support.v7.ApiXmlParser;
import android.support.v7.FavoritesListsRequest;
import android.support.v7.FeedDetailsRequest;
import android.support.v7.FrontPageRequest;
import android.support.v7.InviteFlowRequest;
import android.support.v7.PlaylistParser;
import android.support.v7.PromoCodeRequest;
import android.support.v7.RecommendedFeedListRequest;
import android.support.v7.SearchParser;
import android.support.v7.StartupChecksParser;
import android.support.v7.StationListParser;
import android.support.v7.XmlAdParser;
import android.support.v7.DeviceStatusMonitor;
import android.support.v7.UserSessionPrefs;

import com.pelvarel.api.classes.ApiConstants;
import com.pelvarel.api.classes.CheckableItem;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.api.classes.Playlist;
import com.pelvarel.api.classes.SearchQuery;
import com.pelvarel.api.classes.User;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.receivers.AutoRefreshReceiver;
import com.pelvarel.utils.AdManager;
import com.pelvarel.utils.AnalyticsLogger;
import com.pelvarel.utils.ImageCache;
import com.pelvarel.utils.StitcherDatabase;
import com.pelvarel.utils.StitcherLogger;
import com.pelvarel.utils.TextFormatter;

import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LoaderService extends Service {
	private static final String logTag = "LoaderService";
	/**
	 * Unbounded queue shared by every instance and read by isIdle. Because it never fills,
	 * ThreadPoolExecutor does not grow past its core size, so at most five tasks run at once and
	 * the rest wait here in arrival order.
	 */
	private static final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();
	/**
	 * Static, so it is shared by every instance of the service, and onDestroy does not stop it.
	 * Core threads do not time out by default, so the 30-second keep-alive covers only threads
	 * beyond the core five.
	 */
	private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 10, 30L, TimeUnit.SECONDS, taskQueue);
	/**
	 * Holds the start intent for each startId. onStartCommand writes it and broadcastError reads
	 * it to attach the action and extras for a retry.
	 */
	private final SparseArrayCompat<Intent> pendingIntents = new SparseArrayCompat<Intent>();
	/**
	 * The four fields below are filled in onCreate from singletons. The static should* checks and
	 * resetAllState have no instance, so they call getStore(), getPlayerState() and getUserPrefs()
	 * directly.
	 */
	private StitcherDatabase dataStore;
	private DeviceStatusMonitor playerState;
	private UserSessionPrefs userPrefs;
	private AdManager cacheManager;

	/**
	 * Returning null means clients can only start this service, never bind to it.
	 */
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before the singleton lookups below, and every handler then works through the cached
		// fields.
		StitcherApp.initialize(this.getApplication());
		this.dataStore = getStore();
		this.playerState = getPlayerState();
		this.userPrefs = getUserPrefs();
		this.cacheManager = AdManager.getInstance();
	}

	/**
	 * Dispatches in two steps: the action string picks an actionCode, and the code picks a
	 * handler, mostly passing extras with defaults for missing keys. Example: action LOAD_SEARCH
	 * with no extras gives code 21, then queueSearch with a null phrase, startIndex 0 and size 20.
	 * A null intent or null action skips both steps, and the request is neither stored nor
	 * stopped.
	 */
	public int onStartCommand(Intent intent, int flags, final int startId) {
		if(intent != null && intent.getAction() != null) {
			// Stored before dispatch, so that when a task for this startId fails, broadcastError
			// can still find the intent and offer its action for a retry.
			pendingIntents.put(startId, intent);
			final String action = intent.getAction();

			if(ApiConstants.LOG_INTENTS) {
				StitcherLogger.d(logTag, "onStartCommand(): startId = " + startId + " : action = " + action + " : extras = " + TextFormatter.describeIntent(intent));
			}

			// Read once per request. Cases guarded by userId != 0 do nothing for a user id of 0:
			// nothing is queued, nothing is broadcast and stopSelf is not called for that startId.
			final int userId = userPrefs.getUserId();
			// Holds the "count" extra, default 100. It is passed as the count of the station loads
			// (cases 5 and 4), as queueLoad's count (case 30) and as maxNumberOfFeeds of
			// queueEpisodeCache (cases 20 and 33).
			final int startIndex = intent.getIntExtra("count", 100);
			// Stays -1 for an action the first switch does not know. No case below matches -1, so
			// the intent is stored but nothing runs.
			int actionCode = -1;

			// A String switch compares with equals, so action names are case sensitive.
			// LOAD_HOWL_USER maps to 32, which the second switch sends to queueSubscriptionUpdate,
			// and LOAD_SUBSCRIPTION maps to 31, which goes to queueStateSync.
			switch(action) {
				case("LOAD_FRONT_PAGE"):
					actionCode = 22;
					break;
				case("LOAD_FRONT_PAGE_ADDITIONAL_ITEMS"):
					actionCode = 23;
					break;
				case("LOAD_AD_CART"):
					actionCode = 24;
					break;
				case("LOAD_LISTEN_LATER"):
					actionCode = 5;
					break;
				case("LOAD_EPISODE_STATION_PLAYLIST"):
					actionCode = 15;
					break;
				case("LOAD_STATION_GROUPS"):
					actionCode = 3;
					break;
				case("LOAD_STATION"):
					actionCode = 4;
					break;
				case("LOAD_NEW_FAVORITE_STATION"):
					actionCode = 2;
					break;
				case("LOAD_FAVORITE_STATIONS"):
					actionCode = 1;
					break;
				case("LOAD_CAROUSEL"):
					actionCode = 0;
					break;
				case("LOAD_ADDITIONAL_EPISODES_FOR_FEED"):
					actionCode = 14;
					break;
				case("LOAD_USER"):
					actionCode = 6;
					break;
				case("LOAD_HOWL_USER"):
					actionCode = 32;
					break;
				case("AUTHENTICATE_USER"):
					actionCode = 7;
					break;
				case("AUTHENTICATE_FEED"):
					actionCode = 8;
					break;
				case("CHECK_PROMO_CODE"):
					actionCode = 9;
					break;
				case("RESET_PASSWORD"):
					actionCode = 10;
					break;
				case("REGISTER_USER"):
					actionCode = 11;
					break;
				case("GET_INVITE_FLOW"):
					actionCode = 12;
					break;
				case("LOAD_FEED"):
					actionCode = 13;
					break;
				case("LOAD_ALERT_AND_PLAY"):
					actionCode = 16;
					break;
				case("LOAD_SHARE_KEY_AND_PLAY"):
					actionCode = 18;
					break;
				case("LOAD_EPISODE_FEED_AND_PLAY"):
					actionCode = 19;
					break;
				case("LOAD_SEARCH"):
					actionCode = 21;
					break;
				case("LOAD_RECO_LIST"):
					actionCode = 17;
					break;
				case("CACHE_EPISODES"):
					actionCode = 20;
					break;
				case("LOAD_ROADBLOCK_INTENT_ACTION"):
					actionCode = 26;
					break;
				case("CHECK_PROTOCOL_CONNECTION"):
					actionCode = 25;
					break;
				case("LOAD_WIZARD_ACTION"):
					actionCode = 27;
					break;
				case("CREATE_FAVORITES_FROM_WIZARD_SELECTIONS"):
					actionCode = 28;
					break;
				case("UPDATE_EMAIL_AND_PASSWORD"):
					actionCode = 29;
					break;
				case("LOAD_BANNED_FEEDS"):
					actionCode = 30;
					break;
				case("LOAD_SUBSCRIPTION"):
					actionCode = 31;
					break;
				case("REFRESH"):
					actionCode = 33;
					break;
				default:
					break;
			}

			// Use the switch-case value 'actionCode' here so we don't repeat all the action strings in the following case statement.
			switch(actionCode) {
				case(22):
					// canDownloadFeeds is the literal false on this route.
					queueFrontPage(startId, intent.getBooleanExtra("ufpUserInitiated", false), intent.getBooleanExtra("ufpClearOldItems", false), false);
					break;
				case(23):
					// canDownloadFeeds is the inverse of the ufpInfiniteSrolling extra. A request
					// with that flag set passes false, and any other request passes true.
					queueFrontPageItems(startId, intent.getBooleanExtra("ufpUserInitiated", false), intent.getIntExtra("ufpStartIndex", 0), !intent.getBooleanExtra("ufpInfiniteSrolling", false));
					break;
				case(24):
					// Each id extra defaults to 0L when absent. The three flags default to false.
					queuePremiumPage(startId, intent.getBooleanExtra("KEY_IS_FORCE_NEXT", false), intent.getBooleanExtra("KEY_IS_WELCOME_AD_CART", false), intent.getBooleanExtra("KEY_IS_NEW_STATION", false), intent.getLongExtra("stationId", 0L), intent.getLongExtra("previousFeedId", 0L), intent.getLongExtra("previousEpisodeId", 0L), intent.getLongExtra("nextFeedId", 0L), intent.getLongExtra("nextEpisodeId", 0L));
					break;
				case(5):
					if(userId != 0) {
						// Listen later is loaded as station 13, list 0, the same key
						// shouldReloadListenLater checks and applyListenLater records.
						loadStationWithDelay(startId, 13L, 0L, startIndex, intent.getBooleanExtra("ALERT_ON_LOAD_FAIL", true), intent.getBooleanExtra("LOAD_EPISODES_TO_CACHE", false), intent.getBooleanExtra("KEY_IS_AUTO_REFRESH", false));
					}
					break;
				case(15):
					// The playlist is cast from a Serializable extra. A missing extra gives null,
					// and a value of another type throws ClassCastException here on the main
					// thread.
					queuePlaylist(startId, intent.getLongExtra("stationId", 0L), intent.getLongExtra("listId", 0L), (Playlist)intent.getSerializableExtra("playList"));
					break;
				case(3):
					if(userId != 0) {
						loadStationGroups(startId);
					}
					break;
				case(4):
					if(userId != 0) {
						// With KEY_IS_AUTO_REFRESH false the load is always queued. Only with it
						// true can loadStationIfNeeded answer from stored data.
						loadStationIfNeeded(startId, intent.getLongExtra("stationId", 0L), intent.getLongExtra("listId", 0L), intent.getLongExtra("feedId", 0L), startIndex, intent.getBooleanExtra("KEY_IS_AUTO_PLAY", false), intent.getBooleanExtra("ALERT_ON_LOAD_FAIL", true), intent.getBooleanExtra("LOAD_EPISODES_TO_CACHE", false), intent.getBooleanExtra("KEY_IS_AUTO_REFRESH", false));
					}
					break;
				case(2):
					if(userId != 0) {
						queueStationByName(startId, intent.getStringExtra("name"), intent.getLongExtra("feedId", 0L));
					}
					break;
				case(1):
					if(userId != 0) {
						// forceLoad is false here, so favorites load only when
						// shouldReloadFavorites says so. The cleanup check runs after that load
						// is queued or broadcast.
						loadFavoritesOrBroadcast(startId, intent.getBooleanExtra("loadLive", false), false);
						if(shouldCleanup()) {
							resetCachesAndSync();
						}
					}
					break;
				case(0):
					// Both ids default to 0L when the extras are absent.
					queueListLoad(startId, intent.getLongExtra("stationId", 0L), intent.getLongExtra("carouselId", 0L));
					break;
				case(14):
					// Defaults when extras are absent: first episode 1, ten results per request,
					// seasonId 0.
					queueFeedEpisodes(startId, intent.getLongExtra("feedId", 0L), intent.getLongExtra("stationId", 0L), intent.getLongExtra("listId", 0L), intent.getIntExtra("indexOfFirstEpisodeToGrab", 1), intent.getIntExtra("maxResultsToReturnForFeed", 10), intent.getLongExtra("seasonId", 0L));
					break;
				case(6):
					if(userId != 0) {
						queueUserDataLoad(startId, intent.getBooleanExtra("FROM_RETRY", false));
					}
					break;
				case(7):
					// Email and password are passed as read, so a missing extra arrives as null in
					// the task.
					queueUserLoad(startId, intent.getStringExtra("user_email"), intent.getStringExtra("user_password"));
					break;
				case(11):
					queueRegister(startId, intent.getStringExtra("user_email"), intent.getStringExtra("user_password"));
					break;
				case(29):
					// This action reads the email under com.pelvarel.app.EMAIL and the password
					// under EXTRA_PASSWORD, not the user_email and user_password keys used by
					// cases 7 and 11.
					queueEmailAndPasswordUpdate(startId, intent.getStringExtra("com.pelvarel.app.EMAIL"), intent.getStringExtra("EXTRA_PASSWORD"));
					break;
				case(30):
					queueLoad(startId, startIndex);
					break;
				case(8):
					// Reads its second credential from user_epx rather than user_password.
					queueFeedLoad(startId, intent.getLongExtra("feedId", 0L), intent.getStringExtra("user_email"), intent.getStringExtra("user_epx"));
					break;
				case(9):
					queuePromoCodeCheck(startId, intent.getStringExtra("com.pelvarel.app.PROMO_CODE"));
					break;
				case(10):
					queuePasswordReset(startId, intent.getStringExtra("com.pelvarel.app.EMAIL"));
					break;
				case(12):
					// INVITE_ID defaults to -1 when absent.
					queueInviteFlow(startId, intent.getIntExtra("INVITE_ID", -1));
					break;
				case(13):
					// KEY_ALLOW_WELCOME_AD_CART defaults to true, as ALERT_ON_LOAD_FAIL does,
					// while the other boolean extras here default to false.
					loadFeedOrStation(startId, intent.getLongExtra("stationId", 0L), intent.getLongExtra("listId", 0L), intent.getLongExtra("feedId", 0L), intent.getBooleanExtra("KEY_IS_AUTO_PLAY", false), intent.getBooleanExtra("KEY_ALLOW_WELCOME_AD_CART", true));
					break;
				case(16):
					queueAlertPlay(startId, intent.getStringExtra("alertId"));
					break;
				case(18):
					// forcePlay is the literal true on both the share-key route and the episode
					// route below.
					queueShareKeyLoad(startId, intent.getStringExtra("shareKey"), intent.getStringExtra("refid"), true);
					break;
				case(19):
					queueNamedLoad(startId, intent.getLongExtra("episodeId", 0L), intent.getIntExtra("offset", 0), intent.getStringExtra("refid"), true);
					break;
				case(21):
					// Defaults are startIndex 0 and size 20. A startIndex of 0 makes fetchStation
					// clear stored searches before saving this one.
					queueSearch(startId, intent.getStringExtra("searchPhrase"), intent.getIntExtra("startIndex", 0), intent.getIntExtra("size", 20));
					break;
				case(17):
					// The three flags default to false when absent.
					loadFeedOrBroadcast(startId, intent.getLongExtra("feedId", 0L), intent.getBooleanExtra("parentFeedIncluded", false), intent.getBooleanExtra("KEY_IS_AUTO_PLAY", false), intent.getBooleanExtra("wizardRecoPlaylist", false));
					break;
				case(20):
					// isAutoRefresh is the literal false on this manual route, while the REFRESH
					// route passes KEY_IS_AUTO_REFRESH.
					queueEpisodeCache(startId, startIndex, intent.getBooleanExtra("forceDownload", false), intent.getLongExtra("listId", 0L), intent.getBooleanExtra("shouldPreload", false), false);
					break;
				case(26):
					queueDownloadRefresh(startId);
					break;
				case(25):
					queueCustomLoad(startId, intent.getStringExtra("HEAD_UNIT"));
					break;
				case(27):
					queueDataRefresh(startId);
					break;
				case(28):
					// getLongArrayExtra returns null for a missing key, so any of the three arrays
					// can reach the task as null.
					queueCategorySearch(startId, intent.getLongArrayExtra("categoryIds"), intent.getLongArrayExtra("searchIds"), intent.getLongArrayExtra("nonSearchIds"));
					break;
				case(31):
					queueStateSync(startId);
					break;
				case(32):
					// sbid defaults to 0, and the expiration is cast from a Serializable extra,
					// which is null when absent.
					queueSubscriptionUpdate(startId, intent.getIntExtra("sbid", 0), intent.getStringExtra("guid"), (Date)intent.getSerializableExtra("expiration"), intent.getStringExtra("subscriptionSource"));
					break;
				case(33):
					if(userId != 0) {
						// A refresh runs only when both isSyncInProgress() and isOffline() are false. Otherwise the
						// request does nothing and sends no broadcast.
						if(!playerState.isSyncInProgress() && !playerState.isOffline()) {
							// Set before anything else runs, so a later REFRESH is ignored by the
							// check above until the flag is cleared. onDestroy clears it.
							playerState.setSyncInProgress(true);
							resetCachesAndSync();
							// These three keys are the ones read by shouldRefresh4,
							// shouldReloadFrontPage2 and shouldReloadFavorites, so those lists
							// count as due after a refresh.
							dataStore.resetRefreshTimestamp(0L, 2L);
							dataStore.resetRefreshTimestamp(9L, 0L);
							dataStore.resetRefreshTimestamp(1L, 0L);
							// Passes forceDownload false, listId 0 and shouldPreload true. The
							// count extra becomes maxNumberOfFeeds.
							queueEpisodeCache(startId, startIndex, false, 0L, true, intent.getBooleanExtra("KEY_IS_AUTO_REFRESH", false));
						}
					}
					break;
				default:
					break;
			}
		}

		// Returned even for a null or actionless intent. If the process dies before
		// stopSelf(startId), the system restarts the service and redelivers the last intent for
		// that start.
		return Service.START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		// Clears the sync flag that the REFRESH route, queueEpisodeCache and the cache-loading
		// station paths set, so a later REFRESH or cleanup check is not blocked by it.
		playerState.setSyncInProgress(false);
		super.onDestroy();
	}

	public void queueSubscriptionUpdate(final int startId, final int sbid, final String guid, final Date expiration, final String subscriptionSource) {
		// Like every queue* method, this only hands a task object to the static pool and returns
		// at once, so onStartCommand never blocks. startId travels with the task.
		executor.execute(new LoaderService$20(this, sbid, guid, expiration, subscriptionSource, startId));
	}

	public void queueCustomLoad(final int startId, final String headUnit) {
		executor.execute(new LoaderService$29(this, headUnit, startId));
	}

	public void queueStateSync(final int startId) {
		executor.execute(new LoaderService$25(this, startId));
	}

	private void queueDataRefresh(final int startId) {
		executor.execute(new LoaderService$26(this, startId));
	}

	private void queueDownloadRefresh(final int startId) {
		// The task is queued only when shouldRequestRoadblock() is true. Otherwise nothing is
		// broadcast and stopSelf is not called for this startId.
		if(cacheManager.shouldRequestRoadblock()) {
			executor.execute(new LoaderService$28(this, startId));
		}
	}

	private void queueRegister(final int startId, final String email, final String password) {
		executor.execute(new LoaderService$19(this, email, password, startId));
	}

	private boolean shouldCleanup() {
		// Cleanup needs isConnected() true, isSyncInProgress() false, and key (0, 1) due. refreshDataState and
		// resetCachesAndSync both record that key.
		boolean connected = getPlayerState().isConnected();
		boolean notSyncing = !playerState.isSyncInProgress();
		boolean timeToCleanup = getStore().isStationRefreshExpired(0L, 1L, ApiConstants.CLEANUP_INTERVAL);
		boolean shouldCleanup = connected && notSyncing && timeToCleanup;
		if(ApiConstants.DEBUG) {
			StitcherLogger.d(logTag, "shouldCleanup(): " + shouldCleanup);
		}
		return shouldCleanup;
	}

	private boolean shouldLoadRecoList(long feedId) {
		// A feedId of 0 never loads, so loadFeedOrBroadcast falls through to stored data for it.
		if(feedId == 0) {
			return false;
		}

		boolean connected = getPlayerState().isConnected();
		// Example: connected, three child feeds stored and key (0, 2) not yet due gives false, so
		// stored data is used.
		boolean notDownloadedYet = dataStore.countChildFeeds(feedId) == 0L;
		boolean timeToRefresh = shouldRefresh4();
		// The list reloads when isConnected() is true and either no reco feeds are stored for the feed or
		// the shared (0, 2) refresh is due.
		boolean shouldReload = connected && (notDownloadedYet || timeToRefresh);
		if(ApiConstants.DEBUG) {
			StitcherLogger.d(logTag, "shouldLoadRecoList(): " + shouldReload);
		}
		return shouldReload;
	}

	/**
	 * Shared check on key (0, 2), used by shouldLoadRecoList and shouldLoadStation2. It is true
	 * only while connected, even where a caller also tests isConnected().
	 */
	private static boolean shouldRefresh4() {
		boolean shouldRefresh = getPlayerState().isConnected() && getStore().isStationRefreshExpired(0L, 2L, ApiConstants.REFRESH_INTERVAL);
		if(ApiConstants.DEBUG) {
			StitcherLogger.d(logTag, "shouldRefresh(): " + shouldRefresh);
		}
		return shouldRefresh;
	}

	/**
	 * Example: with one stored front page episode, this is true whenever connected, whatever the
	 * interval. With two or more episodes and no welcome request, only key (9, 0), which
	 * applyFrontPageItems records, decides.
	 */
	public static boolean shouldReloadFrontPage2() {
		long totalEpisodes = getStore().getFrontPageEpisodeCount();

		boolean welcomeAdCartOrNeverLoaded = totalEpisodes < 2 || getUserPrefs().isUfpWelcomeRequested();
		boolean timeToReload = getStore().isStationRefreshExpired(9L, 0L, ApiConstants.FRONT_PAGE_REFRESH_INTERVAL);

		boolean result = getPlayerState().isConnected() && (welcomeAdCartOrNeverLoaded || timeToReload);

		if(ApiConstants.DEBUG) {
			StitcherLogger.d(logTag, "shouldReloadFrontPage(): " + result);
		}

		return result;
	}

	public static boolean shouldReloadPremiumPage(long premiumPageId) {
		// A refresh time of 0 for key (24, premiumPageId) makes the page load whenever connected,
		// without regard to the interval.
		boolean welcomeAdCartOrNeverLoaded = getStore().getRefreshTime(24L, premiumPageId) == 0;
		boolean timeToReload = getStore().isStationRefreshExpired(24L, premiumPageId, ApiConstants.PREMIUM_PAGE_REFRESH_INTERVAL);

		boolean result = getPlayerState().isConnected() && (welcomeAdCartOrNeverLoaded || timeToReload);

		if(ApiConstants.DEBUG) {
			StitcherLogger.d(logTag, "shouldReloadPremiumPage(): " + result + " : premiumPageId = " + premiumPageId);
		}

		return result;
	}

	public static boolean shouldLoadStation2(long stationId, long listId) {
		boolean notDownloadedYet = !getStore().hasStation(stationId, listId);
		// Station 2 skips its own interval, and applyLoadedStation records no time for it. It
		// still reloads when it is not stored or when the shared (0, 2) check is due. Example:
		// station 7, list 3, stored and past STATION_REFRESH_INTERVAL, while connected, gives
		// true.
		boolean timeToRefresh = (stationId != 2L && getStore().isStationRefreshExpired(stationId, listId, ApiConstants.STATION_REFRESH_INTERVAL)) || shouldRefresh4();
		boolean result = getPlayerState().isConnected() && (notDownloadedYet || timeToRefresh);

		if(ApiConstants.DEBUG) {
			StitcherLogger.d(logTag, "shouldLoadStation(): " + result + " : sid = " + stationId + " : slid = " + listId);
		}

		return result;
	}

	public static boolean shouldUpdateStationGroups() {
		boolean notDownloadedYet = !getStore().hasStationGroupMaps();
		// Key (2, 0) is recorded by applyEpisodeState after the station groups are saved.
		boolean timeToRefresh = getStore().isStationRefreshExpired(2L, 0L, ApiConstants.REFRESH_INTERVAL);
		boolean shouldRefresh = getPlayerState().isConnected() && (notDownloadedYet || timeToRefresh);

		if(ApiConstants.DEBUG) {
			StitcherLogger.d(logTag, "shouldUpdateStationGroups(): shouldRefresh = " + shouldRefresh);
		}

		return shouldRefresh;
	}

	public static boolean shouldReloadFavorites() {
		// applyFavoriteStations saves and records nothing for an empty result. So while no
		// favorites are stored, this stays true on every connected call.
		boolean notDownloadedYet = getStore().countFavoriteStations() == 0;
		boolean timeToRefresh = getStore().isStationRefreshExpired(1L, 0L, ApiConstants.FAVORITES_REFRESH_INTERVAL);
		boolean shouldReload = getPlayerState().isConnected() && (notDownloadedYet || timeToRefresh);

		if(ApiConstants.DEBUG) {
			StitcherLogger.d(logTag, "shouldReloadFavorites(): " + shouldReload);
		}

		return shouldReload;
	}

	public static boolean shouldReloadListenLater() {
		// Unlike the other checks, this one has no "not downloaded yet" test; only the interval
		// and isConnected() decide.
		boolean timeToRefresh = getStore().isStationRefreshExpired(13L, 0L, ApiConstants.LISTEN_LATER_REFRESH_INTERVAL);
		boolean shouldReload = getPlayerState().isConnected() && timeToRefresh;

		if(ApiConstants.DEBUG) {
			StitcherLogger.d(logTag, "shouldReloadListenLater(): " + shouldReload);
		}

		return shouldReload;
	}

	public static boolean shouldReloadStationPlaylist(long stationId, long listId) {
		boolean connected = getPlayerState().isConnected();
		boolean shouldLoad = shouldLoadStation2(stationId, listId);
		// shouldLoadStation2 already includes this interval for any station except 2, so this
		// extra test changes the answer only for station 2.
		boolean timeToRefresh = getStore().isStationRefreshExpired(stationId, listId, ApiConstants.STATION_REFRESH_INTERVAL);
		boolean shouldReload = connected && (shouldLoad || timeToRefresh);

		if(ApiConstants.DEBUG) {
			StitcherLogger.d(logTag, "shouldReloadStationPlaylist(): " + shouldReload + " : sid = " + stationId + " : slid = " + listId);
		}

		return shouldReload;
	}

	// True when no task is queued or running.
	public static boolean isIdle() {
		// The queue and pool are static, so this covers tasks from any instance.
		// ThreadPoolExecutor documents getActiveCount as approximate.
		return taskQueue.isEmpty() && executor.getActiveCount() == 0;
	}

	// Clears the stored refresh times so every list is loaded again.
	public static void resetAllState() {
		// Holds the class lock so two callers cannot interleave the clears with the resetLastStartupRefresh() call.
		synchronized(LoaderService.class) {
			// The keys below include those read by shouldCleanup (0, 1), shouldRefresh4 (0, 2),
			// shouldReloadFrontPage2 (9, 0), shouldReloadFavorites (1, 0), shouldReloadListenLater
			// (13, 0) and shouldUpdateStationGroups (2, 0).
			getStore().resetRefreshTimestamp(0L, 1L);
			getStore().resetRefreshTimestamp(0L, 2L);
			getStore().resetRefreshTimestamp(0L, 24L);
			getStore().resetRefreshTimestamp(0L, 23L);
			getStore().resetRefreshTimestamp(9L, 0L);
			getStore().resetRefreshTimestamp(1L, 0L);
			getStore().resetRefreshTimestamp(3L, 0L);
			getStore().resetRefreshTimestamp(13L, 0L);
			getStore().resetRefreshTimestamp(2L, 0L);

			getPlayerState().resetLastStartupRefresh();
		}
	}

	private void loadStationGroups(final int startId) {
		// When no reload is due, the answer comes from stored data: STATION_GROUPS_LOADED with no
		// extras, which also ends this start request.
		if(shouldUpdateStationGroups()) {
			executor.execute(new LoaderService$23(this, startId));
			return;
		}
		broadcastIntent(startId, "STATION_GROUPS_LOADED", null);
	}

	private void queueEmailAndPasswordUpdate(final int startId, final String email, final String password) {
		executor.execute(new LoaderService$18(this, email, password, startId));
	}

	private void queuePromoCodeCheck(final int startId, final String promoCode) {
		executor.execute(new LoaderService$16(this, promoCode, startId));
	}

	private void queuePasswordReset(final int startId, final String email) {
		executor.execute(new LoaderService$17(this, email, startId));
	}

	private void applyEpisodeState(StationListParser.StationListResult result) {
		dataStore.saveStationsAndItems(result.stationGroups, result.stations);
		// Records key (2, 0) only after both groups and stations are saved, so a failure in the
		// save leaves the groups due.
		dataStore.updateStationRefreshTimestamp(2L, 0L);
	}

	private void applyPromoCodeResult(PromoCodeRequest.PromoCodeResult result, String promoCode) {
		// The promo code is stored only when result.valid is true.
		if(result.valid) {
			userPrefs.setPromoCode(promoCode);
		}
	}

	private SearchQuery fetchStation(SearchParser.SearchResult result, String searchPhrase, int startIndex) {
		// A first page (startIndex 0) clears earlier searches before storing. Later pages are
		// added to what is stored. The returned SearchQuery supplies the id and phrase that
		// broadcastSearchResults sends.
		if(startIndex == 0) {
			dataStore.clearSearches();
		}

		return dataStore.loadStation(searchPhrase, result.total, result.feeds);
	}

	private void applyFeedResult(AdCartParser.AdCartResult result) {
		// Stores both parts of an ad cart result and records no refresh time, so no should* check
		// changes because of it.
		dataStore.updateFeeds(result.feeds);
		dataStore.saveStationItem(result.station);
	}

	private void applyFeedsList(List<Feed> feeds) {
		dataStore.saveFeeds(feeds);
	}

	/**
	 * The retry keys are added only while the start intent is still held for startId. Without it,
	 * the receiver gets only the code, the message and isError. Any code outside 1, 2, 4, 8, 9 and
	 * 10, for example 3, becomes GENERIC_ERROR. broadcastIntent then stops this startId, as a
	 * successful reply would.
	 */
	private void broadcastError(ApiXmlParser.ErrorInfo errorInfo, int startId) {
		Bundle bundle = buildErrorBundle(errorInfo);
		Intent intent = pendingIntents.get(startId);

		if(intent != null) {
			bundle.putString("KEY_RETRY_INTENT_ACTION", intent.getAction());
			bundle.putBundle("KEY_RETRY_INTENT_EXTRAS", intent.getExtras());
			// NetworkErrorReceiver reads the failed action under this key.
			bundle.putString("com.pelvarel.app.extra.NETWORK_ERROR_INTENT", intent.getAction());
		}

		switch(errorInfo.getErrorCode()) {
			case 1:
				broadcastIntent(startId, "NO_NETWORK", bundle);
				break;
			case 2:
				broadcastIntent(startId, "MAINTENANCE", bundle);
				break;
			case 4:
				broadcastIntent(startId, "VERSION_ERROR", bundle);
				break;
			case 8:
				broadcastIntent(startId, "NO_USER_ERROR", bundle);
				break;
			case 9:
				broadcastIntent(startId, "USER_ALREADY_EXISTS_ERROR", bundle);
				break;
			case 10:
				broadcastIntent(startId, "NO_USER_FOR_PW_RESET_ERROR", bundle);
				break;
			default:
				broadcastIntent(startId, "GENERIC_ERROR", bundle);
				break;
		}
	}

	/**
	 * Also reachable through access$4000, which returns the same three error extras without
	 * sending anything.
	 */
	private Bundle buildErrorBundle(ApiXmlParser.ErrorInfo errorInfo) {
		Bundle bundle = new Bundle();
		bundle.putInt("com.pelvarel.app.EXTRA_ERROR", errorInfo.getErrorCode());
		bundle.putString("com.pelvarel.app.EXTRA_ERROR_MESSAGE", errorInfo.getErrorMessage());
		// The list screens' receivers (EpisodesLoadedReceiver) tell an error from a load by this flag.
		bundle.putBoolean("isError", true);

		return bundle;
	}

	private void broadcastRecoList(int startId, long feedId, boolean includeParentFeed, boolean isWizardRecoList) {
		Bundle bundle = new Bundle();
		bundle.putLong("feedId", feedId);
		bundle.putBoolean("parentFeedIncluded", includeParentFeed);
		bundle.putBoolean("wizardRecoPlaylist", isWizardRecoList);
		broadcastIntent(startId, "RECO_LIST_LOADED", bundle);
	}

	/**
	 * Sends the stored search's id and phrase together with the requested startIndex.
	 */
	private void broadcastSearchResults(int startId, SearchQuery searchQuery, int startIndex) {
		Bundle bundle = new Bundle();
		bundle.putLong("searchId", searchQuery.getId());
		bundle.putString("searchPhrase", searchQuery.getPhrase());
		bundle.putInt("startIndex", startIndex);

		broadcastIntent(startId, "SEARCH_LOADED", bundle);
	}

	/**
	 * Both flags are passed through as given.
	 */
	private void broadcastFrontPageLoaded(int startId, boolean ufpNewItemsWereLoaded, boolean ufpItemsWereAppended) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("ufpNewItemsWereLoaded", ufpNewItemsWereLoaded);
		bundle.putBoolean("KEY_UFP_FROM_INFINITE_SCROLL", ufpItemsWereAppended);

		broadcastIntent(startId, "FRONT_PAGE_LOADED", bundle);
	}

	private void broadcastFeedLoaded(int startId, long stationId, long listId, long feedId) {
		Bundle bundle = new Bundle();
		bundle.putLong("stationId", stationId);
		bundle.putLong("listId", listId);
		bundle.putLong("feedId", feedId);
		broadcastIntent(startId, "FEED_LOADED", bundle);
	}

	private void broadcastStationLoaded(int startId, long stationId, long listId, long feedId) {
		Bundle bundle = new Bundle();
		bundle.putLong("stationId", stationId);
		bundle.putLong("listId", listId);
		bundle.putLong("feedId", feedId);
		broadcastIntent(startId, "STATION_LOADED", bundle);
	}

	// Downloads the episodes of a loaded list for offline use (the loads that cache their episodes).
	static void startListDownload(long stationId, long listId, boolean isAutoRefresh) {
		// Goes through StitcherApp.startServiceSafely with an explicit DownloadService intent. The
		// intent carries the list key and the auto refresh flag.
		StitcherApp.startServiceSafely(new Intent(StitcherApp.getAppContext(), DownloadService.class).setAction("DOWNLOAD_EPISODES")
				.putExtra("stationId", stationId).putExtra("listId", listId).putExtra("KEY_IS_AUTO_REFRESH", isAutoRefresh));
	}

	// Broadcasts the result and stops the service for this start request.
	private void broadcastIntent(int startId, String action, Bundle bundle) {
		Intent i = new Intent(action);
		if(bundle != null) {
			i.putExtras(bundle);
		}
		StitcherApp.sendLocalBroadcast(i);
		// stopSelf(startId) stops the service only when startId is the latest start request. With
		// later requests pending it keeps running, so each request should end in one stopSelf with
		// its own id.
		stopSelf(startId);
	}

	private void broadcastAdditionalEpisodes(int startId, long feedId, int numberOfEpisodes) {
		Bundle bundle = new Bundle();
		bundle.putLong("feedId", feedId);
		bundle.putInt("episode_count", numberOfEpisodes);
		broadcastIntent(startId, "FEED_LOADED_ADDITIONAL_EPISODES", bundle);
	}

	private void refreshDataState() {
		// Records key (0, 1) after the cleanup, so shouldCleanup stays false for CLEANUP_INTERVAL.
		dataStore.cleanupDatabase();
		dataStore.updateStationRefreshTimestamp(0L, 1L);
	}

	private void resetCachesAndSync() {
		// Clears the image cache and calls createTables, then records key (0, 1), the same key
		// refreshDataState records. The REFRESH route and a due favorites cleanup both reach this.
		ImageCache.getInstance().clear();
		dataStore.createTables();
		dataStore.updateStationRefreshTimestamp(0L, 1L);
	}

	private void queuePlaylist(final int startId, final long stationId, final long listId, final Playlist playlist) {
		executor.execute(new LoaderService$2(this, stationId, listId, playlist, startId));
	}

	private void queueFeedEpisodes(final int startId, final long feedId, final long stationId, final long listId, final int firstEpisode, final int numberOfEpisodes, final long seasonId) {
		executor.execute(new LoaderService$36(this, feedId, firstEpisode, numberOfEpisodes, seasonId, startId));
	}

	private void queueUserLoad(final int startId, final String email, final String password) {
		executor.execute(new LoaderService$15(this, email, password, startId));
	}

	private void queueUserDataLoad(final int startId, final boolean fromRetry) {
		executor.execute(new LoaderService$22(this, fromRetry, startId));
	}

	private void queueShareKeyLoad(final int startId, final String shareKey, final String refId, final boolean forcePlay) {
		executor.execute(new LoaderService$4(this, shareKey, refId, forcePlay, startId));
	}

	private void queueNamedLoad(final int startId, final long episodeId, final int offset, final String refId, final boolean forcePlay) {
		executor.execute(new LoaderService$5(this, episodeId, refId, offset, forcePlay, startId));
	}

	private void queueAlertPlay(final int startId, final String alertId) {
		executor.execute(new LoaderService$3(this, alertId, startId));
	}

	private void queueSearch(final int startId, final String searchPhrase, final int startIndex, final int size) {
		executor.execute(new LoaderService$11(this, searchPhrase, startIndex, size, startId));
	}

	private void queueInviteFlow(final int startId, final int inviteId) {
		executor.execute(new LoaderService$21(this, inviteId, startId));
	}

	private void broadcastInvite(InviteFlowRequest.InviteFlowResult result, int startId, int imageResource) {
		Bundle bundle = new Bundle();
		bundle.putString("ACTION_BAR_TITLE", result.promptTitle);
		bundle.putString("INVITE_NEXT_MESSAGE", result.promptTitleButtonLabel);
		bundle.putString("INVITE_IMAGE", result.promptImageURL);
		bundle.putString("INVITE_MESSAGE", result.promptText);
		bundle.putString("INVITE_CONTACTS_LABEL", result.friendSelectionEntryCountText);
		bundle.putInt("INVITE_SELECT_ALL_DEFAULT", result.friendSelectionDefault);
		bundle.putInt("INVITE_ORDERING_RULE", result.contactOrder);
		bundle.putString("INVITE_MESSAGE_TITLE", result.contactAlertTitle);
		bundle.putString("INVITE_MESSAGE_BODY", result.contactAlertMessage);
		bundle.putString("INVITE_CANCEL_MESSAGE", result.contactAlertLeftButtonLabel);
		bundle.putString("INVITE_OK_MESSAGE", result.contactAlertRightButtonLabel);
		bundle.putString("INVITE_CONFIRMATION_MESSAGE", result.confirmationToastText);
		broadcastIntent(startId, "INVITE_FLOW", bundle);
	}

	private void queueListLoad(final int startId, final long stationId, final long carouselId) {
		executor.execute(new LoaderService$13(this, stationId, carouselId, startId));
	}

	private void queueLoad(final int startId, final int count) {
		executor.execute(new LoaderService$34(this, count, startId));
	}

	private void queueCategorySearch(final int startId, final long[] categoryIds, final long[] searchIds, final long[] nonSearchIds) {
		executor.execute(new LoaderService$27(this, categoryIds, searchIds, nonSearchIds, startId));
	}

	private void queueStationByName(final int startId, final String stationName, final long feedId) {
		executor.execute(new LoaderService$8(this, stationName, feedId, startId));
	}

	private void queueFeedLoad(final int startId, final long feedId, final String email, final String epx) {
		executor.execute(new LoaderService$14(this, feedId, email, epx, startId));
	}

	private void queueEpisodeCache(final int startId, final int maxNumberOfFeeds, final boolean forceDownload, final long listId, final boolean shouldPreload, final boolean isAutoRefresh) {
		// The setSyncInProgress(true) flag is set on the calling thread before the task is queued. onDestroy
		// resets it to false.
		playerState.setSyncInProgress(true);
		executor.execute(new LoaderService$7(this, forceDownload, shouldPreload, isAutoRefresh, maxNumberOfFeeds, listId));
	}

	private void loadStationWithDelay(final int startId, final long stationId, final long listId, final int count, final boolean alertOnLoadFail, final boolean loadEpisodesToCache, final boolean isAutoRefresh) {
		// For an auto refresh while shouldReloadListenLater is false, nothing is queued now. A
		// task goes to the app handler with a delay of 1234, carrying the cache flag, the list key
		// and the auto refresh flag. Otherwise the load is queued at once, with the sync flag
		// raised first when its episodes will be cached.
		if(isAutoRefresh && !shouldReloadListenLater()) {
			StitcherApp.getHandler().postDelayed(new LoaderService$32(this, loadEpisodesToCache, stationId, listId, isAutoRefresh), 1234L);
			return;
		}
		if(loadEpisodesToCache) {
			playerState.setSyncInProgress(true);
		}
		executor.execute(new LoaderService$31(this, isAutoRefresh, count, loadEpisodesToCache, stationId, listId, alertOnLoadFail, startId));
	}

	private void loadStationIfNeeded(final int startId, final long stationId, final long listId, final long feedId, final int count, final boolean isAutoPlay, final boolean alertOnLoadFail, final boolean loadEpisodesToCache, final boolean isAutoRefresh) {
		// Only auto refresh requests can skip the network. When shouldLoadStation2 is false, the
		// stored station is played if KEY_IS_AUTO_PLAY is set, or else STATION_LOADED is
		// broadcast. Example: auto refresh, a stored fresh station and no auto play give
		// STATION_LOADED with the three ids, and the request ends.
		if(isAutoRefresh && !shouldLoadStation2(stationId, listId)) {
			if(isAutoPlay) {
				playStation(startId, stationId, listId, feedId);
				return;
			}
			broadcastStationLoaded(startId, stationId, listId, feedId);
			return;
		}
		if(loadEpisodesToCache) {
			playerState.setSyncInProgress(true);
		}
		executor.execute(new LoaderService$33(this, stationId, listId, isAutoRefresh, count, loadEpisodesToCache, isAutoPlay, startId, feedId, alertOnLoadFail));
	}

	private void loadFeedOrStation(final int startId, final long stationId, final long listId, final long feedId, final boolean isAutoPlay, final boolean allowWelcomeAdCart) {
		// A nonzero feedId always queues a load. With feedId 0, auto play goes straight to
		// playFeed, and otherwise FEED_LOADED is broadcast with the given ids.
		if(feedId != 0L) {
			executor.execute(new LoaderService$35(this, feedId, isAutoPlay, startId, stationId, listId, allowWelcomeAdCart));
			return;
		}
		if(isAutoPlay) {
			playFeed(startId, stationId, listId, feedId, allowWelcomeAdCart);
			return;
		}
		broadcastFeedLoaded(startId, stationId, listId, feedId);
	}

	private void loadFeedOrBroadcast(final int startId, final long feedId, final boolean parentFeedIncluded, final boolean isAutoPlay, final boolean wizardRecoPlaylist) {
		// A due load wins. Otherwise auto play also needs at least one stored child feed, and with
		// none it falls back to RECO_LIST_LOADED. Example: feedId 0 never loads, so with auto play
		// and no stored children only the broadcast is sent.
		if(shouldLoadRecoList(feedId)) {
			executor.execute(new LoaderService$6(this, feedId, wizardRecoPlaylist, isAutoPlay, parentFeedIncluded, startId));
			return;
		}
		if(isAutoPlay && dataStore.getChildFeeds(feedId, parentFeedIncluded, wizardRecoPlaylist).size() > 0) {
			playRecoList(startId, feedId, parentFeedIncluded, wizardRecoPlaylist);
			return;
		}
		broadcastRecoList(startId, feedId, parentFeedIncluded, wizardRecoPlaylist);
	}

	private void loadFavoritesOrBroadcast(final int startId, final boolean loadLive, final boolean forceLoad) {
		// A true forceLoad skips shouldReloadFavorites. onStartCommand always passes false.
		boolean shouldLoad = forceLoad || shouldReloadFavorites();
		if(shouldLoad) {
			executor.execute(new LoaderService$12(this, shouldLoad, loadLive, startId));
			return;
		}
		broadcastIntent(startId, "FAVORITE_STATIONS_LOADED", null);
	}

	/**
	 * Each play* helper starts playback through PlaybackControl and ends this start request with
	 * stopSelf, without sending a broadcast.
	 */
	private void playStation(int startId, long stationId, long listId, long feedId) {
		PlaybackControl.playStation(stationId, listId, feedId);
		stopSelf(startId);
	}

	private void playFeed(int startId, long stationId, long listId, long feedId, boolean allowWelcomeAdCart) {
		PlaybackControl.playFeed(feedId, 0L, allowWelcomeAdCart);
		stopSelf(startId);
	}

	private void playRecoList(int startId, long feedId, boolean parentFeedIncluded, boolean wizardRecoPlaylist) {
		PlaybackControl.playRecoList(feedId, parentFeedIncluded, null, wizardRecoPlaylist);
		stopSelf(startId);
	}

	private void playStationList(int startId, long stationId, long listId) {
		PlaybackControl.playStationList(stationId, listId);
		stopSelf(startId);
	}

	private void startPlayback(int startId) {
		PlaybackControl.play();
		stopSelf(startId);
	}

	private long applyXmlAdResult(XmlAdParser.XmlAdResult result) {
		// Returns the saved feed's id, or 0 when the result has no feed or the feed's id is 0.
		// Only a feed with a nonzero id is saved and set as the roadblock feed.
		if(result.feed != null && result.feed.getId() != 0L) {
			dataStore.updateFeeds(Collections.singletonList(result.feed));
			cacheManager.setRoadblockFeed(result.feed);

			return result.feed.getId();
		} else {
			return 0L;
		}
	}

	private void queueFrontPageItems(final int startId, final boolean userInitiated, final int itemStartIndex, final boolean canDownloadFeeds) {
		executor.execute(new LoaderService$10(this, userInitiated, itemStartIndex, canDownloadFeeds, startId));
	}

	private void queueFrontPage(final int startId, final boolean userInitiated, final boolean clearExistingItems, final boolean canDownloadFeeds) {
		executor.execute(new LoaderService$9(this, userInitiated, clearExistingItems, canDownloadFeeds, startId));
	}

	private void queuePremiumPage(final int startId, final boolean isForceNext, final boolean isWelcomeAdCart, final boolean isNewStation, final long stationId, final long previousFeedId, final long previousEpisodeId, final long nextFeedId, final long nextEpisodeId) {
		executor.execute(new LoaderService$1(this, isForceNext, previousEpisodeId, isWelcomeAdCart, isNewStation, stationId, previousFeedId, nextFeedId, nextEpisodeId, startId));
	}

	private void applyFrontPageItems(FrontPageRequest.FrontPageResult result, boolean clearExistingItems, boolean appendItems) {
		dataStore.saveEpisodes(result.episodes, clearExistingItems, appendItems);
		// Records key (9, 0), the key shouldReloadFrontPage2 reads, for every save including
		// appends.
		dataStore.updateStationRefreshTimestamp(9L, 0L);
	}

	private void applyStationResult(AddFavoritesListRequest.AddFavoritesListResult result) {
		CheckableItem station = result.list;
		// A null station changes nothing. A nonzero result.listId updates that favorite list instead of
		// saving the station and logging it as added.
		if(station == null) {
			return;
		}
		if(result.listId != 0L) {
			dataStore.setStationOrder(result.listId, station.getListId());
			return;
		}
		// Only a new station entry is logged to analytics, together with canDownload() from the
		// player state.
		dataStore.addStationEntry(station);
		AnalyticsLogger.logStationAdded(station.getStationId(), station.getListId(), playerState.canDownload());
	}

	private void applyFavoriteStations(FavoritesListsRequest.FavoritesListsResult result) {
		// An empty result saves and records nothing. getSlidForSid(25L) reads the list id that
		// applyUser stored for sid 25.
		if(result.lists.isEmpty()) {
			return;
		}
		dataStore.saveStations(result.lists, result.firstListId, dataStore.getSlidForSid(25L), result.favoritesListId);
		dataStore.updateStationRefreshTimestamp(1L, 0L);
	}

	private void applyFeedDetails(FeedDetailsRequest.FeedDetailsResult result) {
		dataStore.updateFeeds(Collections.singletonList(result.feed));
	}

	private void applyFeedDetailsList(FeedDetailsRequest.FeedDetailsResult result) {
		dataStore.updateFeeds(Collections.singletonList(result.feed));
	}

	private void applySettings(StartupChecksParser.StartupResult result) {
		// Every value comes from the result except the welcome ad cart interval, which is the
		// fixed ApiConstants.ROADBLOCK_INTERVAL cast to int.
		dataStore.setStationIdForSid(23L, result.salesCarousel);
		dataStore.setStationIdForSid(24L, result.premiumPage);
		userPrefs.setStationsUpdated(result.stationsUpdated, result.contentStationsUpdated);
		userPrefs.setListenerSince(result.userCreated);
		userPrefs.setListeningTime(result.listeningTime);
		cacheManager.setAdCartInterval(result.minAdcartTimer);
		cacheManager.setWelcomeAdCartInterval((int) ApiConstants.ROADBLOCK_INTERVAL);
		cacheManager.setAdRefreshTime(result.adRefreshInterval);
		userPrefs.setPreloaderCompletionReport(result.preloaderCompletionReport);
		userPrefs.setComscoreEnabled(result.comScore);
		userPrefs.setPremiumPageBanner(result.premiumPageBanner);
	}

	private void applyListenLater(PlaylistParser.PlaylistResult result) {
		dataStore.saveFeeds2(result.station.getFeeds());
		// Records key (13, 0), the only key shouldReloadListenLater reads.
		dataStore.updateStationRefreshTimestamp(13L, 0L);
	}

	private void applyStationPlaylist(PlaylistParser.PlaylistResult result) {
		dataStore.saveStationItem(result.station);
		// Records the station's own key for any station, including station 2, which
		// applyLoadedStation skips.
		dataStore.updateStationRefreshTimestamp(result.station.getStationId(), result.station.getListId());
	}

	private void applyLoadedStation(PlaylistParser.PlaylistResult result) {
		dataStore.saveSection(result.station);
		// Station 2 gets no refresh time here, which matches shouldLoadStation2 ignoring its
		// interval.
		if(result.station.getStationId() != 2L) {
			dataStore.updateStationRefreshTimestamp(result.station.getStationId(), result.station.getListId());
		}
		// A new auto refresh interval restarts the auto refresh alarm.
		if(result.refreshRate >= 0 && result.refreshRate != userPrefs.getAutoRefreshInterval()) {
			boolean autoRefreshEnabled = userPrefs.isAutoRefreshEnabled();
			AutoRefreshReceiver.disableAutoRefresh();
			userPrefs.setAutoRefreshInterval(result.refreshRate);
			userPrefs.setAutoRefresh(autoRefreshEnabled);
			if(result.refreshRate > 0 && autoRefreshEnabled) {
				AutoRefreshReceiver.enableAutoRefresh();
			}
		}
		// Records the shared (0, 2) key only while it is due, so one station load restarts that
		// interval for reco lists and station checks.
		if(shouldRefresh4()) {
			dataStore.updateStationRefreshTimestamp(0L, 2L);
		}
	}

	private void applyUser(User mobileUser) {
		// A null user changes no preference and no stored list id.
		if(mobileUser != null) {
			userPrefs.setUserEmail(mobileUser.getEmail());
			userPrefs.setUserId(mobileUser.getUserId());
			userPrefs.setSubscriptionStateByName(mobileUser.getSubscriptionState());
			userPrefs.setSubscriptionStateByOrdinal(mobileUser.getSubscriptionStateOrdinal());
			userPrefs.setSubscriptionPlatform(mobileUser.getSubscriptionPlatform());
			userPrefs.setSubscriptionSource(mobileUser.getSubscriptionSource());
			userPrefs.setReferrer(mobileUser.getReferrer());
			userPrefs.setPremiumPageBanner(mobileUser.getPremiumPageBanner());
			userPrefs.setListenerSince(mobileUser.getListenerSince());
			userPrefs.setListeningSeconds((long) mobileUser.getListeningSeconds());
			userPrefs.setEpisodeCount(mobileUser.getEpisodeCount());
			userPrefs.setListeningTime(mobileUser.getListeningTime());
			userPrefs.setDfpBirthday(mobileUser.getDfpBirthday());
			userPrefs.setDfpGenre(mobileUser.getDfpGenre());
			userPrefs.setDfpParentGenre(mobileUser.getDfpParentGenre());
			userPrefs.setDfpTestGroup(mobileUser.getDfpTestGroup());
			userPrefs.setDfpPopulation(mobileUser.getDfpPopulation());
			userPrefs.setAutoRefresh(mobileUser.isAutoRefreshEnabled());
			AutoRefreshReceiver.ensureAutoRefresh(false);
			// The first-session flag stays true only while it was already true and the user is not
			// premium. Once it is false, this line never sets it back to true.
			userPrefs.setFirstSession(userPrefs.isFirstSession() && !mobileUser.isPremium());

			// markUserLogin() runs only while getUserLoginTime() is still 0, so later user loads do not repeat it.
			if(userPrefs.getUserLoginTime() == 0L) {
				userPrefs.markUserLogin();
			}

			boolean formerMobileUser = userPrefs.isFromHowl();
			// A case-insensitive substring test for howl in the subscription source, using
			// Locale.US. A null source is treated as empty and gives false.
			boolean userIsNowAHowler = TextFormatter.emptyIfNull(mobileUser.getSubscriptionSource()).toLowerCase(Locale.US).contains("howl");
			long oldSlid = dataStore.getSlidForSid(25L);
			long newSlid = mobileUser.getHowlListId();
			// The old list id is read before this write so the two can be compared.
			// applyFavoriteStations later reads the new one through getSlidForSid(25L).
			dataStore.setStationIdForSid(25L, newSlid);

			// A newly granted Howl subscription or a changed list id shows the welcome overlays again.
			boolean shouldExecuteNewUserActions = userIsNowAHowler && !formerMobileUser || (newSlid != 0L && newSlid != oldSlid);

			// Example: not marked from Howl before and a source now containing howl runs the
			// actions, as does old list id 5 with new id 7. A new id of 0 never triggers the
			// second condition.
			if(shouldExecuteNewUserActions) {
				userPrefs.setFromHowl(true);
				// The welcome overlay is marked seen only when the current time is at or after a
				// fixed calendar instant, which is built in the default time zone. The two
				// overlays below are marked unseen.
				userPrefs.setSeenOverlay("SEEN_OVERLAY_WELCOME_HOWL", !new Date().before(new GregorianCalendar(2018, 0, 1, 0, 0, 0).getTime()));
				userPrefs.setSeenOverlay("SEEN_OVERLAY_MY_STATIONS", false);
				userPrefs.setSeenOverlay("SEEN_OVERLAY_LISTEN_LATER", false);
				// Clears the refresh keys, so every checked list counts as due on the next
				// request.
				resetAllState();
			}
		}
	}

	private void applyRecommendedFeeds(RecommendedFeedListRequest.RecommendedFeedListResult result) {
		dataStore.storeFeedEpisodes(result.fid, result.feeds);
	}

	private void handleUserData(Bundle bundle, int startId) {
		// Saves the launch state from the same bundle before broadcasting it, so receivers and
		// preferences see the same data.
		userPrefs.setLaunchState(true, bundle);
		broadcastIntent(startId, "USER_DATA_LOADED", bundle);
	}

	private boolean isFirstIndex(int startIndex) {
		if(startIndex == 0) {
			return true;
		}
		return false;
	}

	private void scheduleSubscriptionLoad() {
		// The fixed delay is posted to the app handler. Nothing runs on the calling thread, and
		// the debug log reports the delay.
		int delay2 = 5678;

		if(ApiConstants.DEBUG) {
			StitcherLogger.d(logTag, "loadSubscriptionInventory(): delay = " + delay2);
		}

		StitcherApp.getHandler().postDelayed(new LoaderService$24(this), delay2);
	}

	/**
	 * Static lookups, so the static should* checks and resetAllState work without a service
	 * instance.
	 */
	private static StitcherDatabase getStore() {
		return StitcherDatabase.getInstance();
	}

	private static DeviceStatusMonitor getPlayerState() {
		return DeviceStatusMonitor.getInstance();
	}

	private static UserSessionPrefs getUserPrefs() {
		return UserSessionPrefs.getInstance();
	}

	/**
	 * The static methods from here to the end forward their arguments unchanged to a private
	 * member or return a field, for callers outside this class.
	 */
	static long access$3900(LoaderService service, XmlAdParser.XmlAdResult result) {
		return service.applyXmlAdResult(result);
	}

	static Bundle access$4000(LoaderService service, ApiXmlParser.ErrorInfo errorInfo) {
		return service.buildErrorBundle(errorInfo);
	}

	static SearchQuery access$4100(LoaderService service, SearchParser.SearchResult result, String searchPhrase, int startIndex) {
		return service.fetchStation(result, searchPhrase, startIndex);
	}

	static void access$4200(LoaderService service) {
		service.refreshDataState();
	}

	static void access$4300(LoaderService service, int startId, long feedId, int numberOfEpisodes) {
		service.broadcastAdditionalEpisodes(startId, feedId, numberOfEpisodes);
	}

	static void access$4400(LoaderService service, int startId, long stationId, long listId) {
		service.playStationList(startId, stationId, listId);
	}

	static void access$4500(LoaderService service, int startId, long stationId, long listId, long feedId) {
		service.playStation(startId, stationId, listId, feedId);
	}

	static void access$4600(LoaderService service, int startId, long stationId, long listId, long feedId, boolean allowWelcomeAdCart) {
		service.playFeed(startId, stationId, listId, feedId, allowWelcomeAdCart);
	}

	static void access$4700(LoaderService service, int startId, long feedId, boolean parentFeedIncluded, boolean wizardRecoPlaylist) {
		service.playRecoList(startId, feedId, parentFeedIncluded, wizardRecoPlaylist);
	}

	static void access$4800(LoaderService service, int startId, SearchQuery searchQuery, int startIndex) {
		service.broadcastSearchResults(startId, searchQuery, startIndex);
	}

	static void access$4900(LoaderService service, int startId, String action, Bundle bundle) {
		service.broadcastIntent(startId, action, bundle);
	}

	static void access$5000(LoaderService service, int startId, boolean ufpNewItemsWereLoaded, boolean ufpItemsWereAppended) {
		service.broadcastFrontPageLoaded(startId, ufpNewItemsWereLoaded, ufpItemsWereAppended);
	}

	static void access$5100(LoaderService service, Bundle bundle, int startId) {
		service.handleUserData(bundle, startId);
	}

	static void access$5200(LoaderService service, AdCartParser.AdCartResult result) {
		service.applyFeedResult(result);
	}

	static void access$5300(LoaderService service, ApiXmlParser.ErrorInfo errorInfo, int startId) {
		service.broadcastError(errorInfo, startId);
	}

	static void access$5400(LoaderService service, AddFavoritesListRequest.AddFavoritesListResult result) {
		service.applyStationResult(result);
	}

	static void access$5500(LoaderService service, FavoritesListsRequest.FavoritesListsResult result) {
		service.applyFavoriteStations(result);
	}

	static void access$5600(LoaderService service, FeedDetailsRequest.FeedDetailsResult result) {
		service.applyFeedDetails(result);
	}

	static void access$5700(LoaderService service, FrontPageRequest.FrontPageResult result, boolean clearExistingItems, boolean appendItems) {
		service.applyFrontPageItems(result, clearExistingItems, appendItems);
	}

	static void access$5800(LoaderService service, InviteFlowRequest.InviteFlowResult result, int startId, int imageResource) {
		service.broadcastInvite(result, startId, imageResource);
	}

	static void access$5900(LoaderService service, PromoCodeRequest.PromoCodeResult result, String promoCode) {
		service.applyPromoCodeResult(result, promoCode);
	}

	static void access$6000(LoaderService service, RecommendedFeedListRequest.RecommendedFeedListResult result) {
		service.applyRecommendedFeeds(result);
	}

	static void access$6100(LoaderService service, StartupChecksParser.StartupResult result) {
		service.applySettings(result);
	}

	static void access$6200(LoaderService service, StationListParser.StationListResult result) {
		service.applyEpisodeState(result);
	}

	static void access$6300(LoaderService service, PlaylistParser.PlaylistResult result) {
		service.applyListenLater(result);
	}

	static void access$6400(LoaderService service, User user) {
		service.applyUser(user);
	}

	static void access$6500(LoaderService service, List feeds) {
		service.applyFeedsList(feeds);
	}

	static boolean access$6600(LoaderService service, int startIndex) {
		return service.isFirstIndex(startIndex);
	}

	/**
	 * Returns the cached field, which is null until onCreate has run. The same holds for the
	 * playerState, userPrefs and cacheManager accessors below.
	 */
	static StitcherDatabase access$6700(LoaderService service) {
		return service.dataStore;
	}

	static void access$6800(LoaderService service, int startId) {
		service.startPlayback(startId);
	}

	static void access$6900(LoaderService service, int startId, long stationId, long listId, long feedId) {
		service.broadcastStationLoaded(startId, stationId, listId, feedId);
	}

	static void access$7000(LoaderService service, int startId, long feedId, boolean includeParentFeed, boolean isWizardRecoList) {
		service.broadcastRecoList(startId, feedId, includeParentFeed, isWizardRecoList);
	}

	static void access$7100(LoaderService service, FeedDetailsRequest.FeedDetailsResult result) {
		service.applyFeedDetailsList(result);
	}

	static void access$7200(LoaderService service, PlaylistParser.PlaylistResult result) {
		service.applyLoadedStation(result);
	}

	static DeviceStatusMonitor access$7300(LoaderService service) {
		return service.playerState;
	}

	static void access$7400(LoaderService service, int startId, long stationId, long listId, long feedId) {
		service.broadcastFeedLoaded(startId, stationId, listId, feedId);
	}

	static void access$7500(LoaderService service, PlaylistParser.PlaylistResult result) {
		service.applyStationPlaylist(result);
	}

	static UserSessionPrefs access$7600(LoaderService service) {
		return service.userPrefs;
	}

	static AdManager access$7700(LoaderService service) {
		return service.cacheManager;
	}

	static String access$7800() {
		return logTag;
	}

	static void access$7900(LoaderService service) {
		service.scheduleSubscriptionLoad();
	}

	/**
	 * Unlike access$7600, this reads the singleton directly, so it works without a created service
	 * instance.
	 */
	static UserSessionPrefs access$8000() {
		return getUserPrefs();
	}

	static StitcherDatabase access$8100() {
		return getStore();
	}
}
