package com.pelvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.ApiXmlParser;
import android.support.v7.cu;
import android.widget.TextView;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.services.LoaderServiceHelper;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.services.PlaybackState;
import com.pelvarel.utils.StitcherDatabase;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import server.ApiServer;

/**
 * The episode page over the front page that the API server stand-in sends.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeInfoActivityTest
{
	private ApiServer server;
	private final StartedServices services = new StartedServices();
	private ActivityController<EpisodeInfoActivity> page;

	@Before
	public void setUp() throws Exception
	{
		FreshApp.resetAll();
		Field db = StitcherDatabase.class.getDeclaredField("instance");
		db.setAccessible(true);
		db.set(null, null);
		server = ApiServer.start(0);
		ApiXmlParser.setApiHost("http://127.0.0.1:" + server.port());
		cu.getInstance().setUserId(1);
		LoaderServiceHelper.loadFrontPage(true, true);
		services.runUntilBroadcast("FRONT_PAGE_LOADED");
	}

	@After
	public void tearDown()
	{
		if (page != null)
			page.pause().stop().destroy();
		services.stop();
		ApiXmlParser.setApiHost(null);
		server.stop();
	}

	/** The front page's row at this position, opened as the front page opens it. */
	private EpisodeInfoActivity open(int position)
	{
		Episode episode = StitcherDatabase.getInstance().getAllEpisodes().get(position);
		Intent intent = new Intent(StitcherApp.getAppContext(), EpisodeInfoActivity.class)
				.putExtra("stationId", 0L).putExtra("listId", 0L).putExtra("feedId", episode.getFeedId())
				.putExtra("episodeId", episode.getId()).putExtra("position", position).putExtra("frontPagePos", position)
				.putExtra("fromPlayer", false).putExtra("KEY_FROM_FRONT_PAGE", true);
		page = Robolectric.buildActivity(EpisodeInfoActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return page.get();
	}

	@Test
	public void aFrontPageRowOpensItsEpisodePageAndItsPlayButtonPlaysIt() throws Exception
	{
		final Episode episode = StitcherDatabase.getInstance().getAllEpisodes().get(1);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(episode.getUrl()), new ShadowMediaPlayer.MediaInfo(600000, 0));
		EpisodeInfoActivity activity = open(1);
		assertEquals(episode.getDescription(), ((TextView) activity.findViewById(R.id.Description)).getText().toString());

		activity.findViewById(R.id.PlayAreaRelativeLayout).performClick();
		services.runUntil(new Callable<Boolean>() { public Boolean call() { return PlaybackService.getState() == PlaybackState.PLAYING; } });

		assertEquals(episode.getId(), PlaybackService.getCurrentEpisodeId());
		// started for no result here: the page hands over to the player
		assertFalse(activity.isFinishing());
		assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.episode_player_container).getVisibility());
	}

	@Test
	public void addingTheEpisodeToListenLaterStoresIt() throws Exception
	{
		final Episode episode = StitcherDatabase.getInstance().getAllEpisodes().get(0);
		EpisodeInfoActivity activity = open(0);
		assertFalse(StitcherDatabase.getInstance().isInListenLater(episode));

		activity.findViewById(R.id.listenLaterButton).performClick();

		assertTrue(StitcherDatabase.getInstance().isInListenLater(episode));
		// and the server has it too
		services.runUntil(new Callable<Boolean>() { public Boolean call() throws Exception { return services.actions.contains("ADD_LISTEN_LATER") && serverHas(episode.getId()); } });
	}

	/** Whether the user's listen later list on the server holds the episode. */
	private boolean serverHas(long episodeId) throws Exception
	{
		URL url = new URL("http://127.0.0.1:" + server.port() + "/Service/GetStationPlayList.php?uid=1&sid=13");
		try (InputStream in = url.openStream())
		{
			return new String(in.readAllBytes(), "UTF-8").contains("id=\"" + episodeId + "\"");
		}
	}
}
