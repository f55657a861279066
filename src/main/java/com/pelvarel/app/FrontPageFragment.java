/*
 * Shows the front page as a pull-to-refresh episode list with a two-tab header, and the selected
 * tab is stored as the news-only setting. Loads go out through LoaderServiceHelper, and their
 * results come back as local broadcasts to the receiver, which fills the shared episodes list from
 * StitcherDatabase and refreshes the adapter. A background check sets pendingLoad so that freshly
 * loaded data is held back and a sliding New Episodes button is offered instead; tapping the
 * button swaps the new data in. The receiver is only registered between onStart and onStop, and
 * every method that touches views needs onCreateView to have run first.
 */
package com.pelvarel.app;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.DeviceStatusMonitor;
import android.support.v7.UserSessionPrefs;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pelvarel.api.classes.ApiConstants;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderService;
import com.pelvarel.services.LoaderServiceHelper;
import com.pelvarel.services.PlaybackControl;
import com.pelvarel.utils.Fonts;
import com.pelvarel.utils.SaveInstanceState;
import com.pelvarel.utils.StitcherDatabase;
import com.pelvarel.utils.StitcherLogger;

import java.util.ArrayList;
import java.util.List;

public class FrontPageFragment extends Fragment implements GestureDetector.OnGestureListener {
    /**
     * Dispatches each local broadcast by its action string. Several branches read
     * newEpisodesButton, listView and settings, so they rely on the view having been created; the
     * registration window from onStart to onStop ensures this.
     */
    private final StitcherBroadcastReceiver frontPageReceiver = new StitcherBroadcastReceiver("FrontPageListReceiver") {
        @Override
        protected void onReceiveAction(String action, Bundle extras) {
            if ("FRONT_PAGE_LOADED".equals(action)) {
                // A finished load always clears the busy state and the spinner first, even when
                // the branch below then holds the data back.
                FrontPageFragment.this.loadInProgress = false;
                FrontPageFragment.this.setBusySpinner2(false);
                FrontPageFragment.this.dataReady = true;
                // While a refresh is pending or the new-episodes button is up, the loaded data is not
                // shown. The button slides in only when the load brought episodes that the list does
                // not show, and the list keeps its old rows until the button is tapped.
                if ((FrontPageFragment.this.pendingLoad || FrontPageFragment.this.newEpisodesButton.getVisibility() == View.VISIBLE) && !FrontPageFragment.this.episodes.isEmpty()) {
                    FrontPageFragment.this.pendingLoad = false;
                    if (extras.getBoolean("ufpNewItemsWereLoaded") && FrontPageFragment.this.hasEpisodesNotShown()) {
                        FrontPageFragment.this.slideNewEpisodesButton(true);
                    }
                    return;
                }
                // This point is reached only when the data is to be shown: nothing was pending, or
                // the list was still empty, so there is no old content to keep in its place.
                FrontPageFragment.this.player.scheduleNetworkUpdate();
                FrontPageFragment.this.refreshList(true);
                // Visible rows are refreshed in place only near the top; positions 0 and 1 are the
                // tab header and the first episode.
                if (!FrontPageFragment.this.episodes.isEmpty() && FrontPageFragment.this.listView.getFirstVisiblePosition() < 2) {
                    FrontPageFragment.this.updateVisibleItems();
                }
                // The frontpage link asks for the front page to play once it is loaded.
                if (FrontPageFragment.this.settings.shouldPlayGettingStarted() && !FrontPageFragment.this.episodes.isEmpty()) {
                    FrontPageFragment.this.settings.setShouldPlayGettingStarted(false);
                    FrontPageFragment.this.playFromPosition(0);
                }
            } else if ("NO_NETWORK".equals(action) && "LOAD_FRONT_PAGE".equals(extras.getString("com.pelvarel.app.extra.NETWORK_ERROR_INTENT"))) {
                // A front page load that found no connection ends its spinner and says why.
                FrontPageFragment.this.resetLoading();
                FrontPageFragment.this.activity.showConnectionError();
            } else if ("FrontPageListReceiver.INDEX_UPDATED".equals(action)) {
                FrontPageFragment.this.refreshList(true);
            } else if ("USER_DATA_LOADED".equals(action)) {
                // The setting is read before the tabs are touched, because selectLeftTab and
                // selectRightTab write it again.
                boolean rightTabSelected = FrontPageFragment.this.settings.isUfpNewsItemsOnly();
                // Tab clicks are switched off while the stored tab is applied again with a forced
                // restyle and reload, then switched back on. Each updateTabListeners call also
                // redraws the list without reloading it.
                FrontPageFragment.this.updateTabListeners(true);
                if (rightTabSelected) {
                    FrontPageFragment.this.selectRightTab(false, true);
                } else {
                    FrontPageFragment.this.selectLeftTab(false, true);
                }
                FrontPageFragment.this.updateTabListeners(false);
                FrontPageFragment.this.checkForNewEpisodes();
            } else if ("GLOBAL_ACTION_APP_IN_BACKGROUND".equals(action)) {
                if (FrontPageFragment.this.activity != null) {
                    FrontPageFragment.this.checkForNewEpisodes();
                }
                // Clearing slideDone lets the list slide in again the next time a view is created
                // and first drawn.
                FrontPageFragment.this.slideDone = false;
            } else if ("GLOBAL_ACTION_APP_RESUMED".equals(action)) {
                if (FrontPageFragment.this.isResumed()) {
                    FrontPageFragment.this.updateVisibleItems();
                }
            } else if ("FrontPageListReceiver.FEED_DELETED".equals(action)) {
                FrontPageFragment.this.refreshList(true);
            }
        }
    };
    public static final String TAG = FrontPageFragment.class.getSimpleName();
    /**
     * Vertical offset, in pixels, from which the new-episodes button slides in and to which it
     * slides out; it is used together with animationDuration (1000 ms).
     */
    private static int hiddenOffset = -150;
    private static int animationDuration = 1000;
    private Button leftTab;
    private UserSessionPrefs settings;
    private Button rightTab;
    boolean flingHandled = false;
    /**
     * The same list instance is handed to EpisodeListAdapter and is only ever cleared and
     * refilled, never replaced, so notifyDataSetChanged is enough for the adapter to see new rows.
     */
    private final List<Episode> episodes = new ArrayList();
    private boolean needsInitialLoad = false;
    /**
     * True while a background load is outstanding whose result should wait behind the New Episodes
     * button rather than replace the list.
     */
    private boolean pendingLoad = false;
    /**
     * Tracks the button's shown state apart from its visibility. Touches, scrolls and the button
     * tap clear it, and checkForNewEpisodes skips its check while it is set.
     */
    private boolean newEpisodesVisible = false;
    private int lastPosition = -1;
    private DeviceStatusMonitor player;
    private StitcherDatabase repository;
    private SwipeRefreshLayout swipeRefresh;
    private Button newEpisodesButton;
    /**
     * Restored by SaveInstanceState.InstanceStateHelper in onCreate and applied to the list in
     * onCreateView.
     */
    @SaveInstanceState
    private Parcelable listState = null;
    private ListView listView = null;
    private boolean dataReady = false;
    private LaunchContainer activity;
    /**
     * False while tab click listeners are removed; the click handlers pass the negation of this as
     * onlyIfChanged.
     */
    private boolean listenersActive = true;
    private LinearLayout tabHeader = null;
    private boolean loadInProgress = false;

