/*
 * onCreate reads the phrase, starts listening and asks LoaderService to run LOAD_SEARCH, once per
 * fragment instance. The receiver stays registered from onCreate to onDestroy, across any
 * recreation of the view. Each answer for this phrase replaces the list with the feeds stored
 * under the answer's searchId.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.FeedRowAdapter;
import android.view.View;
import android.widget.ListView;

import com.pelvarel.api.classes.Feed;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderService;
import com.pelvarel.utils.StitcherDatabase;
import com.pelvarel.utils.TextFormatter;

/**
 * The shows that a search of the launcher's action bar finds (argument searchPhrase), through FeedRowAdapter; a row
 * opens its show.
 */
public class SearchFragment extends ListFragment
{
    private String searchPhrase;

    private final StitcherBroadcastReceiver searchReceiver = new StitcherBroadcastReceiver("SearchReceiver")
    {
        // Answers for other searches are ignored because their phrases differ from this one once
        // it is normalized.
        @Override
        protected void onReceive(Intent intent)
        {
            // the loader answers with the phrase as stored: trimmed and in lower case
            if (TextFormatter.normalizePhrase(searchPhrase).equals(intent.getStringExtra("searchPhrase")))
            {
                // Set before the adapter, so an empty result shows the message naming the phrase.
                setEmptyText(getString(R.string.search_no_results, searchPhrase));
                // A missing searchId reads as 0.
                setListAdapter(new FeedRowAdapter(getActivity(), null, StitcherDatabase.getInstance().getSearchFeeds(intent.getLongExtra("searchId", 0L)), true, false));
            }
        }
    };

    public static SearchFragment newInstance(String searchPhrase)
    {
        Bundle arguments = new Bundle();
        arguments.putString("searchPhrase", searchPhrase);
        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        searchPhrase = getArguments().getString("searchPhrase");
        searchReceiver.registerLocalReceiver();
        StitcherApp.startServiceSafely(new Intent(getActivity(), LoaderService.class).setAction("LOAD_SEARCH").putExtra("searchPhrase", searchPhrase));
    }

    @Override
    public void onDestroy()
    {
        searchReceiver.unregisterLocalReceiver();
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Set on every resume, so the title shows the phrase again after another screen has set
        // its own.
        getActivity().setTitle(searchPhrase);
    }

    /**
     * Rows are Feed objects, and the show opens by the feed's id.
     */
    @Override
    public void onListItemClick(ListView list, View view, int position, long id)
    {
        ((LaunchContainer) getActivity()).openShow(((Feed) list.getItemAtPosition(position)).getId());
    }
}
