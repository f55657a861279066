/*
 * The list is filled in one of two ways: from the feeds argument at once, or by asking
 * LoaderService for a search or a recommendation list and reading the result from StitcherDatabase
 * when the matching loaded broadcast arrives. Picks are kept as ids in pick order and trimmed to
 * the listed shows whenever the list is replaced. On Done the picks of every list the
 * FavoritesWizardActivity holds are gathered, split by whether that list came from a search, and
 * sent to LoaderService; the FAVORITES_CREATED broadcast then finishes the activity. The receiver
 * is registered from onCreate to onDestroy.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.WizardFeedAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvarel.api.classes.Feed;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderService;
import com.pelvarel.services.LoaderServiceHelper;
import com.pelvarel.utils.StitcherDatabase;
import com.pelvarel.utils.TextFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The favorites wizard's list of shows to pick: those of a wizard card (argument feeds), those a
 * search finds (argument searchPhrase) or, without either, those recommended for the user's favorite
 * genres (argument feedId, the show they are asked for). A row's button picks or unpicks its show, a
 * tap on the row plays it. Done makes the picks favorites, with those of the wizard's other lists and
 * the categories picked before (argument categoryIds), and ends the wizard once the server has them.
 */
public class WizardFeedlistFragment extends ListFragment {

    /**
     * Non-null marks a search list; the receiver and createFavorites both branch on it.
     */
    private String searchPhrase;
    /**
     * Read from the arguments, where it is 0 for search and card lists; a recommendation broadcast
     * must carry the same id to be accepted.
     */
    private long feedId;
    /**
     * Replaced as a whole by showFeeds; the row buttons' tags are positions in it.
     */
    private List<Feed> feeds = new ArrayList<Feed>();
    /**
     * LinkedHashSet keeps ids in the order they were picked and holds each at most once.
     */
    private final Set<Long> picks = new LinkedHashSet<Long>();

