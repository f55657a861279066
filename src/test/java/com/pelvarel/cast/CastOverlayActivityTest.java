/*
 * Checks with Robolectric that the cast-button overlay starts exactly once for a signed-in user
 * who has seen the wizard, and that the cast button stays visible after the menu is rebuilt.
 * openScreen builds and resumes a StitcherActivity, lets the main looper clock run so delayed work
 * fires, and records the controller in screens. closeScreens tears every recorded screen down
 * after each test. overlaysStarted drains a screen's queue of started activities, counting and
 * dismissing each overlay it finds.
 */
package com.pelvarel.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.UserSessionPrefs;

import com.pelvarel.app.StitcherActivity;
import com.pelvarel.app.FreshApp;
import com.pelvarel.app.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CastOverlayActivityTest
{
	/**
	 * Holds every controller that openScreen creates, so that closeScreens can find them all; a
	 * screen left out of this list would stay resumed into the next test.
	 */
	private final List<ActivityController<StitcherActivity>> screens = new ArrayList<ActivityController<StitcherActivity>>();

	/** Closes the screens, so the app is in the background again for the tests after. */
	@After
	public void closeScreens()
	{
		// Pause, stop and destroy run in lifecycle order, which is the order in which
		// Robolectric's controller expects them.
		for (ActivityController<StitcherActivity> screen : screens)
			screen.pause().stop().destroy();
	}

	/** A screen with the cast button, resumed for 2 s (the overlay is tried 1 s after a resume). */
	private Activity openScreen()
	{
		ActivityController<StitcherActivity> screen = Robolectric.buildActivity(StitcherActivity.class);
		screens.add(screen);
		// The theme must be set before setup, because setup runs onCreate, and the AppCompat views
		// inflated there need an AppCompat theme.
		screen.get().setTheme(R.style.Theme_AppCompat_Light);
		screen.setup();
		// Advances the paused main-looper clock, so tasks posted with a delay of up to 2 seconds
		// run before the method returns.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// This check fails early when the button is hidden, so a later count of zero cannot come
		// from a missing button.
		assertTrue(screen.get().findViewById(R.id.action_cast_device_selector).isShown());
		return screen.get();
	}

	/**
	 * getNextStartedActivity removes each intent it returns, so the loop empties the queue: a
	 * second call on the same screen returns 0, and started activities that are not overlays are
	 * consumed and ignored.
	 */
	private static int overlaysStarted(Activity screen)
	{
		int count = 0;
		for (Intent started; (started = shadowOf(screen).getNextStartedActivity()) != null; )
		{
			if (CastOverlayActivity.class.getName().equals(started.getComponent().getClassName()))
			{
				count++;
				// Each overlay is built from its own intent and dismissed through its dismiss
				// view, so whatever the dismissal records is stored before the next screen opens.
				Robolectric.buildActivity(CastOverlayActivity.class, started).setup().get().findViewById(R.id.cast_overlay_dismiss).performClick();
			}
		}
		return count;
	}

	@Test
	public void theCastOverlayShowsOnce() throws Exception
	{
		FreshApp.resetAll();
		UserSessionPrefs.getInstance().setUserId(5);
		UserSessionPrefs.getInstance().setSeenWizard(true);

		assertEquals(1, overlaysStarted(openScreen()));
		// The first screen shows one overlay and sets this key; the second screen then starts
		// none, so the counts are 1 and then 0.
		assertTrue(UserSessionPrefs.getInstance().hasSeenOverlay("SEEN_OVERLAY_CAST_BUTTON"));
		assertEquals(0, overlaysStarted(openScreen()));
	}

	@Test
	public void theCastButtonStaysWhenTheMenuIsRebuilt() throws Exception
	{
		FreshApp.resetAll();
		UserSessionPrefs.getInstance().setUserId(5);
		Activity screen = openScreen();
		((StitcherActivity) screen).supportInvalidateOptionsMenu();
		// supportInvalidateOptionsMenu only posts the rebuild, and idle() runs it before the
		// visibility check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.findViewById(R.id.action_cast_device_selector).isShown());
	}
}
