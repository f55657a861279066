/*
 * Checks the episode page as it opens from a tap on a front-page row. Before each test the
 * launcher is opened against the server and services that LauncherRun runs, and it is settled so
 * its rows exist. open taps a row, takes the intent that Robolectric recorded, and builds the page
 * by hand with the launcher set as its caller, so the page can answer with a result. The tests
 * then check playback through PlaybackService's static state, the listen-later store in the
 * database singleton and the server's playlist, and the offline notice through the device status
 * monitor.
 */
package com.pelvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.NotDownloadedDialog;
import android.support.v7.DeviceStatusMonitor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.services.PlaybackState;
import com.pelvarel.utils.StitcherDatabase;
import com.pelvarel.utils.TextFormatter;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The episode page, opened from a row of the front page that the API server stand-in sends.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeInfoActivityTest
{
	/**
	 * Holds the server and the started services that every test and tearDown share.
	 */
	private LauncherRun run;
	private LaunchContainer launcher;
	/**
	 * Stays null until open builds a page, so tearDown winds a page down only when a test opened
	 * one.
	 */
	private ActivityController<EpisodeInfoActivity> page;

	@Before
	public void openFrontPage() throws Exception
	{
		run = new LauncherRun();
		launcher = run.open(new Intent(Intent.ACTION_MAIN));
		// Lets the front page finish its first load, so the rows exist before any test reads or
		// taps them.
		run.settle();
	}

	@After
	public void tearDown()
	{
		// The page is paused, stopped and destroyed before the run stops, so its lifecycle ends
		// while the server and services it was using still exist.
		if (page != null)
			page.pause().stop().destroy();
		run.stop();
	}

	/** A tap on the front page's row at this position: the page that it starts for a result. */
	private EpisodeInfoActivity open(int position)
	{
		// Its header rows sit ahead of the data in the list's adapter.
		ListView list = (ListView) launcher.findViewById(R.id.vwEpisodes);
		// Header views come first in the adapter, so data position 1 with one header is adapter
		// index 2. A fresh row view is built for it and clicked, as a tap would.
		list.getAdapter().getView(list.getHeaderViewsCount() + position, null, list).performClick();
		// Robolectric records a start for a result instead of running it, and this call takes the
		// next recorded one.
		ShadowActivity.IntentForResult started = shadowOf(launcher).getNextStartedActivityForResult();
		assertEquals(EpisodeInfoActivity.class.getName(), started.intent.getComponent().getClassName());
		// The launcher must start this page with request code 5.
		assertEquals(5, started.requestCode);
		page = Robolectric.buildActivity(EpisodeInfoActivity.class, started.intent);
		// The caller is set before setup so getCallingActivity already answers the launcher in
		// onCreate, as after a real startActivityForResult.
		shadowOf(page.get()).setCallingActivity(launcher.getComponentName());
		page.setup();
		// Runs what setup posted to the main thread, so the page is filled before it is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return page.get();
	}

	@Test
	public void aFrontPageRowOpensItsEpisodePageAndItsPlayButtonPlaysIt() throws Exception
	{
		final Episode episode = LauncherRun.rows(launcher).get(1);
		// Registers a 600000 ms track with no preparation delay for the episode's URL, so the
		// shadow media player can prepare that source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(episode.getUrl()), new ShadowMediaPlayer.MediaInfo(600000, 0));
		EpisodeInfoActivity activity = open(1);
		assertEquals(episode.getDescription(), ((TextView) activity.findViewById(R.id.Description)).getText().toString());

		activity.findViewById(R.id.PlayAreaRelativeLayout).performClick();
		// Playback starts asynchronously, so the test runs the app's services until the static
		// state reads PLAYING.
		run.runUntil(new Callable<Boolean>() { public Boolean call() { return PlaybackService.getState() == PlaybackState.PLAYING; } });

		assertEquals(episode.getId(), PlaybackService.getCurrentEpisodeId());
		// started for a result: the page answers and closes
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The page answers with RESULT_OK and an intent whose action the test expects to be
		// "showInfo".
		assertEquals("showInfo", shadowOf(activity).getResultIntent().getAction());
	}

	@Test
	public void addingTheEpisodeToListenLaterStoresIt() throws Exception
	{
		final Episode episode = LauncherRun.rows(launcher).get(0);
		EpisodeInfoActivity activity = open(0);
		assertFalse(StitcherDatabase.getInstance().isInListenLater(episode));

		activity.findViewById(R.id.listenLaterButton).performClick();

		assertTrue(StitcherDatabase.getInstance().isInListenLater(episode));
		// and the server has it too
		run.runUntil(new Callable<Boolean>() { public Boolean call() throws Exception { return serverHas(episode.getId()); } });
	}

	/** Whether the user's listen later list on the server holds the episode. */
	private boolean serverHas(long episodeId) throws Exception
	{
		// Reads the playlist that the server serves for uid 1 and sid 13, so the check sees the
		// server's own copy and not the local database.
		URL url = new URL("http://127.0.0.1:" + run.server.port() + "/Service/GetStationPlayList.php?uid=1&sid=13");
		try (InputStream in = url.openStream())
		{
			// A substring test on the raw XML, closing quote included, so id="1002" does not match
			// an episode 10021.
			return new String(in.readAllBytes(), "UTF-8").contains("id=\"" + episodeId + "\"");
		}
	}

	/** The perceived brightness of a colour, 0 to 255. */
	private static int brightness(int color)
	{
		// Weights red, green and blue 299, 587 and 114 out of 1000. For example white (255, 255,
		// 255) gives 255000 / 1000 = 255 and black gives 0.
		return (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
	}

	@Test
	public void thePageShowsItsTitleAndAReadableDescription() throws Exception
	{
		Episode episode = LauncherRun.rows(launcher).get(0);
		EpisodeInfoActivity activity = open(0);

		assertEquals(TextFormatter.format(episode.getTitle()).toString(), ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
		// the episode has an image: its description stands out from the colour it is drawn on
		TextView description = (TextView) activity.findViewById(R.id.Description);
		View behind = description;
		// Climbs from the description until some view has a plain colour background, because the
		// text may sit on transparent layers and the nearest solid colour is what shows behind it.
		while (!(behind.getBackground() instanceof ColorDrawable))
			behind = (View) behind.getParent();
		// Passes only for a brightness gap of at least 125. White text on black gives 255, but
		// mid-grey 128 text on white gives 127, just enough.
		assertTrue(Math.abs(brightness(description.getCurrentTextColor()) - brightness(((ColorDrawable) behind.getBackground()).getColor())) >= 125);
	}

	@Test
	public void offlineANotDownloadedEpisodeShowsTheNoticeInsteadOfPlaying() throws Exception
	{
		ConnectivityManager connectivity = (ConnectivityManager) StitcherApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the shadow reports no connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		DeviceStatusMonitor.getInstance().scheduleNetworkUpdate();
		// Advances the main looper's clock by three seconds, so the scheduled network update has
		// run and the app counts as offline before the page opens.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		EpisodeInfoActivity activity = open(1);

		activity.findViewById(R.id.PlayAreaRelativeLayout).performClick();
		// Runs the posted work that shows the dialog fragment, which is then found by its class
		// name as tag.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(activity.getSupportFragmentManager().findFragmentByTag(NotDownloadedDialog.class.getName()) instanceof NotDownloadedDialog);
		// Unlike the online play, the page stays open because no result was sent.
		assertFalse(activity.isFinishing());
	}
}