    /** The rows' buttons: their tag is the row's position. */
    public final View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Requires the button's tag to be an Integer position inside feeds.
            long id = feeds.get((Integer) view.getTag()).getId();
            // remove returns false for an id not picked, so one tap toggles it: a picked id is
            // dropped, any other is added.
            if (!picks.remove(id)) {
                picks.add(id);
            }
            view.setSelected(picks.contains(id));
        }
    };

    private final StitcherBroadcastReceiver receiver = new StitcherBroadcastReceiver("WizardFeedlistReceiver") {
        @Override
        protected void onReceive(Intent intent) {
            // Finishes the activity for any FAVORITES_CREATED broadcast, whichever list sent the
            // request.
            if ("FAVORITES_CREATED".equals(intent.getAction())) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            // SEARCH_LOADED carries the phrase as it is stored (TextFormatter.normalizePhrase).
            } else if (searchPhrase != null && "SEARCH_LOADED".equals(intent.getAction()) && TextFormatter.normalizePhrase(searchPhrase).equals(intent.getStringExtra("searchPhrase"))) {
                // A broadcast without a searchId extra reads as 0L here.
                showFeeds(StitcherDatabase.getInstance().getSearchFeeds(intent.getLongExtra("searchId", 0L)));
            } else if (searchPhrase == null && "RECO_LIST_LOADED".equals(intent.getAction()) && feedId == intent.getLongExtra("feedId", 0L)) {
                // Only the broadcast for this fragment's feedId is taken, so recommendation loads
                // for other lists are ignored.
                showFeeds(StitcherDatabase.getInstance().getChildFeeds(feedId, false, false));
            }
        }
    };

    /**
     * A null searchPhrase requests the recommendation list for feedId; categoryIds are only
     * carried through to createFavorites.
     */
    public static WizardFeedlistFragment newInstance(String searchPhrase, long feedId, long[] categoryIds) {
        Bundle arguments = new Bundle();
        arguments.putString("searchPhrase", searchPhrase);
        arguments.putLong("feedId", feedId);
        arguments.putLongArray("categoryIds", categoryIds);
        WizardFeedlistFragment fragment = new WizardFeedlistFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /** The shows of a wizard card, listed as they are. */
    public static WizardFeedlistFragment newInstance(ArrayList<Feed> feeds, long[] categoryIds) {
        // searchPhrase is null and feedId 0 here; the feeds key added below makes onCreate skip
        // loading.
        WizardFeedlistFragment fragment = newInstance(null, 0L, categoryIds);
        fragment.getArguments().putSerializable("feeds", feeds);
        return fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchPhrase = getArguments().getString("searchPhrase");
        feedId = getArguments().getLong("feedId");
        // Registered before the load request below, so the loaded broadcast cannot arrive before
        // the receiver is in place, and also for card lists so that FAVORITES_CREATED reaches
        // them.
        receiver.registerLocalReceiver();
        if (getArguments().containsKey("feeds")) {
            // Unchecked cast of the ArrayList<Feed> that newInstance put under this key.
            showFeeds((List<Feed>) getArguments().getSerializable("feeds"));
            return;
        }
        Intent load = new Intent(getActivity(), LoaderService.class);
        if (searchPhrase != null) {
            load.setAction("LOAD_SEARCH").putExtra("searchPhrase", searchPhrase);
        } else {
            load.setAction("LOAD_RECO_LIST").putExtra("feedId", feedId).putExtra("wizardRecoPlaylist", true);
        }
        StitcherApp.startServiceSafely(load);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wizard_feedlist_fragment, container, false);
        view.findViewById(R.id.wizard_done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createFavorites();
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        // Paired with the registration in onCreate, so broadcasts are received for the fragment's
        // whole lifetime, also while its view is gone.
        receiver.unregisterLocalReceiver();
        super.onDestroy();
    }

    private void showFeeds(List<Feed> loaded) {
        feeds = loaded;
        // A show picked before stays picked only while it is still listed.
        List<Long> listed = new ArrayList<Long>();
        for (Feed feed : loaded) {
            listed.add(feed.getId());
        }
        // For example, picks {3, 7} with a new list of ids 7 and 9 leaves {7}.
        picks.retainAll(listed);
        // When the fragment is detached, feeds and picks are still updated but no adapter is set.
        if (getActivity() != null) {
            setListAdapter(new WizardFeedAdapter(getActivity(), feeds, this) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // A row's button shows whether its show is picked, also when the list is shown again after Back.
                    View row = super.getView(position, convertView, parent);
                    row.findViewById(R.id.wizard_feed_action).setSelected(picks.contains(getItem(position).getId()));
                    return row;
                }
            });
        }
    }

    /** Plays the show of the tapped row, so the user can hear it before picking it. */
    public void onFeedSelected(int position) {
        LoaderServiceHelper.loadFeed(feeds.get(position).getId(), true, false);
    }

    /** Shows found by a search go as searchIds, the others as nonSearchIds, with those picked in the wizard's other lists. */
    private void createFavorites() {
        Set<Long> searchIds = new LinkedHashSet<Long>();
        Set<Long> nonSearchIds = new LinkedHashSet<Long>();
        // Requires the host to be FavoritesWizardActivity; an id picked in two lists of the same
        // kind is sent once, while one picked in both a search and a non-search list appears in
        // both arrays.
        for (WizardFeedlistFragment list : ((FavoritesWizardActivity) getActivity()).feedLists) {
            (list.searchPhrase != null ? searchIds : nonSearchIds).addAll(list.picks);
        }
        // The request only starts the service; the wizard ends later, when FAVORITES_CREATED
        // reaches the receiver.
        StitcherApp.startServiceSafely(new Intent(getActivity(), LoaderService.class).setAction("CREATE_FAVORITES_FROM_WIZARD_SELECTIONS")
                .putExtra("categoryIds", getArguments().getLongArray("categoryIds"))
                .putExtra("searchIds", ids(searchIds)).putExtra("nonSearchIds", ids(nonSearchIds)));
    }

    /** The ids as the loader's extras take them. */
    static long[] ids(Collection<Long> picks) {
        // Unboxes in the collection's iteration order; an empty collection gives an empty array,
        // not null.
        long[] ids = new long[picks.size()];
        int i = 0;
        for (long id : picks) {
            ids[i++] = id;
        }
        return ids;
    }
}
