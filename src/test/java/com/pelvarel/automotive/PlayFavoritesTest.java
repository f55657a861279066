/*
 * Starts car mode on a fresh app and connects the head unit before the activity exists. Play
 * Favorites then has to fetch the user's lists from the server. The test waits for the now-playing
 * title of that list's first show and then checks the show-to-list mapping that was stored.
 */
package com.pelvarel.automotive;

import static org.junit.Assert.assertEquals;

import android.app.Service;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.pelvarel.app.LauncherRun;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.utils.StitcherDatabase;
import com.pelvarel.utils.TextFormatter;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Car mode's Play Favorites on a fresh start (the user's lists not stored yet) plays the user's favorites
 * list from the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayFavoritesTest
{
	@Test
	public void playFavoritesPlaysTheUsersList() throws Exception
	{
		LauncherRun run = new LauncherRun();
		Field player = PlaybackService.class.getDeclaredField("instance");
		player.setAccessible(true);
		// A player left by an earlier test would take the commands, so the static instance is
		// cleared first.
		player.set(null, null);
		Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
		// The connection is made before the activity is built, so it opens already connected.
		MySpinServerSDK.sharedInstance().setConnected(true);
		try
		{
			final AutomotiveActivityCarMode car = Robolectric.buildActivity(AutomotiveActivityCarMode.class).setup().get();
			// the connection first plays the station that the server names
			LauncherRun.runUntil(services, new Callable<Boolean>() { public Boolean call() { return car.nowPlayingIntent.getStringExtra("title") != null; } });
			car.activateUserAction_PlayFavorites(null);

			// the list's first show, Morning Brief, its newest episode
			LauncherRun.runUntil(services, new Callable<Boolean>() { public Boolean call() { return "Tuesday: markets rally".equals(TextFormatter.format(car.nowPlayingIntent.getStringExtra("title")).toString()); } });
			// The favourites load stored the link from show 1 to list 100.
			assertEquals(100L, StitcherDatabase.getInstance().getSlidForSid(1L));
		}
		finally
		{
			// The teardown runs in finally, so a failed wait does not leave the SDK connected or
			// services running for the next test.
			MySpinServerSDK.sharedInstance().setConnected(false);
			for (ServiceController<? extends Service> service : services.values())
				service.destroy();
			run.stop();
		}
	}
}
