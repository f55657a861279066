package com.pelvarel.app;

import android.os.Bundle;
import android.support.v7.PlaylistEditAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.pelvarel.api.classes.Feed;
import com.pelvarel.utils.StitcherDatabase;
import com.pelvarel.utils.TextFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the order of a station's shows. Each row's menu moves its show one place up or down, and each
 * move is saved at once as the station's new order. Extras: stationId, listId, stationName.
 */
public class StationPlaylistEditingActivity extends AppCompatActivity {
    private long stationId;
    private long listId;
    private final List<Feed> feeds = new ArrayList<Feed>();
    private PlaylistEditAdapter adapter;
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
        ((ListView) ListView.class.cast(findViewById(android.R.id.list))).setAdapter(this.adapter);
    }

    /**
     * The menu of the row whose button was tapped; the button's tag is the row's show.
     */
    protected void showMoveMenu(View view) {
        final int position = Feed.findIndex(view.getTag(), this.feeds);
        if (position < 0) {
            return;
        }
        this.menu = new PopupMenu(this, view);
        this.menu.inflate(R.menu.playlist_edit_move);
        this.menu.getMenu().findItem(R.id.playlist_edit_move_up).setEnabled(position > 0);
        this.menu.getMenu().findItem(R.id.playlist_edit_move_down).setEnabled(position < this.feeds.size() - 1);
        this.menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                StationPlaylistEditingActivity.this.moveFeed(position, menuItem.getItemId() == R.id.playlist_edit_move_up ? position - 1 : position + 1);
                return true;
            }
        });
        this.menu.show();
    }

    protected void moveFeed(int from, int to) {
        this.feeds.add(to, this.feeds.remove(from));
        this.adapter.notifyDataSetChanged();
        StitcherDatabase.getInstance().updateFeedPositions(this.stationId, this.listId, this.feeds);
    }
}
