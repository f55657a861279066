/*
 * Shows one show in a tabbed pager. The pages are a detail page for the current chapter, an
 * episode list for feeds that are not live, and recommendations, which go either into the pager or
 * into a side container. refreshInfoPage3 drives everything: applyBundleState turns the info
 * bundle into a mode, the mode decides how currentFeed and chapterList come out of the database
 * singleton, and setupPager, refreshDetailView2 and refreshEpisodeList then build and fill the
 * views. Longer work goes out as service intents and local broadcasts. showInfoReceiver,
 * registered between onStart and onStop, handles the replies by rereading lists or redrawing
 * icons. A mode that can't be resolved ends as UNKNOWN, which pops the back stack, finishes a
 * player activity or hides the pane.
 */
package com.pelvarel.app;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.DeviceStatusMonitor;
import android.support.v7.UserSessionPrefs;
import android.support.v7.FeedAdapter;
import android.support.v7.StaticPagerAdapter;
import android.support.v7.EpisodeRowAdapter;
import android.support.v7.MessageHandler;
import android.support.v7.widget.PopupMenu;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.pelvarel.api.classes.ApiConstants;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.api.classes.FeedFilter;
import com.pelvarel.api.classes.Playlist;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderService;
import com.pelvarel.services.LoaderServiceHelper;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.services.PlaybackControl;
import com.pelvarel.utils.AdConfig;
import com.pelvarel.utils.EpisodeActions;
import com.pelvarel.utils.ImageCache;
import com.pelvarel.utils.ListMode;
import com.pelvarel.utils.NoLeakWebView;
import com.pelvarel.utils.SaveInstanceState;
import com.pelvarel.utils.StitcherDatabase;
import com.pelvarel.utils.StitcherLogger;
import com.pelvarel.utils.SubscriptionHelper;
import com.pelvarel.utils.TextFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The fragment is also the click listener for both chapter arrows and, through a small adapter
 * listener, for the detail container; onClick tells them apart by view id.
 */
public class ShowInfoFragment extends Fragment implements View.OnClickListener
{
	private static final String TAG = ShowInfoFragment.class.getSimpleName();

	/**
	 * Says which source the page follows. PLAYER is an entry of the stored playlist, EPISODE and
	 * FEED load a feed by id, and STATION picks a feed by position in a station list. UNKNOWN
	 * means nothing could be resolved and triggers the fallback at the end of refreshInfoPage3.
	 */
	public enum ShowInfoMode
	{
		UNKNOWN, PLAYER, EPISODE, FEED, STATION;
	}
	
	/**
	 * Copied from the bundle on each refresh. When true, a tap on the detail container asks the
	 * loader to fetch and play the feed instead of sending PLAY_STATION.
	 */
	private boolean playRecoFeeds = false;
	/**
	 * stationId, listId and position are copied from infoBundle on every refreshInfoPage3.
	 * position indexes the station's feed list in STATION mode, and a stationId of 13 sets
	 * isRecoFeed.
	 */
	private long stationId = 0;
	private long listId = 0;
	private int position = 0;
	/**
	 * Set by loadFeed, and briefly by the STATION lookup; most views read it, and while it is null
	 * getFeedId returns 0 and feed-dependent parts stay hidden.
	 */
	private Feed currentFeed = null;
	/**
	 * The stored feed whose id is currentFeed's parent id; favorites and the share link work from
	 * this feed, not from currentFeed.
	 */
	private Feed parentFeed = null;
	private long feedId = 0;
	private long episodeId = 0;
	/**
	 * After refreshDetailView2 this is chapterList at chapterIndex, or null when the index falls
	 * outside the list; loadChapterList may also set it directly.
	 */
	private Episode currentEpisode = null;
	/**
	 * Index into chapterList, also written into infoBundle under chapterIndex so that a later
	 * bundle for the same episode carries it over.
	 */
	private int chapterIndex = 0;
	/**
	 * Counts episodes added by additional loads since the episode page was built; loadMoreEpisodes
	 * stops its backward scan once it goes below this index.
	 */
	private int loadedEpisodeCount = 0;
	/**
	 * infoMode, infoBundle and recoListRequested carry the save-state mark and are passed through
	 * the helper in onSaveInstanceState and onCreate.
	 */
	@SaveInstanceState private ShowInfoMode infoMode = ShowInfoMode.PLAYER;
	@SaveInstanceState private Bundle infoBundle = null;
	/**
	 * Makes the recommendations page trigger one lazy load per pager build; setupPager clears it
	 * and the page listener sets it.
	 */
	@SaveInstanceState private boolean recoListRequested = false;
	private DrawerActivity hostActivity = null;
	/**
	 * The three lists are final and are handed to their adapters, so they are always cleared and
	 * refilled in place, followed by notifyAdapterChanged, never replaced.
	 */
	private final ArrayList<Episode> chapterList = new ArrayList<Episode>();
	private final ArrayList<Episode> episodeList = new ArrayList<Episode>();
	private final List<Feed> recoList = new ArrayList<Feed>();
	private ViewPager viewPager = null;
	private StaticPagerAdapter pagerAdapter = null;
	private TabLayout tabLayout = null;
	private View rootView = null;
	/**
	 * Pager positions returned by addPage; -1 means that page is not in the pager. All three stay
	 * -1 until setupPager has run.
	 */
	private int detailPageIndex = -1;
	private int episodesPageIndex = -1;
	private int recoPageIndex = -1;
	/**
	 * True when a side container exists and the bundle did not set sideBar; recommendations then
	 * go to that container instead of a tab.
	 */
	private boolean hasSideBar = false;
	/**
	 * Read from the bundle's sideBar flag. When set, recommendations become a pager page even if
	 * the layout offers a side container.
	 */
	private boolean sideBarVisible = false;
	
	// Detail views:
	private TextView titleView = null;
	private NetworkImageView thumbnailView = null;
	private ImageButton favoriteButton = null;
	private ViewSwitcher detailSwitcher = null;
	private NoLeakWebView webView = null;
	private NetworkImageView detailImage = null;
	private View detailContainer = null;
	private TextView detailTitle = null;
	private ImageView explicitIcon = null;
	private TextView detailSubtitle = null;
	private View podcastInfoRow = null;
	private View explicitRow = null;
	private TextView durationText = null;
	private TextView publisherText = null;
	private TextView openFeedText = null;
	/**
	 * Built from parentFeed by TextFormatter.getLinkIntent on each detail refresh; null hides
	 * openFeedText, and its click starts this intent.
	 */
	private Intent shareIntent = null;
	private ImageButton playButton = null;
	private ImageView playStateIcon = null;
	private ImageButton queueButton = null;
	private ImageView queueIcon = null;
	private FrameLayout queueFrame = null;
	private View chapterNavRow = null;
	private ImageView nextChapterButton = null;
	private ImageView prevChapterButton = null;
	private TextView chapterCountText = null;
	private LinearLayout chapterBar = null;

	// Episodes views:
	private RelativeLayout episodeListLayout = null;
	private ListView episodeListView = null;
	private View episodeListHeader = null;
	private View loadMoreFooter = null;
	/**
	 * The chosen section of a feed that has sections, else null. Null also means the list gets a
	 * load-more footer, and the value is passed to every episode load and query.
	 */
	private FeedFilter feedFilter = null;
	private View sectionHeader = null;
	private TextView sectionTitle = null;
	private ImageButton sectionMenuButton = null;
	
	// Recommendations views:
	private ViewGroup placeholderContainer = null;
	private RelativeLayout recoLayout = null;
	private ListView recoListView = null;
	private ProgressBar progressBar = null;
	/**
	 * At most one popup of each kind is kept; dismissMenus closes and clears both before a new one
	 * is built.
	 */
	private PopupMenu episodeMenu = null;
	private PopupMenu sectionMenu = null;
	
	// Dynamic resources:
	private String defaultTitle;
	private int detailBackgroundColor;
	private int detailTextColorDim;
	private int detailTextColor;
	private int recoDividerColor;
	private int listBackgroundColor;
	private int accentColor;
	private int mutedColor;
	private Drawable detailBackground;
	private Drawable listDivider;
	private int listDividerHeight;
	private Resources resources;
	
	// Other:
	private Intent recoIntent = null;
	/**
	 * True when stationId is 13. Chapters then come from the single playlist item, and playOrPause
	 * plays the episode by id.
	 */
	private boolean isRecoFeed = false;
	private UserSessionPrefs appSettings;
	private DeviceStatusMonitor subscriptionManager;
	private StitcherDatabase dataManager;
	private ImageLoader imageLoader;
	/**
	 * -1 when the bundle holds none; in PLAYER mode it is the playlist offset of the episode
	 * shown.
	 */
	private int playlistIndex = 0;
	
	/**
	 * The bundle only becomes the fragment's arguments. onCreate copies it into infoBundle when
	 * there is no saved state, and the first onResume renders it.
	 */
	public static ShowInfoFragment newInstance(Bundle detail)
	{
		ShowInfoFragment fragment = new ShowInfoFragment();
		fragment.setArguments(detail);
		
		return fragment;
	}
	
	/**
	 * Sort choices are stored under the fixed keys 0 and 3, so every show opened here shares one
	 * setting. The argument is returned so callers can save and assign in one step.
	 */
	private ListMode setFilterMode(ListMode filter)
	{
		dataManager.saveSortKey(0L, 3L, filter);
		return filter;
	}
	
	private ListMode getFilterMode()
	{
		return dataManager.getSortOrder(0L, 3L);
	}
	
