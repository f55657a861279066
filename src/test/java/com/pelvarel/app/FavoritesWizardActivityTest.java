/*
 * Opens the favorites wizard from the launcher for a new account with no favorites, which the
 * server's startup checks mark for the wizard. openWizard settles the launcher, builds the wizard
 * from the intent the launcher recorded, and settles again so its first card has loaded. The tests
 * pick categories and shows on the cards or from a search, press done, and wait for the wizard to
 * finish. The server's favorites lists are then read back with favorites().
 */
package com.pelvarel.app;

import static com.pelvarel.app.InviteFriendsActivityTest.started;
import static com.pelvarel.app.InviteFriendsActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.FavoritesListsRequest;
import android.support.v7.UserAccountRequest;
import android.support.v7.UserSessionPrefs;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvarel.api.classes.CheckableItem;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.api.classes.Genre;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The favorites wizard, from the launcher, for a user whom the startup checks mark: its cards' picks
 * become favorites on the server, and its search finds shows.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesWizardActivityTest
{
    private LauncherRun run;

    @Before
    public void start() throws Exception
    {
        // Holds the server and services that every test and stop share.
        run = new LauncherRun();
        // a new account, with no favorites yet: the server's startup checks mark it for the wizard
        UserSessionPrefs.getInstance().setUserId(0);
        // The session's user is cleared to 0 before the account request runs, and the id of the
        // account it returns becomes the session's user.
        UserSessionPrefs.getInstance().setUserId(new UserAccountRequest().a(false).a.getUserId());
    }

    @After
    public void stop()
    {
        run.stop();
    }

    private FavoritesWizardActivity openWizard() throws Exception
    {
        LaunchContainer launcher = run.open(new Intent(Intent.ACTION_MAIN));
        // Settling lets the startup checks run, and those start the wizard.
        run.settle();
        FavoritesWizardActivity wizard = Robolectric.buildActivity(FavoritesWizardActivity.class, started(launcher, FavoritesWizardActivity.class)).setup().get();
        // Runs the wizard's first load, so its first card and categories are filled before a test
        // reads them.
        run.settle();
        return wizard;
    }

    private static WizardFeedlistFragment shows(FavoritesWizardActivity wizard)
    {
        // The shows fragment is found by its container id. Its list changes between the card's
        // shows and a search's results.
        return (WizardFeedlistFragment) wizard.getSupportFragmentManager().findFragmentById(R.id.wizard_feeds);
    }

    @Test
    public void aMarkedUsersPicksInTheWizardBecomeFavorites() throws Exception
    {
        final FavoritesWizardActivity wizard = openWizard();
        assertEquals("What do you like?", text(wizard, R.id.wizard_card_title));
        ListView categories = (ListView) wizard.findViewById(R.id.wizard_categories);
        // Clicks the row at position 1 with id 1, the second category, without a row view.
        categories.performItemClick(null, 1, 1);
        wizard.findViewById(R.id.wizard_next_button).performClick();
        // The next card's shows come from the server, so the test settles before reading them.
        run.settle();

        assertEquals("Popular shows", text(wizard, R.id.wizard_card_title));
        ListView list = shows(wizard).getListView();
        ListAdapter adapter = list.getAdapter();
        assertEquals(4, adapter.getCount());
        // follow Match Day (the card's fourth show)
        assertEquals(7L, ((Feed) adapter.getItem(3)).getId());
        // The view with this id in a row picks or unpicks its show. A fresh row view is built for
        // position 3 and clicked.
        adapter.getView(3, null, list).findViewById(2131821343).performClick();
        wizard.findViewById(R.id.wizard_done_button).performClick();
        // Done sends the picks to the server before the wizard finishes, so the test waits for the
        // finish and only then reads the favorites.
        run.runUntil(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return wizard.isFinishing();
            }
        });

        Set<Long> favorites = favorites();
        // Match Day, and the shows of the checked genre, Comedy
        assertTrue(favorites.toString(), favorites.contains(7L) && favorites.contains(3L) && favorites.contains(4L));
        // Show 1 is not in the checked genre and was not picked, so it must not become a favorite.
        assertFalse(favorites.toString(), favorites.contains(1L));
    }

    private static Set<Long> favorites()
    {
        Set<Long> favorites = new HashSet<Long>();
        // Joins every favorites list on the server into one set of ids. A show in two lists counts
        // once.
        for (CheckableItem favoritesList : new FavoritesListsRequest(false).fetchLists(false).lists)
            for (Feed feed : favoritesList.getFeeds())
                favorites.add(feed.getId());
        return favorites;
    }

    @Test
    public void doneSendsTheCardsPicksWithTheSearchsPicks() throws Exception
    {
        final FavoritesWizardActivity wizard = openWizard();
        wizard.findViewById(R.id.wizard_next_button).performClick();
        run.settle();
        // Deep Field (the card's third show; Match Day, its fourth, picked and unpicked), then Extra Time from a search's list
        ListView list = shows(wizard).getListView();
        assertEquals(5L, ((Feed) list.getAdapter().getItem(2)).getId());
        // Each click toggles a pick. Row 2 is picked, and row 3 is picked and then unpicked.
        list.getAdapter().getView(2, null, list).findViewById(2131821343).performClick();
        list.getAdapter().getView(3, null, list).findViewById(2131821343).performClick();
        list.getAdapter().getView(3, null, list).findViewById(2131821343).performClick();
        ((EditText) wizard.findViewById(R.id.wizard_search_text)).setText("sports");
        wizard.findViewById(R.id.wizard_search_button).performClick();
        // The search's results replace the card's shows in the same fragment, so the list is
        // fetched again afterwards.
        run.settle();
        list = shows(wizard).getListView();
        assertEquals(8L, ((Feed) list.getAdapter().getItem(0)).getId());
        list.getAdapter().getView(0, null, list).findViewById(2131821343).performClick();
        // Back to the card: its rows show its picks
        wizard.onBackPressed();
        run.settle();
        list = shows(wizard).getListView();
        assertTrue(list.getAdapter().getView(2, null, list).findViewById(2131821343).isSelected());
        assertFalse(list.getAdapter().getView(3, null, list).findViewById(2131821343).isSelected());
        wizard.findViewById(R.id.wizard_done_button).performClick();
        run.runUntil(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return wizard.isFinishing();
            }
        });

        Set<Long> favorites = favorites();
        // Done sends both the card's picks and the search's pick, but not the show that was
        // unpicked.
        assertTrue(favorites.toString(), favorites.contains(5L) && favorites.contains(8L) && !favorites.contains(7L));
    }

    @Test
    public void aRecycledRowForAShowWithNoGenreShowsNoGenre() throws Exception
    {
        FavoritesWizardActivity wizard = openWizard();
        wizard.findViewById(R.id.wizard_next_button).performClick();
        run.settle();
        ListView list = shows(wizard).getListView();
        // the card's shows come with no genre: the first is given one
        ((Feed) list.getAdapter().getItem(0)).setGenre(new Genre(1L, "News", "#C0392B"));
        View row = list.getAdapter().getView(0, null, list);
        TextView badge = (TextView) row.findViewById(2131821382);
        assertEquals("News", badge.getText().toString());
        // Passing the first row as convertView must reuse it for row 1. The same badge then must
        // go blank for a show with no genre.
        assertEquals(row, list.getAdapter().getView(1, row, list));
        assertEquals("", badge.getText().toString());
    }

    @Test
    public void aSearchWithACapitalLetterListsItsShow() throws Exception
    {
        FavoritesWizardActivity wizard = openWizard();
        wizard.findViewById(R.id.wizard_next_button).performClick();
        ((EditText) wizard.findViewById(R.id.wizard_search_text)).setText("Deep");
        wizard.findViewById(R.id.wizard_search_button).performClick();
        run.settle();

        ListAdapter found = shows(wizard).getListAdapter();
        // Fails with this message when the search left the fragment with no adapter.
        assertNotNull("the search's shows are listed", found);
        assertEquals(1, found.getCount());
        assertEquals("Deep Field", ((Feed) found.getItem(0)).getName());
    }
}
