/*
 * Drives the launcher's action-bar search the way a user would, under Robolectric. Each test opens
 * the launcher through its own LauncherRun, submits a phrase, and waits for the results list
 * before it checks rows or the empty text. The search helper builds and fills an options menu
 * itself. The tests therefore rely on three things: the launcher putting R.id.action_search in
 * that menu, a submit placing a SearchFragment in launch_content, and a row click replacing it
 * there with a ShowInfoFragment.
 */
package com.pelvarel.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.pelvarel.api.classes.Feed;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The launcher's search, against the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest
{
    private LauncherRun run;
    private LaunchContainer launcher;

    @Before
    public void start() throws Exception
    {
        run = new LauncherRun();
        launcher = run.open(new Intent(Intent.ACTION_MAIN));
        run.settle();
    }

    @After
    public void stop()
    {
        // Every test gets a fresh run from start, and stopping it here keeps one test's launcher
        // from reaching into the next.
        run.stop();
    }

    /** Types the phrase into the action bar's search and submits it; the answer's list, once shown. */
    private SearchFragment search(String phrase) throws Exception
    {
        // The menu is built here rather than taken from the action bar, so the search item exists
        // only if the launcher's onCreateOptionsMenu adds it.
        Menu menu = new MenuBuilder(launcher);
        launcher.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.action_search);
        MenuItemCompat.expandActionView(item);
        ((SearchView) MenuItemCompat.getActionView(item)).setQuery(phrase, true);
        // The submit only queues the fragment transaction, so running it now makes the
        // SearchFragment findable on the next line.
        launcher.getSupportFragmentManager().executePendingTransactions();
        final SearchFragment found = (SearchFragment) launcher.getSupportFragmentManager().findFragmentById(R.id.launch_content);
        // The adapter is set only once the search's answer arrives, so the run is driven until
        // then; found is final so the lambda can read it.
        run.runUntil(() -> found.getListAdapter() != null);
        return found;
    }

    @Test
    public void aSearchListsTheMatchingShowsAndARowOpensItsShow() throws Exception
    {
        SearchFragment found = search("Lab");

        // Exactly one of the server's shows matches "Lab", so the list holds that one Feed.
        assertEquals(1, found.getListAdapter().getCount());
        assertEquals("Lab Notes", ((Feed) found.getListAdapter().getItem(0)).getName());

        // A null view and id 0 still reach the list's item click listener for position 0, which is
        // the only row.
        found.getListView().performItemClick(null, 0, 0);
        launcher.getSupportFragmentManager().executePendingTransactions();
        // The show page takes the search list's place in the same container, so it is found under
        // the same id.
        final ShowInfoFragment page = (ShowInfoFragment) launcher.getSupportFragmentManager().findFragmentById(R.id.launch_content);
        final TextView title = (TextView) page.getView().findViewById(2131820979);
        run.runUntil(() -> "Lab Notes".equals(title.getText().toString()));
        // all its episodes, though the front page stored it with its newest one and the page was drawn before the show's load
        run.runUntil(() -> "[Bees, Bread]".equals(ShowInfoFragmentTest.rows(page).toString()));
    }

    @Test
    public void aSearchThatFindsNothingSaysSo() throws Exception
    {
        SearchFragment found = search("zebra");

        // An empty adapter makes the list show its empty view, whose text quotes the phrase that
        // found nothing.
        assertEquals(0, found.getListAdapter().getCount());
        assertEquals("No shows found for \"zebra\".", ((TextView) found.getListView().getEmptyView()).getText().toString());
    }
}
