/*
 * Fetches startup checks and copies the attributes of the result element into a StartupResult of
 * flags, numbers and strings. fetchStartupChecks starts the parse and returns the object installed
 * by the constructor; only startElement writes to it.
 */
package android.support.v7;

import org.xml.sax.Attributes;

public class StartupChecksParser extends ApiXmlParser {
   private static final String logTag = StartupChecksParser.class.getSimpleName();

   public StartupChecksParser() {
      this.setErrorInfo(new StartupChecksParser.StartupResult());
   }

   public StartupChecksParser.StartupResult getResult() {
      return (StartupChecksParser.StartupResult)super.getErrorInfo();
   }

   public StartupChecksParser.StartupResult fetchStartupChecks() {
      this.parseUrl(this.buildUri("https://pelvarel.com/Service/StartupChecks.php"));
      return this.getResult();
   }

   @Override
   public ApiXmlParser.ErrorInfo getErrorInfo() {
      return this.getResult();
   }

   @Override
   public void startElement(String uri, String localName, String qName, Attributes attributes) {
      super.startElement(uri, localName, qName, attributes);
      // Only the result element is read; if it never appears, every field keeps its declared
      // default.
      if("result".equals(localName)) {
         // Boolean flags are true only for the exact value "1"; "true", "0" or an absent attribute
         // all give false.
         this.getResult().startupOk = "1".equals(attributes.getValue("startupOK"));
         // Numeric attributes fall back to 0 when the attribute supplies no value.
         this.getResult().salesCarousel = this.getLongAttribute(attributes, "sales_carousel", 0L);
         this.getResult().premiumPage = this.getLongAttribute(attributes, "premium_page", 0L);
         this.getResult().heardPercent = this.getIntAttribute(attributes, "heard_percent", 0);
         this.getResult().stationsUpdated = this.getLongAttribute(attributes, "stations_updated", 0L);
         this.getResult().contentStationsUpdated = this.getLongAttribute(attributes, "content_stations_updated", 0L);
         this.getResult().favoritesWizard = "1".equals(attributes.getValue("favorites_wizard"));
         this.getResult().forceRegistration = "1".equals(attributes.getValue("force_registration"));
         // Attributes.getValue returns null for an absent attribute, so these strings become null
         // and replace their empty-string defaults.
         this.getResult().userCreated = attributes.getValue("userCreated");
         this.getResult().listeningTime = attributes.getValue("listeningTime");
         this.getResult().minAdcartTimer = this.getIntAttribute(attributes, "min_adcart_timer", 0);
         this.getResult().adRefreshInterval = this.getIntAttribute(attributes, "adRefreshInterval", 0);
         this.getResult().preloaderCompletionReport = "1".equals(attributes.getValue("preloader.completionReport"));
         this.getResult().comScore = "1".equals(attributes.getValue("comScore"));
         this.getResult().premiumPageBanner = attributes.getValue("premium_page_banner");
      }

   }

   public class StartupResult extends ApiXmlParser.ErrorInfo {

      public boolean startupOk = false;
      public long salesCarousel = 0L;
      public long premiumPage = 0L;
      public int heardPercent = 0;
      public long stationsUpdated = 0L;
      public long contentStationsUpdated = 0L;
      public boolean forceRegistration = false;
      public boolean favoritesWizard = false;
      public String userCreated = "";
      public String listeningTime = "";
      public int minAdcartTimer = 0;
      public int adRefreshInterval = 0;
      public boolean preloaderCompletionReport = false;
      public boolean comScore = false;
      /**
       * Unlike the other strings this starts as null, so callers must handle null whether or not
       * the result element appears.
       */
      public String premiumPageBanner = null;


   }
}
