/*
 * Runs the account actions of LoaderService (sign in, register and promo code) against a local
 * ApiServer and checks the broadcast each one ends in, along with what UserSessionPrefs stored.
 * setUp points StitcherApp's singleton at the Robolectric application and clears the database,
 * prefs and device-monitor singletons by reflection, so that none of them carries over from an
 * earlier test. It then routes ApiXmlParser to the server and registers one receiver for every
 * result and error action. run starts one command and returns the first broadcast that follows.
 * tearDown undoes the registration, the host and the server in turn.
 */
package com.pelvarel.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.ApiXmlParser;
import android.support.v7.DeviceStatusMonitor;
import android.support.v7.UserSessionPrefs;

import com.pelvarel.app.StitcherApp;
import com.pelvarel.utils.StitcherDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/**
 * The account jobs of the loader against the API server stand-in: sign in, register, promo code.
 * The data's account is listener@example.com with the password listen123.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private ApiServer server;
	/**
	 * Filled on the main thread by the receiver and cleared at the start of each run, so it only
	 * ever holds broadcasts from the current action.
	 */
	private final List<Intent> got = new ArrayList<Intent>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			got.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception {
		// Each row is a class, the name of its static field and the value to store; the field
		// names differ between classes (instance, sInstance).
		for(Object[] s : new Object[][] { { StitcherApp.class, "instance", RuntimeEnvironment.getApplication() }, { StitcherDatabase.class, "instance", null },
				{ UserSessionPrefs.class, "instance", null }, { DeviceStatusMonitor.class, "sInstance", null } }) {
			Field field = ((Class<?>)s[0]).getDeclaredField((String)s[1]);
			field.setAccessible(true);
			field.set(null, s[2]);
		}
		// Port 0 lets the system pick a free port, which port() then reads back to build the host.
		server = ApiServer.start(0);
		ApiXmlParser.setApiHost("http://127.0.0.1:" + server.port());
		IntentFilter filter = new IntentFilter();
		// The error actions are registered as well, so run returns on failure as well as on
		// success; an action left out here would make run wait the full 20 seconds and then fail
		// with "no broadcast".
		for(String action : new String[] { "USER_AUTHENTICATED", "USER_REGISTERED", "PROMO_CODE_CHECKED", "NO_USER_ERROR", "USER_ALREADY_EXISTS_ERROR", "GENERIC_ERROR" }) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(StitcherApp.getAppContext()).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(StitcherApp.getAppContext()).unregisterReceiver(receiver);
		ApiXmlParser.setApiHost(null);
		server.stop();
	}

	/** Runs one action of the loader and returns the broadcast that it ends in. */
	private Intent run(Intent intent) throws InterruptedException {
		got.clear();
		// Starts the command with flags 0 and start id 1; the work ends on another thread, which
		// is why the loop below polls.
		Robolectric.buildService(LoaderService.class, intent.setClass(StitcherApp.getAppContext(), LoaderService.class)).create().startCommand(0, 1);
		long end = System.currentTimeMillis() + 20000;
		// Idling the main looper every 10 ms lets LocalBroadcastManager hand over the broadcast,
		// and the loop gives up after 20 seconds.
		while(got.isEmpty() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertFalse("no broadcast", got.isEmpty());
		// Only the first broadcast is returned; any later ones are dropped by the clear at the
		// start of the next run.
		return got.get(0);
	}

	private static Intent signIn(String email, String password) {
		return new Intent("AUTHENTICATE_USER").putExtra("user_email", email).putExtra("user_password", password);
	}

	@Test
	public void signInWithTheRightPasswordSignsInAndAWrongOneGetsTheServersError() throws Exception {
		Intent error = run(signIn("listener@example.com", "wrong"));
		assertEquals("NO_USER_ERROR", error.getAction());
		// A wrong password gives error code 8 with the server's message, and the user id stays at
		// 0, meaning no one is signed in.
		assertEquals(8, error.getIntExtra("com.pelvarel.app.EXTRA_ERROR", 0));
		assertEquals("User not found", error.getStringExtra("com.pelvarel.app.EXTRA_ERROR_MESSAGE"));
		assertEquals(0, UserSessionPrefs.getInstance().getUserId());

		assertEquals("USER_AUTHENTICATED", run(signIn("listener@example.com", "listen123")).getAction());
		// The right password stores id 1 and the email of the data's account.
		assertEquals(1, UserSessionPrefs.getInstance().getUserId());
		assertEquals("listener@example.com", UserSessionPrefs.getInstance().getUserEmail());
	}

	@Test
	public void registerThenSignIn() throws Exception {
		Intent register = new Intent("REGISTER_USER").putExtra("user_email", "new@example.com").putExtra("user_password", "secret1");
		assertEquals("USER_REGISTERED", run(register).getAction());
		int userId = UserSessionPrefs.getInstance().getUserId();
		// A new account must get an id other than 0 (no user) and 1 (the existing account).
		assertTrue(userId != 0 && userId != 1);
		// the email is taken now
		assertEquals("USER_ALREADY_EXISTS_ERROR", run(register).getAction());

		// The id is reset to 0 first, so the sign-ins start signed out; the wrong password fails,
		// and the right one restores the id that registration gave.
		UserSessionPrefs.getInstance().setUserId(0);
		assertEquals("NO_USER_ERROR", run(signIn("new@example.com", "secret2")).getAction());
		assertEquals("USER_AUTHENTICATED", run(signIn("new@example.com", "secret1")).getAction());
		assertEquals(userId, UserSessionPrefs.getInstance().getUserId());
	}

	@Test
	public void aPromoCodeIsAcceptedOnce() throws Exception {
		UserSessionPrefs.getInstance().setUserId(1);
		Intent check = new Intent("CHECK_PROMO_CODE").putExtra("com.pelvarel.app.PROMO_CODE", "WELCOME10");
		Intent first = run(check);
		assertEquals("PROMO_CODE_CHECKED", first.getAction());
		assertTrue(first.getBooleanExtra("valid", false));
		assertEquals("WELCOME10", UserSessionPrefs.getInstance().getPromoCode());

		// The default passed to getBooleanExtra is true, so these asserts pass only if the extra
		// is present and false: a code is refused the second time, and an unknown code is refused
		// too.
		assertFalse(run(check).getBooleanExtra("valid", true));
		assertFalse(run(new Intent(check).putExtra("com.pelvarel.app.PROMO_CODE", "NOSUCHCODE")).getBooleanExtra("valid", true));
	}
}
