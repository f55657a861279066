/*
 * Checks that a favourites list created on ManageFavoritesActivity is made on the server and
 * listed with the show ticked, and that Done files the show in it. First it queues
 * LOAD_FAVORITE_STATIONS and a load of show 4 through the app's own services, waiting for each
 * broadcast through ShowInfoFragmentTest.runUntilBroadcast. The screen's rows come from that
 * loaded state. serverList queries the server directly through FavoritesListsRequest, so the
 * checks see the server's copy rather than the app's.
 */
package com.pelvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.FavoritesListsRequest;
import android.widget.EditText;
import android.widget.ListView;

import com.pelvarel.api.classes.CheckableItem;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.services.LoaderService;
import com.pelvarel.services.LoaderServiceHelper;
import com.pelvarel.utils.StitcherDatabase;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The favourites lists of a show against the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageFavoritesActivityTest
{
	/**
	 * Fresh for each test: a new server, reset app state and user 1 signed in.
	 */
	private LauncherRun run;

	@Before
	public void setUp() throws Exception
	{
		run = new LauncherRun();
	}

	@After
	public void tearDown()
	{
		run.stop();
	}

	/** The server's list of this name, or null. */
	private static CheckableItem serverList(String name)
	{
		// Returns the first list whose name matches, or null when none does.
		for (CheckableItem list : new FavoritesListsRequest(false).fetchLists(false).lists)
			if (name.equals(list.getName()))
				return list;
		return null;
	}

	@Test
	public void aNewListIsMadeOnTheServerAndListed() throws Exception
	{
		// the user's lists (as the app loads them at its start), then the show
		StitcherApp.startServiceSafely(new Intent(StitcherApp.getAppContext(), LoaderService.class).setAction("LOAD_FAVORITE_STATIONS"));
		// Waits for the lists' broadcast before loading the show, so both are in place before the
		// screen opens.
		ShowInfoFragmentTest.runUntilBroadcast(run, "FAVORITE_STATIONS_LOADED");
		LoaderServiceHelper.loadFeed(4L, false, false);
		ShowInfoFragmentTest.runUntilBroadcast(run, "FEED_LOADED");
		Intent intent = new Intent(StitcherApp.getAppContext(), ManageFavoritesActivity.class).putExtra("feedId", 4L)
				.putExtra("feedName", "Open Mic Nights").putExtra("episodeId", 4002L);
		final ManageFavoritesActivity activity = Robolectric.buildActivity(ManageFavoritesActivity.class, intent).setup().get();
		final ListView lists = (ListView) activity.findViewById(R.id.favorites_list);
		// the user's two lists and the row that makes a new one
		run.runUntil(new Callable<Boolean>() { public Boolean call() { return lists.getAdapter().getCount() == 3; } });

		// Position 2 is the last of the three rows, the one that makes a new list.
		shadowOf(lists).performItemClick(2);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.favorites_new_list_name)).setText("Road trips");
		// Pressing the positive button sends the create; the rows grow to four once the server has
		// made the list.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run.runUntil(new Callable<Boolean>() { public Boolean call() { return lists.getAdapter().getCount() == 4; } });

		final CheckableItem made = serverList("Road trips");
		assertTrue("made on the server", made != null);
		CheckableItem listed = null;
		// The loop stops one short of the count, leaving out the last row, which makes a new list.
		for (int i = 0; i < lists.getAdapter().getCount() - 1; i++)
			if ("Road trips".equals(((CheckableItem) lists.getAdapter().getItem(i)).getName()))
				listed = (CheckableItem) lists.getAdapter().getItem(i);
		// The listed row must carry the server's list id, not just the same name.
		assertEquals(made.getListId(), listed.getListId());
		assertTrue("the show goes in the list it was made for", listed.isChecked());

		activity.findViewById(R.id.favorites_done).performClick();
		// Done finishes the screen and marks show 4 a favourite locally at once. The server is
		// polled afterwards until its list holds the show.
		assertTrue(activity.isFinishing());
		assertTrue(StitcherDatabase.getInstance().getFeed(4L).isFavorite());
		run.runUntil(new Callable<Boolean>() { public Boolean call() { return holds(serverList("Road trips"), 4L); } });
	}

	/**
	 * Scans the list's feeds for the id. A null list throws instead, and runUntil passes that
	 * exception on.
	 */
	private static boolean holds(CheckableItem list, long feedId)
	{
		for (Feed feed : list.getFeeds())
			if (feed.getId() == feedId)
				return true;
		return false;
	}
}
