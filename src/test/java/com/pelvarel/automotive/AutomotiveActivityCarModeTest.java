package com.pelvarel.automotive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.cr;
import android.view.View;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.app.R;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.app.LauncherRun;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.utils.StitcherDatabase;
import com.pelvarel.utils.TextFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import server.ApiServer;

/**
 * Car mode with the head unit connected through the SDK stand-in, against the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AutomotiveActivityCarModeTest
{
	private ApiServer server;
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();

	@Before
	public void connectHeadUnit() throws Exception
	{
		setStatic(StitcherApp.class, "instance", RuntimeEnvironment.getApplication());
		setStatic(StitcherDatabase.class, "instance", null);
		setStatic(PlaybackService.class, "instance", null); // a player left by an earlier test would answer GET_NOW_PLAYING_INFO and end the load
		server = ApiServer.start(0);
		System.setProperty("api.host", "http://127.0.0.1:" + server.port());
		MySpinServerSDK.sharedInstance().setConnected(true);
	}

	@After
	public void disconnectHeadUnit()
	{
		MySpinServerSDK.sharedInstance().setConnected(false);
		System.clearProperty("api.host");
		server.stop();
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private AutomotiveActivityCarMode openCarMode()
	{
		AutomotiveActivityCarMode car = Robolectric.buildActivity(AutomotiveActivityCarMode.class).setup().get();
		assertTrue("cr follows the head unit", cr.getInstance().isSpinConnected());
		assertFalse(car.isFinishing());
		return car;
	}

	/** Runs the services that the app starts as the system would, until done holds. */
	private void runUntil(Callable<Boolean> done) throws Exception
	{
		LauncherRun.runUntil(services, done);
	}

	private AutomotiveActivityCarMode openFrontPage() throws Exception
	{
		final AutomotiveActivityCarMode car = openCarMode();
		runUntil(new Callable<Boolean>() { public Boolean call() { return !car.frontPageFragment.items.isEmpty(); } });
		return car;
	}

	@Test
	public void opensOnTheFrontPageFromTheServer() throws Exception
	{
		AutomotiveActivityCarMode car = openFrontPage();
		CarModeFrontPageFragment frontPage = car.frontPageFragment;

		assertEquals(CarModeTab.b, car.currentTab);
		Episode first = StitcherDatabase.getInstance().getAllEpisodes().get(0);
		assertEquals(TextFormatter.format(first.getTitle()).toString(), frontPage.titleText.getText().toString());
		assertEquals(View.VISIBLE, frontPage.contentView.getVisibility());
		assertEquals(View.GONE, frontPage.loadingView.getVisibility());
	}

	@Test
	public void aRowPlaysAndTheNowPlayingTabShowsIt() throws Exception
	{
		final AutomotiveActivityCarMode car = openFrontPage();
		CarModeFrontPageFragment frontPage = car.frontPageFragment;
		final String title = TextFormatter.format(frontPage.items.get(frontPage.selectedPosition).getTitle()).toString();

		frontPage.touchListener.onTap(ItemTouchListener.TapDirection.center);
		runUntil(new Callable<Boolean>() { public Boolean call() { return title.equals(TextFormatter.format(car.nowPlayingIntent.getStringExtra("title")).toString()); } });
		// a second tap on the playing row opens the now playing tab
		frontPage.touchListener.onTap(ItemTouchListener.TapDirection.center);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(CarModeTab.a, car.currentTab);
		assertEquals(title, car.nowPlayingFragment.titleText.getText().toString());
	}

	@Test
	public void aLoadThatNeverEndsShowsTheTimeoutAlert()
	{
		AutomotiveActivityCarMode car = openCarMode();
		assertFalse("the device is online", car.connectionState.isOffline());

		// the loader is never run here, so the favourites never come
		car.activateUserAction_PlayFavorites(null);
		assertTrue(car.loading);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertEquals(car.getString(R.string.car_mode_still_loading_title), car.alertTitleText.getText().toString());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(75));
		assertFalse(car.loading);
		assertEquals(View.VISIBLE, car.alertPanel.getVisibility());
		assertEquals(car.getString(R.string.car_mode_load_timeout_title), car.alertTitleText.getText().toString());
	}

	@Test
	public void disconnectingClosesCarMode()
	{
		AutomotiveActivityCarMode car = openCarMode();

		MySpinServerSDK.sharedInstance().setConnected(false);

		assertTrue(car.isFinishing());
		assertFalse(cr.getInstance().isSpinConnected());
	}
}