    private boolean slideDone = false;
    private ObjectAnimator slideAnimator = null;
    private GestureDetector gestureDetector;

    public static FrontPageFragment newInstance(Bundle bundle) {
        FrontPageFragment newInstance = new FrontPageFragment();
        newInstance.setArguments(bundle);
        return newInstance;
    }

    /**
     * Handles a manual pull. It asks the loader for as many episodes as the repository currently
     * stores on the front page, with the second argument set to true.
     */
    private void refreshEpisodes() {
        setBusySpinner2(true);
        // A pull shows what it loads, so no new-episodes button stays up.
        this.newEpisodesVisible = false;
        this.newEpisodesButton.setVisibility(View.GONE);
        LoaderServiceHelper.loadEpisodes((int) this.repository.getFrontPageEpisodeCount(), true);
    }

    /** Whether the stored front page holds episodes that the list does not show. */
    private boolean hasEpisodesNotShown() {
        // Collects the ids of the displayed rows; each stored episode is then checked against them
        // by a linear scan. An empty repository gives false.
        List<Long> shown = new ArrayList<Long>();
        for (Episode episode : this.episodes) {
            shown.add(episode.getId());
        }
        for (Episode episode : this.repository.getAllEpisodes()) {
            if (!shown.contains(episode.getId())) {
                return true;
            }
        }
        return false;
    }

