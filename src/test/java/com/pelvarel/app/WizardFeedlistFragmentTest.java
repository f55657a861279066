package com.pelvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.ApiXmlParser;
import android.support.v7.FavoritesListsRequest;
import android.support.v7.cu;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelvarel.api.classes.CheckableItem;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.services.LoaderService;
import com.pelvarel.utils.StitcherDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ApiServer;

/**
 * The favorites wizard's show list: the shows a search finds, picked and unpicked with their rows'
 * buttons; Done makes the picks favorites on the server and ends the wizard.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardFeedlistFragmentTest {
	private ApiServer server;
	private FragmentActivity activity;

	@Before
	public void setUp() throws Exception {
		FreshApp.resetAll();
		Field db = StitcherDatabase.class.getDeclaredField("instance");
		db.setAccessible(true);
		db.set(null, null);
		server = ApiServer.start(0);
		ApiXmlParser.setApiHost("http://127.0.0.1:" + server.port());
		cu.getInstance().setUserId(1);
	}

	@After
	public void tearDown() {
		ApiXmlParser.setApiHost(null);
		server.stop();
	}

	/** Runs the loader action that the screen started, until the screen shows what it waits for. */
	private void runLoader(String action, Condition done) throws Exception {
		Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(action, intent.getAction());
		Robolectric.buildService(LoaderService.class, intent).create().startCommand(0, 1);
		for(long end = System.currentTimeMillis() + 20000; !done.met() && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(action, done.met());
	}

	interface Condition {
		boolean met();
	}

	private void clickFollow(ListView list, long feedId) {
		ListAdapter adapter = list.getAdapter();
		for(int i = 0; i < adapter.getCount(); i++) {
			if(((Feed) adapter.getItem(i)).getId() == feedId) {
				adapter.getView(i, null, list).findViewById(2131821343).performClick();
				return;
			}
		}
		throw new AssertionError("show " + feedId + " is not listed");
	}

	@Test
	public void theWizardsPicksBecomeFavorites() throws Exception {
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		final WizardFeedlistFragment fragment = WizardFeedlistFragment.newInstance("stories", 0L, null);
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		runLoader("LOAD_SEARCH", new Condition() {
			public boolean met() {
				return fragment.getListAdapter() != null;
			}
		});
		// "Lab Notes" (6) and "Extra Time" (8) tell stories; the user follows neither yet
		assertEquals(2, fragment.getListAdapter().getCount());
		clickFollow(fragment.getListView(), 6L);
		clickFollow(fragment.getListView(), 8L);
		clickFollow(fragment.getListView(), 6L);

		activity.findViewById(R.id.wizard_done_button).performClick();
		runLoader("CREATE_FAVORITES_FROM_WIZARD_SELECTIONS", new Condition() {
			public boolean met() {
				return activity.isFinishing();
			}
		});

		List<Long> favorites = new ArrayList<Long>();
		for(CheckableItem list : new FavoritesListsRequest(false).fetchLists(false).lists) {
			for(Feed feed : list.getFeeds()) {
				favorites.add(feed.getId());
			}
		}
		assertTrue(favorites.toString(), favorites.contains(8L));
		assertFalse(favorites.toString(), favorites.contains(6L));
	}
}
