/*
 * Fetches an ad cart from the service and turns its XML into an AdCartResult. fetchAdCart makes a
 * fresh Station with AD_CART_STATION_ID the current station, builds the query and hands it to
 * parseUrl, which drives the SAX callbacks. On each ad element, startElement here copies the base
 * handler's currentFeed into the result's feeds list. The result is also registered as the
 * parser's error info, so getResult, getErrorInfo and the base class all share one object.
 */
package android.support.v7;

import android.net.Uri;

import com.pelvarel.api.classes.Feed;
import com.pelvarel.api.classes.Station;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Parser for the ad cart: the ads that the player plays in a station between one episode and the
 * next. Each ad element, a feed with its episode, goes into the result's feeds and, as one of its
 * items, into the result's station.
 */
public class AdCartParser extends ApiXmlParser {
   private static final String logTag = AdCartParser.class.getSimpleName();
   /** The stored cart's station id, which no other station has (2 is the directory's); the latest cart is its list 0. */
   public static final long AD_CART_STATION_ID = 26L;

   public AdCartParser() {
      // Whatever the base class records as error info lands on this same object, which fetchAdCart
      // returns.
      this.setErrorInfo(new AdCartParser.AdCartResult());
   }

   public AdCartParser.AdCartResult getResult() {
      // The cast always holds, because the constructor is the only place that sets the error info,
      // and it stores an AdCartResult.
      return (AdCartParser.AdCartResult)super.getErrorInfo();
   }

   /**
    * The episodes around the cart are sent as they are given; 0 means none. The flags are sent
    * only when set.
    */
   public AdCartParser.AdCartResult fetchAdCart(long stationId, long previousFeedId, long previousEpisodeId, long nextFeedId, long nextEpisodeId, boolean isWelcomeAdCart, boolean isNewStation) {
      // As in PlaylistParser, the station is current before parsing, so the base handler adds
      // each ad feed to it.
      this.getResult().station = new Station(AD_CART_STATION_ID, 0L);
      this.currentStation = this.getResult().station;
      Uri.Builder builder = this.buildUri("https://pelvarel.com/Service/GetAdCart.php");
      // All four episode ids are sent as decimal strings even when they are 0, so the server
      // always receives every parameter.
      builder.appendQueryParameter("sid", String.valueOf(stationId));
      builder.appendQueryParameter("prevFid", String.valueOf(previousFeedId));
      builder.appendQueryParameter("prevEid", String.valueOf(previousEpisodeId));
      builder.appendQueryParameter("nextFid", String.valueOf(nextFeedId));
      builder.appendQueryParameter("nextEid", String.valueOf(nextEpisodeId));
      if(isWelcomeAdCart) {
         builder.appendQueryParameter("welcome", "1");
      }
      if(isNewStation) {
         builder.appendQueryParameter("newStation", "1");
      }
      // The feeds list is never cleared here, so a second fetch on the same parser appends to the
      // feeds already collected, while station is replaced.
      this.parseUrl(builder);
      return this.getResult();
   }

   @Override
   public ApiXmlParser.ErrorInfo getErrorInfo() {
      return this.getResult();
   }

   @Override
   public void startElement(String uri, String localName, String qName, Attributes attributes) {
      super.startElement(uri, localName, qName, attributes);
      // super runs first, so the base handler has finished with this element before currentFeed is
      // read. Each ad element adds one entry, so repeated ads in the XML appear more than once.
      if("ad".equals(localName)) {
         this.getResult().feeds.add(this.currentFeed);
      }
   }

   public class AdCartResult extends ApiXmlParser.ErrorInfo {

      /** The cart's ads in play order, each a feed with its episode. */
      public List<Feed> feeds = new ArrayList<>();
      /** The cart as a station of its own; its feeds are the cart's items. */
      public Station station = null;
   }
}