    private void refreshList(boolean reloadData) {
        refreshListView2(reloadData, -1);
    }

    /**
     * Refills the list and keeps the adapter in step, and when position names an existing row, it
     * may also restore the selection. refreshList passes -1, so it never moves the selection.
     */
    private void refreshListView2(boolean reloadData, int position) {
        // The episode is captured before any reload, so that it can afterwards be looked for in
        // the refreshed data.
        Episode episode = (position < 0 || position >= this.episodes.size()) ? null : this.episodes.get(position);
        if (ApiConstants.debugLogging) {
            String str = TAG;
            StringBuilder builder = new StringBuilder().append("refreshListView(): position = ").append(position).append(" : id = ");
            String description;
            if (episode == null) {
                description = "null";
            } else {
                description = episode.getId() + "." + episode.getSecondaryId() + " : name = " + episode.getName();
            }
            StitcherLogger.e(str, builder.append(description).toString());
        }
        // The list is refilled when it is empty or a reload is asked for; otherwise only the
        // adapter is notified.
        if (this.episodes.isEmpty() | reloadData) {
            this.episodes.clear();
            this.episodes.addAll(this.repository.getAllEpisodes());
        }
        // addHeaderView wraps the adapter in a HeaderViewListAdapter, so the EpisodeListAdapter is
        // found by unwrapping it.
        if ((this.listView.getAdapter() instanceof HeaderViewListAdapter) && (((HeaderViewListAdapter) this.listView.getAdapter()).getWrappedAdapter() instanceof EpisodeListAdapter)) {
            EpisodeListAdapter episodeListAdapter = (EpisodeListAdapter) ((HeaderViewListAdapter) this.listView.getAdapter()).getWrappedAdapter();
            episodeListAdapter.notifyDataSetChanged();
        } else {
            // Before the first adapter is set, the scroll state is saved and then restored, so
            // that setting the adapter does not jump the list back to the top.
            this.listState = this.listView.onSaveInstanceState();
            this.listView.setAdapter(new EpisodeListAdapter(this.activity, this, this.episodes));
            if (this.listState != null) {
                this.listView.onRestoreInstanceState(this.listState);
            }
        }
        if (episode != null) {
            // If the remembered episode (same id and secondary id) is gone after the reload, the
            // method returns here and leaves the selection untouched.
            int index = 0;
            while (true) {
                if (index >= this.episodes.size()) {
                    return;
                }
                Episode candidate = this.episodes.get(index);
                if (candidate.getId() == episode.getId() && candidate.getSecondaryId() == episode.getSecondaryId()) {
                    break;
                }
                index++;
            }
            if (ApiConstants.debugLogging) {
                StitcherLogger.e(TAG, "refreshListView(): setting new position = " + position);
            }
            this.listView.setSelection(position);
        }
    }

    /**
     * Styles the left tab as selected and clears the news-only setting. With onlyIfChanged true,
     * it does nothing when the left tab is already selected.
     */
    private void selectLeftTab(boolean onlyIfChanged, boolean reload) {
        if (this.settings.isUfpNewsItemsOnly() || !onlyIfChanged) {
            this.settings.setUfpNewsItemsOnly(false);
            this.leftTab.setBackgroundResource(R.drawable.btn_tab_selected);
            this.rightTab.setBackgroundResource(R.drawable.btn_tab_normal);
            this.leftTab.setTypeface(Fonts.getTypeface(R.string.comfortaa_bold));
            this.rightTab.setTypeface(Fonts.getTypeface(R.string.comfortaa_regular));
            if (reload) {
                // onlyIfChanged is passed on as the force flag, and the load always shows the
                // spinner and resets the position.
                requestLoad(onlyIfChanged, false, true, true);
            }
        }
    }

