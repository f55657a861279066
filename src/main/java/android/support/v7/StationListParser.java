/*
 * Fetches the full station list and returns it both as a flat list of stations and as groups. Each
 * station element adds the inherited currentStation to the stations list. At the end of the
 * document, the groups gathered in the inherited stationGroups are appended to the result.
 */
package android.support.v7;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import com.pelvarel.api.classes.Station;
import com.pelvarel.api.classes.StationGroup;

public class StationListParser extends ApiXmlParser {
   private static final String logTag = StationListParser.class.getSimpleName();

   public StationListParser() {
      this.setErrorInfo(new StationListParser.StationListResult());
   }

   public StationListParser.StationListResult getResult() {
      return (StationListParser.StationListResult)super.getErrorInfo();
   }

   public StationListParser.StationListResult fetchStationList() {
      this.parseUrl(this.buildUri("https://pelvarel.com/Service/GetStationList.php"));
      return this.getResult();
   }

   @Override
   public ApiXmlParser.ErrorInfo getErrorInfo() {
      return this.getResult();
   }

   @Override
   public void endDocument() throws SAXException {
      super.endDocument();
      // Runs after the base end handling, and copies references to the groups into the result's
      // own list.
      this.getResult().stationGroups.addAll(this.stationGroups);
   }

   @Override
   public void startElement(String uri, String localName, String qName, Attributes attributes) {
      super.startElement(uri, localName, qName, attributes);
      if("station".equals(localName)) {
         // The base handler runs first, so whatever it does to currentStation for this element is
         // visible before the station is added.
         this.getResult().stations.add(this.currentStation);
      }

   }

   public class StationListResult extends ApiXmlParser.ErrorInfo {

      public List<StationGroup> stationGroups = new ArrayList<>();
      public List<Station> stations = new ArrayList<>();


   }
}
