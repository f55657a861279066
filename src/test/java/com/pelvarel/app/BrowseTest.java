/*
 * Walks the browse screens of LaunchContainer: from the drawer to the groups grid, then a group's
 * stations, then a station's shows, each fragment found through shown(). LauncherRun opens the
 * launcher before each test and the run is stopped after it. runUntil waits on the lists that load
 * asynchronously. Offline is faked by clearing the active network and letting
 * DeviceStatusMonitor's scheduled update run, after which taps must show a toast and open nothing.
 * The editor test opens StationPlaylistEditingActivity with a station's ids, moves a show, and
 * checks the new order both on screen and in StitcherDatabase.
 */
package com.pelvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.DeviceStatusMonitor;
import android.support.v7.UserSessionPrefs;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelvarel.api.classes.Feed;
import com.pelvarel.api.classes.Station;
import com.pelvarel.api.classes.StationGroup;
import com.pelvarel.utils.StitcherDatabase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Browsing in LaunchContainer against the API server stand-in: the groups, a group's stations, a station's
 * shows, a tap while offline, and the station list editor.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private LauncherRun run;
    private LaunchContainer launcher;

    @Before
    public void setUp() throws Exception {
        run = new LauncherRun();
        launcher = run.open(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void tearDown() {
        run.stop();
    }

    /**
     * Idles the main looper first so pending fragment transactions are done. It then returns the
     * first fragment of that type that is resumed, so a fragment kept on the back stack is
     * skipped, and null if there is none.
     */
    private <T extends Fragment> T shown(Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : launcher.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isResumed()) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /**
     * A null adapter gives an empty list. Items that are not a StationGroup or a Station are cast
     * to Feed, so one adapter can hold groups, stations or shows.
     */
    private static List<String> names(Adapter adapter) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            names.add(item instanceof StationGroup ? ((StationGroup) item).getName() : item instanceof Station ? ((Station) item).getName() : ((Feed) item).getName());
        }
        return names;
    }

    /**
     * Looks up the position by display name and fails with the name as the message if it is
     * missing; the click passes a null view, using only the position and item id.
     */
    private static void tap(AdapterView<?> grid, String name) {
        int position = names(grid.getAdapter()).indexOf(name);
        assertTrue(name, position >= 0);
        grid.performItemClick(null, position, grid.getAdapter().getItemId(position));
    }

    /**
     * Each call opens the Browse section again, then waits until the grid's adapter has at least
     * one group.
     */
    private AdapterView<?> groupsGrid() throws Exception {
        // the drawer's Browse item (section 4) opens the groups in LaunchContainer's content frame
        ((android.support.design.widget.NavigationView) launcher.findViewById(R.id.launch_navigation)).getMenu().performIdentifierAction(R.id.section_browse, 0);
        launcher.getSupportFragmentManager().executePendingTransactions();
        final AdapterView<?> grid = (AdapterView<?>) launcher.findViewById(2131821008);
        run.runUntil(new Callable<Boolean>() { public Boolean call() { return grid.getAdapter() != null && grid.getAdapter().getCount() > 0; } });
        return grid;
    }

    /**
     * The wait at the end is needed because a station's shows load after its fragment is shown.
     */
    private StationFeedFragment openStation(String group, String station) throws Exception {
        tap(groupsGrid(), group);
        StationGroupFragment stations = shown(StationGroupFragment.class);
        tap(stations.getListView(), station);
        final StationFeedFragment shows = shown(StationFeedFragment.class);
        run.runUntil(new Callable<Boolean>() { public Boolean call() { return shows.getListAdapter() != null && !shows.getListAdapter().isEmpty(); } });
        return shows;
    }

    private void goOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) StitcherApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the app's connectivity check reports offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        DeviceStatusMonitor.getInstance().scheduleNetworkUpdate();
        // Three seconds of idle lets the scheduled network update run; the assertion confirms that
        // the monitor now reports offline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(DeviceStatusMonitor.getInstance().isOffline());
    }

    @Test
    public void theAutoRefreshTheServersUserEnablesStaysOnAndAStationLoadSetsItsAlarm() throws Exception {
        openStation("Culture", "Comedy Hour");
        // Settling lets the station load and the alarm it schedules happen before the checks.
        run.settle();

        assertTrue(UserSessionPrefs.getInstance().isAutoRefreshEnabled());
        AlarmManager alarms = (AlarmManager) StitcherApp.getAppContext().getSystemService(Context.ALARM_SERVICE);
        // The next alarm's interval is 60 hours, that is 216,000,000 ms.
        assertEquals(TimeUnit.HOURS.toMillis(60), shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void theGroupsGridShowsTheServersGroups() throws Exception {
        AdapterView<?> grid = groupsGrid();

        assertEquals(Arrays.asList("News", "Culture", "Sports"), names(grid.getAdapter()));
        // When the grid has groups, its empty view is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, grid.getEmptyView().getVisibility());
    }

    @Test
    public void aGroupShowsItsStations() throws Exception {
        tap(groupsGrid(), "Culture");

        StationGroupFragment stations = shown(StationGroupFragment.class);
        assertEquals("Culture", launcher.getTitle().toString());
        assertEquals(Arrays.asList("Comedy Hour", "Science Now", "Members Only"), names(stations.getListAdapter()));
    }

    @Test
    public void aGroupOpenedBeforeTheGroupsAreStoredLoadsThem() throws Exception {
        StationGroup culture = new StationGroup();
        culture.setId(2);
        culture.setName("Culture");
        // Opens group 2 directly, without the grid having stored the groups, so the fragment must
        // load the stations itself.
        launcher.openStationGroup(culture, 2);

        final StationGroupFragment stations = shown(StationGroupFragment.class);
        // The list starts empty and fills once that load ends.
        run.runUntil(new Callable<Boolean>() { public Boolean call() { return !stations.getListAdapter().isEmpty(); } });
        assertEquals(Arrays.asList("Comedy Hour", "Science Now", "Members Only"), names(stations.getListAdapter()));
    }

    @Test
    public void aStationShowsItsShows() throws Exception {
        StationFeedFragment shows = openStation("Culture", "Science Now");

        assertEquals("Science Now", launcher.getTitle().toString());
        assertEquals(Arrays.asList("Deep Field", "Lab Notes"), names(shows.getListAdapter()));
        assertEquals(View.GONE, launcher.findViewById(2131820974).getVisibility());
        assertEquals(View.VISIBLE, launcher.findViewById(2131820975).getVisibility());
    }

    @Test
    public void offlineATapDoesNotOpen() throws Exception {
        AdapterView<?> grid = groupsGrid();
        goOffline();

        tap(grid, "News");
        assertNull(shown(StationGroupFragment.class));
        // The toast text is compared with a resource string looked up by id, not with fixed
        // wording.
        assertEquals(launcher.getString(2131296648), ShadowToast.getTextOfLatestToast());

        // a group opened before the connection went: its station does not open either
        launcher.openStationGroup(StitcherDatabase.getInstance().getStationGroups().get(0), 1);
        tap(shown(StationGroupFragment.class).getListView(), "Top News");
        assertNull(shown(StationFeedFragment.class));
        // Two toasts in total: one for the blocked group tap and one for the blocked station tap.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void theEditorSavesTheNewOrderOfAStation() throws Exception {
        StationFeedFragment shows = openStation("Culture", "Science Now");
        // The editor gets the shown station's stationId and listId, so it edits the same list the
        // station fragment showed.
        Intent intent = new Intent(launcher, StationPlaylistEditingActivity.class).putExtra("stationId", shows.stationId).putExtra("listId", shows.listId).putExtra("stationName", "Science Now");
        StationPlaylistEditingActivity editor = Robolectric.buildActivity(StationPlaylistEditingActivity.class, intent).setup().get();
        ListView list = (ListView) editor.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Deep Field", "Lab Notes"), names(list.getAdapter()));

        // the first row's menu: move down
        list.getAdapter().getView(0, null, list).findViewById(2131821349).performClick();
        // Move up is disabled on the first row, since nothing is above it.
        assertFalse(editor.menu.getMenu().findItem(R.id.playlist_edit_move_up).isEnabled());
        editor.menu.getMenu().performIdentifierAction(R.id.playlist_edit_move_down, 0);

        assertEquals(Arrays.asList("Lab Notes", "Deep Field"), names(list.getAdapter()));
        // Wraps a fresh read from StitcherDatabase in an adapter so names() can list it; matching
        // the screen shows that the move was saved and not only displayed.
        assertEquals(Arrays.asList("Lab Notes", "Deep Field"), names(new android.widget.ArrayAdapter<Feed>(editor, 0, StitcherDatabase.getInstance().getStationFeeds(shows.stationId, shows.listId, false))));
    }
}
