/*
 * Shows station groups as a grid of square cells and opens the tapped group through the host
 * activity. On resume it either asks LoaderServiceHelper to load the groups, if none are held yet,
 * or redraws the list it already has. A local broadcast receiver, registered from onStart to
 * onStop, then reloads the list from StitcherDatabase. A layout listener, attached from onResume
 * to onPause, recomputes the cell size and reloads whenever the grid width changes it. The scroll
 * position is captured in onPause and reapplied after each refresh.
 */
package com.pelvarel.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.DeviceStatusMonitor;
import android.support.v7.StationGroupGridAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import com.pelvarel.api.classes.StationGroup;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderServiceHelper;
import com.pelvarel.utils.SaveInstanceState;
import com.pelvarel.utils.StitcherDatabase;

import java.util.ArrayList;
import java.util.List;

public class StationGroupsFragment extends Fragment implements OnItemClickListener {
    private static final String TAG = StationGroupsFragment.class.getSimpleName();
    /**
     * Set in onAttach by casting getActivity(), so the host must be a LaunchContainer or the cast
     * throws.
     */
    private LaunchContainer activity;
    private GridView gridView;
    @SaveInstanceState
    private int firstVisiblePosition;
    @SaveInstanceState
    private Parcelable gridState = null;
    /**
     * The same Point instance goes to the adapter, and calculateColumns only changes its fields,
     * so the adapter's reference always holds the current size.
     */
    private final Point columnSize = new Point();
    /**
     * Cleared and refilled in place rather than replaced, because the adapter keeps this list and
     * notifyDataSetChanged only shows changes made to it.
     */
    private final List<StationGroup> stationGroups = new ArrayList<>();
    private StitcherBroadcastReceiver stationsLoadedReceiver = new StitcherBroadcastReceiver("StationGroupsLoadedReceiver") {
        public void onReceive(Context context, Intent intent) {
            StationGroupsFragment.this.refreshStations(true);
        }
    };
    private OnGlobalLayoutListener layoutListener = new OnGlobalLayoutListener() {
        public void onGlobalLayout() {
            int cellWidth = StationGroupsFragment.this.columnSize.x;
            StationGroupsFragment.this.calculateColumns(StationGroupsFragment.this.gridView.getWidth());
            // Only a new cell size reloads the groups: a reload on every layout pass would start
            // the next pass itself.
            if (StationGroupsFragment.this.columnSize.x != cellWidth) {
                StationGroupsFragment.this.refreshStations(true);
            }
        }
    };

    // Square cell size: width left after the padding around each column, divided by the column count
    private void calculateColumns(int width) {
        // A width of 0 before the first layout leaves the old size. Example: width 1000, 3 columns
        // and padding 10 give (1000 - 4 × 10) / 3 = 320. Math.max stops the result going negative
        // when the padding is wider than the grid.
        if (width > 0) {
            float num_columns = (float) this.activity.getResources().getInteger(2131558405);
            float padding = this.activity.getResources().getDimension(2131427667);
            this.columnSize.x = (int) Math.max(0.0f, (((float) width) - ((1.0f + num_columns) * padding)) / num_columns);
            this.columnSize.y = this.columnSize.x;
        }
    }

    public static StationGroupsFragment newInstance(Bundle args) {
        StationGroupsFragment f = new StationGroupsFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Uses gridView, so it must not run before onCreateView. With fromDb false it only redraws the
     * current list.
     */
    public void refreshStations(boolean fromDb) {
        if (fromDb) {
            this.stationGroups.clear();
            this.stationGroups.addAll(StitcherDatabase.getInstance().getStationGroups());
        }
        // The adapter is created on the first refresh; later calls only notify it, so it keeps the
        // same list and Point.
        if (this.gridView.getAdapter() instanceof StationGroupGridAdapter) {
            StationGroupGridAdapter.class.cast(this.gridView.getAdapter()).notifyDataSetChanged();
        } else {
            this.gridView.setAdapter(new StationGroupGridAdapter(this.activity, this.columnSize, this.stationGroups));
        }
        this.gridView.getEmptyView().setVisibility(4);
        // The selection is posted with a delay so it lands after the grid has laid out the new
        // data.
        this.gridView.postDelayed(new Runnable() {
            public void run() {
                StationGroupsFragment.this.gridView.setSelection(StationGroupsFragment.this.firstVisiblePosition);
            }
        }, 123);
    }

    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.activity = (LaunchContainer) getActivity();
        // A first estimate from the screen width, so cells have a size before the grid is
        // measured; the layout listener corrects it later.
        calculateColumns(this.activity.getResources().getDisplayMetrics().widthPixels);
    }

    public void onCreate(Bundle savedInstanceState) {
        // The saved scroll fields are restored before super.onCreate, so they are set before any
        // later lifecycle step reads them.
        SaveInstanceState.InstanceStateHelper.restoreFields(StationGroupsFragment.class, this, savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2130903150, container, false);
        this.gridView = (GridView) view.findViewById(2131821008);
        this.gridView.setEmptyView(view.findViewById(16908292));
        this.gridView.setOnItemClickListener(this);
        return view;
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (DeviceStatusMonitor.getInstance().isNetworkConnected()) {
            // The row id is narrowed to int for the activity.
            this.activity.openStationGroup((StationGroup) adapterView.getItemAtPosition(position), (int) id);
        } else {
            this.activity.showConnectionError();
        }
    }

    public void onPause() {
        this.gridState = this.gridView.onSaveInstanceState();
        this.firstVisiblePosition = this.gridView.getFirstVisiblePosition();
        // Adding or removing a listener on a ViewTreeObserver that is no longer alive throws
        // IllegalStateException, hence the check.
        if (this.gridView.getViewTreeObserver().isAlive()) {
            this.gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this.layoutListener);
        }
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        StitcherApp.sendLocalBroadcast(new Intent("CLOSE_DRAWER_IF_OPEN"));
        if (this.gridState != null) {
            this.gridView.onRestoreInstanceState(this.gridState);
        }
        if (this.gridView.getViewTreeObserver().isAlive()) {
            this.gridView.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
        }
        // An empty list starts a background load; its result arrives through
        // stationsLoadedReceiver, which then reloads from the database.
        if (this.stationGroups.isEmpty()) {
            LoaderServiceHelper.loadStationGroups();
        } else {
            refreshStations(false);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        SaveInstanceState.InstanceStateHelper.saveFields(StationGroupsFragment.class, this, outState);
        super.onSaveInstanceState(outState);
    }

    public void onStart() {
        super.onStart();
        this.stationsLoadedReceiver.registerLocalReceiver();
        this.activity.setTitle(this.activity.getString(2131296580));
        this.activity.setSelectedSection(4);
    }

    public void onStop() {
        this.stationsLoadedReceiver.unregisterLocalReceiver();
        super.onStop();
    }
}
