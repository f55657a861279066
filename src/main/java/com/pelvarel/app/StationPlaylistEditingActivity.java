/*
 * The adapter is built on the same feeds list that the activity edits. Each move or removal
 * changes that list in place, notifies the adapter and rewrites the stored positions. moveFeed
 * only sets moved, and onPause posts the whole order once the activity is finishing. removeFeed
 * passes the show's other lists to the database straight away, and lists builds the list ids that
 * both post and removeFeed send.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.PlaylistEditAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.pelvarel.api.classes.CheckableItem;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.services.PostService;
import com.pelvarel.utils.StitcherDatabase;
import com.pelvarel.utils.TextFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits a favourites list (opened from its station page): each row's menu moves its show one place up
 * or down, or removes it from the list. Each change is saved at once on the device; a removal is
 * posted at once (the show's other lists stay), and a new order when the editor closes, as the server's
 * list edit allows: each show is taken out of the list and put back in the new order. Extras:
 * stationId, listId, stationName.
 */
public class StationPlaylistEditingActivity extends AppCompatActivity {
    private long stationId;
    private long listId;
    /**
     * Shared with the adapter; its order is the order that is saved and posted.
     */
    private final List<Feed> feeds = new ArrayList<Feed>();
    private PlaylistEditAdapter adapter;
    /**
     * Set by a move and cleared when the order is posted; a removal alone does not set it.
     */
    private boolean moved = false;
    PopupMenu menu = null;
    private final View.OnClickListener menuClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            StationPlaylistEditingActivity.this.showMoveMenu(view);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_playlist_editing);
        this.stationId = getIntent().getLongExtra("stationId", 0L);
        this.listId = getIntent().getLongExtra("listId", 0L);
        setTitle(TextFormatter.format(getIntent().getStringExtra("stationName")));
        // In the station's stored order
        this.feeds.addAll(StitcherDatabase.getInstance().getStationFeeds(this.stationId, this.listId, false));
        this.adapter = new PlaylistEditAdapter(this, this.feeds, this.menuClickListener);
        ((ListView) findViewById(android.R.id.list)).setAdapter(this.adapter);
    }

    @Override
    protected void onPause() {
        // Runs only when closing, not when another screen covers the editor. Clearing moved first
        // keeps a second pause from posting again.
        if (isFinishing() && this.moved) {
            this.moved = false;
            // Two passes: every show leaves the list, then every show rejoins in list order.
            // Example: for B, A, C this posts B, A, C without the list, then B, A, C with it.
            for (Feed feed : this.feeds) {
                post(feed, false);
            }
            for (Feed feed : this.feeds) {
                post(feed, true);
            }
        }
        super.onPause();
    }

    /**
     * The menu of the row whose button was tapped; the button's tag is the row's show.
     */
    protected void showMoveMenu(View view) {
        // The position is fixed when the menu is built; a tag not found in the list gives no menu.
        final int position = Feed.findIndex(view.getTag(), this.feeds);
        if (position < 0) {
            return;
        }
        this.menu = new PopupMenu(this, view);
        this.menu.inflate(R.menu.playlist_edit_move);
        // Up is disabled on the first row and down on the last, so moveFeed's target always lies
        // in range.
        this.menu.getMenu().findItem(R.id.playlist_edit_move_up).setEnabled(position > 0);
        this.menu.getMenu().findItem(R.id.playlist_edit_move_down).setEnabled(position < this.feeds.size() - 1);
        this.menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.playlist_edit_remove) {
                    StationPlaylistEditingActivity.this.removeFeed(position);
                    return true;
                }
                // Any item other than remove is a move: up goes one place back, down one place
                // forward.
                StationPlaylistEditingActivity.this.moveFeed(position, menuItem.getItemId() == R.id.playlist_edit_move_up ? position - 1 : position + 1);
                return true;
            }
        });
        this.menu.show();
    }

    protected void moveFeed(int from, int to) {
        // Example: in A, B, C, moving 0 to 1 removes A, leaving B, C, then inserts A at index 1,
        // giving B, A, C.
        this.feeds.add(to, this.feeds.remove(from));
        this.adapter.notifyDataSetChanged();
        StitcherDatabase.getInstance().updateFeedPositions(this.stationId, this.listId, this.feeds);
        this.moved = true;
    }

    protected void removeFeed(int position) {
        Feed feed = this.feeds.remove(position);
        this.adapter.notifyDataSetChanged();
        // The show is given only its other lists, so it leaves this list and stays in the rest.
        StitcherDatabase.getInstance().updateCustomStationsForFeed(lists(feed, false), feed, 0L, "EDIT_FAVORITE_STATIONS");
        // Renumbers the remaining shows to close the gap.
        StitcherDatabase.getInstance().updateFeedPositions(this.stationId, this.listId, this.feeds);
    }

    /** The lists that hold the show, with or without this one. */
    private List<Long> lists(Feed feed, boolean withThis) {
        List<Long> slids = new ArrayList<Long>();
        for (CheckableItem list : StitcherDatabase.getInstance().markFeedStations(feed.getId())) {
            // This list is skipped in the scan so it appears at most once: it is added at the end
            // only when withThis is set.
            if (list.isChecked() && list.getSlid() != this.listId) {
                slids.add(list.getSlid());
            }
        }
        if (withThis) {
            slids.add(this.listId);
        }
        return slids;
    }

    /** Posts the show's lists, with or without this one; the device's lists stay as they are. */
    private void post(Feed feed, boolean withThis) {
        // The list ids are joined with underscores, so lists 5 and 9 plus this list 12 become
        // 5_9_12.
        StitcherApp.startServiceSafely(new Intent(this, PostService.class).setAction("EDIT_FAVORITE_STATIONS")
                .putExtra("stationId", this.stationId).putExtra("slids", TextUtils.join("_", lists(feed, withThis)))
                .putExtra("feedId", feed.getFeedId()));
    }
}
