/*
 * Drives the listen-later screen inside a launcher host, against a local API server and with the
 * app's started services run by LauncherRun. start resets the app's singletons, turns Wi-Fi on,
 * starts the server and a socket that never answers, sets the user, and collects every
 * DOWNLOAD_COMPLETE broadcast. Each test calls open first and waits for the server's two episodes.
 * It then acts through the list, its header, dialogs or menus, and waits with runUntil on the
 * server, the database or files on storage. The services map is filled while tests run and all its
 * services are destroyed in stop, before the server goes down.
 */
package com.pelvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.ApiXmlParser;
import android.support.v7.PlaylistParser;
import android.support.v7.AvailableOfflineDialog;
import android.support.v7.StopSavingDialog;
import android.support.v7.DeviceStatusMonitor;
import android.support.v7.UserSessionPrefs;
import android.support.v7.widget.PopupMenu;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.pelvarel.api.classes.CheckableItem;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.services.PlaybackState;
import com.pelvarel.utils.StitcherDatabase;
import com.pelvarel.utils.TextFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import server.ApiServer;

/**
 * The listen-later screen in its host, against the API server stand-in; the services that it starts
 * run as the system would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeListFragmentTest
{
	private ApiServer server;
	/**
	 * A loopback socket that accepts connections but never answers. It gives a download that
	 * hangs.
	 */
	private ServerSocket silent;
	/**
	 * Keeps the services that LauncherRun starts, keyed by name, so stop can destroy each one.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private ActivityController<LaunchContainer> host;
	private EpisodeListFragment fragment;
	/**
	 * Collects DOWNLOAD_COMPLETE broadcasts in the order they arrive, so a test can read the
	 * first.
	 */
	private final List<Intent> completed = new ArrayList<Intent>();

	@Before
	public void start() throws Exception
	{
		// Must come before any singleton is read, so each is rebuilt for this test's application.
		FreshApp.resetAll();
		// The database singleton lives on from earlier tests, so its static field is cleared
		// through reflection and the next getInstance builds a new one.
		Field db = StitcherDatabase.class.getDeclaredField("instance");
		db.setAccessible(true);
		db.set(null, null);
		network(ConnectivityManager.TYPE_WIFI);
		// Port 0 asks for any free port, and port() reports the one taken.
		server = ApiServer.start(0);
		// a host that takes the connection and never answers
		silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// Points the app's requests at the local server. stop sets it back to null.
		ApiXmlParser.setApiHost("http://127.0.0.1:" + server.port());
		// the data's account (listener@example.com), whose listen later holds episodes 1002 and 5003
		UserSessionPrefs.getInstance().setUserId(1);
		// Registered on the local broadcast manager, so only broadcasts the app sends in-process
		// reach it.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				completed.add(intent);
			}
		}, new IntentFilter("DOWNLOAD_COMPLETE"));
	}

	@After
	public void stop() throws Exception
	{
		// Destroys every service that runUntil started, so none outlives its test.
		for (ServiceController<? extends Service> service : services.values())
			service.destroy();
		ApiXmlParser.setApiHost(null);
		server.stop();
		silent.close();
	}

	private static void network(int type)
	{
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type means no network at all. For example, network(-1) sets a null active
		// network, while TYPE_WIFI sets a connected Wi-Fi network.
		shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Runs the services that the app starts as the system would, until done holds. */
	private void runUntil(Callable<Boolean> done) throws Exception
	{
		// Passes this test's map, so the services that LauncherRun creates are kept here and
		// destroyed in stop.
		LauncherRun.runUntil(services, done);
	}

	/** The screen in its host, once it shows the server's two episodes. */
	private void open() throws Exception
	{
		host = Robolectric.buildActivity(LaunchContainer.class).setup();
		fragment = EpisodeListFragment.newInstance(null);
		// commitNow attaches the fragment at once, before the wait below.
		host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		// The list loads asynchronously from the server, so the test waits until the adapter
		// exists and holds both episodes.
		runUntil(() -> fragment.getListAdapter() != null && fragment.getListAdapter().getCount() == 2);
	}

	private List<Long> shown()
	{
		// The ids are sorted so comparisons do not depend on the order of the rows.
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < fragment.getListAdapter().getCount(); i++)
			ids.add(((Episode) fragment.getListAdapter().getItem(i)).getId());
		Collections.sort(ids);
		return ids;
	}

	private View header(int id)
	{
		ListView list = fragment.getListView();
		// Position 0 of the ListView's own adapter is the header, because that adapter counts
		// header views. A fresh copy of it is built and the view with this id is taken from it.
		return list.getAdapter().getView(0, null, list).findViewById(id);
	}

	private void press(Class<? extends DialogFragment> type, int button)
	{
		// Idles first so the dialog fragment just shown is attached and can be found by its class
		// name as tag. Idles again after the click so the button's handlers run.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) host.get().getSupportFragmentManager().findFragmentByTag(type.getName());
		((AlertDialog) dialog.getDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean saved(Episode episode)
	{
		Episode stored = StitcherDatabase.getInstance().getPlaylistItem(episode.getId());
		// An episode counts as saved only when the database marks it downloaded and its file in
		// the storage directory is non-empty.
		return stored.isDownloaded() && new File(DeviceStatusMonitor.getInstance().ensureStorageDirectory(), TextFormatter.getEpisodeFileName(stored)).length() > 0;
	}

	/** Turns "save for offline" on and confirms the notice. */
	private void saveForOffline()
	{
		((Switch) fragment.getView().findViewById(2131821412)).performClick();
		// The notice's neutral button confirms it.
		press(AvailableOfflineDialog.class, DialogInterface.BUTTON_NEUTRAL);
	}

	@Test
	public void showsTheServersListenLater() throws Exception
	{
		open();

		// 1002 and 5003 are the episodes the server holds in this user's listen later.
		assertEquals(Arrays.asList(1002L, 5003L), shown());
		ListView list = fragment.getListView();
		TextView title = (TextView) fragment.getListAdapter().getView(0, null, list).findViewById(R.id.episode_duration);
		assertEquals(TextFormatter.format(((Episode) fragment.getListAdapter().getItem(0)).getTitle()).toString(), title.getText().toString());
	}

	@Test
	public void aPullBringsAnEpisodeTheServerAdded() throws Exception
	{
		open();
		// added on another device
		new URL("http://127.0.0.1:" + server.port() + "/Service/AddListenLater.php?uid=1&eid=2002").openStream().close();

		// The swipe layout keeps its refresh listener in a private field. Calling onRefresh
		// directly runs a pull without a touch gesture.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(fragment.getView().findViewById(2131820984))).onRefresh();
		// The third row arrives only after the refresh reloads from the server.
		runUntil(() -> fragment.getListAdapter().getCount() == 3);

		assertEquals(Arrays.asList(1002L, 2002L, 5003L), shown());
	}

	@Test
	public void removingOneRemovesItOnTheServerAndHere() throws Exception
	{
		open();
		header(2131821359).performClick();
		// The header click starts the editor, which Robolectric only records, so it is built from
		// the recorded intent.
		ListenLaterPlaylistEditingActivity editor = Robolectric.buildActivity(ListenLaterPlaylistEditingActivity.class, shadowOf(host.get()).getNextStartedActivity()).setup().get();
		ListView rows = (ListView) editor.findViewById(R.id.listen_later_edit_list);
		final long removed = ((Episode) rows.getAdapter().getItem(0)).getId();

		rows.getAdapter().getView(0, null, rows).findViewById(R.id.delete_button).performClick();
		// Polls the playlist the server returns until no feed in it holds the removed episode, so
		// the delete has reached the server.
		runUntil(() -> {
			for (Feed feed : new PlaylistParser(false).getPlaylist(new CheckableItem(13L, 0L), 100).station.getFeeds())
				if (Episode.indexOf(removed, feed.getEpisodes()) >= 0)
					return false;
			return true;
		});
		// Pausing and resuming the host makes the fragment show the list again without the removed
		// row.
		host.pause().resume();

		assertEquals(1, rows.getAdapter().getCount());
		assertEquals(1, shown().size());
		assertFalse(shown().contains(removed));
	}

	@Test
	public void savingForOfflineDownloadsEachEpisodeAndMarksItDownloaded() throws Exception
	{
		open();
		// The episodes are read from the database that open filled.
		final List<Episode> episodes = StitcherDatabase.getInstance().getListenLaterEpisodes2(true);

		saveForOffline();
		// Downloads are run by services, so the test waits until both files exist and both are
		// marked downloaded.
		runUntil(() -> saved(episodes.get(0)) && saved(episodes.get(1)));

		assertTrue(fragment.isListSaved());
		assertTrue(((Switch) fragment.getView().findViewById(2131821412)).isChecked());
	}

	@Test
	public void cancellingStopsTheRest() throws Exception
	{
		open();
		final List<Episode> episodes = StitcherDatabase.getInstance().getListenLaterEpisodes2(true);
		// the first episode's audio never comes
		Episode first = episodes.get(0);
		// Points the first episode's audio at the silent socket, so its download connects but
		// never finishes and saving stays in progress.
		first.setUrl("http://127.0.0.1:" + silent.getLocalPort() + "/audio/" + first.getId() + ".mp3");
		// Writes the changed URL into the database, where the download reads it.
		StitcherDatabase.getInstance().updateFeeds(Collections.singletonList(first.getFeed()));

		saveForOffline();
		// Waits for the header view with the first id to show before it clicks the second and
		// answers the stop notice with its negative button.
		runUntil(() -> header(2131821415).getVisibility() == View.VISIBLE);
		header(2131821419).performClick();
		press(StopSavingDialog.class, DialogInterface.BUTTON_NEGATIVE);
		// The cancel ends with a DOWNLOAD_COMPLETE broadcast, and the test waits for the first
		// one.
		runUntil(() -> !completed.isEmpty());

		assertTrue(completed.get(0).getBooleanExtra("cancelled", false));
		assertFalse(fragment.isListSaved());
		// Neither episode counts as saved afterwards. The hung first one never finished, and the
		// second is not left downloaded with a file.
		assertFalse(saved(episodes.get(0)));
		assertFalse(saved(episodes.get(1)));
	}

	@Test
	public void offlineADownloadedEpisodeStillPlays() throws Exception
	{
		open();
		final List<Episode> episodes = StitcherDatabase.getInstance().getListenLaterEpisodes2(true);
		saveForOffline();
		runUntil(() -> saved(episodes.get(0)) && saved(episodes.get(1)));
		Episode episode = StitcherDatabase.getInstance().getPlaylistItem(episodes.get(0).getId());
		// The stored record names the downloaded file, which lives in the storage directory.
		File audio = new File(DeviceStatusMonitor.getInstance().ensureStorageDirectory(), episode.getFile());
		// Registers a 2000 ms track at the local file's path, so the shadow player can play the
		// downloaded copy.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
		// The server is stopped and the network dropped, so playback can only come from the local
		// file.
		server.stop();
		network(-1);
		DeviceStatusMonitor.getInstance().scheduleNetworkUpdate();
		// Advances the main looper three seconds, so the scheduled network update runs and the
		// monitor reports offline.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Pausing and resuming the host makes the screen redraw in its offline state.
		host.pause().resume();
		assertTrue(DeviceStatusMonitor.getInstance().isOffline());

		fragment.getListAdapter().getView(0, null, fragment.getListView()).findViewById(R.id.episode_action_button).performClick();
		// The row's action button opens a popup that the fragment keeps in a private field. Its
		// menu item is run by id, without drawing the popup.
		Field menu = EpisodeListFragment.class.getDeclaredField("optionsMenu");
		menu.setAccessible(true);
		((PopupMenu) menu.get(fragment)).getMenu().performIdentifierAction(2131821456, 0);
		runUntil(() -> PlaybackService.getState() == PlaybackState.PLAYING);

		assertEquals(episode.getId(), PlaybackService.getCurrentEpisodeId());
	}
}
