/*
 * Checks the front page's refresh against the server that LauncherRun runs. start builds the
 * launcher directly and settles its first load. stop tears it down before the run stops. pull
 * calls the swipe layout's listener through reflection and settles, while connect changes the
 * shadow network and waits until the device status monitor agrees. The server's publish adds an
 * episode mid-test, so a pull or a return to the screen can bring it.
 */
package com.pelvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.DeviceStatusMonitor;
import android.view.View;

import com.pelvarel.api.classes.Episode;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The front page's refresh: a pull without a connection, and the new-episodes button.
 */
@RunWith(RobolectricTestRunner.class)
public class FrontPageFragmentTest
{
	private LauncherRun run;
	private ActivityController<LaunchContainer> launcher;

	@Before
	public void start() throws Exception
	{
		run = new LauncherRun();
		// Built directly, and not through run.open, so the test keeps the controller and can drive
		// the launcher's lifecycle.
		launcher = Robolectric.buildActivity(LaunchContainer.class, new Intent(Intent.ACTION_MAIN)).setup();
		run.settle();
	}

	@After
	public void stop()
	{
		launcher.pause().stop().destroy();
		run.stop();
	}

	private List<Long> ids()
	{
		List<Long> ids = new ArrayList<Long>();
		// Reads the episodes the front page shows in its rows, and ids keeps them in row order.
		for (Episode episode : LauncherRun.rows(launcher.get()))
			ids.add(episode.getId());
		return ids;
	}

	private View newEpisodesButton()
	{
		return launcher.get().findViewById(R.id.vwNewEpisodes);
	}

	private void pull() throws Exception
	{
		// The refresh listener is private in the swipe layout. Calling onRefresh runs a pull
		// without a gesture.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(launcher.get().findViewById(R.id.swipeRefresh))).onRefresh();
		// The spinner must be on right after the pull, before any work runs.
		assertTrue(LauncherRun.refreshing(launcher.get()));
		run.settle();
	}

	private static void connect(boolean connected)
	{
		ConnectivityManager connectivity = (ConnectivityManager) StitcherApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection. Otherwise the network is a connected Wi-Fi
		// network.
		shadowOf(connectivity).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		DeviceStatusMonitor.getInstance().scheduleNetworkUpdate();
		// Advances the main looper three seconds so the scheduled update has run. The assert then
		// checks that the monitor agrees.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(!connected, DeviceStatusMonitor.getInstance().isOffline());
	}

	@Test
	public void offlineAPullEndsItsSpinnerAndSaysWhy() throws Exception
	{
		connect(false);
		pull();

		// Offline, the pull must end its spinner at once and show the connection error toast.
		assertFalse(LauncherRun.refreshing(launcher.get()));
		assertEquals(launcher.get().getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());

		// back online, the next pull is taken and brings the server's new episode
		run.server.publish(6, 6003, "Ants", "2024-05-08 10:00:00");
		// Reconnecting before the pull matters, because only a pull taken online reaches the
		// server.
		connect(true);
		pull();
		assertTrue(ids().contains(6003L));
	}

	@Test
	public void theNewEpisodesButtonShowsOnlyForNewEpisodes() throws Exception
	{
		// a start with nothing new
		assertEquals(View.GONE, newEpisodesButton().getVisibility());

		// away and back, after the server got a new episode: the check brings it, the list waits for the button
		run.server.publish(6, 6003, "Ants", "2024-05-08 10:00:00");
		// Stopping and restarting the launcher runs its return-to-screen path, which checks the
		// server for new episodes.
		launcher.pause().stop();
		launcher.restart().start().resume();

		run.settle();
		assertEquals(View.VISIBLE, newEpisodesButton().getVisibility());
		// The check found the new episode, but the list keeps it back until the button is pressed.
		assertFalse(ids().contains(6003L));

		newEpisodesButton().performClick();
		assertEquals(View.GONE, newEpisodesButton().getVisibility());
		// The press hides the button and puts the new episode into the rows at once, with no
		// settle in between.
		assertTrue(ids().contains(6003L));
	}
}