	// Shared click listener for ALL feed/station "recommendation" views:
	private final View.OnClickListener recoClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			showRecoMenu(v);
		}
	};
	
	// Shared click listener for ALL episode views:
	private final View.OnClickListener episodeClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			showEpisodeMenu(v);
		}
	};
	
	/**
	 * Reverses the list in place and maps an index in the old order to the same element's index in
	 * the new one. Example: five episodes, index 1 gives 5 - 1 - 1 = 3. Lists of zero or one items
	 * are left as they are. A null or empty list returns 0 because max clamps the negative result.
	 */
	public int reverseAndGetIndex(ArrayList<Episode> list, int index)
	{
		final int listSize = (list == null ? 0 : list.size());
		
		if (listSize > 1)
		{	
			Collections.reverse(list);
		}
		
		return Math.max(0, (listSize - index - 1));
	}
	
	/**
	 * Runs when the loader reports more episodes for this feed. The visible list is rebuilt from
	 * the database rather than appended to, so the stored order and the section decide what shows.
	 * A live feed shows only its current episode, with the feed's description and bitrate copied
	 * onto it.
	 */
	private void onAdditionalEpisodesLoaded(final int numEpisodesLoaded)
	{
		// Reload visible episodes:
		episodeList.clear();
		if (currentFeed != null)
		{
			if (currentFeed.isLive())
			{
				if (currentEpisode != null)
				{
					currentEpisode.setDescription(currentFeed.getDescription());
					currentEpisode.setBitrate(currentFeed.getBitrate());
					episodeList.add(currentEpisode);
				}
			}
			else
			{
				// The running total moves loadMoreEpisodes' lower bound past the episodes that
				// have just been added.
				loadedEpisodeCount += numEpisodesLoaded;
				episodeList.addAll(dataManager.loadEpisodes(currentFeed, true, feedFilter));
			}
		}
		if (ApiConstants.debugLogging)
		{
			StitcherLogger.d(TAG, "loadAdditionalEpisodesFinished(): " +
					"loaded = " + numEpisodesLoaded + " : total episodes = " + episodeList.size());
		}
		
		refreshEpisodeList();
		
		// With no section and the oldest episodes first, the list scrolls back to the top after
		// the reload.
		if (feedFilter == null && ListMode.OLDEST.equals(getFilterMode()))
		{
			episodeListView.smoothScrollToPosition(0);
		}
	}
	
	// Intent-based:
	private void loadRecoListAsync2(final long startDelay)
	{
		if (ApiConstants.debugLogging)
		{
			StitcherLogger.e(TAG, "loadRecoListAsync()");
		}
		recoIntent = StitcherApp.abortBroadcast(recoIntent);
		recoIntent = StitcherApp.sendBroadcastDelayed(new Intent("LOAD_RECO_LIST"), startDelay);
		// The stored list shows first; the server's comes back as RECO_LIST_LOADED.
		StitcherApp.startServiceSafely(new Intent(StitcherApp.getAppContext(), LoaderService.class)
				.setAction("LOAD_RECO_LIST").putExtra("feedId", getFeedId()));
	}
	
	/**
	 * Opens the episode screen for a recommended feed. It passes a recommendations playlist built
	 * from the current feed id, the chosen feed and all recommended feeds. Request code 5 is
	 * shared with openEpisodeFromList, and fromPlayer tells whether this fragment is in PLAYER
	 * mode.
	 */
	private void openEpisodeInfo(final long feedId, final Feed selectedFeed, final List<Feed> children)
	{
		final Intent infoIntent = new Intent(hostActivity, EpisodeInfoActivity.class);
		infoIntent.putExtra("parentFeedId", feedId);
		infoIntent.putExtra("feedId", selectedFeed.getId());
		infoIntent.putExtra("feedTitle", selectedFeed.getName());
		
		final Playlist playlist = new Playlist(hostActivity.getString(2131296622), Playlist.PlayListSource.RECOMMENDATIONS,
				Playlist.PlayListSortOrder.DEFAULT, false, Long.valueOf(feedId), selectedFeed, children);
		
		infoIntent.putExtra("playList", playlist);
		infoIntent.putExtra("recoEpisode", true);
		infoIntent.putExtra("fromPlayer", ShowInfoMode.PLAYER.equals(infoMode));
		hostActivity.startActivityForResult(infoIntent, 5);
	}
	
	/**
	 * Acts only in PLAYER mode with a non-empty URL and an existing web view. It switches
	 * detailSwitcher to child 1 and loads the page. If child 1 is already showing, nothing is
	 * reloaded.
	 */
	private void showWebPage(final String linkedUrl)
	{
		if (ShowInfoMode.PLAYER.equals(infoMode))
		{
			if (!TextUtils.isEmpty(linkedUrl))
			{
				if (webView != null && detailSwitcher != null && detailSwitcher.getDisplayedChild() != 1)
				{
					detailSwitcher.setDisplayedChild(1);
					webView.setVisibility(View.VISIBLE);
					webView.loadUrl(linkedUrl);
				}
			}
		}
	}
	
	private void setProgressVisible(boolean visible)
	{
		if (progressBar != null)
		{
			progressBar.setVisibility(visible ? View.GONE : View.VISIBLE);
		}
		
		if (recoLayout != null)
		{
			View recoHeader = recoLayout.findViewById(2131821352);
			if (recoHeader != null)
			{
				recoHeader.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		}
	}
	
	/**
	 * Returns true when an adapter exists and was told its data changed. ListView wraps its
	 * adapter in a HeaderViewListAdapter once headers or footers are added, so the wrapper is
	 * opened first. False, for no adapter or one that is not a BaseAdapter, tells callers to set a
	 * new adapter over the shared list.
	 */
	private boolean notifyAdapterChanged(ListAdapter adapter)
	{
		if (adapter instanceof HeaderViewListAdapter)
		{
			HeaderViewListAdapter headerAdapter = HeaderViewListAdapter.class.cast(adapter);
			adapter = headerAdapter.getWrappedAdapter();
		}
		
		if (adapter instanceof BaseAdapter)
		{
			final BaseAdapter baseAdapter = BaseAdapter.class.cast(adapter);
			baseAdapter.notifyDataSetChanged();
			
			return true;
		}
		
		return false;
	}

	/**
	 * Resources and singletons are read once per attach. The host activity must be a DrawerActivity,
	 * or the cast throws.
	 */
	@Override
	public void onAttach(Context activity)
	{
		super.onAttach(activity);
		resources = getResources();
		defaultTitle = resources.getString(2131296644);
		detailBackgroundColor = resources.getColor(2131689516);
		detailTextColorDim = resources.getColor(2131689515);
		detailTextColor = resources.getColor(2131689843);
		recoDividerColor = resources.getColor(2131689779);
		listBackgroundColor = resources.getColor(2131689830);
		accentColor = resources.getColor(2131689829);
		mutedColor = resources.getColor(2131689750);
		detailBackground = resources.getDrawable(2130838314);
		listDivider = resources.getDrawable(2130838284);
		listDividerHeight = resources.getDimensionPixelSize(2131427666);
		hostActivity = DrawerActivity.class.cast(getActivity());
		appSettings = UserSessionPrefs.getInstance();
		subscriptionManager = DeviceStatusMonitor.getInstance();
		dataManager = StitcherDatabase.getInstance();
		// One Volley ImageLoader per attach, built on the shared request queue and image cache,
		// serves every NetworkImageView in the fragment.
		imageLoader = new ImageLoader(ImageCache.getRequestQueue(), ImageCache.getImageCache());
	}
	
	// Intent-based:
	private Feed loadFeed(final long id)
	{
		currentFeed = dataManager.getFeed(id);
		if (currentFeed == null)
		{
			parentFeed = null;
		}
		else
		{
			dataManager.loadSeasons(currentFeed);
			parentFeed = dataManager.getFeed(currentFeed.getParentId());
		}
		
		return currentFeed;
	}
	
	// Intent-based:
	private void loadAdditionalEpisodes2(final int numEpisodesToLoad)
	{
		if (currentFeed == null)
		{
			return; // ABORT!
		}
		
		if (ApiConstants.debugLogging)
		{
			StitcherLogger.d(TAG, "loadAdditionalEpisodes(): " +
					"numEpisodesToLoad = " + numEpisodesToLoad);
		}
		
		LoaderServiceHelper.loadEpisodes(currentFeed.getParentId(),
				stationId,
				listId,
				numEpisodesToLoad,
				30,
				feedFilter);
	}
	
	/**
	 * Keeps the footer in step with feedFilter. With no section and no footer yet, a load-more
	 * footer is inflated and wired to loadMoreEpisodes; once a section is chosen it is removed and
	 * the reference dropped. visible swaps the footer's spinner and its text so exactly one shows.
	 * Without a footer both lookups are skipped.
	 */
	private void setLoadMoreSpinner(final boolean visible)
	{
		if (ApiConstants.debugLogging)
		{
			StitcherLogger.d(TAG, "setLoadMoreSpinner(): " +
					"isVisible = " + visible);
		}
		
		if (episodeListView != null)
		{
			if (feedFilter == null && episodeListView.getFooterViewsCount() == 0)
			{
				loadMoreFooter = hostActivity.getLayoutInflater().inflate(2130903293, null);
				loadMoreFooter.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						loadMoreEpisodes();
					}
				});
				episodeListView.addFooterView(loadMoreFooter);
			}
			else if (feedFilter != null && loadMoreFooter != null)
			{
				episodeListView.removeFooterView(loadMoreFooter);
				loadMoreFooter = null;
			}
		}
		
		View spinner = (loadMoreFooter == null ? null : loadMoreFooter.findViewById(2131821364));
		if (spinner != null)
		{
			spinner.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		
		TextView text = (loadMoreFooter == null ? null : (TextView) loadMoreFooter.findViewById(2131821363));
		if (text != null)
		{
			text.setVisibility(visible ? View.GONE : View.VISIBLE);
		}
	}
	
	// Intent-based:
	private void loadRecoList(final long parentId)
	{
		if (isRemoving() || isDetached())
		{
			return; // ABORT!
		}
		
		recoList.clear();
		recoList.addAll(dataManager.getChildFeeds(parentId, false, false));
		
		recoLayout.findViewById(2131820566).setVisibility(View.INVISIBLE);
		final TextView headerText = TextView.class.cast(recoLayout.findViewById(2131821352));
		headerText.setText(resources.getString(recoList.isEmpty() ?
				2131296810 : 2131296892));
		
		// The first load sets a FeedAdapter; later loads find the wrapped adapter and only notify
		// it.
		if (!notifyAdapterChanged(recoListView.getAdapter()))
		{
			recoListView.setAdapter(new FeedAdapter(hostActivity, recoClickListener, recoList));
		}
	}
	
	/**
	 * The list view's position counts header rows, so they are subtracted before episodeList is
	 * indexed. Taps on the header or on the load-more footer fall out of range and return. The
	 * adjusted index is what goes into the intent as position.
	 */
	private void openEpisodeFromList(int position)
	{
		if (episodeListView != null)
		{
			position -= episodeListView.getHeaderViewsCount();
		}
		
		if (episodeListView == null || position < 0 || position >= episodeList.size())
		{
			return;
		}
		
		Episode episode = episodeList.get(position);
		// Tapping the episode already shown only flips back to the detail page, and offline
		// without a download the migration screen opens instead.
		if (currentEpisode != null && currentEpisode.getId() == episode.getId())
		{
			showCurrentPage();
			return; // ABORT!
		}
		
		if (subscriptionManager.isOffline() && !episode.isDownloaded())
		{
			hostActivity.showMigrationFragment();
			return; // ABORT!
		}
		
		// Display the episode player:
		if (currentFeed != null)
		{
			Intent episodeIntent = new Intent(hostActivity, EpisodeInfoActivity.class);
			episodeIntent.putExtra("stationId", stationId);
			episodeIntent.putExtra("listId", listId);
			episodeIntent.putExtra("position", position);
			episodeIntent.putExtra("feedId", currentFeed.getParentId());
			episodeIntent.putExtra("feedTitle", currentFeed.getName());
			episodeIntent.putExtra("fromPlayer", ShowInfoMode.PLAYER.equals(infoMode));
			episodeIntent.putExtra("episodeId", episode.getId());
			episodeIntent.putExtra("pastEpisode", true);
			hostActivity.startActivityForResult(episodeIntent, 5);
		}
	}
	
	/**
	 * Installs a bundle, derives infoMode from it and returns whether it shows new content.
	 * Content is new when there was no bundle before, or when the new bundle names a non-zero
	 * episode id other than the old one. Example: the old bundle has episode 7 at chapter 2. A new
	 * bundle with episode 7, or with none, keeps chapter 2, while one with episode 9 starts at
	 * chapter 0.
	 */
	private boolean applyBundleState(final Bundle bundle)
	{
		if (bundle == null)
		{
			return false;
		}
		
		final long newEpisodeId = bundle.getLong("episodeId");
		final boolean isNewContent = (infoBundle == null || (newEpisodeId != 0 &&
				newEpisodeId != infoBundle.getLong("episodeId")));
		
		final int newChapterIndex = (isNewContent ? 0 : infoBundle.getInt("chapterIndex"));
		chapterIndex = newChapterIndex;
		setInfoBundle(bundle);
		
		infoBundle.putInt("chapterIndex", chapterIndex);
		
		sideBarVisible = false;
		
		// The first rule that matches sets the mode: a playlist index of 0 or more or fromAlert
		// gives PLAYER, then a non-zero episodeId, feedId or stationId in that order.
		infoMode = ShowInfoMode.UNKNOWN;
		if (infoBundle.getInt("playlistIndex", -1) >= 0 ||
				infoBundle.getBoolean("fromAlert"))
		{
			infoMode = ShowInfoMode.PLAYER;
		}
		else if (infoBundle.getLong("episodeId", 0) != 0)
		{
			infoMode = ShowInfoMode.EPISODE;
		}
		else if (infoBundle.getLong("feedId", 0) != 0)
		{
			infoMode = ShowInfoMode.FEED;
		}
		else if (infoBundle.getLong("stationId", 0) != 0)
		{
			infoMode = ShowInfoMode.STATION;
		}
		
		sideBarVisible = infoBundle.getBoolean("sideBar");
		
		// Without an explicit mode, follow the episode that is currently playing:
		if (ShowInfoMode.UNKNOWN.equals(infoMode))
		{
			long latestId = PlaybackService.getCurrentEpisodeId();
			
			int listIndex = 0;
			// The bundle is rewritten as a playlist entry, with stationId 101, the episode's feed
			// and id, and its playlist position, so the PLAYER branch of refreshInfoPage3 reads it
			// like any other. If the playing episode isn't in the stored playlist, the mode stays
			// UNKNOWN.
			for (Episode episode : dataManager.getPlaylist())
			{
				if (episode.getId() == latestId)
				{
					infoBundle.putBoolean("fromAlert", infoBundle.getBoolean("fromAlert"));
					infoBundle.putBoolean("playRecoFeeds", false);
					infoBundle.putLong("stationId", 101L);
					infoBundle.putLong("listId", 0);
					infoBundle.putLong("feedId", episode.getFeedId());
					infoBundle.putLong("episodeId", episode.getId());
					infoBundle.putInt("playlistIndex", listIndex);
					infoBundle.putString("originName", "Now Playing");
					infoMode = ShowInfoMode.PLAYER;
					break;
				}
				
				listIndex++;
			}
		}
		
		return isNewContent;
	}
	
	/**
	 * For ordinary feeds outside EPISODE mode, chapterList holds the feed's latest episodes. For
	 * recommendation feeds or in EPISODE mode it holds only the playlist item with episodeId,
	 * which also becomes currentEpisode. With no currentFeed the list stays empty.
	 */
	private void loadChapterList()
	{
		chapterList.clear();
		
		if (currentFeed != null)
		{
			if (!isRecoFeed && !ShowInfoMode.EPISODE.equals(infoMode))
			{
				chapterList.addAll(dataManager.getLatestEpisodes(currentFeed));
			}
			else
			{
				currentEpisode = dataManager.getPlaylistItem(episodeId);
				if (currentEpisode != null)
				{
					chapterList.add(currentEpisode);
				}
			}
			
			// Find the current episode index, if possible:
			final Episode playingEpisode = PlaybackService.getCurrentEpisode();
			// If the episode now playing is in the list, chapterIndex moves to it; otherwise
			// chapterIndex keeps the value carried over from the bundle.
			if (playingEpisode != null)
			{
				for (int i = 0; i < chapterList.size(); i++)
				{
					Episode existing = chapterList.get(i);
					if (existing.getId() == playingEpisode.getId())
					{
						chapterIndex = i;
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Builds the pages once per view hierarchy and returns at once when the pager already has an
	 * adapter, so later refreshes only update contents. The episodes tab depends on currentFeed at
	 * this first build: a live feed gets no tab. Page order is detail, then episodes, then
	 * recommendations when they don't go into the side container.
	 */
	private void setupPager()
	{
		if (viewPager == null || viewPager.getAdapter() != null ||
			isRemoving() || isDetached())
		{
			return;
		}
		
		View detailView = createDetailView();
		View episodesView = createEpisodeListView();
		View recosView = createRecoView();
		recoListRequested = false;
		
		// Set up the sidebar if there's room:
		hasSideBar = (placeholderContainer != null && !sideBarVisible);
		
		boolean hasEpisodesTab = false;
		if (currentFeed != null && !currentFeed.isLive())
		{
			hasEpisodesTab = true;
		}
		
		// Keeps one page on each side of the current one alive in the ViewPager.
		viewPager.setOffscreenPageLimit(1);
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(final int position)
			{
				// Recommendations load lazily the first time their page is selected.
				// recoListRequested is cleared when the pages are built, so each new page asks once.
				// With a sidebar, recoPageIndex stays -1 and this never fires; the delayed load
				// below is used instead.
				if (position == recoPageIndex && !recoListRequested)
				{
					recoListRequested = true;
					setProgressVisible(false);
					loadRecoListAsync2(0L);
				}
			}
		});
		// Each page view is added to the pager and registered with the adapter, which returns its
		// position; the adapter is set only after every page is in.
		pagerAdapter = new StaticPagerAdapter(hostActivity);
		
		viewPager.addView(detailView);
		detailPageIndex = pagerAdapter.addPage(detailView, resources.getString(2131297017));
		
		episodesPageIndex = -1;
		recoPageIndex = -1;
		if (hasEpisodesTab)
		{
			viewPager.addView(episodesView);
			episodesPageIndex = pagerAdapter.addPage(episodesView, resources.getString(2131297020));
		}
		
		if (hasSideBar)
		{
			placeholderContainer.addView(recosView);
		}
		else
		{
			viewPager.addView(recosView);
			recoPageIndex = pagerAdapter.addPage(recosView, resources.getString(2131297019));
		}
		
		viewPager.setAdapter(pagerAdapter);
		if (hasSideBar)
		{
			loadRecoListAsync2(1666L);
		}
	}
	
	/**
	 * For a live feed, or when the setting reports no multiple listens, parentFeed goes to
	 * updateFavoriteStation, the refresh timestamp for keys 1 and 0 is reset, and the icon and
	 * toast follow parentFeed's new state. Otherwise, including when parentFeed is null, the
	 * favorites screen opens for this feed with its latest episode id, or 0 when there is none.
	 */
	private void toggleFavorite()
	{
		if (currentFeed == null)
		{
			return;
		}
		
		final Episode latestEpisode = dataManager.getLatestEpisode(currentFeed);
		final long latestEpisodeId = (latestEpisode == null ? 0L : latestEpisode.getId());
		if (parentFeed != null && (currentFeed.isLive() || !appSettings.hasMultipleListens()))
		{
			dataManager.updateFavoriteStation(parentFeed, latestEpisodeId);
			StitcherDatabase.getInstance().resetRefreshTimestamp(1L, 0L);
			favoriteButton.setImageResource(parentFeed.isFavorite() ? 2130838262 : 2130838263);
			Toast.makeText(hostActivity, resources.getString(parentFeed.isFavorite() ?
					2131296520 : 2131296911), Toast.LENGTH_LONG).show();
			return;
		}
		
		Intent intent = new Intent(hostActivity, ManageFavoritesActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("feedId", currentFeed.getId());
		intent.putExtra("feedName", currentFeed.getName());
		intent.putExtra("episodeId", latestEpisodeId);
		intent.putExtra("thumbnailUrl", currentFeed.getThumbnailUrl());
		startActivity(intent);
	}
	
	/**
	 * Inflates a fresh detail page and binds every detail field to it. A previous rootView still
	 * attached to a parent is detached first. Play goes to playOrPause, and the queue button
	 * toggles the download and then redraws its own icon.
	 */
	private View createDetailView()
	{
		if (rootView != null && rootView.getParent() != null)
		{
			ViewGroup.class.cast(rootView.getParent()).removeView(rootView);
		}
		
		rootView = hostActivity.getLayoutInflater().inflate(2130903305, null, false);
		detailImage = NetworkImageView.class.cast(rootView.findViewById(2131821385));
		detailContainer = rootView.findViewById(2131821387);
		detailContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ShowInfoFragment.this.onClick(v);
			}
		});
		explicitIcon = ImageView.class.cast(rootView.findViewById(2131820896));
		detailTitle = TextView.class.cast(rootView.findViewById(2131821388));
		// Large and extra-large screens allow six title lines; other screens take the limit from
		// user settings.
		detailTitle.setMaxLines(subscriptionManager.isLargeOrXLargeScreen() ? 6 : appSettings.getMaxLinesEpisodeTitle());
		publisherText = TextView.class.cast(rootView.findViewById(2131821404));
		detailSubtitle = TextView.class.cast(rootView.findViewById(2131821344));
		podcastInfoRow = rootView.findViewById(2131821402);
		podcastInfoRow.setOnClickListener(ratingClickListener);
		explicitRow = rootView.findViewById(2131821403);
		durationText = TextView.class.cast(rootView.findViewById(2131821373));
		openFeedText = TextView.class.cast(rootView.findViewById(2131821405));
		openFeedText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (shareIntent != null)
				{
					startActivity(shareIntent);
				}
			}
		});
		
		// Chapter row:
		chapterNavRow = rootView.findViewById(2131821396);
		chapterCountText = TextView.class.cast(rootView.findViewById(2131821398));
		nextChapterButton = ImageView.class.cast(rootView.findViewById(2131821399));
		nextChapterButton.setOnClickListener(this);
		prevChapterButton = ImageView.class.cast(rootView.findViewById(2131821397));
		prevChapterButton.setOnClickListener(this);
		
		playButton = ImageButton.class.cast(rootView.findViewById(2131821391));
		playStateIcon = ImageView.class.cast(rootView.findViewById(2131821392));
		queueButton = ImageButton.class.cast(rootView.findViewById(2131821394));
		queueIcon = ImageView.class.cast(rootView.findViewById(2131821395));
		chapterBar = LinearLayout.class.cast(rootView.findViewById(2131821389));
		queueFrame = FrameLayout.class.cast(rootView.findViewById(2131821393));
		playButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				playOrPause();
			}
		});
		queueButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleChapterDownload();
				updateQueueVisibility();
			}
		});
		
		return rootView;
	}
	
	/**
	 * Builds the episode page in code: a list inside a relative layout with the list background
	 * and divider. The header is inflated here, but refreshEpisodeList adds it to the list later.
	 * loadedEpisodeCount restarts at 0 because the new list has had no additional loads.
	 */
	private View createEpisodeListView()
	{
		if (episodeListLayout != null && episodeListLayout.getParent() != null)
		{
			ViewGroup.class.cast(episodeListLayout.getParent()).removeView(episodeListLayout);
		}
		
		loadedEpisodeCount = 0;
		LayoutInflater layoutInflater = hostActivity.getLayoutInflater();
		episodeListLayout = new RelativeLayout(hostActivity);
		episodeListLayout.setBackgroundColor(listBackgroundColor);
		episodeListView = new ListView(hostActivity);
		episodeListView.setId(2131820565);
		episodeListView.setDivider(listDivider);
		episodeListView.setDividerHeight(listDividerHeight);
		episodeListHeader = layoutInflater.inflate(2130903292, null);
		sectionHeader = episodeListHeader.findViewById(2131821358);
		sectionTitle = TextView.class.cast(episodeListHeader.findViewById(2131821360));
		sectionMenuButton = ImageButton.class.cast(episodeListHeader.findViewById(2131821359));
		episodeListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				openEpisodeFromList(position);
			}
		});
		episodeListLayout.addView(episodeListView);
		
		return episodeListLayout;
	}
	
	/**
	 * Decides how many episodes to request. Starting at the end, it steps back over trailing
	 * episodes already queued for download and stops below loadedEpisodeCount; the request is the
	 * stopping index plus one. Example: 10 episodes, loadedEpisodeCount 4, the last two queued:
	 * the scan stops at 7 and 8 is requested.
	 */
	private void loadMoreEpisodes()
	{
		setLoadMoreSpinner(true);
		
		// Step back over the trailing episodes that are already queued for download:
		int lastIndex = episodeList.size();
		do
		{
			lastIndex--;
		}
		while (lastIndex >= loadedEpisodeCount && EpisodeActions.isDownloadQueued(episodeList.get(lastIndex)));
		
		// A scan that ends at 0 or below asks for the whole list size instead; an empty list gives
		// -1 here and so requests 0.
		if (lastIndex <= 0)
		{
			lastIndex = episodeList.size() - 1;
		}
		
		loadAdditionalEpisodes2(lastIndex + 1);
	}
	
	/**
	 * Builds the recommendations page in code: a list with a header that can't be selected, plus a
	 * footer view with a fixed id placed in the surrounding layout. loadRecoList later finds its
	 * views by id in recoLayout. Row clicks subtract the header count before indexing recoList.
	 */
	private View createRecoView()
	{
		if (recoLayout != null && recoLayout.getParent() != null)
		{
			ViewGroup.class.cast(recoLayout.getParent()).removeView(recoLayout);
		}
		
		LayoutInflater layoutInflater = hostActivity.getLayoutInflater();
		recoLayout = new RelativeLayout(hostActivity);
		recoLayout.setBackgroundColor(listBackgroundColor);
		recoListView = new ListView(hostActivity);
		recoListView.setId(2131820567);
		recoListView.setDivider(listDivider);
		recoListView.setDividerHeight(listDividerHeight);
		recoListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				final int index = position - recoListView.getHeaderViewsCount();
				if (index >= 0 && index < recoList.size())
				{
					openEpisodeInfo(getFeedId(), recoList.get(index), recoList);
				}
			}
		});
		
		View header = layoutInflater.inflate(2130903289, recoListView, false);
		recoListView.addHeaderView(header, recoListView, false);
		recoLayout.addView(recoListView);
		
		View footer = layoutInflater.inflate(2130903279, recoLayout, false);
		footer.setId(2131820566);
		footer.setBackgroundColor(recoDividerColor);
		recoLayout.addView(footer);
		
		return recoLayout;
	}

	/**
	 * Inflates the root switcher and binds the header views only; no pages exist until setupPager
	 * runs on the first refresh from onResume.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState)
	{
		if (ApiConstants.debugLogging)
		{
			StitcherLogger.d(TAG, "onCreateView()");
		}
		super.onCreateView(inflater, container, savedInstanceState);
		ViewSwitcher rootView = ViewSwitcher.class.cast(inflater.inflate(2130903147,
				container, false));
		
		thumbnailView = (NetworkImageView) rootView.findViewById(2131820977);
		thumbnailView.setOnClickListener(infoClickListener);
		
		titleView = (TextView) rootView.findViewById(2131820979);
		titleView.setOnClickListener(infoClickListener);
		
		favoriteButton = ImageButton.class.cast(rootView.findViewById(2131821001));
		favoriteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleFavorite();
			}
		});
		
		tabLayout = (TabLayout) rootView.findViewById(2131821004);
		
		// The TabLayout is tied to the pager on the first layout pass, after which the listener
		// removes itself. The removal method was renamed at Jelly Bean, hence the version check.
		ViewTreeObserver observer = tabLayout.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout()
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				{
					tabLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				else
				{
					tabLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				
				tabLayout.setupWithViewPager(viewPager);
			}
		});
		
		viewPager = (ViewPager) rootView.findViewById(2131821003);
		detailSwitcher = (ViewSwitcher) rootView.findViewById(2131821000);
		placeholderContainer = (ViewGroup) rootView.findViewById(2131821002);
		// A container tagged placeholder counts as absent, so such layouts put recommendations in
		// a pager page.
		if (placeholderContainer != null && "placeholder".equals(placeholderContainer.getTag()))
		{
			placeholderContainer = null;
		}
		
		// Creating the web view can throw; webView then stays null and showWebPage does nothing.
		try
		{
			webView = new NoLeakWebView(hostActivity);
			rootView.addView(webView, 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		catch (Exception ex)
		{
			StitcherLogger.e(TAG, ex);
			
			webView = null;
		}

		rootView.setDisplayedChild(0);
		
		return rootView;
	}

	/**
	 * Stores the reference only; the next refreshInfoPage3 applies it.
	 */
	public void setInfoBundle(Bundle infoBundle)
	{
		this.infoBundle = infoBundle;
	}
	
	public long getFeedId()
	{
		return (currentFeed == null ? 0 : currentFeed.getId());
	}
	
	public boolean isExplicit()
	{
		return (currentFeed == null ? false : currentFeed.isExplicit());
	}
	
	/**
	 * True only with a feed that is live or whose bundle sets isSkippable to false. A missing
	 * bundle or key counts as isSkippable true, and no feed gives false.
	 */
	public boolean canSkip()
	{
		boolean isSkippable = true;
		
		if (infoBundle != null)
		{
			isSkippable = infoBundle.getBoolean("isSkippable", true);
		}
		
		return (currentFeed != null && (currentFeed.isLive() ||
			   !isSkippable));
	}
	
	/**
	 * Chooses the icon from whether this episode is playing now, whether it is downloaded (never
	 * counted for a live feed) and its stored play state, which a live feed treats as 0. The
	 * playing case returns early. Otherwise state 1, state 2 and every other state each map to a
	 * downloaded and a streamed icon. With no episode, state 0 gives the streamed default.
	 */
	private void updatePlayIcon()
	{
		if (playStateIcon == null)
		{
			return;
		}
		
		final boolean isPlaying = PlaybackService.isPlaying();
		final Episode playingEpisode = PlaybackService.getCurrentEpisode();
		final long playingEpisodeId = (playingEpisode == null ? -1 : playingEpisode.getId());
		final boolean isPlayingFeed = (currentFeed != null && currentFeed.isLive());
		final boolean hasDownload = (currentEpisode != null
			&& !isPlayingFeed) && currentEpisode.isDownloaded();
		
		if (isPlaying && currentEpisode != null && currentEpisode.getId() == playingEpisodeId)
		{
			playStateIcon.setImageResource(isPlayingFeed ? 2130838333 :
				(hasDownload ? 2130838325 : 2130838326));
			return;
		}
		
		int playState = 0;
		if (currentEpisode != null)
		{
			playState = (isPlayingFeed ? 0 : currentEpisode.getPlayState());
		}
		
		switch (playState)
		{
			case 1:
				playStateIcon.setImageResource(hasDownload ? 2130838329 : 2130838330);
				break;
				
			case 2:
				playStateIcon.setImageResource(hasDownload ? 2130838327 : 2130838328);
				break;
				
			default:
				playStateIcon.setImageResource(hasDownload ? 2130838331 : 2130838332);
				break;
		}
	}
	
	/**
	 * The queue control shows only for a feed that is not live and has a current episode. Its icon
	 * follows whether that episode is already queued for download.
	 */
	private void updateQueueVisibility()
	{
		if (queueFrame == null)
		{
			return; // ABORT!
		}
		
		final boolean isPlayingFeed = (currentFeed != null && currentFeed.isLive());
		
		if (isPlayingFeed || queueIcon == null)
		{
			queueFrame.setVisibility(View.GONE);
		}
		else
		{
			queueFrame.setVisibility(currentEpisode == null ?
					View.GONE : View.VISIBLE);
			queueIcon.setImageResource(EpisodeActions.isDownloadQueued(currentEpisode) ?
					2130838076 : 2130838077);
		}
	}
	
	/**
	 * The arrow row shows only with two or more chapters. Each arrow is disabled at its end of the
	 * list, so the buttons can't move chapterIndex out of chapterList. The counter is one-based:
	 * index 0 of 3 passes 1 and 3 to the format string.
	 */
	private void updateChapterNav()
	{
		if (chapterList.isEmpty())
		{
			chapterNavRow.setVisibility(View.GONE);
			return; // ABORT!
		}
		
		if (chapterList.size() <= 1)
		{
			chapterNavRow.setVisibility(View.GONE);
			return;
		}
		
		chapterNavRow.setVisibility(View.VISIBLE);
		if (chapterIndex <= 0)
		{
			prevChapterButton.setEnabled(false);
			prevChapterButton.setAlpha(77); // 30%
		}
		else
		{
			prevChapterButton.setEnabled(true);
			prevChapterButton.setAlpha(255);
		}
		
		if (chapterIndex >= chapterList.size() - 1)
		{
			nextChapterButton.setEnabled(false);
			nextChapterButton.setAlpha(77); // 30%
		}
		else
		{
			nextChapterButton.setEnabled(true);
			nextChapterButton.setAlpha(255);
		}
		
		chapterCountText.setText(resources.getString(2131296640,
				chapterIndex + 1, chapterList.size()));
	}
	
	/**
	 * Renders the page for currentChapter and stores that index both in the field and in
	 * infoBundle. An index outside chapterList leaves currentEpisode null, which hides the chapter
	 * bar and makes the page describe the feed. setupPager must have built rootView, and
	 * currentFeed and chapterList must be loaded, before this runs.
	 */
	private void refreshDetailView2(final int currentChapter)
	{
		if (rootView == null || isRemoving() || isDetached())
		{
			return; // ABORT!
		}
		
		chapterIndex = currentChapter;
		infoBundle.putInt("chapterIndex", chapterIndex);
		currentEpisode = (chapterIndex >= 0 && chapterIndex < chapterList.size() ?
				chapterList.get(chapterIndex) : null);
		if (currentFeed != null)
		{
			if (thumbnailView != null)
			{
				// Setting a null URL first makes the NetworkImageView drop its previous request
				// and image before the new one loads.
				thumbnailView.setImageUrl(null, imageLoader);
				thumbnailView.setImageUrl(currentFeed.getThumbnailUrl(), imageLoader);
			}
			if (titleView != null)
			{
				titleView.setText(TextFormatter.format(currentFeed.getName()));
			}
		}
		
		if (favoriteButton != null)
		{
			// Offline comes first when choosing the favorite icon; then parentFeed's favorite
			// state.
			if (subscriptionManager.isOffline())
			{
				favoriteButton.setImageResource(2130837603);
			}
			else if (parentFeed != null && parentFeed.isFavorite())
			{
				favoriteButton.setImageResource(2130838262);
			}
			else
			{
				favoriteButton.setImageResource(2130838263);
			}
		}
		
		updatePlayIcon();
		updateQueueVisibility();
		updateChapterNav();
		
		chapterBar.setVisibility(currentEpisode == null ? View.GONE : View.VISIBLE);
		detailImage.setImageUrl(null, imageLoader);
		final String episodeImageUrl = (currentEpisode == null ? null : currentEpisode.getImageUrl());
		if (ApiConstants.debugLogging)
		{
			StitcherLogger.d(TAG, "refreshDetailView(): IMAGE URL = " +
					episodeImageUrl);
		}
		// The episode image is used when it has one, else the feed image with normal colors. With
		// neither an episode image nor a feed, the image is hidden and the container loses its
		// margins and padding and takes the dim text color and the drawable background.
		if (TextUtils.isEmpty(episodeImageUrl))
		{
			if (currentFeed == null)
			{
				detailImage.setVisibility(View.GONE);
				
				final RelativeLayout.LayoutParams container = RelativeLayout.LayoutParams.class
						.cast(detailContainer.getLayoutParams());
				container.setMargins(0, 0, 0, 0);
				detailContainer.setLayoutParams(container);
				detailContainer.setPadding(0, 0, 0, 0);
				detailContainer.requestLayout();
				
				detailTitle.setTextColor(detailTextColorDim);
				detailContainer.setBackground(detailBackground);
			}
			else
			{
				detailImage.setImageUrl(currentFeed.getImageUrl(), imageLoader);
				detailImage.setVisibility(View.VISIBLE);
				
				detailTitle.setTextColor(detailTextColor);
				detailContainer.setBackgroundColor(detailBackgroundColor);
			}
		}
		else
		{
			detailImage.setImageUrl(episodeImageUrl, imageLoader);
			detailImage.setVisibility(View.VISIBLE);
			
			detailTitle.setTextColor(detailTextColor);
			detailContainer.setBackgroundColor(detailBackgroundColor);
		}
		
		final boolean isEpisodeExplicit = (currentFeed != null && currentFeed.isExplicit());
		final boolean hasPublisher = (currentFeed != null &&
				!TextUtils.isEmpty(currentFeed.getPublisher()));
		explicitIcon.setVisibility(isEpisodeExplicit ? View.VISIBLE : View.GONE);
		explicitRow.setVisibility(hasPublisher ? View.VISIBLE : View.GONE);
		// A feed with a sponsor id shows the podcast info row in place of the publisher subtitle,
		// unless the subscription state is OFF.
		if (currentFeed != null && currentFeed.getSponsorId() != 0 &&
			!SubscriptionHelper.FilterMode.OFF.equals(appSettings.getSubscriptionState()))
		{
			detailSubtitle.setVisibility(View.GONE);
			podcastInfoRow.setVisibility(View.VISIBLE);
		}
		else
		{
			detailSubtitle.setText(currentFeed == null ? null : currentFeed.getPublisher());
			detailSubtitle.setVisibility(hasPublisher ?
					View.VISIBLE : View.GONE);
			podcastInfoRow.setVisibility(View.GONE);
		}
		
		// For a live feed or no episode, the info line is the feed bitrate followed by kbps. For
		// an episode it is the date, then a newline when there is a publisher or a resource string
		// otherwise, then the duration. Without a publisher, date and duration take the accent
		// color and the middle string the muted color; with one, no spans are set.
		SpannableStringBuilder info = new SpannableStringBuilder();
		if (currentEpisode == null || (currentFeed != null && currentFeed.isLive()))
		{
			detailTitle.setText(TextFormatter.format(currentFeed.getName()));
			info.append(currentFeed.getBitrate() + "kbps");
			if (!hasPublisher)
			{
				info.setSpan(new ForegroundColorSpan(accentColor), 0,
					info.length(), 0);
			}
		}
		else
		{
			detailTitle.setText(TextFormatter.format(currentEpisode.getTitle()));
			int start = info.length();
			info.append(currentEpisode.getDateText());
			if (!hasPublisher)
			{
				info.setSpan(new ForegroundColorSpan(accentColor), start,
					info.length(), 0);
			}
			
			if (hasPublisher)
			{
				info.append('\n');
			}
			else
			{
				start = info.length();
				info.append(resources.getString(2131297033))
					.setSpan(new ForegroundColorSpan(mutedColor), start, info.length(), 0);
			}
			
			start = info.length();
			info.append(currentEpisode.getDurationText());
			if (!hasPublisher)
			{
				info.setSpan(new ForegroundColorSpan(accentColor), start,
					info.length(), 0);
			}
		}
		durationText.setText(info);
		// The info line shows only when chapterList has entries.
		durationText.setVisibility(chapterList.isEmpty() ? View.GONE : View.VISIBLE);
		
		// The body text is the episode description, falling back to the feed description when
		// there is no episode.
		StringBuilder pubInfo = new StringBuilder();
		if (currentEpisode != null)
		{
			pubInfo.append(TextFormatter.format(currentEpisode.getDescription()));
		}
		else if (currentFeed != null)
		{
			pubInfo.append(TextFormatter.format(currentFeed.getDescription()));
		}
		publisherText.setText(pubInfo);
		
		shareIntent = TextFormatter.getLinkIntent(parentFeed);
		if (openFeedText != null)
		{
			openFeedText.setVisibility(shareIntent == null ? View.GONE : View.VISIBLE);
		}
	}
	
	/**
	 * Rebuilds the episode page each time: settles the sort mode, sets up the header and section
	 * menu, refills episodeList from the database, then notifies or creates the adapter. A stored
	 * DEFAULT order is replaced by NEWEST and saved. Open popups are dismissed first because the
	 * section menu is rebuilt below.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private void refreshEpisodeList()
	{
		if (episodeListView == null || isRemoving() || isDetached())
		{
			return;
		}
		
		ListMode filterMode = getFilterMode();
		if (ListMode.DEFAULT.equals(filterMode))
		{
			filterMode = setFilterMode(ListMode.NEWEST);
		}
		dismissMenus();
		
		if (currentFeed != null && !currentFeed.getFilters().isEmpty())
		{
			// A feed with sections opens on the section last chosen for this show, else on its first
			// one, in SEASON mode unless oldest first was chosen. The header view is added only once.
			if (feedFilter == null)
			{
				feedFilter = (FeedFilter) currentFeed.getFilters().get(0);
				for (FeedFilter section : (List<FeedFilter>) (List) currentFeed.getFilters())
				{
					// Choices live in the show_seasons preferences, keyed by the parent feed id as
					// text. A missing entry reads as 0, which leaves the first section unless a
					// section has id 0.
					if (section.getId() == hostActivity.getSharedPreferences("show_seasons", Context.MODE_PRIVATE).getLong(String.valueOf(currentFeed.getParentId()), 0L))
					{
						feedFilter = section;
					}
				}
				filterMode = ListMode.OLDEST.equals(filterMode) ? filterMode : setFilterMode(ListMode.SEASON);
				// the season's episodes may not all be stored (e.g. a show stored with one front-page episode)
				loadAdditionalEpisodes2(0);
			}
			if (episodeListView.getHeaderViewsCount() < 1)
			{
				episodeListView.addHeaderView(episodeListHeader);
			}
			
			sectionHeader.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (sectionMenu != null)
					{
						sectionMenu.show();
					}
				}
			});
			sectionTitle.setText(feedFilter == null ? defaultTitle :
				feedFilter.getTitle());
			// Every item gets id 0 and the section's order as its order, so the handler finds the
			// section by order. Two sections with the same order resolve to the first in the list.
			sectionMenu = new PopupMenu(hostActivity, sectionTitle, Gravity.LEFT);
			for (FeedFilter section : (List<FeedFilter>) (List) currentFeed.getFilters())
			{
				sectionMenu.getMenu().add(0, 0, section.getOrder(), section.getTitle());
			}
			sectionMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					for (FeedFilter section : (List<FeedFilter>) (List) currentFeed.getFilters())
					{
						if (section.getOrder() == item.getOrder())
						{
							feedFilter = section;
							// The choice is saved for this show, new episodes for it are
							// requested, and the page is redrawn even when no section matched.
							hostActivity.getSharedPreferences("show_seasons", Context.MODE_PRIVATE).edit().putLong(String.valueOf(currentFeed.getParentId()), section.getId()).apply();
							loadAdditionalEpisodes2(0);
							break;
						}
					}
					refreshEpisodeList();
					return true;
				}
			});
		}
		else
		{
			// Feeds without sections drop any filter (SEASON mode becomes NEWEST_FIRST) and keep
			// the header, with its sort button, under the default title.
			feedFilter = null;
			filterMode = ListMode.SEASON.equals(filterMode) ? setFilterMode(ListMode.NEWEST) : filterMode;
			if (episodeListView.getHeaderViewsCount() < 1)
			{
				episodeListView.addHeaderView(episodeListHeader);
			}
			sectionTitle.setText(defaultTitle);
		}
		
		// The sort button switches OLDEST to NEWEST. From any other mode, SEASON included, a tap
		// switches to OLDEST.
		sectionMenuButton.setImageDrawable(resources.getDrawable(AdConfig.getFilterIcon(filterMode)));
		sectionMenuButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setFilterMode(ListMode.OLDEST.equals(getFilterMode()) ?
						ListMode.NEWEST : ListMode.OLDEST);
				refreshEpisodeList();
			}
		});
		episodeList.clear();
		// A live feed lists only its current episode, with the feed's description and bitrate
		// copied onto it. A live feed with no current episode, or no feed at all, leaves the list
		// empty.
		if (currentFeed != null && (currentEpisode != null || !currentFeed.isLive()))
		{
			if (currentFeed.isLive())
			{
				currentEpisode.setDescription(currentFeed.getDescription());
				currentEpisode.setBitrate(currentFeed.getBitrate());
				episodeList.add(currentEpisode);
			}
			else
			{
				episodeList.addAll(dataManager.loadEpisodes(currentFeed,
					true, feedFilter));
			}
		}
		
		// Besides hiding the spinner, this adds or removes the load-more footer to match the
		// section now chosen, before the adapter is set.
		setLoadMoreSpinner(false);
		
		if (!notifyAdapterChanged(episodeListView.getAdapter()))
		{
			episodeListView.setAdapter(new EpisodeRowAdapter(hostActivity, episodeClickListener, episodeList));
		}
	}
	
	/**
	 * Clearing both references lets the next menu start with none open.
	 */
	protected void dismissMenus()
	{
		if (episodeMenu != null)
		{
			episodeMenu.dismiss();
			episodeMenu = null;
		}
		
		if (sectionMenu != null)
		{
			sectionMenu.dismiss();
			sectionMenu = null;
		}
	}
	
	/**
	 * Plays the listed episodes from the tapped one. The list is copied so the later steps see a
	 * fixed snapshot. Unless the order is oldest first, the copy is reversed and the position
	 * mapped: tap index 1 of 5 gives 3. The chain task receives two steps in this order: save the
	 * snapshot as the feed's episodes, then send PLAY_FEED with station, list, feed id and
	 * position.
	 */
	public void playFeed(final long id, final int position)
	{
		hostActivity.setPlayOnLoad(false);
		final ArrayList<Episode> playListSnapshot = new ArrayList<Episode>(episodeList);
		int finalPosition = position;
		if (!ListMode.OLDEST.equals(getFilterMode()))
		{
			finalPosition = reverseAndGetIndex(playListSnapshot, position);
		}
		
		final Bundle bundle = new Bundle();
		bundle.putLong("stationId", stationId);
		bundle.putLong("listId", listId);
		bundle.putLong("feedId", id);
		bundle.putInt("position", finalPosition);
		bundle.putBoolean("pastEpisode", true);
		
		MessageHandler.RunnableChainTask runner = new MessageHandler.RunnableChainTask();
		// Both labels are built only when cache debugging is on; a null label skips its log line.
		final String playlistLabel = (ApiConstants.debugCache ? "setPastPlaylistForFeed()" : null);
		final Runnable savePlaylist = new Runnable()
		{
			@Override
			public void run()
			{
				if (playlistLabel != null)
				{
					StitcherLogger.d(TAG, playlistLabel);
				}
				dataManager.saveEpisodes(dataManager.getFeed(id), playListSnapshot);
			}
		};
		final String broadcastLabel = (ApiConstants.debugCache ? "sendLocalBroadcast(MediaIntent.PLAY_FEED)" : null);
		runner.execute(new Runnable[] { savePlaylist, new Runnable()
		{
			@Override
			public void run()
			{
				if (broadcastLabel != null)
				{
					StitcherLogger.d(TAG, broadcastLabel);
				}
				StitcherApp.sendLocalBroadcast(new Intent("PLAY_FEED").putExtras(bundle));
			}
		} });
	}
	
	/**
	 * Offline, it opens the migration screen instead. The tapped view's tag is matched against
	 * recoList, and an unmatched tag does nothing. Whichever menu item is chosen, the episode
	 * screen opens for that feed, since the listener doesn't check the item.
	 */
	public void showRecoMenu(View target)
	{
		if (subscriptionManager.isOffline())
		{
			hostActivity.showMigrationFragment();
			return; // ABORT!
		}
		
		// Display the popup menu for the feed that was clicked! (indicated by tag):
		final int recoIndex = Feed.indexOfTag(target.getTag(), recoList);
		if (recoIndex < 0)
		{
			return; // ABORT!
		}
		final Feed feed = recoList.get(recoIndex);
		
		dismissMenus();
		episodeMenu = new PopupMenu(getActivity(), target, Gravity.LEFT);
		episodeMenu.inflate(2131886087);
		episodeMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(final MenuItem item)
			{
				openEpisodeInfo(getFeedId(), feed, recoList);
				return true;
			}
		});
		episodeMenu.show();
	}
	
	/**
	 * Turns off play-on-load on the host, then sends PLAY_STATION with the ids from the last
	 * refresh and the current chapter.
	 */
	public void playStation()
	{
		hostActivity.setPlayOnLoad(false);
		Bundle bundle = new Bundle();
		bundle.putLong("stationId", stationId);
		bundle.putLong("listId", listId);
		bundle.putLong("feedId", feedId);
		bundle.putLong("episodeId", episodeId);
		bundle.putInt("chapter", chapterIndex);
		StitcherApp.sendLocalBroadcast(new Intent("PLAY_STATION").putExtras(bundle));
	}
	
	/**
	 * Runs from onResume and on FEED_LOADED. It applies the bundle, copies ids out of it, resolves
	 * feed and chapters by mode, then builds or updates the pages. New content fades out over 250
	 * ms at the start and fades back in from the finally block. Every early return inside the try
	 * still reaches finally, where UNKNOWN starts the fallback.
	 */
	public void refreshInfoPage3(Bundle bundle)
	{
		final boolean isNewContent = applyBundleState(bundle);
		if (ApiConstants.debugLogging)
		{
			StitcherLogger.d(TAG, "refreshInfoPage(): " +
					"mMode = " + infoMode + " : " +
					"isNewContent = " + isNewContent + " : " +
					"mCurrentInfoBundle = " + infoBundle);
		}
		if (infoBundle == null || isRemoving() || isDetached())
		{
			return; // ABORT!
		}
		
		// Captured only while the view is attached to a window; only then is its visibility
		// changed below.
		final View parent = (getView() != null && getView().getWindowToken() != null ?
				getView() : null);
		
		if (isNewContent)
		{
			showCurrentPage();
			
			// Fade player OUT:
			if (rootView != null)
			{
				ObjectAnimator.ofFloat(rootView, "alpha", 1.0f, 0.0f).setDuration(250).start();
			}
		}
		
		try
		{
			stationId = infoBundle.getLong("stationId", 0);
			listId = infoBundle.getLong("listId", 0);
			position = infoBundle.getInt("position", 0);
			feedId = infoBundle.getLong("feedId", 0);
			episodeId = infoBundle.getLong("episodeId", 0);
			playRecoFeeds = infoBundle.getBoolean("playRecoFeeds");
			playlistIndex = infoBundle.getInt("playlistIndex", -1);
			isRecoFeed = (stationId == 13L);
			
			String originName = infoBundle.getString("originName");
			if (!TextUtils.isEmpty(originName))
			{
				hostActivity.setTitle(originName);
			}
			
			switch (infoMode)
			{
				case PLAYER:
				{
					// PLAYER shows exactly one chapter, the playlist entry at playlistIndex. A
					// web-content entry returns without building pages and without switching to
					// UNKNOWN, so the page keeps what it showed before.
					Episode episode = dataManager.getEpisodeAtOffset(playlistIndex);
					if (episode != null && episode.isWebContent())
					{
						return;
					}
					
					if (episode != null && loadFeed(episode.getSourceFeedId()) != null)
					{
						chapterList.clear();
						chapterList.add(episode);
						chapterIndex = 0;
						break;
					}
					
					if (ApiConstants.debugLogging)
					{
						StitcherLogger.d(TAG, "refreshInfoPage(): " +
								"Feed == null in PLAYER ShowInfoFragment!");
					}
					
					// Fallback to service mode to make sure something appears!
					infoMode = ShowInfoMode.UNKNOWN;
					return;
				}
				
				case EPISODE:
				case FEED:
				{
					if (loadFeed(feedId) == null)
					{
						if (ApiConstants.debugLogging)
						{
							StitcherLogger.d(TAG, "refreshInfoPage(): " +
									"Feed == null in FEED ShowInfoFragment!");
						}
						
						// Fallback to service mode to make sure something appears!
						infoMode = ShowInfoMode.UNKNOWN;
						return;
					}
					
					loadChapterList(); // Loads correct episode index!
				}
				break;
				
				case STATION:
				{
					try
					{
						// The station entry at position only points the way: loadFeed replaces
						// currentFeed with that entry's parent feed. A bad position throws, and
						// the catch turns it into UNKNOWN like a missing feed.
						final List<Feed> stationFeeds = dataManager.getStationFeeds(
								stationId, listId, true);
						currentFeed = stationFeeds.get(position);
						if (currentFeed == null || loadFeed(currentFeed.getParentId()) == null)
						{
							if (ApiConstants.debugLogging)
							{
								StitcherLogger.d(TAG, "refreshInfoPage(): " +
										"Feed == null in STATION ShowInfoFragment!");
							}
							
							// Fallback to service mode to make sure something appears!
							infoMode = ShowInfoMode.UNKNOWN;
							return;
						}
					}
					catch (Exception ex)
					{
						StitcherLogger.e(TAG, ex);
						
						// Fallback to service mode to make sure something appears!
						infoMode = ShowInfoMode.UNKNOWN;
						return;
					}
					
					loadChapterList(); // Loads correct episode index!
				}
				break;
				
				default:
					if (ApiConstants.debugLogging)
					{
						StitcherLogger.d(TAG, "refreshInfoPage(): " +
								"MODE UNKNOWN");
					}
					
					// Fallback to service mode to make sure something appears!
					infoMode = ShowInfoMode.UNKNOWN;
					return;
			}
			
			setupPager();
			refreshDetailView2(chapterIndex);
			refreshEpisodeList();
			
			// When the playing episode is web content and the device is connected, the web page
			// opens, from its web URL or else its link. Otherwise a switcher showing another child
			// goes back to child 0 and the web view is hidden.
			Episode latestEpisode = PlaybackService.getCurrentEpisode();
			if (latestEpisode != null && latestEpisode.isWebContent() && subscriptionManager.isConnected())
			{
				String websiteUrl = latestEpisode.getWebUrl();
				if (TextUtils.isEmpty(websiteUrl))
				{
					websiteUrl = latestEpisode.getLink();
				}
				
				if (!TextUtils.isEmpty(websiteUrl))
				{
					showWebPage(websiteUrl);
				}
			}
			else if (detailSwitcher != null && detailSwitcher.getDisplayedChild() != 0)
			{
				if (webView != null)
				{
					webView.setVisibility(View.GONE);
				}
				
				detailSwitcher.setDisplayedChild(0);
			}
			
			if (parent != null)
			{
				parent.setVisibility(View.VISIBLE);
			}
		}
		finally
		{
			// Every branch that gave up set infoMode to UNKNOWN. The order of the fallbacks is:
			// pop the back stack if there is one, otherwise finish a PlayerActivity host,
			// otherwise ask an InfoPaneActivity host to hide this fragment.
			if (ShowInfoMode.UNKNOWN.equals(infoMode))
			{
				if (parent != null)
				{
					parent.setVisibility(View.INVISIBLE);
				}
				
				// Return to last fragment, if possible:
				if (hostActivity.getSupportFragmentManager().getBackStackEntryCount() > 0)
				{
					if (ApiConstants.debugLogging)
					{
						StitcherLogger.d(TAG, "refreshInfoPage(): " +
							 "POP BACK STACK because MODE is UNKNOWN");
					}
					
					hostActivity.getSupportFragmentManager().popBackStack();
				}
				else if (hostActivity instanceof PlayerActivity)
				{
					if (ApiConstants.debugLogging)
					{
						StitcherLogger.d(TAG, "refreshInfoPage(): " +
							 "FINISH PLAYER ACTIVITY because MODE is UNKNOWN");
					}
					
					PlayerActivity.class.cast(hostActivity).finish();
				}
				else
				{
					if (ApiConstants.debugLogging)
					{
						StitcherLogger.d(TAG, "refreshInfoPage(): " +
							 "HIDE FRAGMENT VIEW because MODE is UNKNOWN");
					}
					
					// Fallback is to completely hide the view:
					if ((Object) hostActivity instanceof InfoPaneActivity)
					{
						InfoPaneActivity.class.cast(hostActivity).hideInfoFragment();
					}
				}
			}
			else if (isNewContent)
			{
				if (rootView != null)
				{
					// Fade player IN:
					ObjectAnimator.ofFloat(rootView, "alpha", 0.0f, 1.0f).setDuration(250).start();
				}
			}
		}
	}
	
	/**
	 * Finds the tapped episode by its tag; a live feed's episode gets a different menu, and the
	 * play item's title depends on play state 2. Only the play item is handled: it calls playFeed
	 * with the episode's feed id and its index in the visible episodeList, which playFeed then
	 * maps to the stored order.
	 */
	public void showEpisodeMenu(View target)
	{
		if (subscriptionManager.isOffline())
		{
			hostActivity.showMigrationFragment();
			return; // ABORT!
		}
		
		// Display the popup menu for the episode that was clicked! (indicated by tag):
		final int index = Episode.indexOfTag(target.getTag(), episodeList);
		if (index < 0)
		{
			return; // ABORT!
		}
		
		final Episode episode = episodeList.get(index);
		final int menuId = (episode.getFeed() != null && episode.getFeed().isLive() ?
				2131886082 : 2131886081);
		
		dismissMenus();
		episodeMenu = new PopupMenu(getActivity(), target, Gravity.LEFT);
		episodeMenu.inflate(menuId);
		
		final MenuItem playItem = episodeMenu.getMenu().findItem(2131821457);
		if (playItem != null)
		{
			playItem.setTitle(episode.getPlayState() == 2 ?
					2131296770 : 2131296769);
		}
		episodeMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(final MenuItem item)
			{
				if (item.getItemId() == 2131821457)
				{
					playFeed(episode.getFeedId(), index);
					return true;
				}
				return false;
			}
		});
		episodeMenu.show();
	}
	
	/**
	 * Handles the detail container (its id is the second case, the one used to find it in
	 * createDetailView) and the chapter arrows. In PLAYER mode the container does nothing.
	 * Otherwise, offline without a download opens the migration screen; with playRecoFeeds the
	 * loader fetches the parent feed with play-on-load set; else the station plays.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case 2131821386:
			case 2131821387:
				if (ShowInfoMode.PLAYER.equals(infoMode))
				{
					break;
				}
				
				if (subscriptionManager.isOffline() &&
					currentEpisode != null && !currentEpisode.isDownloaded())
				{
					BaseActivity.class.cast(hostActivity).showMigrationFragment();
					return; // ABORT!
				}
				
				if (playRecoFeeds && currentFeed != null)
				{
					hostActivity.setPlayOnLoad(true);
					LoaderServiceHelper.loadFeed(currentFeed.getParentId(), true, true);
				}
				else
				{
					playStation();
				}
				break;
				
			// The arrows move chapterIndex by one; updateChapterNav keeps them disabled at each
			// end.
			case 2131821397:
				refreshDetailView2(chapterIndex - 1);
				break;
				
			case 2131821399:
				refreshDetailView2(chapterIndex + 1);
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * Cancels a queued download, or queues one after first attaching currentFeed to an episode
	 * that has no feed.
	 */
	public void toggleChapterDownload()
	{
		if (currentEpisode == null)
		{
			return;
		}
		
		if (EpisodeActions.isDownloadQueued(currentEpisode))
		{
			EpisodeActions.cancelDownload(currentEpisode);
		}
		else
		{
			if (currentEpisode.getFeed() == null && currentFeed != null)
			{
				currentEpisode.setFeed(currentFeed);
			}
			EpisodeActions.queueDownload(currentEpisode);
		}
	}
	
	/**
	 * If this episode is already the playback service's current one, only a play/pause toggle is
	 * sent. Otherwise, offline without a download opens the migration screen. Playback then starts
	 * one of three ways: a recommendation feed plays the episode by id, a station id plays the
	 * station, and anything else asks the loader for the feed with play-on-load set.
	 */
	public void playOrPause()
	{
		if (currentEpisode == null)
		{
			return;
		}
		
		final Episode playingEpisode = PlaybackService.getCurrentEpisode();
		if (playingEpisode != null && PlaybackService.getCurrentEpisodeId() == currentEpisode.getId())
		{
			StitcherApp.sendLocalBroadcast(new Intent("PLAY_PAUSE_TOGGLE"));
			return; // ABORT!
		}
		
		if (subscriptionManager.isOffline() && !currentEpisode.isDownloaded())
		{
			BaseActivity.class.cast(hostActivity).showMigrationFragment();
			return; // ABORT!
		}
		
		if (isRecoFeed)
		{
			PlaybackControl.playEpisode(currentEpisode.getId());
		}
		else if (stationId != 0)
		{
			playStation();
		}
		else
		{
			hostActivity.setPlayOnLoad(true);
			LoaderServiceHelper.loadFeed(getFeedId(), true, true);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The helper gets this fragment and outState; restoreFields in onCreate reads them back
		// before the first refresh.
		SaveInstanceState.InstanceStateHelper.saveFields(ShowInfoFragment.class, this, outState);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Fields are restored before super.onCreate. The arguments are used only on a fresh start with
	 * no restored bundle, so a restored infoBundle takes precedence over them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (ApiConstants.debugLogging)
		{
			StitcherLogger.d(TAG, "onCreate( savedInstanceState = " + savedInstanceState + " )");
		}
		
		SaveInstanceState.InstanceStateHelper.restoreFields(ShowInfoFragment.class, this, savedInstanceState);
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState == null && infoBundle == null)
		{
			setInfoBundle(getArguments());
		}
	}
	
	/**
	 * Each resume re-renders from infoBundle. Because it is the same bundle, applyBundleState
	 * treats it as old content and keeps chapterIndex.
	 */
	@Override
	public void onResume()
	{
		if (ApiConstants.debugLogging)
		{
			StitcherLogger.d(TAG, "onResume()");
		}
		super.onResume();
		refreshInfoPage3(infoBundle);
	}
	
	/**
	 * The web view is destroyed here; the finally block clears the field and calls super even if
	 * destroy throws.
	 */
	@Override
	public void onDestroy()
	{
		if (ApiConstants.debugLogging)
		{
			StitcherLogger.d(TAG, "onDestroy()");
		}
		
		try
		{
			if (webView != null)
			{
				webView.destroy();
			}
		}
		catch (Exception ex)
		{
			StitcherLogger.e(TAG, ex);
		}
		finally
		{
			webView = null;
			super.onDestroy();
		}
	}

	@Override
	public void onStart()
	{
		if (ApiConstants.debugLogging)
		{
			StitcherLogger.d(TAG, "onStart()");
		}
		super.onStart();
		showInfoReceiver.registerLocalReceiver();
	}
	
	/**
	 * Besides unregistering the receiver, this aborts any pending delayed LOAD_RECO_LIST broadcast
	 * and closes open popups.
	 */
	@Override
	public void onStop()
	{
		if (ApiConstants.debugLogging)
		{
			StitcherLogger.d(TAG, "onStop()");
		}
		recoIntent = StitcherApp.abortBroadcast(recoIntent);
		showInfoReceiver.unregisterLocalReceiver();
		dismissMenus();
		super.onStop();
	}
	
	/**
	 * Selects the detail page; detailPageIndex is still -1 before setupPager has run.
	 */
	public void showCurrentPage()
	{
		if (viewPager != null)
		{
			viewPager.setCurrentItem(detailPageIndex);
		}
	}
	
	/**
	 * Dispatches by action. LOAD_RECO_LIST, and RECO_LIST_LOADED for the current feed, reread
	 * stored recommendations. Additional episodes for this feed rebuild the list, FEED_LOADED for
	 * this feed reruns the full refresh, and a NO_NETWORK error for episode loading stops the
	 * spinner. Every other action this receiver gets redraws the play and queue icons.
	 */
	private final StitcherBroadcastReceiver showInfoReceiver = new StitcherBroadcastReceiver("ShowInfoReceiver")
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ("LOAD_RECO_LIST".equals(intent.getAction()) ||
				("RECO_LIST_LOADED".equals(intent.getAction()) && recoLayout != null && intent.getLongExtra("feedId", 0L) == getFeedId()))
			{
				loadRecoList(getFeedId());
				setProgressVisible(true);
			}
			else if ("FEED_LOADED_ADDITIONAL_EPISODES".equals(intent.getAction()) && episodeListView != null &&
				intent.getLongExtra("feedId", 0L) == getFeedId())
			{
				onAdditionalEpisodesLoaded(intent.getIntExtra("episode_count", 0));
			}
			else if ("FEED_LOADED".equals(intent.getAction()) && intent.getLongExtra("feedId", 0L) == getFeedId())
			{
				// a page drawn before its show's load ended shows what that load stored
				refreshInfoPage3(infoBundle);
			}
			else if ("NO_NETWORK".equals(intent.getAction()) && LOAD_EPISODES.equals(intent.getStringExtra("com.pelvarel.app.extra.NETWORK_ERROR_INTENT")))
			{
				// "load more" found no connection: its spinner ends (the activity's NetworkErrorReceiver says why)
				setLoadMoreSpinner(false);
			}
			else
			{
				updatePlayIcon();
				updateQueueVisibility();
			}
		}
	};
	
	/**
	 * The thumbnail and the title both jump back to the detail page.
	 */
	private final View.OnClickListener infoClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			showCurrentPage();
		}
	};
	
	/**
	 * Acts only offline, by opening the migration screen; online a tap does nothing.
	 */
	private final View.OnClickListener ratingClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (subscriptionManager.isOffline())
			{
				hostActivity.showMigrationFragment();
			}
		}
	};
}
