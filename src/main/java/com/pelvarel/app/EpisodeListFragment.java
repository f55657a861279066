/*
 * Shows an episode list read from StitcherDatabase, lets the user keep it available offline and
 * reports download progress in a list header. onResume reads the showCompleted setting and calls
 * refreshList, which refills the episodes list in place; it then either requests a load through
 * LoaderServiceHelper or only stamps the refresh time. Three local broadcast receivers, registered
 * from onStart to onStop, drive later updates: a finished load refills the list and may chain
 * refreshIfNeeded, while download and now-playing broadcasts redraw rows. Each updateAdapter call
 * runs updateProgress, which runs calculateProgress and then updateStatus. The saved state is
 * written only by startLoading and stopSaving, which are reached from the offline switch, the
 * header play button and the dialogs.
 */
package com.pelvarel.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.AvailableOfflineDialog;
import android.support.v7.LoadErrorDialog;
import android.support.v7.StopSavingDialog;
import android.support.v7.DeviceStatusMonitor;
import android.support.v7.UserSessionPrefs;
import android.support.v7.EpisodeAdapter;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.helpshift.R;
import com.pelvarel.api.classes.ApiConstants;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.DownloadService;
import com.pelvarel.services.LoaderService;
import com.pelvarel.services.LoaderServiceHelper;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.services.PlaybackControl;
import com.pelvarel.utils.AnalyticsLogger;
import com.pelvarel.utils.SaveInstanceState.InstanceStateHelper;
import com.pelvarel.utils.SaveInstanceState;
import com.pelvarel.utils.StitcherDatabase;
import com.pelvarel.utils.StitcherLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class EpisodeListFragment
extends ListFragment {
    private static final String TAG = EpisodeListFragment.class.getSimpleName();
    /**
     * Runs after each load broadcast. refreshList comes first, so even a failed load shows what
     * the database holds. On an "isError" extra it stops the spinner, clears refreshPending and
     * shows the error dialog. It then returns before the listen-later play and before
     * refreshIfNeeded, so a failed load never chains another load from here.
     */
    private final StitcherBroadcastReceiver episodesLoadedReceiver = new StitcherBroadcastReceiver("EpisodesLoadedReceiver"){

        @Override
        protected void onStitcherReceive(Context context, Intent intent) {
            if (ApiConstants.debugLogging) {
                StitcherLogger.d(TAG, "onStitcherReceive()");
            }
            EpisodeListFragment.this.refreshList();
            // A null intent counts as a successful load.
            if (intent != null && intent.getBooleanExtra("isError", false)) {
                EpisodeListFragment.this.updateProgress();
                EpisodeListFragment.this.resetRefresh();
                EpisodeListFragment.this.showErrorDialog();
                return;
            }
            // The listenlater link asks for the list to play once it is loaded.
            if (EpisodeListFragment.this.shareHelper.shouldPlayListenLater() && !EpisodeListFragment.this.episodes.isEmpty()) {
                // The flag is cleared before playing, so a later load broadcast does not start the
                // first episode again. An empty list leaves the flag set until a load returns
                // episodes.
                EpisodeListFragment.this.shareHelper.setShouldPlayListenLater(false);
                EpisodeListFragment.this.playById(EpisodeListFragment.this.episodes.get(0).getId());
            }
            // Each successful load ends here, and refreshIfNeeded's own checks decide whether
            // another load follows.
            EpisodeListFragment.this.refreshIfNeeded();
        }
    };
    /**
     * Rereads the database so that changed download states reach the rows and the progress header.
     */
    private final StitcherBroadcastReceiver downloadReceiver = new StitcherBroadcastReceiver("DownloadReceiver"){

        @Override
        protected void onStitcherReceive(Context context, Intent intent) {
            if (ApiConstants.debugLogging) {
                StitcherLogger.d(TAG, "onStitcherReceive(): updating episode(s)...");
            }
            EpisodeListFragment.this.refreshList();
            EpisodeListFragment.this.setBusy(false);
        }
    };
    /**
     * Only redraws from the episodes already held; nothing is reread from the database.
     */
    private final StitcherBroadcastReceiver nowPlayingReceiver = new StitcherBroadcastReceiver("NowPlayingReceiver"){

        @Override
        protected void onStitcherReceive(Context context, Intent intent) {
            EpisodeListFragment.this.updateAdapter();
        }
    };
    /**
     * Scroll state of the list view. It is written in onSaveInstanceState and restored in
     * onViewCreated, and setListAdapter also overwrites it with the current scroll state each time
     * an adapter is set.
     */
    @SaveInstanceState
    private Parcelable listState = null;
    protected RelativeLayout rootLayout;
    protected LaunchContainer activity;
    protected SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private ViewGroup headerLayout = null;
    /**
     * True from the moment refreshIfNeeded starts a load until resetRefresh runs. While true it
     * blocks a second automatic load, and requestLoad passes it as the auto-refresh argument.
     */
    private boolean refreshPending = false;
    /**
     * Read from isOfflineArchive in onResume. While false, episodes with play state 2 are left out
     * of both the progress totals and the status check.
     */
    private boolean showCompleted = false;
    private UserSessionPrefs shareHelper;
    private DeviceStatusMonitor session;
    private StitcherDatabase libraryManager;
    private View progressPanel;
    private View progressContainer;
    private TextView progressText;
    private ProgressBar progressBar;
    private TextView statusText;
    /**
     * Written only by calculateProgress, which zeroes both first; updateProgress copies them to
     * the bar and the text.
     */
    private int progressMax;
    private int progressValue;
    /**
     * dismissMenus closes and clears each of these popups.
     */
    private PopupMenu dropdownMenu = null;
    private PopupMenu contextMenu = null;
    private PopupMenu optionsMenu = null;
    private Switch toggleSwitch;
    private ImageButton headerButton;
    /**
     * The same list object is handed to EpisodeAdapter, so it is refilled in place with clear and
     * addAll and never replaced.
     */
    private final ArrayList<Episode> episodes = new ArrayList<Episode>();
    private View emptyView;
    private ImageButton playButton;
    /**
     * Handed to EpisodeAdapter; showEpisodeMenu uses the clicked view's tag to pick the episode.
     */
    public View.OnClickListener adapterClickListener = new View.OnClickListener(){

        public void onClick(View view) {
            EpisodeListFragment.this.showEpisodeMenu(view);
        }
    };
    /**
     * The switch is redrawn in its new position at once. Turning it on when the database does not
     * hold the list as saved starts saving straight away for an empty list, and otherwise asks
     * first through the confirm dialog. Turning it off when the list is saved asks through the
     * choice dialog. When the database already agrees with the new position nothing else happens:
     * switching on an already saved list only redraws the switch.
     */
    private CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener(){

        public void onCheckedChanged(CompoundButton compoundButton, boolean bl) {
            EpisodeListFragment.this.updateSwitch(bl);
            long l = 13;
            long l2 = 0;
            if (bl) {
                if (!EpisodeListFragment.this.libraryManager.isStationOffline(l, l2)) {
                    if (EpisodeListFragment.this.episodes.isEmpty()) {
                        EpisodeListFragment.this.startLoading();
                        return;
                    }
                    EpisodeListFragment.this.showConfirmDialog();
                    return;
                }
            } else if (EpisodeListFragment.this.libraryManager.isStationOffline(l, l2)) {
                EpisodeListFragment.this.showChoiceDialog();
                return;
            }
        }
    };
    /**
     * Whichever dialog button calls this, the button index is ignored and saving starts.
     */
    private DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener(){

        public void onClick(DialogInterface dialogInterface, int n) {
            EpisodeListFragment.this.startLoading();
        }
    };
    /**
     * Set on the header play button. A saved list offers the choice dialog, while an unsaved list
     * starts saving with no confirm step.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener(){

        public void onClick(View view) {
            if (EpisodeListFragment.this.isListSaved()) {
                EpisodeListFragment.this.showChoiceDialog();
                return;
            }
            EpisodeListFragment.this.startLoading();
        }

    };
    /**
     * Rereads the list and clears both the spinner and refreshPending, so a later refreshIfNeeded
     * may start a new load.
     */
    private DialogInterface.OnClickListener errorDialogListener = new DialogInterface.OnClickListener(){

        public void onClick(DialogInterface dialogInterface, int n) {
            EpisodeListFragment.this.refreshList();
            EpisodeListFragment.this.setBusy(false);
            EpisodeListFragment.this.resetRefresh();
        }
    };

    public EpisodeListFragment() {
    }

    public static EpisodeListFragment newInstance(Bundle bundle) {
        EpisodeListFragment episodeListFragment = new EpisodeListFragment();
        episodeListFragment.setArguments(bundle);
        return episodeListFragment;
    }

    /**
     * If this episode is already the current one in PlaybackService, only the player screen opens.
     * Otherwise the activity opens the episode through openFeedEpisode, with the same 13, 0 pair
     * used across this class and the list's title string.
     */
    private void playEpisode(Episode episode) {
        if (PlaybackService.getCurrentEpisode() != null && PlaybackService.getCurrentEpisodeId() == episode.getId()) {
            PlayerActivity.Launcher.launch(this.activity);
            return;
        }
        this.activity.openFeedEpisode(13, 0, episode.getFeedId(), episode.getId(), this.activity.getString(2131296739));
    }

    /**
     * Calls setRefreshState only when the wanted state differs from what the SwipeRefreshLayout
     * shows. With the spinner already visible, setBusy(true) changes nothing and the offset and
     * colours are not set again.
     */
    private void setBusy(boolean bl) {
        boolean spinnerShown = this.swipeRefreshLayout.isRefreshing();
        if (ApiConstants.debugLogging) {
            StitcherLogger.d(TAG, "setBusySpinner(): isVisible = " + bl);
        }
        if (spinnerShown != bl) {
            this.setRefreshState(bl);
        }
    }

    /**
     * Returns early when the switch is not inflated yet, the fragment is detached, or the activity
     * is missing or finishing. Any exception from the restyling is logged and not rethrown.
     */
    private void updateSwitch(boolean bl) {
        if (this.toggleSwitch == null) {
            return;
        }
        if (this.isDetached()) {
            return;
        }
        if (this.activity == null) {
            return;
        }
        if (this.activity.isFinishingOrDestroyed()) {
            return;
        }
        try {
            // The listener is taken off around setChecked so this programmatic change does not
            // call switchListener. That listener would call updateSwitch again and could open
            // dialogs or start saving.
            this.toggleSwitch.setOnCheckedChangeListener(null);
            this.toggleSwitch.setChecked(bl);
            this.toggleSwitch.setOnCheckedChangeListener(this.switchListener);
            // Context.getColorStateList(int) exists only from API 23; older versions tint the
            // thumb and track drawables with colour filters instead.
            if (Build.VERSION.SDK_INT >= 23) {
                this.toggleSwitch.setThumbTintList(this.toggleSwitch.getContext().getColorStateList(bl ? 2131689744 : R.color.switch_thumb_material_light));
                this.toggleSwitch.setThumbTintMode(PorterDuff.Mode.SRC_IN);
                Switch switch_ = this.toggleSwitch;
                Context context = this.toggleSwitch.getContext();
                int n = bl ? 2131689745 : R.color.switch_thumb_normal_material_dark;
                switch_.setTrackTintList(context.getColorStateList(n));
                this.toggleSwitch.setTrackTintMode(PorterDuff.Mode.SRC_OVER);
                return;
            }
            Drawable drawable2 = this.toggleSwitch.getThumbDrawable();
            Resources resources = this.activity.getResources();
            int n = bl ? 2131689744 : 2131689598;
            drawable2.setColorFilter(resources.getColor(n), PorterDuff.Mode.SRC_ATOP);
            Drawable drawable3 = this.toggleSwitch.getTrackDrawable();
            Resources resources2 = this.activity.getResources();
            int n2 = bl ? 2131689744 : R.color.switch_thumb_normal_material_dark;
            drawable3.setColorFilter(resources2.getColor(n2), PorterDuff.Mode.SRC_ATOP);
            return;
        }
        catch (Exception exception) {
            StitcherLogger.e(TAG, exception);
            return;
        }
    }

    /**
     * The spinner's colour pair follows the saved state. When hidden, its start offset is -62.5 dp
     * so it sits above the list; when shown it starts at 0. Example at density 2.0: hiding gives a
     * start of -125 px and an end of 12 px, because the int cast truncates 12.5.
     */
    private void setRefreshState(boolean bl) {
        float f = this.activity.getResources().getDisplayMetrics().density;
        this.swipeRefreshLayout.setSize(0);
        if (this.isListSaved()) {
            this.swipeRefreshLayout.setColorSchemeResources(2131689745, 2131689744);
        } else {
            this.swipeRefreshLayout.setColorSchemeResources(2131689763, 2131689764);
        }
        this.swipeRefreshLayout.setProgressBackgroundColorSchemeResource(2131689802);
        int n = bl ? 0 : ((int)(f * -62.5f));
        this.swipeRefreshLayout.setProgressViewOffset(false, n, (int)(f * 6.25f));
        this.swipeRefreshLayout.setRefreshing(bl);
    }

    /**
     * Refreshes when the list is empty, or when auto refresh is on and the refresh time has
     * passed ApiConstants.reportIntervalMs. Either way the loader must be idle. && binds tighter
     * than ||, so an empty list alone is enough.
     */
    private boolean shouldRefresh3() {
        boolean bl = LoaderService.isIdle();
        boolean refreshDue = this.episodes.isEmpty() || this.shareHelper.isAutoRefreshEnabled() && this.libraryManager.isStationRefreshExpired(13, 0, ApiConstants.reportIntervalMs);
        // Example: a list of 5 episodes with auto refresh off gives refreshDue false, so nothing
        // loads whatever the loader state. An empty list with a busy loader also gives false.
        boolean refreshNow = refreshDue & bl;
        if (ApiConstants.debugLogging) {
            StitcherLogger.d(TAG, "shouldRefresh(13.0): " + refreshNow);
        }
        return refreshNow;
    }

    /**
     * Only records the refresh time and requests no load. This restarts the expiry clock that
     * shouldRefresh3 and refreshIfNeeded test against ApiConstants.reportIntervalMs.
     */
    private void loadEpisodes() {
        this.libraryManager.updateStationRefreshTimestamp(13, 0);
    }

    /**
     * Any dialog already registered under StopSavingDialog's class name is dismissed before a new
     * one is shown.
     */
    private void showChoiceDialog() {
        DialogFragment fragment = DialogFragment.class.cast(this.activity.getSupportFragmentManager().findFragmentByTag(StopSavingDialog.class.getName()));
        if (fragment != null) {
            fragment.dismiss();
        }
        StopSavingDialog choiceDialog = new StopSavingDialog();
        // The negative button, or a dismiss, turns saving off.
        choiceDialog.b = new DialogInterface.OnClickListener(){

            public void onClick(DialogInterface dialogInterface, int n) {
                EpisodeListFragment.this.stopSaving();
            }
        };
        // Draws the switch on again, undoing the off position that switchListener draws before
        // opening this dialog. The analytics event is sent only when the database does not hold
        // the list as saved.
        choiceDialog.a = new DialogInterface.OnClickListener(){

            public void onClick(DialogInterface dialogInterface, int n) {
                EpisodeListFragment.this.updateSwitch(true);
                if (!EpisodeListFragment.this.libraryManager.isStationOffline(13, 0)) {
                    AnalyticsLogger.trackOfflineDownload(13, 0, true, true);
                }
            }
        };
        this.activity.getLifecycleDelegate().showFragment(choiceDialog);
    }

    /**
     * The dialog reaches startLoading through confirmListener.
     */
    private void showConfirmDialog() {
        AvailableOfflineDialog confirmDialog = new AvailableOfflineDialog();
        confirmDialog.a = this.confirmListener;
        this.activity.getLifecycleDelegate().showFragment(confirmDialog);
    }

    /**
     * The switch is set on before the session checks, so it reads "on" even when no download
     * starts. Downloads start only when the device is connected and may download. Otherwise either an
     * analytics event is logged or "UNAVAILABLE_STORAGE" is broadcast.
     */
    private void startLoading() {
        this.updateSwitch(true);
        AnalyticsLogger.trackOfflineToggle(13, 0, true);
        // The saved state is written before the connection checks, so isListSaved is true from
        // here on even when no download starts now.
        this.libraryManager.updateOfflineStationIds(13, 0, true);
        if (this.session.isConnected()) {
            if (!this.session.canDownload()) {
                if (this.session.canWriteStorage()) {
                    AnalyticsLogger.trackOfflineDownload(13, 0, true, false);
                    return;
                }
                StitcherApp.sendLocalBroadcast(new Intent("UNAVAILABLE_STORAGE"));
                return;
            }
            LoaderServiceHelper.startDownloads(false);
        }
    }

    /**
     * Turning off: the list is no longer kept offline and its running download stops.
     */
    private void stopSaving() {
        this.updateSwitch(false);
        AnalyticsLogger.trackOfflineToggle(13, 0, false);
        this.libraryManager.updateOfflineStationIds(13, 0, false);
        // Cancels any running download through DownloadService.
        StitcherApp.startServiceSafely(new Intent(this.activity, DownloadService.class).setAction("CANCEL_DOWNLOAD"));
        // The database no longer holds the list as saved, so calculateProgress yields 0 of 0 and
        // the progress bar is hidden. The status line then shows only during a sync.
        this.updateProgress();
    }

    /**
     * Returns true while saved episodes are still outstanding. It also copies each matching
     * download status onto the local episodes. Example: 10 episodes, 2 with play state 2 hidden
     * because showCompleted is off, so n = 8. If 6 match entries in the download list and 4 of those are
     * downloaded, n2 = 2, progressMax = 8 and progressValue = 6. Both stay 0 unless the list is
     * saved and there is offline content.
     */
    private boolean calculateProgress() {
        this.progressMax = 0;
        this.progressValue = 0;
        if (this.episodes != null && this.isListSaved() && this.session.hasOfflineContent()) {
            CopyOnWriteArrayList<Episode> copyOnWriteArrayList = this.session.getListenLaterEpisodes();
            if (ApiConstants.debugLogging) {
                StitcherLogger.d(TAG, "calculateProgress(): listen later episode count = " + copyOnWriteArrayList.size());
            }
            for (Episode episode : this.episodes) {
                long l = episode.getId();
                long l2 = 0;
                // Episodes with id 0 are never matched, so they never add to the matched counts.
                if (l == l2) continue;
                for (Episode episode2 : copyOnWriteArrayList) {
                    // Matching is by id and stops at the first hit, so each local episode counts
                    // at most once even if the download list repeats its id.
                    if (episode.getId() != episode2.getId()) continue;
                    episode.setDownloadStatus(episode2.getDownloadStatus());
                    this.progressMax = 1 + this.progressMax;
                    if (episode2.isDownloaded()) {
                        this.progressValue = 1 + this.progressValue;
                    }
                    break;
                }
            }
            // n counts the visible episodes, id 0 ones included, and drops those with play state 2
            // while showCompleted is false.
            int n = this.episodes.size();
            if (!this.showCompleted) {
                Iterator iterator = this.episodes.iterator();
                do {
                    if (!iterator.hasNext()) break;
                    Episode episode = (Episode)iterator.next();
                    if (episode.getPlayState() != 2) continue;
                    n = -1 + n;
                } while (true);
            }
            // n2 adds the visible episodes that have no download entry to both totals, so they
            // count as done. n2 is negative when matched episodes are among the hidden ones: 10
            // episodes, all matched, with 2 hidden gives n = 8, n2 = -2 and a final progressMax of
            // 8.
            int n2 = n - this.progressMax;
            this.progressMax = n2 + this.progressMax;
            this.progressValue = n2 + this.progressValue;
        }
        if (ApiConstants.debugLogging) {
            StitcherLogger.d(TAG, "calculateProgress(): " + this.progressValue + " of " + this.progressMax);
        }
        // A finished or empty count, where progressValue equals progressMax (0 of 0 included),
        // returns false.
        if (this.progressMax > this.progressValue) {
            return true;
        }
        return false;
    }

    private void showErrorDialog() {
        LoadErrorDialog errorDialog = new LoadErrorDialog();
        errorDialog.a = this.errorDialogListener;
        this.activity.getLifecycleDelegate().showFragment(errorDialog);
    }

    /**
     * The third argument, the auto-refresh flag, is true only for the refresh that refreshIfNeeded
     * starts (it sets refreshPending just before calling this method); a user's pull is not one.
     */
    public void requestLoad() {
        // The spinner is shown before the request is sent.
        this.setBusy(true);
        boolean bl = this.isListSaved();
        boolean autoRefresh = this.refreshPending;
        LoaderServiceHelper.loadListenLater(true, bl, autoRefresh);
    }

    protected void playById(long l) {
        // The player view is hidden before playback of the given id starts.
        this.activity.setPlayerVisible(false);
        PlaybackControl.playEpisode(l);
    }

    protected void shareEpisode(long l, String string2) {
        // The share intent is built by UserSessionPrefs and wrapped in a system chooser with its
        // own title string.
        Intent intent = this.shareHelper.createEpisodeShareIntent(l, string2);
        this.startActivity(Intent.createChooser(intent, this.activity.getString(2131296928)));
    }

    /**
     * Rows are found by view tag, and an unknown tag does nothing. When the device is offline, only
     * downloaded episodes get a menu. Open menus are closed first so only one popup is ever
     * showing.
     */
    protected void showEpisodeMenu(View view) {
        Object object = view.getTag();
        int n = Episode.findIndex(object, this.episodes);
        if (n < 0) {
            return;
        }
        final Episode episode = this.episodes.get(n);
        boolean bl = this.session.isOffline();
        if (bl && !episode.isDownloaded()) {
            return;
        }
        // Offline and online use different menu layouts.
        int n2 = bl ? 2131886095 : 2131886094;
        this.dismissMenus();
        this.optionsMenu = new PopupMenu(this.getActivity(), view, 3);
        this.optionsMenu.inflate(n2);
        // The item may be absent from the chosen layout, so its title is set only when it is
        // found; play state 2 picks the other title.
        MenuItem menuItem = this.optionsMenu.getMenu().findItem(2131821457);
        if (menuItem != null) {
            int n3 = episode.getPlayState() == 2 ? 2131296770 : 2131296769;
            menuItem.setTitle(n3);
        }
        this.optionsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){

            public boolean onMenuItemClick(MenuItem menuItem) {
                // Only the play and share items are handled; any other id returns false, so the
                // click is not consumed here.
                switch (menuItem.getItemId()) {
                    case 2131821456: {
                        EpisodeListFragment.this.playById(episode.getId());
                        return true;
                    }
                    case 2131821459: {
                        EpisodeListFragment.this.shareOrWarn(episode);
                        return true;
                    }
                    default: {
                        return false;
                    }
                }
            }
        });
        this.optionsMenu.show();
    }

    protected void shareOrWarn(Episode episode) {
        // A blocked episode shows a long toast instead of the chooser.
        if (episode.isShareBlocked()) {
            Toast.makeText(this.activity, 2131296811, 1).show();
            return;
        }
        this.shareEpisode(episode.getId(), episode.getTitle());
    }

    /**
     * The progress bar shows only when asked for and the device is connected. The status line shows on a
     * sync in progress, or when a saved, visible episode is not downloaded yet. Its text picks
     * the warning first, then the e() state.
     */
    public void updateStatus(boolean bl) {
        // Both header views come from onCreateView; before that, the method does nothing.
        if (this.progressContainer == null) {
            return;
        }
        if (this.statusText == null) {
            return;
        }
        boolean sessionConnected = this.session.isConnected();
        boolean showProgress = bl & sessionConnected;
        this.progressContainer.setVisibility(showProgress ? 0 : 8);
        // The sync warning shows only when the progress bar does not.
        boolean warning = !showProgress && this.session.isSyncInProgress();
        boolean showStatus = warning;
        if (!warning && !showProgress && this.isListSaved()) {
            // show the status when any saved episode still has to be downloaded
            for (Episode episode : this.episodes) {
                // Id 0 entries, completed episodes hidden by showCompleted, and downloaded ones
                // are skipped. Example: connected, no sync and bl false, with a saved list holding
                // one visible undownloaded episode, shows the status line with the connected text.
                if (episode.getId() == 0L || !this.showCompleted && episode.getPlayState() == 2 || episode.isDownloaded()) continue;
                showStatus = true;
                break;
            }
        }
        TextView textView = this.statusText;
        // The text is set even when the line is hidden, so it is current the next time it shows.
        int n2 = warning ? 2131296629 : (sessionConnected ? 2131296628 : 2131296627);
        textView.setText(this.activity.getString(n2));
        TextView textView2 = this.statusText;
        int n3 = showStatus ? 0 : 8;
        textView2.setVisibility(n3);
    }

    public EpisodeAdapter getEpisodeAdapter() {
        // Class.cast returns null when no adapter is set and throws ClassCastException for any
        // adapter that is not an EpisodeAdapter.
        return EpisodeAdapter.class.cast(super.getListAdapter());
    }

    protected void dismissMenus() {
        if (this.optionsMenu != null) {
            this.optionsMenu.dismiss();
            this.optionsMenu = null;
        }
        if (this.dropdownMenu != null) {
            this.dropdownMenu.dismiss();
            this.dropdownMenu = null;
        }
        if (this.contextMenu != null) {
            this.contextMenu.dismiss();
            this.contextMenu = null;
        }
    }

    public void refreshList() {
        // Menus are closed first because the rows they are anchored to are rebuilt.
        this.dismissMenus();
        this.updateSwitch(this.isListSaved());
        this.episodes.clear();
        this.episodes.addAll(this.libraryManager.getListenLaterEpisodes2(true));
        // The adapter is created only once; later calls refill episodes in place and notify it.
        if (!(this.getListAdapter() instanceof EpisodeAdapter)) {
            this.setListAdapter(new EpisodeAdapter(this.activity, this.adapterClickListener, this.episodes));
        }
        this.setBusy(false);
        this.updateAdapter();
        this.resetRefresh();
        View view = this.emptyView;
        // The empty view shows only for an empty list (0 is View.VISIBLE, 8 is View.GONE).
        int n = this.episodes.isEmpty() ? 0 : 8;
        view.setVisibility(n);
    }

    public boolean isListSaved() {
        return StitcherDatabase.getInstance().isStationOffline(13, 0);
    }

    public void updateAdapter() {
        // Progress is recomputed first, so the download states that calculateProgress copies onto
        // the episodes are in place before the rows redraw.
        this.updateProgress();
        if (this.getListAdapter() instanceof EpisodeAdapter) {
            this.getEpisodeAdapter().notifyDataSetChanged();
        }
    }

    public void updateProgress() {
        if (this.calculateProgress()) {
            if (this.progressBar != null) {
                this.progressBar.setMax(this.progressMax);
                this.progressBar.setProgress(this.progressValue);
            }
            if (this.progressText != null) {
                // Integer addition runs before string concatenation, and the shown count is one
                // higher than progressValue: 6 done of 8 reads "7 of 8".
                this.progressText.setText(1 + this.progressValue + " of " + this.progressMax);
            }
            this.updateStatus(true);
            return;
        }
        this.updateStatus(false);
    }

    @Override
    public ListAdapter getListAdapter() {
        // Going through getEpisodeAdapter means the instanceof checks in refreshList and
        // updateAdapter see null before the first adapter is set. Any other adapter type throws
        // here instead of failing the check.
        return this.getEpisodeAdapter();
    }

    /**
     * refreshPending is set before requestLoad so a second broadcast cannot queue a second load.
     * The load is skipped when a sync is in progress, the device is not connected or the list was
     * refreshed within the report interval (a load that just ended would otherwise start the next).
     */
    void refreshIfNeeded() {
        // Runs on every call, whether or not a load starts.
        this.session.scheduleNetworkUpdate();
        if (!this.refreshPending && !this.session.isSyncInProgress() && this.session.isConnected() && this.libraryManager.isStationRefreshExpired(13, 0, ApiConstants.reportIntervalMs)) {
            this.refreshPending = true;
            this.requestLoad();
            return;
        }
        // When no load starts, the flag is cleared and the spinner hidden.
        this.resetRefresh();
    }

    void resetRefresh() {
        this.refreshPending = false;
        // Calls setRefreshState directly, so the hidden offset and colours are applied again even
        // when the spinner is already hidden.
        this.setRefreshState(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must be a LaunchContainer, or the cast throws ClassCastException.
        this.activity = LaunchContainer.class.cast(this.getActivity());
        this.shareHelper = UserSessionPrefs.getInstance();
        this.session = DeviceStatusMonitor.getInstance();
        this.libraryManager = StitcherDatabase.getInstance();
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Fields are restored before super.onCreate, so listState is ready when onViewCreated
        // restores the scroll position.
        InstanceStateHelper.restoreFields(EpisodeListFragment.class, this, bundle);
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.rootLayout = RelativeLayout.class.cast(layoutInflater.inflate(2130903142, viewGroup, false));
        this.swipeRefreshLayout = SwipeRefreshLayout.class.cast(this.rootLayout.findViewById(2131820984));
        this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){

            public void onRefresh() {
                EpisodeListFragment.this.requestLoad();
            }
        });
        // The spinner starts hidden above the list.
        this.setRefreshState(false);
        this.listView = ListView.class.cast(this.rootLayout.findViewById(16908298));
        this.headerLayout = ViewGroup.class.cast(layoutInflater.inflate(2130903307, this.listView, false));
        this.headerLayout.setTag(this.headerLayout);
        this.listView.addHeaderView(this.headerLayout);
        this.headerButton = ImageButton.class.cast(this.headerLayout.findViewById(2131821359));
        this.headerButton.setVisibility(0);
        this.headerButton.setOnClickListener(new View.OnClickListener(){

            public void onClick(View view) {
                EpisodeListFragment.this.startActivity(new Intent(EpisodeListFragment.this.activity, ListenLaterPlaylistEditingActivity.class));
            }
        });
        this.playButton = ImageButton.class.cast(this.headerLayout.findViewById(2131821413));
        this.playButton.setOnClickListener(this.actionClickListener);
        this.progressPanel = this.headerLayout.findViewById(2131821414);
        this.statusText = TextView.class.cast(this.progressPanel.findViewById(2131821420));
        this.progressContainer = this.progressPanel.findViewById(2131821415);
        this.progressText = TextView.class.cast(this.progressPanel.findViewById(2131821417));
        this.progressBar = ProgressBar.class.cast(this.progressPanel.findViewById(2131821418));
        this.progressBar.setIndeterminate(false);
        Drawable drawable2 = this.progressBar.getProgressDrawable();
        if (drawable2 != null) {
            drawable2.setColorFilter(this.activity.getResources().getColor(2131689738), PorterDuff.Mode.SRC_ATOP);
        }
        ImageButton imageButton = ImageButton.class.cast(this.progressPanel.findViewById(2131821419));
        // This panel button offers the choice dialog, from which saving can be stopped.
        imageButton.setColorFilter(this.activity.getResources().getColor(2131689735), PorterDuff.Mode.SRC_ATOP);
        imageButton.setOnClickListener(new View.OnClickListener(){

            public void onClick(View view) {
                EpisodeListFragment.this.showChoiceDialog();
            }
        });
        return this.rootLayout;
    }

    @Override
    public void onPause() {
        // Pull to refresh is off while paused and is turned on again in onResume.
        this.swipeRefreshLayout.setEnabled(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        StitcherApp.sendLocalBroadcast(new Intent("CLOSE_DRAWER_IF_OPEN"));
        // showCompleted is read before refreshList, so the progress totals use the current
        // setting.
        this.showCompleted = this.libraryManager.isOfflineArchive();
        this.swipeRefreshLayout.setEnabled(true);
        this.refreshList();
        // After the refresh, either a load is requested or only the refresh time is stamped.
        if (this.shouldRefresh3()) {
            this.requestLoad();
            return;
        }
        this.loadEpisodes();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // listView is null when no view was created. The scroll state is copied into the annotated
        // field just before saveFields writes it.
        Parcelable parcelable = this.listView == null ? null : this.listView.onSaveInstanceState();
        this.listState = parcelable;
        InstanceStateHelper.saveFields(EpisodeListFragment.class, this, bundle);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Receivers are active only between onStart and onStop. Broadcasts sent while stopped are
        // missed, and onResume's refreshList rereads the database instead.
        this.episodesLoadedReceiver.registerLocalReceiver();
        this.downloadReceiver.registerLocalReceiver();
        this.nowPlayingReceiver.registerLocalReceiver();
        this.activity.setTitle(this.activity.getString(2131296739));
        this.activity.setSelectedSection(3);
    }

    @Override
    public void onStop() {
        this.nowPlayingReceiver.unregisterLocalReceiver();
        this.downloadReceiver.unregisterLocalReceiver();
        this.episodesLoadedReceiver.unregisterLocalReceiver();
        this.dismissMenus();
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        if (this.listState != null) {
            this.listView.onRestoreInstanceState(this.listState);
        }
        this.emptyView = view.findViewById(2131820989);
        this.toggleSwitch = Switch.class.cast(view.findViewById(2131821412));
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            public void onItemClick(AdapterView<?> adapterView, View view, int n, long l) {
                // Header rows come first in the positions: with one header, position 1 is episode
                // 0, and a tap on the header at position 0 gives -1 and is ignored.
                int index = n - EpisodeListFragment.this.listView.getHeaderViewsCount();
                if (index < 0 || index >= EpisodeListFragment.this.episodes.size()) {
                    return;
                }
                EpisodeListFragment.this.playEpisode(EpisodeListFragment.this.episodes.get(index));
            }
        });
        // With no adapter set yet, only the progress header is updated.
        this.updateAdapter();
    }

    @Override
    public void setListAdapter(ListAdapter listAdapter) {
        // The scroll state is captured before super.setListAdapter replaces the adapter, then put
        // back, so swapping adapters keeps the position. listView must already exist from
        // onCreateView.
        this.listState = this.listView.onSaveInstanceState();
        super.setListAdapter(listAdapter);
        if (this.listState != null) {
            this.listView.onRestoreInstanceState(this.listState);
        }
    }

}
