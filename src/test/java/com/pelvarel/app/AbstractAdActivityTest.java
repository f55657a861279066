/*
 * Builds LaunchContainer under Robolectric and moves the main looper's clock forward in set steps
 * to watch the ad container's visibility over time. Before each test, the app's state is reset and
 * the static instance fields of StitcherDatabase and AdManager are emptied by reflection.
 * Listening time is then credited past ApiConstants.maxAgeSeconds, so the launcher treats the user
 * as one who gets ads. One test follows the banner from hidden to shown and back to hidden after a
 * failed load. The other sets the ad-free subscription and expects no banner and no ad view at
 * all.
 */
package com.pelvarel.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.UserSessionPrefs;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.pelvarel.api.classes.ApiConstants;
import com.pelvarel.utils.AdManager;
import com.pelvarel.utils.StitcherDatabase;
import com.pelvarel.utils.SubscriptionHelper;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The launcher's banner ad, loaded from the ads stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AbstractAdActivityTest {
	@Before
	public void setUp() throws Exception {
		FreshApp.resetAll();
		// Sets each class's private static instance field to null, so no object built in an
		// earlier test stays in it.
		for (Class<?> type : new Class<?>[] { StitcherDatabase.class, AdManager.class }) {
			Field field = type.getDeclaredField("instance");
			field.setAccessible(true);
			field.set(null, null);
		}
		// a listener past the first hours
		UserSessionPrefs.getInstance().addListeningSeconds((int) ApiConstants.maxAgeSeconds);
	}

	/**
	 * Advances the paused main looper by the given milliseconds and runs every task due within
	 * that time, so the delayed show and hide steps happen without real waiting.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void theBannerAppearsAfterItsDelayAndHidesOnAFailedLoad() {
		LaunchContainer screen = Robolectric.buildActivity(LaunchContainer.class).setup().get();
		View banner = screen.findViewById(R.id.advertisementContainer);
		// The container is still GONE at 4000 ms and VISIBLE at 5000 ms, so the banner's delay
		// lies between those two points.
		idle(4000);
		assertEquals(View.GONE, banner.getVisibility());
		idle(1000);
		assertEquals(View.VISIBLE, banner.getVisibility());

		// the ad service's next load fails: the banner slides out
		idle(1000);
		((PublisherAdView) ((ViewGroup) screen.findViewById(R.id.advertisementLayout)).getChildAt(0)).loadAd(null);
		// One more second lets the hide that follows the failed load finish before visibility is
		// checked.
		idle(1000);
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void anAdFreeUserGetsNone() {
		UserSessionPrefs.getInstance().setSubscriptionState(SubscriptionHelper.FilterMode.AD_FREE);
		LaunchContainer screen = Robolectric.buildActivity(LaunchContainer.class).setup().get();
		// Ten seconds is well past the point where the first test's banner has appeared, so a GONE
		// container here comes from the ad-free state and not from timing.
		idle(10000);
		assertEquals(View.GONE, screen.findViewById(R.id.advertisementContainer).getVisibility());
		assertEquals(0, ((ViewGroup) screen.findViewById(R.id.advertisementLayout)).getChildCount());
	}
}
