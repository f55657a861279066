/*
 * Lists the feeds that StitcherDatabase.getStationFeeds returns for the stationId and listId from
 * the fragment arguments, with a popup on each row that adds the feed to favourites or opens
 * ManageFavoritesActivity. onResume asks LoaderServiceHelper for a load while the list is empty
 * and otherwise redraws it, rereading the database only after the list editor was opened.
 * feedReceiver, registered from onStart to onStop, rereads the list on each broadcast it receives.
 * The first visible row is kept from onPause and with instance state, and updateList clamps it
 * back into range. onAttach requires a host that implements BackNavigationListener and arguments
 * carrying the ids and the name.
 */
package com.pelvarel.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.UserSessionPrefs;
import android.support.v7.StationFeedAdapter;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelvarel.api.classes.CheckableItem;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderServiceHelper;
import com.pelvarel.utils.BackNavigationListener;
import com.pelvarel.utils.SaveInstanceState.InstanceStateHelper;
import com.pelvarel.utils.SaveInstanceState;
import com.pelvarel.utils.StitcherDatabase;
import com.pelvarel.utils.TextFormatter;

import java.util.ArrayList;
import java.util.List;

public class StationFeedFragment
extends BaseContentFragment {
    private static final String TAG = StationFeedFragment.class.getSimpleName();
    /**
     * The same list object goes to StationFeedAdapter, so updateList refills it in place rather
     * than replacing it.
     */
    private final List<Feed> stations = new ArrayList<Feed>();
    /**
     * First visible row, taken in onPause, saved with instance state and clamped by updateList
     * before use.
     */
    @SaveInstanceState
    private int scrollPosition = 0;
    private PopupMenu menu = null;
    private StitcherDatabase libraryManager = null;
    /**
     * Rereads the database on each broadcast and redraws the list.
     */
    private final StitcherBroadcastReceiver feedReceiver = new StitcherBroadcastReceiver("StationFeedGridReceiver"){

        @Override
        protected void onStitcherReceive(Context context, Intent intent) {
            StationFeedFragment.this.updateList(true);
        }
    };
    private Feed selectedStation = null;
    private View contentView = null;
    private View loadingView = null;
    /** Set while the list's editor is open: the list is read again from the database on return. */
    private boolean editing = false;
    private final View.OnClickListener itemClickListener = new View.OnClickListener(){

        public void onClick(View view) {
            StationFeedFragment.this.showStationMenu(view);
        }
    };
    /**
     * Only records the tapped row's feed. Class.cast gives null for a missing tag and throws
     * ClassCastException if the tag is not a Feed.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener(){

        public void onClick(View view) {
            StationFeedFragment.this.selectedStation = Feed.class.cast(view.getTag());
        }
    };

    public static StationFeedFragment newInstance(Bundle bundle) {
        StationFeedFragment stationFeedFragment = new StationFeedFragment();
        stationFeedFragment.setArguments(bundle);
        return stationFeedFragment;
    }

    /**
     * Any index outside 0 to size-1 returns null instead of throwing: with 3 stations, n = 3 or n
     * = -1 gives null.
     */
    protected Feed getStationAt(int n) {
        try {
            Feed feed = this.stations.get(n);
            return feed;
        }
        catch (Exception exception) {
            return null;
        }
    }

    /**
     * The menu layout depends on whether the show is a favourite: its one item adds it to the
     * favourites or manages its lists (toggleFavorite), then the list is reloaded.
     */
    protected void showStationMenu(View view) {
        List<Feed> list = this.getStations();
        Object object = view.getTag();
        // A view whose tag matches no feed does nothing.
        int n = Feed.findIndex(object, list);
        if (n < 0) {
            return;
        }
        final Feed feed = list.get(n);
        // A feed already in at least one favourites list gets the other menu layout.
        int n2 = feed.getFavoriteCount() > 0 ? 2131886085 : 2131886086;
        this.dismissMenu();
        this.menu = new PopupMenu(this.getActivity(), view, 3);
        this.menu.inflate(n2);
        this.menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){

            public boolean onMenuItemClick(MenuItem menuItem) {
                // The popup is closed before acting, and the list reread afterwards shows the new
                // favourite state.
                StationFeedFragment.this.dismissMenu();
                StationFeedFragment.this.toggleFavorite(feed);
                StationFeedFragment.this.updateList(true);
                return true;
            }

        });
        this.menu.show();
    }

    /**
     * "Add to favorites" adds the show to the main (or live) list when that is the only list; else,
     * and for "Manage favorites", the show's lists are picked in ManageFavoritesActivity.
     */
    protected void toggleFavorite(Feed feed) {
        // A feed in no list is added directly under list 0 only if it is live or the user has a
        // single list. The toast text is chosen from isFavorite after the update. Example: count
        // 0, not live and several lists opens ManageFavoritesActivity instead.
        if (feed.getFavoriteCount() == 0 && (feed.isLive() || !UserSessionPrefs.getInstance().hasMultipleListens())) {
            this.libraryManager.updateFavoriteStation(feed, 0L);
            Toast.makeText(this.activity, feed.isFavorite() ? 2131296520 : 2131296911, Toast.LENGTH_LONG).show();
            return;
        }
        // The activity gets the feed's id, name and thumbnail URL as extras.
        this.startActivity(new Intent(this.activity, ManageFavoritesActivity.class).putExtra("feedId", feed.getId())
                .putExtra("feedName", feed.getName()).putExtra("thumbnailUrl", feed.getThumbnailUrl()));
    }

    public void updateList(boolean bl) {
        this.dismissMenu();
        List<Feed> list = this.getStations();
        // With false, only the list already held is redrawn.
        if (bl) {
            list.clear();
            list.addAll(StitcherDatabase.getInstance().getStationFeeds(this.stationId, this.listId, true));
        }
        if (this.getListAdapter() instanceof StationFeedAdapter) {
            StationFeedAdapter.class.cast(this.getListAdapter()).notifyDataSetChanged();
        } else {
            // The adapter is created once; later calls only notify it.
            this.setListAdapter(new StationFeedAdapter(this.activity, this.itemClickListener, this.menuClickListener, null, list));
        }
        this.showContent();
        // Clamps to the last row: 5 feeds and a saved position of 7 give 4, and an empty list
        // gives max(0, -1) = 0.
        this.scrollPosition = Math.max(0, Math.min(this.scrollPosition, -1 + list.size()));
        this.getListView().setSelection(this.scrollPosition);
    }

    protected List<Feed> getStations() {
        return this.stations;
    }

    public void loadStation(Bundle bundle) {
        long l;
        long l2;
        // A null bundle loads with 0 for both ids.
        if (bundle != null) {
            this.setStationName(this.stationName);
            l2 = bundle.getLong("stationId", 0L);
            l = bundle.getLong("listId", 0L);
        } else {
            l2 = 0;
            l = 0;
        }
        LoaderServiceHelper.loadStation(l2, l, 0L, false, null, true, false, true);
    }

    public void showContent() {
        if (this.loadingView != null) {
            this.loadingView.setVisibility(8);
        }
        // contentView is set in onViewCreated; calling this before then throws
        // NullPointerException.
        this.contentView.setVisibility(0);
    }

    protected void dismissMenu() {
        if (this.menu != null) {
            this.menu.dismiss();
            this.menu = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        this.libraryManager = StitcherDatabase.getInstance();
        // A host without BackNavigationListener throws a RuntimeException before super.onAttach
        // runs.
        if (!(this.getActivity() instanceof BackNavigationListener)) {
            throw new RuntimeException(this.getActivity().getClass().getName() + " must implememt " + BackNavigationListener.class.getName());
        }
        super.onAttach(context);
        // getArguments must be non-null here, which newInstance ensures when it is given a bundle.
        this.stationId = this.getArguments().getLong("stationId");
        this.listId = this.getArguments().getLong("listId");
        this.stationName = this.getArguments().getString("stationName");
    }

    @Override
    public void onCreate(Bundle bundle) {
        InstanceStateHelper.restoreFields(StationFeedFragment.class, this, bundle);
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(2130903137, viewGroup, false);
        this.loadingView = view.findViewById(2131820974);
        return view;
    }

    @Override
    public void onPause() {
        this.scrollPosition = this.getListView().getFirstVisiblePosition();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        StitcherApp.sendLocalBroadcast(new Intent("CLOSE_DRAWER_IF_OPEN"));
        this.activity.setTitle(TextFormatter.format(this.stationName));
        this.activity.setBackHomeIndicator();
        // An empty list asks the loader, and feedReceiver fills the list when a broadcast arrives.
        if (this.getStations().isEmpty()) {
            this.loadStation(this.getArguments());
            return;
        }
        // Returning from the editor clears the flag and rereads the database; otherwise only the
        // list already held is redrawn.
        if (this.editing) {
            this.editing = false;
            this.updateList(true);
            return;
        }
        this.updateList(false);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        InstanceStateHelper.saveFields(StationFeedFragment.class, this, bundle);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.feedReceiver.registerLocalReceiver();
    }

    @Override
    public void onStop() {
        this.feedReceiver.unregisterLocalReceiver();
        this.dismissMenu();
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The list view does not save its own state; scrollPosition restores the row instead.
        this.getListView().setSaveEnabled(false);
        this.contentView = view.findViewById(2131820975);
        // A favourites list that the user can edit opens its editor.
        CheckableItem list = this.libraryManager.getFavoriteStation(this.stationId, this.listId);
        // Shown only for a favourites entry that the database marks editable.
        View edit = view.findViewById(R.id.station_feed_edit);
        edit.setVisibility(list != null && list.isEditable() ? View.VISIBLE : View.GONE);
        edit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StationFeedFragment.this.editing = true;
                StationFeedFragment.this.startActivity(new Intent(StationFeedFragment.this.activity, StationPlaylistEditingActivity.class)
                        .putExtra("stationId", StationFeedFragment.this.stationId).putExtra("listId", StationFeedFragment.this.listId)
                        .putExtra("stationName", StationFeedFragment.this.stationName));
            }
        });
    }

}
