/*
 * Tests car mode as the head unit SDK opens it, using the launcher's run, its services and the
 * loader's server. Before each test, the SDK's shared listener list and PlaybackService's static
 * instance are cleared, and every media source is given a fixed length. connectHeadUnit then
 * connects and opens the car activity the app starts. It waits until the front page has cards and
 * the app's own player plays. The helpers act through the front page's touch listener the way taps
 * on the unit would. After each test, everything is disconnected and torn down in reverse order.
 */
package com.pelvarel.automotive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.DeviceStatusMonitor;
import android.view.View;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.app.R;
import com.pelvarel.app.LauncherRun;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.services.PlaybackState;
import com.pelvarel.utils.DatabaseHelper;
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

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Car mode as the head unit (the SDK stand-in) opens it from the launcher, against the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AutomotiveActivityCarModeTest
{
	private LauncherRun run;
	private ActivityController<AutomotiveActivityCarMode> carMode;
	/**
	 * Filled by LauncherRun.runUntil with each service the app starts, keyed by class name, and
	 * destroyed after each test.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();

	@Before
	public void openLauncher() throws Exception
	{
		// the SDK outlives each test's app: the listeners of earlier tests' device state (DeviceStatusMonitor) go
		Field listeners = MySpinServerSDK.class.getDeclaredField("connectionListeners");
		listeners.setAccessible(true);
		((List<?>) listeners.get(MySpinServerSDK.sharedInstance())).clear();
		Field player = PlaybackService.class.getDeclaredField("instance"); // a player left by an earlier test would take the commands
		player.setAccessible(true);
		player.set(null, null);
		// Every source reports 600000 ms (ten minutes) with no preparation delay, so the player
		// can reach PLAYING on any stream.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		run = new LauncherRun();
		run.open(new Intent(Intent.ACTION_MAIN));
	}

	@After
	public void disconnectHeadUnit()
	{
		// The SDK is disconnected first, even for a failed test, so the next test starts
		// unconnected.
		MySpinServerSDK.sharedInstance().setConnected(false);
		if (carMode != null)
			carMode.pause().stop().destroy();
		for (ServiceController<? extends Service> service : services.values())
			service.destroy();
		run.stop();
	}

	/** Runs the services that the app starts as the system would, until done holds. */
	private void runUntil(Callable<Boolean> done) throws Exception
	{
		LauncherRun.runUntil(services, done);
	}

	/** Connects the head unit and opens the car screen that it starts, until its front page shows and the station the server names plays. */
	private AutomotiveActivityCarMode connectHeadUnit() throws Exception
	{
		MySpinServerSDK.sharedInstance().setConnected(true);
		Intent opened;
		// Activities the app started before car mode are skipped. If the queue runs out first,
		// opened is null and the loop throws.
		do
			opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (!AutomotiveActivityCarMode.class.getName().equals(opened.getComponent().getClassName()));
		// Car mode is built from the intent the app started, so whatever the connection put in it
		// reaches the activity.
		carMode = Robolectric.buildActivity(AutomotiveActivityCarMode.class, opened).setup();
		final AutomotiveActivityCarMode car = carMode.get();
		// the player that this test starts plays (the state of one that an earlier test left running may say PLAYING)
		runUntil(new Callable<Boolean>() { public Boolean call() { return !car.frontPageFragment.items.isEmpty() && services.containsKey(PlaybackService.class.getName()) && PlaybackService.getState() == PlaybackState.PLAYING; } });
		return car;
	}

	private static boolean selected(CarModeFrontPageFragment frontPage, long episodeId)
	{
		// An episode that is no longer among the cards counts as not selected.
		for (Episode card : frontPage.items)
			if (card.getId() == episodeId)
				return card.isSelected();
		return false;
	}

	/** Taps the card in the centre and runs until its episode plays. */
	private Episode playCard(final CarModeFrontPageFragment frontPage) throws Exception
	{
		// The centre card is read before the tap, so a later change of selection cannot change
		// which episode is awaited.
		final Episode card = frontPage.items.get(frontPage.selectedPosition);
		frontPage.touchListener.onTap(ItemTouchListener.TapDirection.center);
		runUntil(new Callable<Boolean>() { public Boolean call() { return PlaybackService.getCurrentEpisodeId() == card.getId() && PlaybackService.getState() == PlaybackState.PLAYING; } });
		return card;
	}

	@Test
	public void connectingTheHeadUnitOpensCarModeOnTheFrontPage() throws Exception
	{
		AutomotiveActivityCarMode car = connectHeadUnit();
		CarModeFrontPageFragment frontPage = car.frontPageFragment;

		assertEquals(CarModeTab.b, car.currentTab);
		Episode first = StitcherDatabase.getInstance().getAllEpisodes().get(0);
		assertEquals(TextFormatter.format(first.getTitle()).toString(), frontPage.titleText.getText().toString());
		assertEquals(View.VISIBLE, frontPage.contentView.getVisibility());
		assertEquals(View.INVISIBLE, frontPage.emptyText.getVisibility());
		// the directory station that the server names for this head unit plays
		assertEquals("PLAY_STATION:2:105:0", PlaybackService.getCurrentPlaylistId());
		// a move's auto advance hides the next card's picture; the next move shows it again
		frontPage.touchListener.onTap(ItemTouchListener.TapDirection.right);
		// The second of looper time lets the first move's auto advance run before the second move.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		frontPage.touchListener.onTap(ItemTouchListener.TapDirection.right);
		assertEquals(View.VISIBLE, frontPage.nextImage.getVisibility());
	}

	@Test
	public void aCardPlayedThenAnotherShowsOnlyTheSecondAsPlaying() throws Exception
	{
		AutomotiveActivityCarMode car = connectHeadUnit();
		final CarModeFrontPageFragment frontPage = car.frontPageFragment;

		final Episode first = playCard(frontPage);
		frontPage.touchListener.onTap(ItemTouchListener.TapDirection.right);
		Episode second = playCard(frontPage);

		// the player's now-playing broadcast for the second card clears the first (a reload of the page makes new cards)
		runUntil(new Callable<Boolean>() { public Boolean call() { return !selected(frontPage, first.getId()); } });
		assertTrue(selected(frontPage, second.getId()));
		String title = TextFormatter.format(second.getTitle()).toString();
		assertEquals(title, frontPage.titleText.getText().toString());
		assertEquals("Now Playing", frontPage.statusText.getText().toString());
		// a tap on the playing card opens the now playing tab
		frontPage.touchListener.onTap(ItemTouchListener.TapDirection.center);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CarModeTab.a, car.currentTab);
		assertEquals(title, car.nowPlayingFragment.titleText.getText().toString());
	}

	@Test
	public void aMoveOnAPageOfOneCardPlaysThatCard() throws Exception
	{
		AutomotiveActivityCarMode car = connectHeadUnit();
		final CarModeFrontPageFragment frontPage = car.frontPageFragment;
		// a front page of one episode
		final long only = frontPage.items.get(0).getId();
		// The database helper is private and static, so it is reached by reflection. Deleting
		// every front page row but one leaves a page of a single card, which loadNewsEpisodes then
		// reads.
		Field store = StitcherDatabase.class.getDeclaredField("dbHelper");
		store.setAccessible(true);
		((DatabaseHelper) store.get(null)).openWritable().delete("fp_episode_feed_map", "episode_id != ?", new String[] { String.valueOf(only) });
		frontPage.loadNewsEpisodes();

		frontPage.touchListener.onTap(ItemTouchListener.TapDirection.right);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		runUntil(new Callable<Boolean>() { public Boolean call() { return PlaybackService.getCurrentEpisodeId() == only && PlaybackService.getState() == PlaybackState.PLAYING; } });
		// With one card, a move lands back on position 0 and plays that same episode.
		assertEquals(0, frontPage.selectedPosition);
	}

	@Test
	public void aLoadThatNeverAnswersWhilePlayingShowsTheTimeoutAlert() throws Exception
	{
		AutomotiveActivityCarMode car = connectHeadUnit();

		// the loader is not run from here on, so the favourites never come while the player reports each second
		car.activateUserAction_PlayFavorites(null);
		assertTrue(car.loading);
		// After 15 s the alert already says loading is still under way.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertEquals(car.getString(R.string.car_mode_still_loading_title), car.alertTitleText.getText().toString());

		// 75 s more (90 s in all) ends the load with the timeout alert, while playback started
		// earlier keeps playing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(75));
		assertFalse(car.loading);
		assertEquals(View.VISIBLE, car.alertPanel.getVisibility());
		assertEquals(car.getString(R.string.car_mode_load_timeout_title), car.alertTitleText.getText().toString());
		assertEquals(PlaybackState.PLAYING, PlaybackService.getState());
	}

	@Test
	public void disconnectingClosesCarMode() throws Exception
	{
		AutomotiveActivityCarMode car = connectHeadUnit();

		// The checks run straight after the disconnect with no idling, so it finishes car mode and
		// updates DeviceStatusMonitor synchronously.
		MySpinServerSDK.sharedInstance().setConnected(false);

		assertTrue(car.isFinishing());
		assertFalse(DeviceStatusMonitor.getInstance().isSpinConnected());
	}
}
