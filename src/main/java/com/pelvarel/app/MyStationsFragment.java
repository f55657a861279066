/*
 * Fills the grid from the database on every resume and again whenever the lists receiver fires.
 * onResume also starts LoaderService with LOAD_FAVORITE_STATIONS and loadLive set. The receiver is
 * active only between onStart and onStop. onCreateView must run first, because every other method
 * uses the activity and grid it stores.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.UserSessionPrefs;
import android.support.v7.StationGridAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.pelvarel.api.classes.CheckableItem;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderService;
import com.pelvarel.utils.StitcherDatabase;

/**
 * My Stations (drawer section 2): the user's favorites lists as a grid of cells (StationGridAdapter); a cell opens the
 * list's shows as a station page does. The lists are loaded when due (LOAD_FAVORITE_STATIONS) and shown
 * from the database; the first visit shows the My Stations tip (MyStationsOverlayActivity).
 */
public class MyStationsFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * The hosting activity, cast to LaunchContainer; any other host fails the cast in
     * onCreateView.
     */
    private LaunchContainer activity;
    private GridView gridView;

    /**
     * Any broadcast it receives rebuilds the grid from the database.
     */
    private final StitcherBroadcastReceiver listsReceiver = new StitcherBroadcastReceiver("ManageFavoritesReceiver") {
        @Override
        protected void onReceive(Intent intent) {
            refreshLists();
        }
    };

    private void refreshLists() {
        // A new adapter is set each time instead of refreshing the old one, so the grid always
        // shows the rows as they are stored now.
        this.gridView.setAdapter(new StationGridAdapter(this.activity, StitcherDatabase.getInstance().getVisibleStations()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.activity = (LaunchContainer) getActivity();
        View view = inflater.inflate(R.layout.fragment_my_stations, container, false);
        this.gridView = (GridView) view.findViewById(R.id.my_stations_grid);
        this.gridView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each grid item must be a CheckableItem; the station page opens for that list.
        CheckableItem list = (CheckableItem) parent.getItemAtPosition(position);
        this.activity.openStation(list, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so updates sent while the fragment is
        // stopped are missed; the refresh in onResume covers that gap.
        this.listsReceiver.registerLocalReceiver();
        this.activity.setTitle(R.string.section_my_stations);
        this.activity.setSelectedSection(2);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshLists();
        StitcherApp.startServiceSafely(new Intent(this.activity, LoaderService.class).setAction("LOAD_FAVORITE_STATIONS").putExtra("loadLive", true));
        // Checked on every resume, so the tip is offered each time until the key reads as seen.
        if (!UserSessionPrefs.getInstance().hasSeenOverlay("SEEN_OVERLAY_MY_STATIONS")) {
            this.activity.showMyStationsOverlay();
        }
    }

    @Override
    public void onStop() {
        this.listsReceiver.unregisterLocalReceiver();
        super.onStop();
    }
}
