/*
 * Drives the email dialog through Robolectric against a local ApiServer: a click with an invalid
 * address must keep the dialog open and start nothing, and a click with a valid one closes it and
 * queues a RESET_PASSWORD service intent. The test then runs LoaderService itself with that intent
 * and waits for the error broadcast.
 */
package android.support.v7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.pelvarel.app.FreshApp;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.services.LoaderService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.ApiServer;

/**
 * The email dialog (EmailDialog) asks for a password reset: an address that is no email keeps it open, one
 * that the server does not know ends in the loader's NO_USER_FOR_PW_RESET_ERROR.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailDialogTest {
	private ApiServer server;

	@Before
	public void setUp() throws Exception {
		FreshApp.resetAll();
		server = ApiServer.start(0);
		ApiXmlParser.setApiHost("http://127.0.0.1:" + server.port());
	}

	@After
	public void tearDown() {
		ApiXmlParser.setApiHost(null);
		server.stop();
	}

	@Test
	public void resetPasswordForAnUnknownEmailReportsIt() throws Exception {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		EmailDialog.a("nobody").show(activity.getSupportFragmentManager(), "email");
		// Lets the fragment transaction run so the dialog exists before it is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText email = (EditText) dialog.findViewById(2131820962);
		assertEquals("nobody", email.getText().toString());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(dialog.isShowing());
		assertNotNull(email.getError());
		// No service intent was queued, so the invalid address never left the dialog.
		assertNull(shadowOf(activity.getApplication()).getNextStartedService());

		email.setText("nobody@example.com");
		// Changing the text must also clear the earlier error.
		assertNull(email.getError());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());

		final List<Intent> got = new ArrayList<Intent>();
		// The receiver is registered before the service starts so the error broadcast cannot be
		// missed.
		LocalBroadcastManager.getInstance(StitcherApp.getAppContext()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, new IntentFilter("NO_USER_FOR_PW_RESET_ERROR"));
		Intent reset = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals("RESET_PASSWORD", reset.getAction());
		// Robolectric does not start services by itself, so the test builds LoaderService with the
		// queued intent and delivers it as start id 1.
		Robolectric.buildService(LoaderService.class, reset).create().startCommand(0, 1);
		// Waits up to 20 seconds, idling the main looper every 10 ms, because local broadcasts are
		// delivered through the main looper once the request has finished.
		for(long end = System.currentTimeMillis() + 20000; got.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, got.size());
		// The default of 0 makes a missing extra fail; the loader must report error 10.
		assertEquals(10, got.get(0).getIntExtra("com.pelvarel.app.EXTRA_ERROR", 0));
	}
}
