/*
 * Holds a grid and its adapter across the fragment's view lifecycle. setListAdapter may run before
 * or after the view exists; whichever of it and onViewCreated comes second attaches the adapter.
 * onDestroyView drops only the grid and keeps the adapter for the next view. The station and list
 * ids and the station name are plain fields that subclasses fill and read.
 */
package com.pelvarel.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;

import com.jess.ui.TwoWayGridView;

/**
 * Base of the screens that show the content of a station or a group in a grid, inside LaunchContainer.
 * The subclass's layout holds the grid as @android:id/list; the adapter set here outlives the view, so a
 * screen that comes back from the back stack shows its list again at once.
 */
public abstract class BaseContentFragment extends Fragment implements TwoWayGridView.OnItemClickListener {
    protected LaunchContainer activity;
    protected long stationId;
    protected long listId;
    protected String stationName;
    private TwoWayGridView listView;
    private ListAdapter listAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a LaunchContainer, otherwise the cast throws.
        this.activity = (LaunchContainer) getActivity();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.listView = (TwoWayGridView) view.findViewById(android.R.id.list);
        this.listView.setOnItemClickListener(this);
        // An adapter that was set while no view existed is attached here.
        if (this.listAdapter != null) {
            this.listView.setAdapter(this.listAdapter);
        }
    }

    @Override
    public void onDestroyView() {
        // From here until the next onViewCreated, getListView returns null, so callers must check
        // it.
        this.listView = null;
        super.onDestroyView();
    }

    public TwoWayGridView getListView() {
        return this.listView;
    }

    public ListAdapter getListAdapter() {
        return this.listAdapter;
    }

    public void setListAdapter(ListAdapter adapter) {
        this.listAdapter = adapter;
        // Before onViewCreated or after onDestroyView the adapter is only stored.
        if (this.listView != null) {
            this.listView.setAdapter(adapter);
        }
    }

    public void setStationName(String name) {
        this.stationName = name;
    }

    /**
     * A tap on a grid cell; the subclasses act on the item at the position.
     */
    @Override
    public void onItemClick(TwoWayGridView view, View v, int position, long id) {
    }
}
