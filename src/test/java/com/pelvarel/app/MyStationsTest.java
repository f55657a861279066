/*
 * Exercises the favourites lists from the launcher: My Stations in the drawer, a list's page and
 * its show menu, the favourites screen and the list editor. Each change is checked on the server.
 * @Before opens and settles the front page, so every test starts from it. Robolectric only records
 * started activities, so the helpers take the next started intent and build that activity
 * themselves. server() fetches the lists straight from the server and renders each as its name and
 * show ids, such as Commute[2, 7], which the tests compare and poll on.
 */
package com.pelvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.FavoritesListsRequest;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvarel.api.classes.CheckableItem;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Feed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The user's favourites lists against the API server stand-in: My Stations, a list's page and editor, the
 * episode page's toggle and the favourites screen, all reached from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class MyStationsTest
{
	private LauncherRun run;
	/**
	 * The front page, opened and settled before each test.
	 */
	private LaunchContainer launcher;

	@Before
	public void setUp() throws Exception
	{
		run = new LauncherRun();
		launcher = run.open(new Intent(Intent.ACTION_MAIN));
		run.settle();
	}

	@After
	public void tearDown()
	{
		run.stop();
	}

	/** The server's lists (with the live one) by name: each list's show ids. */
	private static List<String> server() throws Exception
	{
		List<String> lists = new ArrayList<String>();
		for (CheckableItem list : new FavoritesListsRequest(false).fetchLists(true).lists)
		{
			List<Long> ids = new ArrayList<Long>();
			for (Feed feed : list.getFeeds())
				ids.add(feed.getId());
			// The name is joined with the List's toString: Commute and [2, 7] give Commute[2, 7].
			lists.add(list.getName() + ids);
		}
		return lists;
	}

	private static List<String> names(android.widget.Adapter adapter)
	{
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(adapter.getItem(i) instanceof Feed ? ((Feed) adapter.getItem(i)).getName() : ((CheckableItem) adapter.getItem(i)).getName());
		return names;
	}

	/** My Stations from the drawer, then the list of this name: its page, once its shows are there. */
	private StationFeedFragment openList(String name) throws Exception
	{
		((NavigationView) launcher.findViewById(R.id.launch_navigation)).getMenu().performIdentifierAction(R.id.section_my_stations, 0);
		// Commits the drawer's fragment transaction now, so my_stations_grid can be found.
		launcher.getSupportFragmentManager().executePendingTransactions();
		final AdapterView<?> grid = (AdapterView<?>) launcher.findViewById(R.id.my_stations_grid);
		run.runUntil(new Callable<Boolean>() { public Boolean call() { return grid.getAdapter() != null && grid.getAdapter().getCount() == 3; } });
		List<String> lists = names(grid.getAdapter());
		assertEquals(Arrays.asList("My Favorites", "Live Favorites", "Commute"), lists);
		// The cell is clicked by position, taken from the names read just before.
		grid.performItemClick(null, lists.indexOf(name), 0);
		launcher.getSupportFragmentManager().executePendingTransactions();
		StationFeedFragment page = null;
		// The last StationFeedFragment in the manager is taken as the open page.
		for (Fragment fragment : launcher.getSupportFragmentManager().getFragments())
			if (fragment instanceof StationFeedFragment)
				page = (StationFeedFragment) fragment;
		final StationFeedFragment shows = page;
		run.runUntil(new Callable<Boolean>() { public Boolean call() { return shows.getListAdapter() != null && !shows.getListAdapter().isEmpty(); } });
		// Opening a list sets the launcher's title to the list's name.
		assertEquals(name, launcher.getTitle().toString());
		return shows;
	}

	/** The favourites screen that the launcher or page started last, open. */
	private ManageFavoritesActivity favouritesScreen(android.app.Activity from) throws Exception
	{
		// Reads the next started intent from the given activity's record, so it must be the
		// activity that started the screen.
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(ManageFavoritesActivity.class.getName(), started.getComponent().getClassName());
		final ManageFavoritesActivity screen = Robolectric.buildActivity(ManageFavoritesActivity.class, started).setup().get();
		// Three rows: the account's two lists of shows and the row that makes a new list.
		run.runUntil(new Callable<Boolean>() { public Boolean call() { return ((ListView) screen.findViewById(R.id.favorites_list)).getAdapter().getCount() == 3; } });
		return screen;
	}

	private static List<String> ticked(ManageFavoritesActivity screen)
	{
		List<String> ticked = new ArrayList<String>();
		ListView lists = (ListView) screen.findViewById(R.id.favorites_list);
		// Leaves out the last row, the one that makes a new list.
		for (int i = 0; i < lists.getAdapter().getCount() - 1; i++)
			if (((CheckableItem) lists.getAdapter().getItem(i)).isChecked())
				ticked.add(((CheckableItem) lists.getAdapter().getItem(i)).getName());
		return ticked;
	}

	@Test
	public void myStationsListsTheAccountsListsAndACellShowsItsShows() throws Exception
	{
		// The server's state before any change, as show ids per list.
		assertEquals(Arrays.asList("My Favorites[1, 5]", "Live Favorites[9]", "Commute[2, 7]"), server());
		StationFeedFragment commute = openList("Commute");

		// Commute's shows 2 and 7 appear as these two names, in the server's order.
		assertEquals(Arrays.asList("World Desk", "Match Day"), names(commute.getListAdapter()));
	}

	@Test
	public void theEpisodePagesToggleLeavesTheOtherListsAsTheyWere() throws Exception
	{
		// the front page's row of a show in My Favorites, and its episode page
		List<Episode> rows = LauncherRun.rows(launcher);
		int row = 0;
		// Finds the first front-page row of show 1, which is in My Favorites.
		while (rows.get(row).getFeedId() != 1L)
			row++;
		ListView list = (ListView) launcher.findViewById(R.id.vwEpisodes);
		// Builds the row's view from the adapter and clicks it; the header count maps the episode
		// index to the list position.
		list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list).performClick();
		// The episode page was started for a result, and it is built from that intent.
		EpisodeInfoActivity page = Robolectric.buildActivity(EpisodeInfoActivity.class, shadowOf(launcher).getNextStartedActivityForResult().intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// the user has two lists of shows: the toggle lets them pick, the show's list ticked
		page.findViewById(R.id.subscriptionStatus).performClick();
		ManageFavoritesActivity screen = favouritesScreen(page);
		assertEquals(Arrays.asList("My Favorites"), ticked(screen));
		ListView lists = (ListView) screen.findViewById(R.id.favorites_list);
		// Row 1 is Commute, and clicking it ticks the list for show 1.
		lists.getAdapter().getView(1, null, lists).performClick();
		screen.findViewById(R.id.favorites_done).performClick();

		// Show 1 is appended to Commute; the next line checks that the other lists are unchanged.
		run.runUntil(new Callable<Boolean>() { public Boolean call() throws Exception { return server().contains("Commute[2, 7, 1]"); } });
		assertEquals(Arrays.asList("My Favorites[1, 5]", "Live Favorites[9]", "Commute[2, 7, 1]"), server());
	}

	/** The page's show menu on the row of this show: its one item, "Manage favorites" or "Add to favorites". */
	private static void showMenuItem(StationFeedFragment page, String show) throws Exception
	{
		int row = names(page.getListAdapter()).indexOf(show);
		// Builds the row view inside a new ListView and clicks its channel_title to open the
		// page's popup.
		page.getListAdapter().getView(row, null, new ListView(page.getActivity())).findViewById(R.id.channel_title).performClick();
		// The popup is held in the page's private field menu, which reflection reads.
		Field field = StationFeedFragment.class.getDeclaredField("menu");
		field.setAccessible(true);
		android.support.v7.widget.PopupMenu menu = (android.support.v7.widget.PopupMenu) field.get(page);
		// The first item must read as manage favorites.
		assertEquals(page.getString(R.string.station_feed_manage_favorites), menu.getMenu().getItem(0).getTitle().toString());
		menu.getMenu().performIdentifierAction(R.id.station_feed_favorites, 0);
	}

	@Test
	public void theStationPagesShowMenuOpensTheFavouritesScreenWithTheShowsListsTicked() throws Exception
	{
		showMenuItem(openList("Commute"), "Match Day");

		// The favourites screen's intent is recorded on the launcher, not on the page, so it is
		// read there.
		ManageFavoritesActivity screen = favouritesScreen(launcher);
		assertEquals("Match Day", ((TextView) screen.findViewById(R.id.favorites_title)).getText().toString());
		// Match Day is ticked only in Commute.
		assertEquals(Arrays.asList("Commute"), ticked(screen));
	}

	@Test
	public void theEditorsNewOrderAndRemovalReachTheServer() throws Exception
	{
		// Deep Field in Commute as well (My Favorites' page, its show menu, the favourites screen)
		showMenuItem(openList("My Favorites"), "Deep Field");
		ManageFavoritesActivity screen = favouritesScreen(launcher);
		ListView lists = (ListView) screen.findViewById(R.id.favorites_list);
		// Row 1 is Commute again, so Deep Field (show 5) joins it and the list becomes [2, 7, 5].
		lists.getAdapter().getView(1, null, lists).performClick();
		screen.findViewById(R.id.favorites_done).performClick();
		run.runUntil(new Callable<Boolean>() { public Boolean call() throws Exception { return server().contains("Commute[2, 7, 5]"); } });

		// Commute's page, its editor: Match Day up, Deep Field out
		openList("Commute");
		launcher.findViewById(R.id.station_feed_edit).performClick();
		// The edit button starts the editor, which is built from the launcher's next started
		// activity.
		ActivityController<StationPlaylistEditingActivity> editor = Robolectric.buildActivity(StationPlaylistEditingActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
		ListView list = (ListView) editor.get().findViewById(android.R.id.list);
		assertEquals(Arrays.asList("World Desk", "Match Day", "Deep Field"), names(list.getAdapter()));
		// The row's playlist_edit_menu opens the editor's popup, and the action is performed on
		// that. Match Day moves from row 1 to row 0, then row 2 (Deep Field) is removed.
		list.getAdapter().getView(1, null, list).findViewById(R.id.playlist_edit_menu).performClick();
		editor.get().menu.getMenu().performIdentifierAction(R.id.playlist_edit_move_up, 0);
		list.getAdapter().getView(2, null, list).findViewById(R.id.playlist_edit_menu).performClick();
		editor.get().menu.getMenu().performIdentifierAction(R.id.playlist_edit_remove, 0);
		assertEquals(Arrays.asList("Match Day", "World Desk"), names(list.getAdapter()));
		// The server is checked only after the editor is finished and taken down. Polling waits
		// until the new order arrives.
		editor.get().finish();
		editor.pause().stop().destroy();

		// Match Day first and Deep Field gone gives Commute[7, 2].
		run.runUntil(new Callable<Boolean>() { public Boolean call() throws Exception { return server().contains("Commute[7, 2]"); } });
		assertEquals(Arrays.asList("My Favorites[1, 5]", "Live Favorites[9]", "Commute[7, 2]"), server());
	}
}
