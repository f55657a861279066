/*
 * Turns a page or carousel answer into a JSON tree while reusing the base parser's object
 * building. requestPageOrCarousel picks the endpoint from the source type and starts the fetch.
 * Each callback first lets the base class build stations, groups and feeds, then opens JSON
 * objects for page, carousel, card, station and group elements. On close it tags each card by what
 * it held and appends it to the open card or carousel list. endDocument stores the page JSON, or
 * else the carousel JSON, in the shared PageParseResult.
 */
package android.support.v7;

import android.net.Uri;
import android.text.TextUtils;

import com.pelvarel.utils.StitcherLogger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PageJsonParser extends ApiXmlParser
{
	private static final String logTag2 = PageJsonParser.class.getSimpleName();

	/**
	 * Result type set up in the constructor; besides the error it carries the requested source and
	 * the JSON built by the parse.
	 */
	public class PageParseResult extends ErrorInfo
	{
		public long sourceType = 0;
		public long sourceId = 0;
		public JSONObject resultJson = null;
	}

	/**
	 * A page element creates both lists; each carousel start and each carousel close begins a
	 * fresh card list.
	 */
	protected JSONArray cardsArray = null;
	protected JSONArray carouselsArray = null;

	protected JSONObject pageJson = null;
	protected JSONObject carouselJson = null;
	protected JSONObject cardJson = null;

	/**
	 * Set by a link element; when a card closes, a link takes priority over a feed.
	 */
	protected Uri cardUri = null;

	public PageJsonParser()
    {
		super.setErrorInfo( new PageParseResult() );
	}

    /**
     * Called after each page, carousel, card, station or group closes, so the next card does not
     * inherit the previous card's feed, station or link.
     */
    private void clearCurrent()
    {
        cardJson = null;
        currentStationGroup = null;
        currentStation = null;
        currentFeed = null;
        currentEpisode = null;

        cardUri = null;
    }

	/**
	 * Casts the holder set in the constructor; another type passed to setErrorInfo later would
	 * make this cast fail.
	 */
	public PageParseResult getErrorCode()
    {
        return (PageParseResult)super.getErrorInfo();
    }

	/**
	 * Records the source on the result, then fetches GetPage with id for source type 24 and
	 * GetCarousel with cid for any other type. The returned object is the same one the parse
	 * callbacks fill.
	 */
	public PageParseResult requestPageOrCarousel( long sourceType, long sourceId )
	{
		getErrorCode().sourceType = sourceType;
		getErrorCode().sourceId = sourceId;

		if ( sourceType == 24L )
		{
			String requestString = "https://api.podcasts.example/Service/GetPage.php";
			Uri.Builder builder = buildUri( requestString );

			builder.appendQueryParameter( "id", String.valueOf( sourceId ) );

			parseUrl( builder );
		}
		else
		{
			final String idName = "cid";

			String requestString = "https://api.podcasts.example/Service/GetCarousel.php";
			Uri.Builder builder = buildUri( requestString );

			builder.appendQueryParameter( idName, String.valueOf( sourceId ) );

			parseUrl( builder );
		}

		return getErrorCode();
	}

    /**
     * Returns a new empty JSONObject on each call; the start callbacks build every new JSON object
     * from it.
     */
    public JSONObject getErrorMessage()
    {
    	return new JSONObject();
    }

    @Override
    public ErrorInfo getErrorInfo()
    {
    	return getErrorCode();
    }

    @Override
    public void endDocument() throws SAXException
    {
    	super.endDocument();

   		// The page JSON takes precedence, an answer without a page yields the last carousel
   		// opened, and with neither resultJson is set to null.
   		if ( pageJson != null )
    	{
   			getErrorCode().resultJson = pageJson;
    	}
    	else if ( carouselJson != null )
    	{
    		getErrorCode().resultJson = carouselJson;
    	}
    	else
    	{
    		getErrorCode().resultJson = null;
    	}
    }

    @Override
    public void endElement( String namespaceURI, String localName, String qName )
	{
		// The base handler runs first and outside the try, so its exceptions propagate, while
		// errors in the JSON steps below are only logged.
		super.endElement( namespaceURI, localName, qName );

		if ( localName != null )
		{
			try
			{
				int pageCode = -1;

				switch ( localName )
				{
					case "page" :
						pageCode = 0;
						break;
					case "carousel" :
						pageCode = 1;
						break;
					case "card" :
						pageCode = 2;
						break;
					case "station" :
						pageCode = 3;
						break;
					case "group" :
						pageCode = 4;
						break;
				}

				switch ( pageCode )
				{
					case 0 :	// /page/
						pageJson.put( "class", "class_page" ).put( "class_page", carouselsArray );
						clearCurrent();
						break;
						
					case 1 :	// /carousel/
						carouselJson.put( "class", "class_carousel" ).put( "class_carousel", cardsArray );

						if ( carouselsArray != null )
						{
							carouselsArray.put( carouselJson );
						}

						cardsArray = newJsonArray();
						clearCurrent();
						break;
						
					// A card's class is chosen by priority: link, then feed, then a plain card
					// marker.
					case 2 :	// /card/
						if ( cardUri != null )
						{
							cardJson.put( "class", "class_uri" ).put( "class_uri", cardUri );
						}
						else if ( currentFeed != null )
						{
							cardJson.put( "class", "class_feed" ).put( "class_feed", currentFeed );
						}
						else
						{
							cardJson.put( "class", "class_card" ).put( "class_card", "class_card" );
						}

						cardsArray.put( cardJson );
						clearCurrent();
						break;
						
					case 3 :	// /station/
						// A station inside a group is left to the group. A station outside a group
						// goes to the carousel list when a page has opened, else to the current
						// card list.
						if ( !inStationGroup && currentStation != null )
						{
							cardJson.put( "class", "class_station" ).put( "class_station", currentStation );

							if ( carouselsArray != null )
							{
								carouselsArray.put( cardJson );
							}
							else
							{
								cardsArray.put( cardJson );
							}

							clearCurrent();
						}
						break;
						
					case 4 :	// /group/
						if ( currentStationGroup != null )
						{
							cardJson.put( "class", "class_station_group" ).put( "class_station_group", currentStationGroup );

							if ( carouselsArray != null )
							{
								carouselsArray.put( cardJson );
							}
							else
							{
								cardsArray.put( cardJson );
							}

							clearCurrent();
						}
						break;
				}
			}
			catch ( Exception e )
			{
				StitcherLogger.e( logTag2, e );
			}
		}
	}

	public JSONArray newJsonArray()
	{
		return new JSONArray();
	}

	@Override
	public void startElement( String namespaceURI, String localName, String qName, Attributes attributes )
	{
		// The base call runs first, so inStationGroup and the current objects are already updated
		// for this element.
		super.startElement( namespaceURI, localName, qName, attributes );

		if ( localName != null )
		{
			try
			{
				int pageCode = -1;

				switch ( localName )
				{
					case "page" :
						pageCode = 0;
						break;
					case "carousel" :
						pageCode = 1;
						break;
					case "card" :
						pageCode = 2;
						break;
					case "link" :
						pageCode = 3;
						break;
					case "station" :
						pageCode = 4;
						break;
					case "group" :
						pageCode = 5;
						break;
				}

				switch ( pageCode )
				{
					case 0 :	// /page/
						pageJson = getErrorMessage().put( "page_id", getLongAttribute( attributes, "id", 0 ) ).put( "page_description", attributes.getValue( "description" ) );

						carouselsArray = newJsonArray();
						cardsArray = newJsonArray();
						break;
						
					case 1 :	// /carousel/
						carouselJson = getErrorMessage().put( "id", getLongAttribute( attributes, "id", 0 ) ).put( "name", attributes.getValue( "name" ) ).put( "height", getIntAttribute( attributes, "height", 0 ) ).put( "width", getIntAttribute( attributes, "width", 0 ) );

						cardsArray = newJsonArray();
						break;
						
					case 2 :	// /card/
						cardJson = getErrorMessage().put( "id", getLongAttribute( attributes, "id", 0 ) ).put( "name", attributes.getValue( "title" ) ).put( "banner", attributes.getValue( "banner" ) ).put( "imageURL", attributes.getValue( "imageURL" ) );
						break;
						
					case 3 :	// /link/
						// Needs a card already open. A non-empty imageURL on the link replaces the
						// card's image; otherwise the card keeps its own value.
						cardUri = Uri.parse( attributes.getValue( "url" ) );

						String imageCandidate = attributes.getValue( "imageURL" );

						cardJson.put( "imageURL", ( TextUtils.isEmpty( imageCandidate ) ? cardJson.optString( "imageURL" ) : imageCandidate ) );
						break;
						
					case 4 :	// /station/
						// Inside a group, the base call has already set inStationGroup, so a
						// nested station starts no card of its own.
						if ( !inStationGroup )
						{
							cardJson = getErrorMessage().put( "id", getLongAttribute( attributes, "id", 0 ) ).put( "name", attributes.getValue( "name" ) );
						}
						break;
						
					case 5 :	// /group/
						cardJson = getErrorMessage().put( "id", getLongAttribute( attributes, "id", 0 ) ).put( "name", attributes.getValue( "name" ) );
						break;
				}
			}
			catch ( Exception e )
			{
				StitcherLogger.e( logTag2, e );
			}
		}
	}

}
