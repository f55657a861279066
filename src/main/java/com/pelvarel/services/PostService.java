/*
 * Handles intents one after another on IntentService's worker thread, and each one first retries
 * every kept usage post. onHandleIntent turns the action into a service name and form parameters,
 * then builds the service URL and an urlencoded body. post returns false only on an IOException,
 * and only then is the pair stored for retry. Any reply, whatever its status or parsed error code,
 * is logged and counts as sent. PostAnswer parses the reply only for its error info.
 */
package com.pelvarel.services;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.ApiXmlParser;

import com.pelvarel.api.classes.PostUsage;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.utils.StitcherDatabase;
import com.pelvarel.utils.StitcherLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts what the user changed or did to the server, one intent at a time: favorite list edits, a
 * renamed list, listen later, logout, an opened alert and a purchase receipt. A post that cannot
 * reach the server is kept as a usage post (StitcherDatabase's post_usage) and sent again before
 * the next one; a post that the server answers, even with an error, is done.
 */
public class PostService extends IntentService {
	/**
	 * Serves as both the worker thread's name and the log tag.
	 */
	private static final String logTag = "PostService";

	public PostService() {
		super(logTag);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before any intent is handled, so StitcherApp is set up before onHandleIntent
		// reaches StitcherDatabase.
		StitcherApp.initialize(this.getApplication());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// With no intent or action nothing is posted, and kept posts are not retried either.
		if(intent == null || intent.getAction() == null) {
			return;
		}
		StitcherDatabase dataStore = StitcherDatabase.getInstance();
		// Posts kept from earlier failures go first, in the order they were made.
		for(PostUsage usage : dataStore.getPostUsages()) {
			// A failed retry does not stop the loop, so every kept post gets one try per intent.
			if(post(usage.url, usage.data)) {
				dataStore.updatePostUsage(usage.id);
			} else {
				// The post stays kept and only its attempt count grows.
				dataStore.setPostAttempts(usage.id, usage.attempts + 1);
			}
		}

		String service;
		Uri.Builder data = new Uri.Builder();
		switch(intent.getAction()) {
			case "EDIT_FAVORITE_STATIONS":
			case "ADD_LIVE_FAVORITE":
			case "REMOVE_LIVE_FAVORITE":
				// Picks the service name from the action, e.g. ADD_LIVE_FAVORITE becomes
				// AddLiveFavorite.
				service = "EDIT_FAVORITE_STATIONS".equals(intent.getAction()) ? "EditFavoriteStations" : "ADD_LIVE_FAVORITE".equals(intent.getAction()) ? "AddLiveFavorite" : "RemoveLiveFavorite";
				// slids: every list that the show is in from now on, joined with "_".
				data.appendQueryParameter("fid", String.valueOf(intent.getLongExtra("feedId", 0L)))
						.appendQueryParameter("sid", String.valueOf(intent.getLongExtra("stationId", 0L)))
						.appendQueryParameter("slids", intent.getStringExtra("slids"))
						.appendQueryParameter("eid", String.valueOf(intent.getLongExtra("episodeId", 0L)));
				break;
			case "RENAME_CUSTOM_LIST":
				service = "RenameCustomList";
				data.appendQueryParameter("lid", String.valueOf(intent.getLongExtra("lid", 0L))).appendQueryParameter("name", intent.getStringExtra("name"));
				break;
			case "ADD_LISTEN_LATER":
				service = "AddListenLater";
				data.appendQueryParameter("eid", String.valueOf(intent.getLongExtra("episodeId", 0L)));
				break;
			case "REMOVE_LISTEN_LATER":
				service = "RemoveListenLater";
				data.appendQueryParameter("eid", String.valueOf(intent.getLongExtra("episodeId", 0L)));
				break;
			case "LOGOUT":
				// The preferences are cleared right after this is started, so the user id comes
				// with the intent; it overrides the common uid parameter.
				service = "Logout";
				data.appendQueryParameter("uid", String.valueOf(intent.getIntExtra("user_id", 0)));
				break;
			case "ACTION_NOTIFICATION":
				service = "AlertOpened";
				data.appendQueryParameter("aid", intent.getStringExtra("alertId"));
				break;
			case "SUCCESSFUL_PURCHASE":
				service = "PostPurchaseReceipt";
				data.appendQueryParameter("receipt", intent.getStringExtra("EXTRA_PURCHASE_RECEIPT"));
				if(intent.hasExtra("authMethod")) {
					data.appendQueryParameter("authMethod", intent.getStringExtra("authMethod"));
				}
				if(intent.hasExtra("authSource")) {
					data.appendQueryParameter("authSource", String.valueOf(intent.getSerializableExtra("authSource")));
				}
				break;
			default:
				StitcherLogger.e(logTag, "onHandleIntent(): unknown action = " + intent.getAction());
				return;
		}
		// The service name forms the path, e.g. Logout gives .../Service/Logout.php.
		String url = ApiXmlParser.buildUri("https://api.example/Service/" + service + ".php").build().toString();
		// The body is the encoded query without a leading "?", e.g. "eid=42".
		String body = data.build().getEncodedQuery();
		if(!post(url, body)) {
			// The stored URL and body are resent unchanged when the next intent arrives.
			dataStore.storeUsage(url, body);
		}
	}

	/**
	 * Sends one post; false only when the server could not be reached, so that it is kept.
	 */
	private boolean post(String url, String body) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// A connect or read timeout throws an IOException, so the post is kept.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			// A null body is sent as an empty one.
			out.write((body == null ? "" : body).getBytes("UTF-8"));
			out.close();
			int status = connection.getResponseCode();
			// A status of 400 or more is read from the error stream, which may be null.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Stops at end of stream (-1) or on a zero read.
			for(int n; in != null && (n = in.read(buffer)) > 0; ) {
				answer.write(buffer, 0, n);
			}
			if(in != null) {
				in.close();
			}
			// The reply is parsed even for an error status, so its message can be logged.
			ApiXmlParser.ErrorInfo errorInfo = new PostAnswer().read(answer.toString("UTF-8"));
			if(status != HttpURLConnection.HTTP_OK || errorInfo.getErrorCode() != 0) {
				StitcherLogger.e(logTag, "post(): " + url + " : refused (" + status + ") : " + errorInfo.getErrorMessage());
			}
			// A refused post still counts as sent and is never retried.
			return true;
		} catch(IOException e) {
			StitcherLogger.e(logTag, "post(): " + url + " : kept for later", e);
			return false;
		} finally {
			if(connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * The server's answer, read for its error part only.
	 */
	private static class PostAnswer extends ApiXmlParser {
		ApiXmlParser.ErrorInfo read(String xml) {
			try {
				parseXml(xml);
			} catch(Exception e) {
				// A reply that cannot be parsed is reported as error 5, which post logs as a
				// refusal.
				getErrorInfo().setError(5, "Parsing error");
			}
			return getErrorInfo();
		}
	}
}
