/*
 * Shows the stations of one station group in a grid list and opens the chosen station through the
 * host activity. The group id and name come from the fragment arguments in onActivityCreated, and
 * reloadStations fills the station list from the local database. If that list is empty, a load of
 * station groups is requested. The receiver, registered only between onStart and onStop, then
 * calls reloadStations when its broadcast arrives. The first visible row is recorded in onPause,
 * saved and restored through the annotation helper, and reapplied shortly after onResume.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.DeviceStatusMonitor;
import android.support.v7.FeedListAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jess.ui.TwoWayGridView;
import com.pelvarel.api.classes.ContentItem;
import com.pelvarel.api.classes.Station;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderServiceHelper;
import com.pelvarel.utils.SaveInstanceState;
import com.pelvarel.utils.StitcherDatabase;

import java.util.ArrayList;
import java.util.List;

public class StationGroupFragment extends BaseContentFragment {
    private static final String TAG = StationGroupFragment.class.getSimpleName();

    private long stationGroupId;
    private String stationGroupName;

    /**
     * Copied to and from the state bundle by the annotation helper; 0 means the top row, which
     * onResume leaves alone.
     */
    @SaveInstanceState
    private int scrollPosition = 0;

    // Stuff that doesn't have to be restored
    private final List <Station> stations = new ArrayList<Station>();

    // The stations of a group come with the groups, so a group found empty waits for their load.
    private final StitcherBroadcastReceiver stationsLoadedReceiver = new StitcherBroadcastReceiver("StationGroupsLoadedReceiver") {
        @Override
        protected void onReceive(Intent intent) {
            // Each broadcast received while registered refills the list from the database and
            // refreshes the adapter.
            reloadStations();
        }
    };

    /**
     * The arguments are expected to carry "stationGroupId" and "stationGroupName", which
     * onActivityCreated reads.
     */
    public static StationGroupFragment newInstance(Bundle args) {
        StationGroupFragment fragment = new StationGroupFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_station_group, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments, the group id stays 0 and nothing is loaded.
        if (null != args) {
            stationGroupId = args.getLong("stationGroupId");
            stationGroupName = args.getString("stationGroupName");

            // The database is read first, and a group load is requested only when it holds no
            // stations for this group yet.
            reloadStations();
            if (stations.isEmpty()) {
                LoaderServiceHelper.loadStationGroups();
            }
        }
    }

    protected void setupView(View view) {

    }

	protected ContentItem getItem(int i) {
		return null;
	}

	protected List<ContentItem> getItems() {
		return null;
	}

    public void reloadStations() {
        // The list is refilled in place, and the adapter is created only on the first call; later
        // calls just notify it.
        stations.clear();
        stations.addAll(StitcherDatabase.getInstance().getStationsInGroup(stationGroupId));

        final FeedListAdapter listAdapter = FeedListAdapter.class.cast(getListAdapter());
        if (null == listAdapter) {
            setListAdapter(new FeedListAdapter(activity, stations));
        }
        else {
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(TwoWayGridView view, View v, int position, long id) {
        super.onItemClick(view, v, position, id);
        // When offline, a connection error is shown instead of opening the station.
        if (DeviceStatusMonitor.getInstance().isOffline()) {
            activity.showConnectionError();
        }
        else {
            // The station is looked up by the tapped position in a fresh query of the group, so
            // that query's order must match the order shown.
            Station station = StitcherDatabase.getInstance().getStationsInGroup(stationGroupId).get(position);
            activity.openStation(station, stationGroupName);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Annotated fields are restored from the saved bundle before the base class's onCreate
        // runs.
        SaveInstanceState.InstanceStateHelper.restoreFields(StationGroupFragment.class, this, savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // This registration pairs with the unregister in onStop.
        stationsLoadedReceiver.registerLocalReceiver();
    }

    @Override
    public void onStop() {
        stationsLoadedReceiver.unregisterLocalReceiver();
        super.onStop();
    }

    @Override
    public void onPause() {
        // Records the first visible row so onResume can scroll back to it.
        scrollPosition = getListView().getFirstVisiblePosition();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Asks any open drawer to close.
        StitcherApp.sendLocalBroadcast(new Intent("CLOSE_DRAWER_IF_OPEN"));

        activity.setTitle(stationGroupName);
        activity.refreshTitleAndIndicator();

        // After 123 ms, a saved position of 7 becomes setSelection(7), while 0 is skipped.
        StitcherApp.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Restore the scroll position saved in onPause
                if (scrollPosition > 0 && getListView() != null) {
                    getListView().setSelection(scrollPosition);
                }
            }
        }, 123);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the annotated fields, here scrollPosition, into the outgoing bundle.
        SaveInstanceState.InstanceStateHelper.saveFields(StationGroupFragment.class, this, outState);
        super.onSaveInstanceState(outState);
    }
}