    /**
     * Starts a front page load. The pendingLoad parameter shadows the field and can only raise it
     * from false to true; this method never clears it.
     */
    private void requestLoad(boolean force, boolean pendingLoad, boolean showSpinner, boolean resetPosition) {
        if (showSpinner) {
            setBusySpinner2(true);
        }
        if (!this.pendingLoad) {
            this.pendingLoad = pendingLoad;
        }
        if (resetPosition) {
            this.lastPosition = -1;
        }
        // A load that is not a pending refresh shows its rows, so no new-episodes button stays up.
        if (!pendingLoad) {
            this.newEpisodesVisible = false;
            this.newEpisodesButton.setVisibility(View.GONE);
        }
        LoaderServiceHelper.loadFrontPage(force, resetPosition);
    }

    /**
     * Changes the spinner only when its refreshing state differs, and always uses the end offset
     * meant for the tab header.
     */
    private void setBusySpinner2(boolean refreshing) {
        if (ApiConstants.debugLogging) {
            StitcherLogger.d(TAG, "setBusySpinner(): isVisible = " + refreshing);
        }
        if (this.swipeRefresh.isRefreshing() != refreshing) {
            setRefreshState(refreshing, true);
        }
    }

    /**
     * Mirror of selectLeftTab: it sets news-only to true and does nothing when the tab is already
     * selected and onlyIfChanged is true.
     */
    private void selectRightTab(boolean onlyIfChanged, boolean reload) {
        if (!this.settings.isUfpNewsItemsOnly() || !onlyIfChanged) {
            this.settings.setUfpNewsItemsOnly(true);
            this.leftTab.setBackgroundResource(R.drawable.btn_tab_normal);
            this.rightTab.setBackgroundResource(R.drawable.btn_tab_selected);
            this.leftTab.setTypeface(Fonts.getTypeface(R.string.comfortaa_regular));
            this.rightTab.setTypeface(Fonts.getTypeface(R.string.comfortaa_bold));
            if (reload) {
                requestLoad(onlyIfChanged, false, true, true);
            }
        }
    }

    private boolean shouldRefresh() {
        boolean shouldReloadFrontPage2 = LoaderService.shouldReloadFrontPage2();
        if (ApiConstants.debugLogging) {
            StitcherLogger.d(TAG, "shouldRefresh(9.0): " + shouldReloadFrontPage2);
        }
        return shouldReloadFrontPage2;
    }

    private void clearTabListeners() {
        this.leftTab.setOnClickListener(null);
        this.rightTab.setOnClickListener(null);
    }

