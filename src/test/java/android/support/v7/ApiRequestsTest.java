/*
 * Runs the app's request and parser classes under Robolectric against a local ApiServer started
 * fresh for each test. Setup points ApiXmlParser at that server and teardown restores the default
 * host before stopping it, so each test's requests reach only its own server. Tests check parsed
 * models, error codes, empty answers and paging, and two feed raw XML straight to parseXml without
 * the network.
 */
package android.support.v7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvarel.api.classes.CheckableItem;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.api.classes.StationGroup;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ApiServer;

/**
 * The request classes against the API server stand-in, on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestsTest
{
    private ApiServer server;

    @Before
    public void startServer() throws Exception
    {
        // Port 0 lets the system choose a free port; the host string is built from the port
        // actually bound.
        server = ApiServer.start(0);
        ApiXmlParser.setApiHost("http://127.0.0.1:" + server.port());
        // the data's signed-in account
        UserSessionPrefs.getInstance().setUserId(1);
    }

    @After
    public void stopServer()
    {
        // Null restores the host written in the URL, as the first test shows, so a later test
        // never talks to a stopped server.
        ApiXmlParser.setApiHost(null);
        server.stop();
    }

    @Test
    public void theHostSettingReplacesOnlySchemeAndHost()
    {
        // Only scheme, host and port change: the path is kept and a version parameter starts the
        // query.
        assertTrue(ApiXmlParser.buildUri("https://api.example/Service/Search.php").toString()
                .startsWith("http://127.0.0.1:" + server.port() + "/Service/Search.php?version="));
        ApiXmlParser.setApiHost(null);
        assertTrue(ApiXmlParser.buildUri("https://api.example/Service/Search.php").toString().startsWith("https://api.example/Service/Search.php?"));
    }

    @Test
    public void aListAnswerBecomesModelsWithTheirFields()
    {
        StationListParser.StationListResult stations = new StationListParser().fetchStationList();
        assertEquals(0, stations.getErrorCode());
        // Three groups and six stations in total, with the group at index 1 holding three of them.
        assertEquals(3, stations.stationGroups.size());
        StationGroup culture = stations.stationGroups.get(1);
        assertEquals("Culture", culture.getName());
        assertEquals(3, culture.getStations().size());
        assertEquals(6, stations.stations.size());
        assertEquals("Science Now", stations.stations.get(2).getName());
        // a station in two groups is in both
        assertTrue(stations.stationGroups.get(2).getStations().contains(stations.stations.get(4)));

        // Show 3 comes with two seasons and four episodes; its first episode, 3004, belongs to
        // season 32.
        FeedDetailsRequest.FeedDetailsResult show = new FeedDetailsRequest().fetchFeedDetails(3);
        assertEquals(0, show.getErrorCode());
        assertEquals("Laugh Track", show.feed.getName());
        assertEquals(2, show.feed.getSeasons().size());
        assertEquals(4, show.feed.getEpisodes().size());
        Episode first = show.feed.getEpisodes().get(0);
        assertEquals(3004, first.getId());
        assertEquals("Airports", first.getTitle());
        assertEquals(32, first.getSeasonId());
        assertEquals("Comedy", show.feed.getGenre().getName());

        FavoritesListsRequest.FavoritesListsResult lists = new FavoritesListsRequest(true).fetchLists(true);
        assertEquals(0, lists.getErrorCode());
        assertEquals(3, lists.lists.size());
        // Both ids come from the parsed answer: 100 for the first list and 101 for the favorites
        // list.
        assertEquals(100, lists.firstListId);
        assertEquals(101, lists.favoritesListId);
        assertEquals("Commute", lists.lists.get(2).getName());

        UserAccountRequest.a user = new UserAccountRequest().a("listener@example.com", "listen123", null, 0L, null, null);
        assertEquals(0, user.getErrorCode());
        assertEquals(1, user.a.getUserId());
        assertEquals("listener@example.com", user.a.getEmail());

        // the wizard's cards: topics, then shows
        assertEquals(2, new FavoritesWizardRequest().b().a.length);

        XmlAdParser.XmlAdResult roadblock = new XmlAdParser().fetchRoadblock();
        assertEquals(900, roadblock.feed.getId());
        assertEquals(90001, roadblock.feed.getEpisodes().get(0).getId());

        // The cart's feeds are also set on its station, which carries the fixed
        // AD_CART_STATION_ID.
        AdCartParser.AdCartResult cart = new AdCartParser().fetchAdCart(101, 1, 1003, 2, 2002, false, false);
        assertEquals(2, cart.feeds.size());
        assertEquals(cart.feeds, cart.station.getFeeds());
        assertEquals(AdCartParser.AD_CART_STATION_ID, cart.station.getStationId());
    }

    @Test
    public void aMarkerSetsThePlayStateOfItsOwnEpisode() throws Exception
    {
        FeedDetailsRequest request = new FeedDetailsRequest();
        request.parseXml("<result><feed id=\"3\"><episode id=\"1\"/><episode id=\"2\"/><marker id=\"1\" offset=\"30\"/></feed></result>");
        // started: the marker's offset is its own episode's, not the episode parsed last
        assertEquals(1, request.getErrorCode().feed.getEpisodes().get(0).getPlayState());
    }

    @Test
    public void aSkippedListsThumbnailAndShowsStayOffTheListBefore() throws Exception
    {
        FavoritesListsRequest request = new FavoritesListsRequest(false);
        // The second list, id 113, is left out of the result; its thumbnail and feed must not be
        // added to list 100, which keeps one image and one feed.
        request.parseXml("<result><list id=\"100\" Station.id=\"1\"><thumbnail url=\"/a.png\"/><feed id=\"1\"/></list>"
                + "<list id=\"113\" Station.id=\"13\"><thumbnail url=\"/b.png\"/><feed id=\"2\"/></list></result>");
        CheckableItem list = request.getErrorCode().lists.get(0);
        assertEquals(1, request.getErrorCode().lists.size());
        assertEquals("[/a.png]", list.getImageUrls().toString());
        assertEquals(1, list.getFeeds().size());
    }

    @Test
    public void anErrorAnswerBecomesTheErrorTheCallerSees() throws Exception
    {
        // a wrong password reads as an unknown user
        UserAccountRequest.a signIn = new UserAccountRequest().a("listener@example.com", "wrong", null, 0L, null, null);
        assertEquals(8, signIn.getErrorCode());
        assertNull(signIn.a);

        UserAccountRequest.a register = new UserAccountRequest().a("listener@example.com", "pw", 0, null, null, 0L, null, null);
        assertEquals(9, register.getErrorCode());

        assertEquals(10, new ResetPasswordRequest().sendResetPasswordEmail("nobody@example.com").getErrorCode());

        // nothing listens there
        int port;
        // Binding port 0 finds a free port and closing the socket right away leaves nothing
        // listening there, so the search cannot connect and reports 1.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            port = socket.getLocalPort();
        }
        ApiXmlParser.setApiHost("http://127.0.0.1:" + port);
        assertEquals(1, new SearchParser().search("news", 0, 10).getErrorCode());
    }

    @Test
    public void anEmptyAnswerIsAnEmptyList()
    {
        // A phrase with surrounding spaces that matches nothing is still a success, with total 0
        // and no feeds.
        SearchParser.SearchResult none = new SearchParser().search("  no such show ", 0, 10);
        assertEquals(0, none.getErrorCode());
        assertEquals(0, none.total);
        assertTrue(none.feeds.isEmpty());

        // a new guest has nothing to listen to later
        UserSessionPrefs.getInstance().setUserId(0);
        // The id was cleared first so this call runs without the signed-in account; the user id it
        // returns then becomes the session's for the preload request.
        UserSessionPrefs.getInstance().setUserId(new UserAccountRequest().a(false).a.getUserId());
        AudioPreLoadRequest.AudioPreLoadResult preload = new AudioPreLoadRequest().getErrorMessage();
        assertEquals(0, preload.getErrorCode());
        assertTrue(preload.items.isEmpty());
    }

    @Test
    public void pagingAsksForTheNextStartIndex()
    {
        SearchParser.SearchResult page1 = new SearchParser().search("e", 0, 3);
        SearchParser.SearchResult page2 = new SearchParser().search("e", 3, 3);
        // Both pages report the same total; page 2 starts at index 3, so none of its ids may
        // repeat the three on page 1.
        assertEquals(page1.total, page2.total);
        assertEquals(3, page1.feeds.size());
        List<Long> ids = new ArrayList<>();
        for (Feed feed : page1.feeds)
            ids.add(feed.getId());
        for (Feed feed : page2.feeds)
            assertFalse(ids.contains(feed.getId()));

        List<Episode> front = new FrontPageRequest().fetchFrontPage(true, false, false, true, false, 0, false).episodes;
        List<Episode> more = new FrontPageRequest().fetchFrontPage(false, true, false, true, false, 5, false).episodes;
        assertEquals(7, front.size());
        assertEquals(2, more.size());
        // Starting at 5 of the 7 front-page episodes returns the last 2, the first of which is
        // front index 5.
        assertEquals(front.get(5).getId(), more.get(0).getId());
    }
}
