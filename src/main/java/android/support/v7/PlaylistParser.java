/*
 * Fetches a station's playlist or a chosen set of episodes and fills the caller's Station with the
 * response. getPlaylist and getEpisodeList store the station both in the result and in the
 * inherited currentStation before parsing. The newStation and newStationGroup overrides hand back
 * those current objects, so parsed content lands in the existing instances instead of fresh ones.
 * startElement reads attributes of the playlist element, and endDocument reworks the feed list
 * afterwards when the station is an episode list.
 */
package android.support.v7;

import android.net.Uri;
import android.text.TextUtils;

import com.pelvarel.api.classes.CheckableItem;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.api.classes.Station;
import com.pelvarel.api.classes.StationGroup;
import com.pelvarel.utils.StitcherLogger;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PlaylistParser extends ApiXmlParser {
   private static final String logTag = PlaylistParser.class.getSimpleName();
   /**
    * Sent as bgFetch=1 or 0 on the regular playlist request; the banned list and episode list
    * requests ignore it.
    */
   private boolean bgFetch;


   private PlaylistParser() {
      this.bgFetch = false;
   }

   public PlaylistParser(boolean bgFetch) {
      this.bgFetch = false;
      // The PlaylistResult installed here is the object getResult casts and every request method
      // returns.
      this.setErrorInfo(new PlaylistParser.PlaylistResult());
      this.bgFetch = bgFetch;
   }

   public PlaylistParser.PlaylistResult getResult() {
      return (PlaylistParser.PlaylistResult)super.getErrorInfo();
   }

   /**
    * Both assignments must come before parseUrl, because newStation, startElement and endDocument
    * read them during the parse; count goes out as the c parameter.
    */
   public PlaylistParser.PlaylistResult getPlaylist(Station station, int count) {
      this.getResult().station = station;
      this.currentStation = station;
      Uri.Builder builder;
      // station 7 is served by the banned list endpoint
      if(station.getStationId() == 7L) {
         builder = this.buildUri("https://pelvarel.com/Service/GetBannedList.php");
      } else {
         builder = this.buildUri("https://pelvarel.com/Service/GetStationPlayList.php");
         String bgFetchValue;
         if(this.bgFetch) {
            bgFetchValue = "1";
         } else {
            bgFetchValue = "0";
         }

         builder.appendQueryParameter("bgFetch", bgFetchValue);
         // Station 2 sends its list id as sid and omits lid; e.g. station 5 with list 12 gives
         // sid=5&lid=12, while station 2 with list 12 gives sid=12.
         if(station.getStationId() == 2L) {
            builder.appendQueryParameter("sid", String.valueOf(station.getListId()));
         } else {
            builder.appendQueryParameter("sid", String.valueOf(station.getStationId()));
            builder.appendQueryParameter("lid", String.valueOf(station.getListId()));
         }

         builder.appendQueryParameter("c", String.valueOf(count));
      }

      this.parseUrl(builder);
      return this.getResult();
   }

   public PlaylistParser.PlaylistResult getEpisodeList(Station station, List<Long> episodeIds) {
      this.getResult().station = station;
      this.currentStation = station;
      // Marking the station as an episode list before parsing makes endDocument rewrite feed ids
      // and keeps startElement from logging the base-Station warning.
      this.currentStation.setEpisodeList(true);
      // Ids are joined with underscores, e.g. [10, 20, 30] becomes elist=10_20_30; an empty list
      // sends an empty elist.
      this.parseUrl(this.buildUri("https://pelvarel.com/Service/GetEpisodeList.php").appendQueryParameter("elist", TextUtils.join("_", episodeIds)));
      return this.getResult();
   }

   @Override
   public ApiXmlParser.ErrorInfo getErrorInfo() {
      return this.getResult();
   }

   @Override
   public StationGroup newStationGroup() {
      StationGroup stationGroup;
      if(this.currentStationGroup != null) {
         stationGroup = this.currentStationGroup;
      } else {
         stationGroup = new StationGroup();
      }

      return stationGroup;
   }

   @Override
   public Station newStation() {
      Station station;
      // Returning the station set by a request method makes parsed feeds attach to the caller's
      // object; a new Station is built only when none is set.
      if(this.currentStation != null) {
         station = this.currentStation;
      } else {
         station = new Station();
      }

      return station;
   }

   @Override
   public void endDocument() throws SAXException {
      super.endDocument();
      if(this.getResult().station.isEpisodeList()) {
         List feeds = this.getResult().station.getFeeds();

         // feeds without episodes are dropped, the rest are keyed by their first episode
         for(int index = feeds.size() - 1; index >= 0; --index) {
            Feed feed = (Feed)feeds.get(index);
            if(feed.getEpisodes().isEmpty()) {
               StitcherLogger.d(logTag, "endDocument(): REMOVING feed id " + feed.getId() + " because NO PAST EPISODES : feed name = " + feed.getName());
               feeds.remove(index);
            } else {
               long feedId = feed.getId();
               // The id becomes Feed.combineId of the feed id and the first episode's id, while
               // setOriginalId keeps the plain feed id.
               feed.setId(Feed.combineId(feedId, ((Episode)feed.getEpisodes().get(0)).getId()));
               feed.setOriginalId(feedId);
               feed.setFromEpisodeList(true);
            }
         }
      }

   }

   @Override
   public void startElement(String uri, String localName, String qName, Attributes attributes) {
      super.startElement(uri, localName, qName, attributes);
      if("playlist".equals(localName)) {
         // The float attribute is cast to int, dropping the fraction (2.9 becomes 2); a missing
         // attribute leaves -1.
         this.getResult().refreshRate = (int)this.getFloatAttribute(attributes, "androidPlaylistRefreshRate", -1.0F);
         if(this.getResult().station instanceof CheckableItem) {
            CheckableItem item = (CheckableItem) this.getResult().station;
            long playlistId = this.getLongAttribute(attributes, "id", 0L);
            // A missing or zero id keeps whatever playlist id the item already had.
            if(playlistId != 0L) {
               item.setPlaylistId(playlistId);
            }

            item.setEpisodeList("1".equals(attributes.getValue("episodeList")));
            item.setEditable("1".equals(attributes.getValue("editable")));
            boolean deletable;
            // Deletable unless no_delete is exactly "1"; an absent attribute or any other value
            // counts as deletable.
            if(!"1".equals(attributes.getValue("no_delete"))) {
               deletable = true;
            } else {
               deletable = false;
            }

            item.setDeletable(deletable);
         } else if(this.getResult().station.getStationId() != 2L && !this.getResult().station.isEpisodeList()) {
            StitcherLogger.e(logTag, "WARNING: station id = " + this.getResult().station.getStationId() + " but should be " + 2L + " when using the base Station class");
            return;
         }
      }

   }

   public class PlaylistResult extends ApiXmlParser.ErrorInfo {

      /**
       * Stays -1 until a playlist element supplies androidPlaylistRefreshRate.
       */
      public int refreshRate = -1;
      public Station station = null;


   }
}
