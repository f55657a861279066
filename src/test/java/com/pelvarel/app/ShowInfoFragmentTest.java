/*
 * Exercises the show page against shows that the app's loader service has fetched and stored, with
 * each page hosted in a small activity. Every test first drives a load through LauncherRun and
 * waits for the service's local broadcast. Only then does it open the page, so the fragment reads
 * shows that are already stored. The static helpers read the page's episode list, with header and
 * footer rows set apart by item type, and drive its private season menu. SearchTest reuses these
 * helpers. Reflection reaches the private fields sectionMenu and recoListView, so renaming either
 * one breaks these tests.
 */
package com.pelvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.FavoritesListsRequest;
import android.support.v7.DeviceStatusMonitor;
import android.support.v7.FeedAdapter;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvarel.api.classes.CheckableItem;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.services.LoaderService;
import com.pelvarel.services.LoaderServiceHelper;
import com.pelvarel.utils.ListMode;
import com.pelvarel.utils.StitcherDatabase;

import java.lang.reflect.Field;
import java.time.Duration;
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
 * The show page (ShowInfoFragment in its show mode) over shows loaded from the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowInfoFragmentTest
{
	/** A screen that shows a show page, as the app's screens do. */
	public static class Host extends DrawerActivity
	{
		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			// The theme is set before super.onCreate so the activity's window and views are built
			// with an AppCompat theme. The fragment is added only on a first start, because after
			// a recreation the fragment manager restores it under the tag "show".
			setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar);
			super.onCreate(savedInstanceState);
			if (savedInstanceState == null)
				getSupportFragmentManager().beginTransaction()
						.add(android.R.id.content, ShowInfoFragment.newInstance(getIntent().getExtras()), "show").commit();
		}
	}

	private LauncherRun run;
	/**
	 * Set by open, and left null in tests that never open a page.
	 */
	private ActivityController<Host> host;

	@Before
	public void setUp() throws Exception
	{
		run = new LauncherRun();
	}

	@After
	public void tearDown()
	{
		// Only a test that opened a page has a host to wind down; it is destroyed before the run
		// stops.
		if (host != null)
			host.pause().stop().destroy();
		run.stop();
	}

	private void runUntil(Callable<Boolean> done) throws Exception
	{
		run.runUntil(done);
	}

	/** Runs the app's services until their local broadcast of this action has been sent. */
	static void runUntilBroadcast(LauncherRun run, String action) throws Exception
	{
		// The receiver only records what it hears; the wait below ends as soon as one matching
		// intent has arrived.
		final List<Intent> heard = new ArrayList<Intent>();
		BroadcastReceiver receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				heard.add(intent);
			}
		};
		// The receiver is registered before the run starts, so a broadcast sent during the first
		// step is not missed.
		LocalBroadcastManager.getInstance(StitcherApp.getAppContext()).registerReceiver(receiver, new IntentFilter(action));
		try
		{
			run.runUntil(new Callable<Boolean>() { public Boolean call() { return !heard.isEmpty(); } });
		}
		finally
		{
			// Unregistering in finally means a failed or timed-out wait leaves no receiver behind
			// to hear a later test's broadcasts.
			LocalBroadcastManager.getInstance(StitcherApp.getAppContext()).unregisterReceiver(receiver);
		}
	}

	private void loadShow(long feedId) throws Exception
	{
		LoaderServiceHelper.loadFeed(feedId, false, false);
		runUntilBroadcast(run, "FEED_LOADED");
	}

	private ShowInfoFragment open(long feedId)
	{
		Bundle info = new Bundle();
		info.putLong("feedId", feedId);
		// setup takes the activity through create, start and resume. Idling the main looper then
		// runs the work the fragment posted before it is looked up by its tag.
		host = Robolectric.buildActivity(Host.class, new Intent().putExtras(info)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return (ShowInfoFragment) host.get().getSupportFragmentManager().findFragmentByTag("show");
	}

	static ListView episodeList(ShowInfoFragment page)
	{
		return (ListView) page.getView().findViewById(2131820565);
	}

	/** The list's header (season and sort) or footer ("load more"). */
	static View header(ShowInfoFragment page)
	{
		// The adapter gets no view to reuse, so each call builds a new view. Tests therefore read
		// the header again after every change instead of keeping one.
		return episodeList(page).getAdapter().getView(0, null, episodeList(page));
	}

	private static View footer(ShowInfoFragment page)
	{
		ListAdapter adapter = episodeList(page).getAdapter();
		// The last position is the footer row, which assumes the adapter has at least that row.
		return adapter.getView(adapter.getCount() - 1, null, episodeList(page));
	}

	/** The titles of the episode rows, in list order. */
	static List<String> rows(ShowInfoFragment page)
	{
		ListAdapter adapter = episodeList(page).getAdapter();
		List<String> titles = new ArrayList<String>();
		// Only Episode items are kept, so header and footer rows drop out: a header, three
		// episodes and a footer give three titles.
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof Episode)
				titles.add(((Episode) adapter.getItem(i)).getTitle());
		return titles;
	}

	@Test
	public void showsTheServersShowAndItsEpisodes() throws Exception
	{
		// The show is loaded before the page opens, so the page finds it stored.
		loadShow(1L);
		ShowInfoFragment page = open(1L);
		View root = page.getView();

		assertEquals("Morning Brief", ((TextView) root.findViewById(2131820979)).getText().toString());
		// the Info page shows the latest episode
		assertEquals("Tuesday: markets rally", ((TextView) root.findViewById(2131821388)).getText().toString());
		List<String> rows = rows(page);
		// The list is the failure message, so a wrong count prints the titles that were actually
		// shown.
		assertEquals(rows.toString(), 3, rows.size());
		assertEquals("Tuesday: markets rally", rows.get(0));
		assertEquals("Sunday: weekend roundup", rows.get(2));
	}

	@Test
	public void loadMoreAppendsTheNextPageAndStops() throws Exception
	{
		// the show with its first episode only
		LoaderServiceHelper.loadEpisodes(1L, 0L, 0L, 0, 1, null);
		runUntilBroadcast(run, "FEED_LOADED_ADDITIONAL_EPISODES");
		final ShowInfoFragment page = open(1L);
		assertEquals(1, rows(page).size());

		View footer = footer(page);
		// The loading view is checked straight after the click, so the footer has to switch before
		// any answer arrives. After all three episodes are in, it hides that view again and shows
		// its other view.
		footer.performClick();
		assertEquals(View.VISIBLE, footer.findViewById(2131821364).getVisibility());
		runUntil(new Callable<Boolean>() { public Boolean call() { return rows(page).size() == 3; } });

		assertEquals("Sunday: weekend roundup", rows(page).get(2));
		assertEquals(View.GONE, footer.findViewById(2131821364).getVisibility());
		assertEquals(View.VISIBLE, footer.findViewById(2131821363).getVisibility());
	}

	@Test
	public void sortAndSeasonChoiceFilterAndAreKept() throws Exception
	{
		// the show comes with its seasons in its station's list
		LoaderServiceHelper.loadStation(2L, 102L, 0L, false, null, false, false, false);
		runUntilBroadcast(run, "STATION_LOADED");
		// Show 3 is stored only through the station load above, with its seasons.
		ShowInfoFragment page = open(3L);
		// a show with seasons opens on its first season
		assertEquals("Season 1", ((TextView) header(page).findViewById(2131821360)).getText().toString());
		assertEquals("[Grandma's phone, First night]", rows(page).toString());

		// the second season, oldest first
		clickSeason(page, "Season 2");
		// The sort control is tapped after the season pick, and both are read back from a newly
		// built header.
		header(page).findViewById(2131821359).performClick();

		assertEquals("Season 2", ((TextView) header(page).findViewById(2131821360)).getText().toString());
		assertEquals("[Neighbours, Airports]", rows(page).toString());
		// The order is stored under the pair (0, 3), not only in the page, which is what lets it
		// survive below.
		assertEquals(ListMode.OLDEST, StitcherDatabase.getInstance().getSortOrder(0L, 3L));

		// away to another screen and back: both are kept
		host.pause().stop();
		// Going through stop and start again, without recreating the fragment, must keep both the
		// season and the sort; the idle runs whatever the restart posts.
		host.start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Season 2", ((TextView) header(page).findViewById(2131821360)).getText().toString());
		assertEquals("[Neighbours, Airports]", rows(page).toString());
	}

	/** Picks a season from the season menu that a tap on the season opens. */
	static void clickSeason(ShowInfoFragment page, String title) throws Exception
	{
		// The season popup is a private field, reached by reflection.
		Field field = ShowInfoFragment.class.getDeclaredField("sectionMenu");
		field.setAccessible(true);
		Menu menu = ((PopupMenu) field.get(page)).getMenu();
		// Every item whose title matches is invoked; when none matches nothing changes, and the
		// test's later checks fail.
		for (int i = 0; i < menu.size(); i++)
			if (title.equals(menu.getItem(i).getTitle().toString()))
				((MenuItemImpl) menu.getItem(i)).invoke();
	}

	@Test
	public void theFavouriteToggleIsStoredAndSent() throws Exception
	{
		// the user's lists, then the live show that is in the live list
		StitcherApp.startServiceSafely(new Intent(StitcherApp.getAppContext(), LoaderService.class)
				.setAction("LOAD_FAVORITE_STATIONS").putExtra("loadLive", true));
		runUntilBroadcast(run, "FAVORITE_STATIONS_LOADED");
		loadShow(9L);
		// The favourite flag comes from show 9 being in the loaded live list, which the test's
		// checks rely on.
		assertTrue(StitcherDatabase.getInstance().getFeed(9L).isFavorite());
		ShowInfoFragment page = open(9L);

		// The stored flag flips at once on the click, while the server's copy changes only later,
		// which is why the checks after it wait.
		page.getView().findViewById(2131821001).performClick();
		assertFalse(StitcherDatabase.getInstance().getFeed(9L).isFavorite());
		runUntil(new Callable<Boolean>() { public Boolean call() { return !inLiveList(9L); } });

		page.getView().findViewById(2131821001).performClick();
		assertTrue(StitcherDatabase.getInstance().getFeed(9L).isFavorite());
		runUntil(new Callable<Boolean>() { public Boolean call() { return inLiveList(9L); } });
	}

	@Test
	public void aShowTheServerDoesNotKnowClosesItsScreen() throws Exception
	{
		// The page opens before anything has stored show 99.
		open(99L);
		// the page's load, as the launcher starts it with a show page
		LoaderServiceHelper.loadFeed(99L, false, false);
		// The server does not know the show, and the host finishing is the only outcome awaited.
		runUntil(() -> host.get().isFinishing());
	}

	@Test
	public void theRecommendationsShowAgainOnAPageBuiltAnew() throws Exception
	{
		loadShow(3L);
		final ShowInfoFragment page = open(3L);
		// Pass 0 checks the first view. Pass 1 checks a view built again for the same fragment
		// instance.
		for (int built = 0; built < 2; built++)
		{
			// the second time, away (the fragment stays, its view goes) and back
			if (built == 1)
			{
				// commitNow runs each step at once: detach destroys the view and attach builds a
				// new one, so recoListView must point at the new list.
				host.get().getSupportFragmentManager().beginTransaction().detach(page).commitNow();
				host.get().getSupportFragmentManager().beginTransaction().attach(page).commitNow();
			}
			ViewPager pager = (ViewPager) page.getView().findViewById(2131821003);
			// The recommendations are on the pager's last page, so that page is selected before
			// the count is awaited.
			pager.setCurrentItem(pager.getAdapter().getCount() - 1);
			// Header rows are subtracted, so the condition means exactly two recommended shows.
			runUntil(() -> recos(page).getAdapter() != null && recos(page).getAdapter().getCount() - recos(page).getHeaderViewsCount() == 2);
		}
	}

	private static ListView recos(ShowInfoFragment page) throws Exception
	{
		Field field = ShowInfoFragment.class.getDeclaredField("recoListView");
		field.setAccessible(true);
		return (ListView) field.get(page);
	}

	@Test
	public void offlineARecommendedShowWithNoDownloadsIsNotShownAsPlaying() throws Exception
	{
		// A null active network makes the device offline. The scheduled update is then given three
		// seconds of looper time to run.
		shadowOf((ConnectivityManager) StitcherApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		DeviceStatusMonitor.getInstance().scheduleNetworkUpdate();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Feed feed = new Feed();
		feed.setName("Lab Notes");
		// A bare feed with only a name has no downloads, so nothing marks it as playing.
		View row = new FeedAdapter(StitcherApp.getAppContext(), null, Arrays.asList(feed)).getView(0, null, null);
		assertNotEquals(StitcherApp.getAppContext().getResources().getColor(R.color.playing_feed), ((TextView) row.findViewById(R.id.title)).getCurrentTextColor());
	}

	/** Whether the server has the show in the user's live list. */
	private static boolean inLiveList(long feedId)
	{
		// Each call makes a new request for the user's lists. The show counts as present only
		// inside the list with id 101.
		for (CheckableItem list : new FavoritesListsRequest(false).fetchLists(true).lists)
			if (list.getListId() == 101L)
				for (Feed feed : list.getFeeds())
					if (feed.getId() == feedId)
						return true;
		return false;
	}
}