    /**
     * Slides the button in or out. Showing does nothing if the button is already visible, and
     * hiding does nothing unless it is visible.
     */
    private void slideNewEpisodesButton(boolean visible) {
        if (visible) {
            if (this.newEpisodesButton != null && this.newEpisodesButton.getVisibility() != View.VISIBLE) {
                TranslateAnimation showAnimation = new TranslateAnimation(0.0F, 0.0F, hiddenOffset, 0.0F);
                showAnimation.setDuration(animationDuration);
                showAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        FrontPageFragment.this.newEpisodesVisible = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                this.newEpisodesButton.setVisibility(View.VISIBLE);
                this.newEpisodesButton.startAnimation(showAnimation);
                // The flag is set at the start of the slide and again when it ends, so checks made
                // during the 1000 ms animation already see the button as up.
                this.newEpisodesVisible = true;
            }
        } else if (this.newEpisodesButton.getVisibility() == View.VISIBLE) {
            TranslateAnimation hideAnimation = new TranslateAnimation(0.0F, 0.0F, 0.0F, hiddenOffset);
            hideAnimation.setDuration(animationDuration);
            hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // The button is hidden only when the slide-out ends, so it stays visible and
                    // clickable until the animation finishes.
                    FrontPageFragment.this.newEpisodesButton.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationStart(Animation animation) {}
            });
            this.newEpisodesButton.startAnimation(hideAnimation);
        }
    }


    /**
     * Applies the spinner's size and colours and then sets its vertical offsets in dp scaled by
     * density. For example, at density 2.0 a hidden spinner starts at -62.5 × 2 = -125 px, and the
     * end offset is 100 × 2 = 200 px with tabs or 12 × 2 = 24 px without.
     */
    private void setRefreshState(boolean refreshing, boolean hasTabs) {
        float density = activity.getResources().getDisplayMetrics().density;
        this.swipeRefresh.setSize(SwipeRefreshLayout.LARGE);
        this.swipeRefresh.setColorSchemeResources(
                R.color.refresh_progress_guideColorAccent1,
                R.color.refresh_progress_guideColorAccent2,
                R.color.refresh_progress_guideColorPrimary1,
                R.color.refresh_progress_guideColorPrimary2
        );
        this.swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.swipeRefresh_backgroundColor);

        // Hidden spinners are pushed above the top edge
        int i = (int) ((refreshing ? 0.0f : -62.5f) * density);
        float f = hasTabs ? 100.0f : 12.0f;
        this.swipeRefresh.setProgressViewOffset(false, i, (int) (density * f));
        this.swipeRefresh.setRefreshing(refreshing);
    }

    /**
     * Attaches the same click handlers that onCreateView sets up, so tabs that had their listeners
     * cleared respond again.
     */
    private void setTabListeners() {
        if (this.leftTab != null) {
            this.leftTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A click on the tab that is already selected is ignored.
                    if (!FrontPageFragment.this.settings.isUfpNewsItemsOnly()) {
                        return;
                    }
                    FrontPageFragment.this.selectLeftTab(!FrontPageFragment.this.listenersActive, true);
                }
            });
        }
        if (this.rightTab != null) {
            this.rightTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (FrontPageFragment.this.settings.isUfpNewsItemsOnly()) {
                        return;
                    }
                    FrontPageFragment.this.selectRightTab(!FrontPageFragment.this.listenersActive, true);
                }
            });
        }
    }

    /**
     * Enables or disables tab clicks and records the state. It always redraws the list from the
     * existing data, without reloading it.
     */
    private void updateTabListeners(boolean disable) {
        if (disable) {
            clearTabListeners();
        } else {
            setTabListeners();
        }
        this.listenersActive = (!disable);
        refreshList(false);
    }

    private void updateVisibleItems() {
        // Rebinds the visible rows only while the fragment is attached and the activity is present
        // and not paused. Children whose tag is not a ViewHolder are skipped.
        if (!isDetached() && this.activity != null && !this.activity.isPaused()) {
            for (int i = 0; i < this.listView.getChildCount(); i++) {
                View childAt = this.listView.getChildAt(i);
                if (childAt != null && childAt.getTag() instanceof EpisodeListAdapter.ViewHolder) {
                    ((EpisodeListAdapter.ViewHolder) childAt.getTag()).updateView(childAt, this.activity, false);
                }
            }
        }
    }

    private void startSlideAnimation() {
        // Runs once the list has a measured size, and only if it has not already slid for this
        // view. It moves the list down from one full parent height above its place to rest.
        if (this.listView.getWidth() > 0 && this.listView.getHeight() > 0 && !this.slideDone) {
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setInterpolator(new LinearInterpolator());
            animatorSet.play(ObjectAnimator.ofFloat(this.listView, "translationY", new float[] {((float) ((View) this.listView.getParent()).getHeight() * -1.0F), 0.0F}));
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // Every listener callback marks the slide as done, so a later pre-draw or
                    // touch will not start it again.
                    FrontPageFragment.this.slideDone = (true);
                    FrontPageFragment.this.slideAnimator = null;
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    FrontPageFragment.this.slideDone = (true);
                    FrontPageFragment.this.slideAnimator = null;
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    FrontPageFragment.this.slideDone = (true);
                    FrontPageFragment.this.slideAnimator = null;
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                    FrontPageFragment.this.slideDone = (true);
                    FrontPageFragment.this.slideAnimator = null;
                }
            });
            animatorSet.start();
        }
    }


    /**
     * Checks for new episodes in the background. It does nothing but clear the pending state and
     * the spinner when a check is already pending, the button is up, a sync is running or there is
     * no connection.
     */
    private void checkForNewEpisodes() {
        this.player.scheduleNetworkUpdate();
        if (this.pendingLoad || this.newEpisodesVisible || this.player.isSyncInProgress() || !this.player.isConnected()) {
            resetLoading();
        } else {
            // Otherwise it starts a forced load with no spinner that is marked pending, so that
            // FRONT_PAGE_LOADED takes the held-back branch.
            this.pendingLoad = true;
            requestLoad(true, true, false, true);
        }
    }

    /**
     * Resets the spinner with the no-tabs end offset, unlike setBusySpinner2.
     */
    private void resetLoading() {
        this.pendingLoad = false;
        setRefreshState(false, false);
    }


    /**
     * Collapses the player view before starting playback at the given index in the list.
     */
    protected void playFromPosition(int episodePosition) {
        this.activity.setPlayerExpanded(false);
        PlaybackControl.play(episodePosition);
    }

    /**
     * Opens episode details for a front page row, passing the feed, the episode and the row
     * position. It is started for a result with request code 5.
     */
    protected void openEpisodeInfo(long episodeId, int position) {
        Episode episode = this.repository.findEpisode(episodeId);
        Feed feed = this.repository.getFeed(episode.getFeedId());
        Intent intent = new Intent(getActivity(), EpisodeInfoActivity.class);
        intent.putExtra("stationId", 0L);
        intent.putExtra("listId", 0L);
        intent.putExtra("feedId", feed.getId());
        intent.putExtra("episodeId", episode.getId());
        intent.putExtra("position", position);
        intent.putExtra("frontPagePos", position);
        intent.putExtra("fromPlayer", false);
        intent.putExtra("KEY_FROM_FRONT_PAGE", true);
        intent.putExtra("feedTitle", feed.getTitle());
        this.activity.startActivityForResult(intent, 5);
    }

    protected void shareEpisode(long episodeId, String text) {
        startActivity(Intent.createChooser(this.settings.createEpisodeShareIntent(episodeId, text), this.activity.getString(R.string.share_content_description)));
    }

    @Override
    public void onAttach(Context attachedContext) {
        super.onAttach(attachedContext);
        this.activity = (LaunchContainer) getActivity();
        this.player = DeviceStatusMonitor.getInstance();
        this.repository = StitcherDatabase.getInstance();
        this.settings = UserSessionPrefs.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved fields such as listState are restored before super.onCreate, and before the view
        // that reads them is created.
        SaveInstanceState.InstanceStateHelper.restoreFields(FrontPageFragment.class, this, savedInstanceState);
        super.onCreate(savedInstanceState);
        this.gestureDetector = new GestureDetector(this.activity, this);
        long countEpisodes = this.repository.getFrontPageEpisodeCount();
        // An initial load is needed unless the repository holds 2 to 200 front page episodes and
        // the historical initial request flag is off. For example, 50 stored episodes with the
        // flag off need no load, while 1 or 250 do.
        this.needsInitialLoad = !(countEpisodes >= 2 && countEpisodes <= 200 && !this.settings.isUfpHistoricalInitialRequest());
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.fragment_front_page, viewGroup, false);
        this.swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull made while a load is already in progress is ignored.
                if (!FrontPageFragment.this.loadInProgress) {
                    FrontPageFragment.this.refreshEpisodes();
                }
            }
        });
        setRefreshState(false, false);
        this.newEpisodesButton = (Button) view.findViewById(R.id.vwNewEpisodes);
        this.newEpisodesButton.setText("\u2191  New Episodes");
        this.newEpisodesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping swaps in the data held back in the repository, scrolls to the top and
                // slides the button away. It is also hidden at once so that it cannot be tapped
                // twice.
                if (!FrontPageFragment.this.loadInProgress) {
                    FrontPageFragment.this.newEpisodesVisible = false;
                    FrontPageFragment.this.refreshList(true);
                    FrontPageFragment.this.listView.smoothScrollToPosition(0);
                    FrontPageFragment.this.slideNewEpisodesButton(false);
                    FrontPageFragment.this.newEpisodesButton.setVisibility(View.GONE);
                }
            }
        });
        this.listView = (ListView) view.findViewById(R.id.vwEpisodes);
        if (this.listState != null) {
            this.listView.onRestoreInstanceState(this.listState);
        }
        // The listener removes itself on the first pre-draw, when the list has been measured, and
        // then starts the slide-in.
        this.listView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                FrontPageFragment.this.listView.getViewTreeObserver().removeOnPreDrawListener(this);
                FrontPageFragment.this.startSlideAnimation();

                return true;
            }
        });
        this.listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Every event goes to the gesture detector first, so onFling can run. Detected
                // gestures, lifts and cancels end the button state, stop any slide and reset
                // flingHandled.
                if (FrontPageFragment.this.gestureDetector.onTouchEvent(motionEvent) || motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    FrontPageFragment.this.newEpisodesVisible = false;
                    if (FrontPageFragment.this.slideAnimator != null) {
                        FrontPageFragment.this.slideAnimator.cancel();
                        FrontPageFragment.this.slideDone = true;
                    }
                    FrontPageFragment.this.flingHandled = false;
                    // The three returns that follow together consume only ACTION_CANCEL events;
                    // everything else still reaches the ListView.
                    if (FrontPageFragment.this.loadInProgress) {
                        return motionEvent.getAction() == MotionEvent.ACTION_CANCEL;
                    }
                    if (FrontPageFragment.this.episodes.isEmpty()) {
                        return motionEvent.getAction() == MotionEvent.ACTION_CANCEL;
                    }
                    if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                        return true;
                    }
                }
                return false;
            }
        });
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (scrollState == SCROLL_STATE_FLING || scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    FrontPageFragment.this.newEpisodesVisible = false;
                    // flingHandled becomes true only for a fling, and onFling then leaves the
                    // button alone.
                    FrontPageFragment.this.flingHandled = (scrollState == SCROLL_STATE_FLING);
                    FrontPageFragment.this.updateVisibleItems();
                }
            }
        });
        // The tab header is inflated without a parent and added as the list's first row, which is
        // why row index 0 is the header.
        this.tabHeader = (LinearLayout) layoutInflater.inflate(R.layout.layout_front_page_tab_header, null);
        this.listView.addHeaderView(this.tabHeader);
        this.leftTab = (Button) this.tabHeader.findViewById(R.id.left_tab);
        if (this.leftTab != null) {
            this.leftTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!FrontPageFragment.this.settings.isUfpNewsItemsOnly()) {
                        return;
                    }
                    FrontPageFragment.this.selectLeftTab(!FrontPageFragment.this.listenersActive, true);
                }
            });
        }
        this.rightTab = (Button) this.tabHeader.findViewById(R.id.right_tab);
        if (this.rightTab != null) {
            this.rightTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (FrontPageFragment.this.settings.isUfpNewsItemsOnly()) {
                        return;
                    }
                    FrontPageFragment.this.selectRightTab(!FrontPageFragment.this.listenersActive, true);
                }
            });
        }
        // The stored tab is applied without a reload, because onResume decides whether anything
        // needs loading.
        if (this.settings.isUfpNewsItemsOnly()) {
            selectRightTab(false,false);
        } else {
            selectLeftTab(false,false);
        }
        this.dataReady = false;
        return view;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float velocityX, float velocityY) {
        // A value of 0 is View.VISIBLE. The button is hidden once per gesture, on a fast fling or
        // when the list is near the top; for example, a velocityY of -1200 hides it, while 300 at
        // first position 5 does not.
        if (this.newEpisodesButton.getVisibility() == 0 && !this.flingHandled) {
            if (Math.abs(velocityY) > 1000.0f || (this.listView != null && this.listView.getFirstVisiblePosition() <= 2)) {
                this.flingHandled = true;
                slideNewEpisodesButton(false);
            }
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
    }

    @Override
    public void onPause() {
        // The scroll state is saved before pausing, and pull-to-refresh is disabled until
        // onResume.
        this.listState = this.listView.onSaveInstanceState();
        super.onPause();
        this.swipeRefresh.setEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        StitcherApp.sendLocalBroadcast(new Intent("CLOSE_DRAWER_IF_OPEN"));
        this.swipeRefresh.setEnabled(true);
        // Loads when an initial load is pending or the loader asks for a reload; the position is
        // reset only on the initial load. Otherwise the list is redrawn from stored data.
        if (this.needsInitialLoad || shouldRefresh()) {
            requestLoad(false, false, true, this.needsInitialLoad);
            this.needsInitialLoad = false;
            return;
        }
        refreshList(true);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // listState is captured before saveFields, so the bundle holds the current scroll
        // position.
        this.listState = this.listView == null ? null : this.listView.onSaveInstanceState();
        SaveInstanceState.InstanceStateHelper.saveFields(FrontPageFragment.class, this, bundle);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Broadcasts are received only while the fragment is started, which matches the receiver's
        // use of views.
        this.frontPageReceiver.registerLocalReceiver();
        this.activity.setCurrentPage(0);
    }

    @Override
    public void onStop() {
        super.onStop();
        this.frontPageReceiver.unregisterLocalReceiver();
        // On stop, the button slides out so that it is not left up when the page is shown again.
        slideNewEpisodesButton(false);
    }
}
