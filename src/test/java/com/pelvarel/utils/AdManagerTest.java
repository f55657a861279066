/*
 * Checks when AdManager allows a roadblock and a banner. Each test resets the app-wide singletons,
 * AdManager's own included, so getInstance builds a manager over fresh preferences. The
 * roadblock's timing is then set by writing lastRoadblockShow straight into the StitcherPrefs
 * shared preferences.
 */
package com.pelvarel.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.DeviceStatusMonitor;
import android.support.v7.UserSessionPrefs;

import com.pelvarel.api.classes.ApiConstants;
import com.pelvarel.app.ForegroundListener;
import com.pelvarel.app.StitcherApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest
{
	private AdManager ads;

	@Before
	public void freshState() throws Exception
	{
		setStatic(StitcherApp.class, "instance", RuntimeEnvironment.getApplication());
		setStatic(DeviceStatusMonitor.class, "sInstance", null);
		setStatic(UserSessionPrefs.class, "instance", null);
		setStatic(StitcherDatabase.class, "instance", null);
		setStatic(AdManager.class, "instance", null);
		ads = AdManager.getInstance();
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	@Test
	public void roadblockIsDueOnlyOnceItsIntervalHasPassed()
	{
		UserSessionPrefs.getInstance().addListeningSeconds(60);

		ads.markRoadblockShown();
		assertFalse(ads.canShowRoadblock());

		// Backdating the last show by the interval plus one second makes the roadblock overdue;
		// commit writes synchronously, so canShowRoadblock reads the new value.
		RuntimeEnvironment.getApplication().getSharedPreferences("StitcherPrefs", Context.MODE_PRIVATE).edit()
				.putLong("lastRoadblockShow", System.currentTimeMillis() - ApiConstants.ROADBLOCK_INTERVAL - 1000L).commit();
		assertTrue(ads.canShowRoadblock());

		// With the interval passed, this flag setting alone is enough to block the roadblock.
		ads.setPendingFlags(false, true);
		assertFalse(ads.canShowRoadblock());
	}

	@Test
	public void anAdFreeUserGetsNoBanner()
	{
		ForegroundListener screen = new ForegroundListener()
		{
			public void onAppForeground() { }
			public void onAppBackground() { }
		};
		StitcherApp.registerForegroundListener(screen);
		// The finally block removes both the listener and the manager's receiver even when an
		// assertion fails, so neither stays registered past this test.
		try
		{
			UserSessionPrefs.getInstance().addListeningSeconds((int) ApiConstants.maxAgeSeconds);
			ads.setSection(0);
			assertNotNull(ads.createPublisherAdRequest());

			UserSessionPrefs.getInstance().setSubscriptionState(SubscriptionHelper.FilterMode.AD_FREE);
			assertFalse(ads.canShowAd());
			// With AD_FREE set, the same manager that built a request above now gives none.
			assertNull(ads.createPublisherAdRequest());
		}
		finally
		{
			StitcherApp.unregisterForegroundListener(screen);
			ads.unregisterReceiver();
		}
	}
}
