/*
 * Fetches the favorites wizard as XML and turns it into WizardCard objects. startElement opens a
 * card and, for category and feed cards, a fresh item list. Item and feed elements add a
 * WizardCardItem to that list. endElement appends each finished card to t, and endDocument copies
 * t into the result object of type a, which b() returns after parsing. The same object also serves
 * as the parser's error info, installed in the constructor.
 */
package android.support.v7;

import com.pelvarel.api.classes.WizardCard;
import com.pelvarel.api.classes.WizardCardItem;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses the favorites wizard into an array of cards in document order, each possibly holding a
 * list of items.
 */
public class FavoritesWizardRequest
  extends ApiXmlParser
{
  private static final String r = FavoritesWizardRequest.class.getSimpleName();
  private List<WizardCardItem> s = null;
  private WizardCard u = null;
  /**
   * Cards are collected here and copied into the result array only at endDocument.
   */
  private List<WizardCard> t = new ArrayList();
  
  public FavoritesWizardRequest()
  {
    setErrorInfo(new FavoritesWizardRequest.a());
  }
  
  /**
   * The cast holds because the constructor always installs an a.
   */
  public FavoritesWizardRequest.a a()
  {
    return (FavoritesWizardRequest.a)super.getErrorInfo();
  }
  
  /**
   * Parses the response from the endpoint URL built by buildUri and returns the result object. Its
   * card array stays null if endDocument is never reached.
   */
  public FavoritesWizardRequest.a b()
  {
    parseUrl(buildUri("https://pelvarel.com/Service/GetFavoritesWizard.php"));
    return a();
  }
  
  @Override
  public ApiXmlParser.ErrorInfo getErrorInfo()
  {
    // Overridden so that callers using the base type get the same object as a().
    return a();
  }
  
  @Override
  public void endDocument()
    throws SAXException
  {
    super.endDocument();
    // Example: three cards closed in the document give an array of length 3 in closing order; no
    // cards give an empty array.
    a().a = ((WizardCard[])this.t.toArray(new WizardCard[this.t.size()]));
  }
  
  @Override
  public void endElement(String uri, String localName, String qName)
  {
    super.endElement(uri, localName, qName);
    // Elements without a local name are ignored.
    if (localName == null) {
      return;
    }
    switch (localName)
    {
    case "card": 
      // A card is added when it closes, so all of its items must already have been read.
      this.t.add(this.u);
      break;
    case "feed": 
      // The new item is built from this.currentFeed's id, image URL and title. It goes into the current
      // card's list.
      this.s.add(new WizardCardItem(this.currentFeed.getId(), this.currentFeed.getImageUrl(), this.currentFeed.getTitle()));
      this.u.setItems(this.s);
      break;
    default: 
      break;
    }
  }
  
  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes)
  {
    super.startElement(uri, localName, qName, attributes);
    if (localName == null) {
      return;
    }
    switch (localName)
    {
    case "card": 
      String type = attributes.getValue("type");
      this.u = new WizardCard(attributes.getValue("title"), attributes.getValue("subtitle"), type);
      // only category and feed cards carry a list of items
      if (("category".equals(type)) || ("feed".equals(type))) {
        // Item and feed elements rely on this list. For other card types s is left as it was for
        // the previous card.
        this.s = new ArrayList();
      }
      break;
    case "item": 
      // 0L is passed as the fallback for the id attribute.
      WizardCardItem item = new WizardCardItem(getLongAttribute(attributes, "id", 0L), attributes.getValue("imageURL"), attributes.getValue("title"));
      this.s.add(item);
      // setItems is called again after each add with the same list, so the card always holds every
      // item read so far.
      this.u.setItems(this.s);
      break;
    default: 
      break;
    }
  }
  
  public class a
    extends ApiXmlParser.ErrorInfo
  {
    public WizardCard[] a = null;
    
    public a()
    {
      super();
    }
  }
}
