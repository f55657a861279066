/*
 * Fetches the roadblock answer and keeps the first ad element's feed in a result object that also
 * serves as the parser's error info. getResult and getErrorInfo both return that one object, so
 * after fetchRoadblock returns, a caller reads any error and the feed from the same place.
 */
package android.support.v7;

import com.pelvarel.api.classes.Feed;

import org.xml.sax.Attributes;

/**
 * Parser for the roadblock ad. The answer's first ad element, a feed with its episodes, becomes
 * the result's feed. Without one the feed stays null.
 */
public class XmlAdParser extends ApiXmlParser {
   private static final String logTag = XmlAdParser.class.getSimpleName();

   public XmlAdParser() {
      // The result has to be installed before any parse, because getResult casts whatever the base
      // class holds as error info.
      this.setErrorInfo(new XmlAdParser.XmlAdResult());
   }

   public XmlAdParser.XmlAdResult getResult() {
      return (XmlAdParser.XmlAdResult)super.getErrorInfo();
   }

   public XmlAdParser.XmlAdResult fetchRoadblock() {
      // The same result object is returned whether or not an ad was found, so callers must check
      // feed for null.
      this.parseUrl(this.buildUri("https://pelvarel.com/Service/GetRoadblock.php"));
      return this.getResult();
   }

   @Override
   public ApiXmlParser.ErrorInfo getErrorInfo() {
      return this.getResult();
   }

   @Override
   public void startElement(String uri, String localName, String qName, Attributes attributes) {
      super.startElement(uri, localName, qName, attributes);
      // The base handler has just made currentFeed for this element; its episodes follow.
      if("ad".equals(localName) && this.getResult().feed == null) {
         this.getResult().feed = this.currentFeed;
      }
   }

   public class XmlAdResult extends ApiXmlParser.ErrorInfo {

      public Feed feed = null;
   }
}
