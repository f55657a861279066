/*
 * Runs a paged search for a term and returns the total hit count together with the matching feeds.
 * startElement records the total and sets up currentStation when the results element opens.
 * endDocument then copies that station's feeds into the result.
 */
package android.support.v7;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import com.pelvarel.api.classes.Feed;

public class SearchParser extends ApiXmlParser {
   private static final String logTag = SearchParser.class.getSimpleName();

   public SearchParser() {
      this.setErrorInfo(new SearchParser.SearchResult());
   }

   public SearchParser.SearchResult getResult() {
      return (SearchParser.SearchResult)super.getErrorInfo();
   }

   public SearchParser.SearchResult search(String term, int start, int count) {
      // The term is trimmed before sending, so a null term throws NullPointerException; start and
      // count go out as s and c.
      this.parseUrl(this.buildUri("https://pelvarel.com/Service/Search.php").appendQueryParameter("term", term.trim()).appendQueryParameter("s", String.valueOf(start)).appendQueryParameter("c", String.valueOf(count)));
      return this.getResult();
   }

   @Override
   public ApiXmlParser.ErrorInfo getErrorInfo() {
      return this.getResult();
   }

   @Override
   public void endDocument() throws SAXException {
      super.endDocument();
      // Depends on the results element having set currentStation; the result takes the station's
      // feed list object directly rather than a copy.
      this.getResult().feeds = this.currentStation.getFeeds();
   }

   @Override
   public void startElement(String uri, String localName, String qName, Attributes attributes) {
      super.startElement(uri, localName, qName, attributes);
      if("results".equals(localName)) {
         // total falls back to 0 when the attribute supplies no value.
         this.getResult().total = this.getIntAttribute(attributes, "total", 0);
         this.currentStation = this.newStation();
      }

   }

   public class SearchResult extends ApiXmlParser.ErrorInfo {

      public int total = 0;
      public List<Feed> feeds = new ArrayList<>();


   }
}
