/*
 * Shows the show's favourites lists with checkboxes and stores which ones hold it. refreshLists
 * rebuilds the rows from the database on creation and on every broadcast to the receiver. That
 * receiver is registered from onStart to onStop, and onStart also asks LoaderService for the live
 * lists. The seen and checked sets carry the user's choices across these rebuilds, and
 * newListPending makes a list created from the footer row arrive checked. save sends the checked
 * list ids through the database and finishes.
 */
package com.pelvarel.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.CheckableItemAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.pelvarel.api.classes.CheckableItem;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderService;
import com.pelvarel.utils.ImageCache;
import com.pelvarel.utils.StitcherDatabase;
import com.pelvarel.utils.TextFormatter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Picks the favourites lists that a show (extras feedId, feedName, episodeId, thumbnailUrl) is in.
 * The user's lists come from the server (LoaderService LOAD_FAVORITE_STATIONS) into the database;
 * the last row makes a new list on the server (LOAD_NEW_FAVORITE_STATION), which comes checked.
 * Done stores the choice and posts it (EDIT_FAVORITE_STATIONS); the show is a favourite while it is
 * in any list.
 */
public class ManageFavoritesActivity extends BaseActivity {

    private long feedId;
    /**
     * Null when the database has no such feed; save then stores nothing but still closes the
     * screen.
     */
    private Feed feed;
    private long episodeId;
    private final List<CheckableItem> lists = new ArrayList<CheckableItem>();
    /** The lists shown so far, and those of them that hold the show. */
    private final Set<Long> seen = new HashSet<Long>();
    /**
     * Survives every rebuild of lists and decides each row's checked state; seen makes a list's
     * first appearance count only once.
     */
    private final Set<Long> checked = new HashSet<Long>();
    /**
     * Set when a new list is requested, and cleared when the next unseen list arrives, which is
     * then checked.
     */
    private boolean newListPending = false;
    private CheckableItemAdapter adapter;

    /**
     * Any broadcast it receives, whatever its action, rebuilds the rows from the database.
     */
    private final StitcherBroadcastReceiver receiver = new StitcherBroadcastReceiver("ManageFavoritesReceiver") {
        @Override
        protected void onReceive(Intent intent) {
            refreshLists();
        }
    };

    private final View.OnClickListener checkListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The row and its checkbox share this listener; the checkbox's tag is the position.
            CheckBox box = (CheckBox) (view instanceof CheckBox ? view : view.findViewById(R.id.checkable_item_checkbox));
            CheckableItem item = lists.get((Integer) box.getTag());
            // A checkbox tap takes the box's own new state, and a row tap flips the item. The box
            // is then synced and checked is updated, so the choice outlives the next refreshLists.
            item.setChecked(view == box ? box.isChecked() : !item.isChecked());
            box.setChecked(item.isChecked());
            if (item.isChecked())
                checked.add(item.getSlid());
            else
                checked.remove(item.getSlid());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_favorites);
        Intent intent = getIntent();
        feedId = intent.getLongExtra("feedId", 0L);
        episodeId = intent.getLongExtra("episodeId", 0L);
        feed = StitcherDatabase.getInstance().getFeed(feedId);
        ((TextView) findViewById(R.id.favorites_title)).setText(TextFormatter.format(intent.getStringExtra("feedName")));
        ((NetworkImageView) findViewById(R.id.favorites_thumbnail)).setImageUrl(intent.getStringExtra("thumbnailUrl"),
                new ImageLoader(ImageCache.getRequestQueue(), ImageCache.getImageCache()));
        ListView listView = (ListView) findViewById(R.id.favorites_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The last position is the footer row, and only that row reacts here.
                if (position == lists.size() - 1)
                    askForNewList();
            }
        });
        findViewById(R.id.favorites_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        // refreshLists builds the adapter but only swaps it in when the list already has one, so
        // on creation it is set here after the call.
        refreshLists();
        listView.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered before the load below starts, so the broadcast that follows the load is not
        // missed.
        receiver.registerLocalReceiver();
        // with the live list, so that it stays stored for My Stations
        load(new Intent().setAction("LOAD_FAVORITE_STATIONS").putExtra("loadLive", true));
    }

    @Override
    protected void onStop() {
        receiver.unregisterLocalReceiver();
        super.onStop();
    }

    /**
     * The stored lists, checked as chosen here. A list seen for the first time is checked when it
     * holds the show, or when it is the one just made here.
     */
    private void refreshLists() {
        lists.clear();
        for (CheckableItem item : StitcherDatabase.getInstance().markFeedStations(feedId)) {
            // Example: lists 11 and 12 are already seen and the user creates a new list. When list
            // 13 first appears, seen.add returns true and newListPending is set, so 13 is checked
            // and the flag is cleared. A list already seen keeps only the user's choice, even if
            // the database now marks it.
            if (seen.add(item.getSlid()) && (item.isChecked() || newListPending)) {
                checked.add(item.getSlid());
                newListPending = false;
            }
            // A row's state comes from checked, not from the database's mark.
            item.setChecked(checked.contains(item.getSlid()));
            lists.add(item);
        }
        // CheckableItemAdapter draws its last row as the "new list" footer.
        lists.add(new CheckableItem(0L, 0L, getString(R.string.favorites_new_list)));
        // A new adapter is built on each rebuild, because lists has been refilled.
        adapter = new CheckableItemAdapter(this, lists, checkListener);
        ListView listView = (ListView) findViewById(R.id.favorites_list);
        // The list has no adapter only before onCreate sets the first one.
        if (listView.getAdapter() != null)
            listView.setAdapter(adapter);
    }

    private void askForNewList() {
        final EditText name = new EditText(this);
        name.setId(R.id.favorites_new_list_name);
        name.setSingleLine(true);
        new AlertDialog.Builder(this).setTitle(R.string.favorites_new_list).setView(name)
                .setPositiveButton(R.string.favorites_create, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = name.getText().toString().trim();
                        // A blank or whitespace-only name creates nothing and leaves
                        // newListPending as it was.
                        if (TextUtils.isEmpty(text))
                            return;
                        newListPending = true;
                        load(new Intent().setAction("LOAD_NEW_FAVORITE_STATION").putExtra("name", text));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    private void load(Intent intent) {
        // setClass points the given intent at LoaderService and keeps its action and extras.
        StitcherApp.startServiceSafely(intent.setClass(this, LoaderService.class));
    }

    private void save() {
        if (feed != null) {
            // Only checked rows with a non-zero slid are sent, which leaves out the footer row
            // (slid 0).
            List<Long> slids = new ArrayList<Long>();
            for (CheckableItem item : lists)
                if (item.isChecked() && item.getSlid() != 0L)
                    slids.add(item.getSlid());
            StitcherDatabase.getInstance().updateCustomStationsForFeed(slids, feed, episodeId, "EDIT_FAVORITE_STATIONS");
            // The toast text depends on whether any list was chosen.
            Toast.makeText(this, getString(slids.isEmpty() ? 2131296911 : 2131296520), Toast.LENGTH_LONG).show();
        }
        // The screen closes whether or not anything was stored.
        finish();
    }
}
