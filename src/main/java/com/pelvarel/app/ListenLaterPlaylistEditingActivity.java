/*
 * Edits the listen-later list loaded from StitcherDatabase. A delete removes the row from the
 * in-memory episodes list, the database and the server (through PostService). A long press starts
 * a drag, and the drop calls move. The episodes list is shared by the adapter and both handlers,
 * so every change to it is followed by notifyDataSetChanged.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.ListenLaterEditAdapter;
import android.view.DragEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.services.PostService;
import com.pelvarel.utils.StitcherDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the listen-later list. A row's delete button takes its episode out of the list, here and
 * on the server. A row long-pressed and dragged onto another row takes that row's place, and the
 * new order is stored.
 */
public class ListenLaterPlaylistEditingActivity extends AppCompatActivity {
    private final List<Episode> episodes = new ArrayList<Episode>();
    private ListenLaterEditAdapter adapter;
    private ListView listView;

    private final View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Episode episode = (Episode) view.getTag();
            // When the tagged episode is not found (a negative index), nothing is removed or
            // posted.
            int index = Episode.indexOf(episode, episodes);
            if (index < 0) {
                return;
            }
            episodes.remove(index);
            adapter.notifyDataSetChanged();
            // deleteStation takes the listen-later episode id
            StitcherDatabase.getInstance().deleteStation(episode.getId());
            // The server is told last, after the row and its database entry are already gone.
            StitcherApp.startServiceSafely(new Intent(ListenLaterPlaylistEditingActivity.this, PostService.class)
                    .setAction("REMOVE_LISTEN_LATER").putExtra("episodeId", episode.getId()));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listen_later_editing);
        setTitle(R.string.listen_later_edit);
        episodes.addAll(StitcherDatabase.getInstance().getListenLaterEpisodes2(true));
        adapter = new ListenLaterEditAdapter(this, episodes, deleteListener);
        listView = (ListView) findViewById(R.id.listen_later_edit_list);
        listView.setEmptyView(findViewById(R.id.listen_later_edit_empty));
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's position travels as the drag's local state, and the drop handler reads
                // it back.
                return view.startDrag(null, new View.DragShadowBuilder(view), Integer.valueOf(position), 0);
            }
        });
        listView.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent event) {
                // Only a drop carrying an Integer local state moves a row. The target is the row
                // under the drop point, and pointToPosition gives -1 off any row, which move
                // rejects.
                if (event.getAction() == DragEvent.ACTION_DROP && event.getLocalState() instanceof Integer) {
                    move((Integer) event.getLocalState(), listView.pointToPosition((int) event.getX(), (int) event.getY()));
                }
                // Returns true for every event, including ACTION_DRAG_STARTED, so the list keeps
                // receiving the drag until the drop.
                return true;
            }
        });
    }

    /** Moves the episode at from to the place of the one at to; the list's order is then its stored order. */
    void move(int from, int to) {
        // A drop outside the list, past its end, or on the dragged row itself changes nothing.
        if (to < 0 || to >= episodes.size() || from == to) {
            return;
        }
        // Example: with [A, B, C, D], from 0 and to 2, removing A gives [B, C, D], and inserting
        // at 2 gives [B, C, A, D], so A sits where C was.
        episodes.add(to, episodes.remove(from));
        adapter.notifyDataSetChanged();
        // The whole reordered list is passed in, so the stored order follows the in-memory one.
        StitcherDatabase.getInstance().updateEpisodePositions(episodes);
    }
}
