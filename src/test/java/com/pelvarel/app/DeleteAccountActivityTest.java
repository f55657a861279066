/*
 * Runs DeleteAccountActivity against a local ApiServer started on a free port, with ApiXmlParser
 * pointed at it and reset after each test. The test does what the page script would do: fetch()
 * gets each page over HTTP, sending the form when one is given, and the HTML is handed to the
 * screen's DeleteAccountBridge after a call to processFormSubmitted. The screen must stay open on
 * the first page and on a rejected password, and finish with result code -6 on success. fetch() is
 * package-visible so AccountFragmentTest can reuse it.
 */
package com.pelvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.ApiXmlParser;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import server.ApiServer;

/**
 * The delete-account screen against the server's form. The WebView here runs no script, so the
 * test does what the page script does: it hands each page to the screen's bridge and reports the
 * submit, and it sends the form itself.
 */
@RunWith(RobolectricTestRunner.class)
public class DeleteAccountActivityTest {
	private ApiServer server;

	@Before
	public void setUp() throws Exception {
		FreshApp.resetAll();
		// Port 0 lets the server take any free port; the actual port is read back with port().
		server = ApiServer.start(0);
		ApiXmlParser.setApiHost("http://127.0.0.1:" + server.port());
	}

	@After
	public void tearDown() {
		// Cleared so later tests do not send requests to this stopped server.
		ApiXmlParser.setApiHost(null);
		server.stop();
	}

	/**
	 * With a null form this is a GET. With a form, setDoOutput makes HttpURLConnection send a POST
	 * with the UTF-8 bytes as the body. The response is read one byte at a time until -1 and
	 * decoded as UTF-8.
	 */
	static String fetch(String url, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if(form != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(form.getBytes("UTF-8"));
		}
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		for(int n; (n = in.read()) >= 0; ) {
			page.write(n);
		}
		return page.toString("UTF-8");
	}

	@Test
	public void theFormsSuccessEndsTheScreenWithItsResult() throws Exception {
		DeleteAccountActivity activity = Robolectric.buildActivity(DeleteAccountActivity.class).setup().get();
		ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.delete_account_webview));
		String url = web.getLastLoadedUrl();
		// The loaded URL must point at this test's server, which shows the host set in setUp is
		// what the screen uses.
		assertTrue(url, url.startsWith("http://127.0.0.1:" + server.port() + "/delete-account"));
		DeleteAccountJsBridge bridge = (DeleteAccountJsBridge) web.getJavascriptInterface("DeleteAccountBridge");
		// each loaded page runs the script that reports to the bridge
		web.getWebViewClient().onPageFinished((WebView) activity.findViewById(R.id.delete_account_webview), url);
		// onPageFinished loads a new URL that calls DeleteAccountBridge.processAllHTML; since the
		// WebView runs no script, the test makes those calls itself below.
		assertTrue(web.getLastLoadedUrl().contains("DeleteAccountBridge.processAllHTML("));

		bridge.processAllHTML(fetch(url, null));
		// The first page is just the form, so the screen does not finish on it.
		assertFalse(activity.isFinishing());
		// a wrong password: the form again, with the server's message
		bridge.processFormSubmitted();
		bridge.processAllHTML(fetch(url, "email=listener%40example.com&password=nope"));
		assertFalse(activity.isFinishing());

		bridge.processFormSubmitted();
		bridge.processAllHTML(fetch(url, "email=listener%40example.com&password=listen123"));
		assertTrue(activity.isFinishing());
		// -6 is the result code the launcher treats as a completed delete in AccountFragmentTest.
		assertEquals(-6, shadowOf(activity).getResultCode());
	}
}
