package com.pelvarel.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.ApiXmlParser;
import android.support.v7.BillingManager;
import android.support.v7.cu;

import com.android.vending.utils.IabHelper;
import com.android.vending.utils.Purchase;
import com.pelvarel.app.FreshApp;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.utils.StitcherDatabase;
import com.pelvarel.utils.SubscriptionHelper.FilterMode;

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
 * Buying the subscription through the billing stand-in: premium (the ad-free state that the server
 * reports) stays locked while the store has no purchase, and unlocks once it reports one and the
 * receipt reached the server.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	private ApiServer server;
	private final List<Intent> got = new ArrayList<Intent>();

	private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	@Before
	public void setUp() throws Exception {
		FreshApp.resetAll();
		set(StitcherDatabase.class, null, "instance", null);
		set(BillingManager.class, null, "instance", null);
		server = ApiServer.start(0);
		ApiXmlParser.setApiHost("http://127.0.0.1:" + server.port());
		cu.getInstance().setUserId(1);
		LocalBroadcastManager.getInstance(StitcherApp.getAppContext()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, new IntentFilter("SUBSCRIPTION_LOADED"));
	}

	@After
	public void tearDown() throws Exception {
		set(BillingManager.class, null, "instance", null);
		ApiXmlParser.setApiHost(null);
		server.stop();
	}

	/** The subscription as the server has it now. */
	private FilterMode loadSubscription() throws Exception {
		got.clear();
		Intent load = new Intent(StitcherApp.getAppContext(), LoaderService.class).setAction("LOAD_SUBSCRIPTION");
		Robolectric.buildService(LoaderService.class, load).create().startCommand(0, 1);
		for(long end = System.currentTimeMillis() + 20000; got.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(got.isEmpty());
		return cu.getInstance().getSubscriptionState();
	}

	@Test
	public void anUnpaidPurchaseLeavesPremiumLockedAndAPaidOneUnlocksIt() throws Exception {
		BillingManager billing = BillingManager.getInstance();
		// the app's billing key strings hold no key: the test gives the manager the helper that a key opens
		set(BillingManager.class, billing, "helper", new IabHelper(StitcherApp.getAppContext(), "test"));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		billing.launchPurchase(activity, BillingManager.SubscriptionSku.SUBSCRIPTION_MONTH, new Intent());
		assertNull(shadowOf(activity.getApplication()).getNextStartedService());
		assertNotEquals(FilterMode.AD_FREE, loadSubscription());

		String sku = BillingManager.SubscriptionSku.SUBSCRIPTION_MONTH.getSku();
		IabHelper.addPurchase(new Purchase(sku, "{\"orderId\":\"GPA.1\",\"packageName\":\"com.pelvarel.app\",\"productId\":\"" + sku + "\",\"purchaseState\":0,\"purchaseToken\":\"t1\"}"));
		billing.launchPurchase(activity, BillingManager.SubscriptionSku.SUBSCRIPTION_MONTH, new Intent());
		Intent receipt = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals("SUCCESSFUL_PURCHASE", receipt.getAction());
		Robolectric.buildIntentService(PostService.class, receipt).create().get().onHandleIntent(receipt);
		assertEquals(FilterMode.AD_FREE, loadSubscription());
		assertEquals(sku, cu.getInstance().getSubscriptionSource());
	}
}
