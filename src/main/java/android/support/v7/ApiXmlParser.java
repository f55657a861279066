/*
 * Builds API request URLs and turns the XML answers into station groups, stations, feeds and
 * episodes. A caller builds a Uri with buildUri, which can swap in another host and always appends
 * device parameters, then parseUrl hands it to XmlRequest together with this handler; parseXml
 * runs the same handler over a string instead. As elements open, startElement maps each local name
 * to a code, creates the current object through the overridable new* factories, fills it from
 * attributes and links it to its parent. As elements close, endElement clears the in* flags and
 * stores buffered name, title and description text. The current* objects, the in* flags,
 * stationGroups and the error holder are state shared across these callbacks, and nothing in this
 * class resets stationGroups between parses.
 */
package android.support.v7;

import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.pelvarel.app.StitcherApp;
import com.pelvarel.api.classes.ApiConstants;
import com.pelvarel.api.classes.CheckableItem;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.api.classes.FeedFilter;
import com.pelvarel.api.classes.Genre;
import com.pelvarel.api.classes.Station;
import com.pelvarel.api.classes.StationGroup;
import com.pelvarel.utils.StitcherLogger;
import com.pelvarel.utils.TextFormatter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class ApiXmlParser extends DefaultHandler
{
	/**
	 * Error holder that request methods return and that error or result elements write into.
	 * Subclasses put their own ErrorInfo subtype here through setErrorInfo in their constructors.
	 */
	protected ErrorInfo errorInfo = new ErrorInfo();

	/**
	 * Replaced by each parseUrl call whose URL is accepted by XmlRequest; stays null until the
	 * first such call.
	 */
	protected XmlRequest xmlFetcher = null;

	private static final String logTag = ApiXmlParser.class.getSimpleName();

	/**
	 * The API host setting: a base such as "http://127.0.0.1:8080" whose scheme and host replace
	 * those of every request URL (see buildUri). Unset, the system property "api.host" is used; with
	 * neither, the URLs keep the hosts they are written with.
	 */
	private static volatile String apiHost = null;

	/**
	 * Gathers character data from every element. It is cleared when a name, title or description
	 * element opens and read when it closes, so text from other elements is appended but never
	 * used.
	 */
	protected final StringBuilder textBuffer = new StringBuilder();
	/**
	 * Groups with a non-zero id, in document order. Later station elements attach themselves to
	 * these groups by matching their group ids, so groups must appear before their stations.
	 */
	protected final List<StationGroup> stationGroups = new ArrayList<StationGroup>();

	/**
	 * The objects being built for the most recently opened element of each kind; child elements
	 * attach to them, and they are not cleared when their element closes.
	 */
	protected StationGroup currentStationGroup = null;
	protected Station currentStation = null;
	protected Feed currentFeed = null;
	protected Episode currentEpisode = null;

	/**
	 * Each flag is set when its element opens and cleared when it closes. endElement uses
	 * inEpisode and inFeed to pick the owner of buffered text, while inEpisodes is reset only when
	 * a new feed or ad opens.
	 */
	protected boolean inStationGroup = false;
	protected boolean inStation = false;
	protected boolean inFeed = false;
	protected boolean inEpisode = false;
	protected boolean inEpisodes = false;
	protected boolean inTitle = false;
	protected boolean inDescription = false;

	/**
	 * Not changed in this class; they steer how an episode element is added to its feed (see the
	 * episode case in startElement).
	 */
	protected boolean addEpisodes = false;
	protected boolean skipEpisodeAdd = false;

	/**
	 * Error code and message taken from the answer; the code is 0 and the message null until
	 * setError runs.
	 */
	public class ErrorInfo
	{

		protected int errorCode = 0;
		protected String errorMessage = null;

		public int getErrorCode()
		{
			return errorCode;
		}

		public String getErrorMessage()
		{
			return errorMessage;
		}

		/**
		 * Returns this so calls can be chained.
		 */
		public ErrorInfo setError( int errorCode, String errorMessage )
		{
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;

			return this;
		}
	}

	/**
	 * The result of a request that reads no more than the error part of its answer.
	 */
	public class BaseRequestResult extends ErrorInfo
	{
	}

	public ErrorInfo getErrorInfo()
	{
		return errorInfo;
	}

	/**
	 * A null argument is replaced by a fresh ErrorInfo, so this setter never stores null. It is
	 * final so subclass constructors can call it.
	 */
	public final void setErrorInfo( ErrorInfo errorInfo )
	{
		if ( errorInfo == null )
		{
			errorInfo = new ErrorInfo();
		}

		this.errorInfo = errorInfo;
	}

	/**
	 * Appends the parameters every request carries: a fixed version string, the user id, the SDK
	 * level, the device model, phone or tablet, a density flag whose parameter name is the density
	 * string itself with value 1, the device ids, the timezone offset and the connection status.
	 * Because appendQueryParameter appends, calling this twice on one builder repeats every
	 * parameter.
	 */
	protected static Uri.Builder addCommonParameters( Uri.Builder builder )
	{
		DeviceStatusMonitor deviceStatusMonitor = DeviceStatusMonitor.getInstance();

		builder.appendQueryParameter( "version", "4.04" );
		builder.appendQueryParameter( "uid", String.valueOf( UserSessionPrefs.getInstance().getUserId() ) );
		builder.appendQueryParameter( "os", String.valueOf( Build.VERSION.SDK_INT ) );
		builder.appendQueryParameter( "mode", "android-" + Build.MODEL );
		builder.appendQueryParameter( "deviceType", ( deviceStatusMonitor.isLargeOrXLargeScreen() ? "tablet" : "phone" ) );
		builder.appendQueryParameter( deviceStatusMonitor.getDensity(), "1" );
		builder.appendQueryParameter( "udid", deviceStatusMonitor.getDeviceId() );
		builder.appendQueryParameter( "androidId", Settings.Secure.getString( StitcherApp.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID ) );
		builder.appendQueryParameter( "timezone", String.valueOf( deviceStatusMonitor.getTimezoneOffset() ) );
		builder.appendQueryParameter( "connectionType", deviceStatusMonitor.getCurrentStatus() );

		return builder;
	}

	/**
	 * Applies to every later buildUri call in the process; the volatile field makes the new value
	 * visible to other threads. Passing null falls back to the system property.
	 */
	public static void setApiHost( String host )
	{
		apiHost = host;
	}

	public static Uri.Builder buildUri( String baseUrl )
	{
		Uri.Builder builder = Uri.parse( baseUrl ).buildUpon();
		// Only a null apiHost falls back to the system property; any non-null apiHost wins.
		String host = ( apiHost != null ? apiHost : System.getProperty( "api.host" ) );

		if ( !TextUtils.isEmpty( host ) )
		{
			Uri hostUri = Uri.parse( host );
			// The encoded authority carries the host, the port and any user info, so all three
			// come from the host setting.
			builder.scheme( hostUri.getScheme() ).encodedAuthority( hostUri.getEncodedAuthority() );
		}

		return addCommonParameters( builder );
	}

	/**
	 * Every object the callbacks create comes from these factories, so a subclass can override
	 * them to build its own subtypes.
	 */
	public StationGroup newStationGroup()
	{
		return new StationGroup();
	}

	public Station newStation()
	{
		return new Station();
	}

	public Genre newGenre( long genreId, String genreName, String genreColor )
	{
		return new Genre( genreId, genreName, genreColor );
	}

	public FeedFilter newSeason( long seasonId, int seasonNumber, String seasonName, String seasonDescription, String timeSpanText )
	{
		return new FeedFilter( seasonId, seasonNumber, seasonName, seasonDescription, timeSpanText );
	}

	public Feed newFeed()
	{
		return new Feed();
	}

	public Episode newEpisode()
	{
		return new Episode();
	}

	/**
	 * A missing or empty attribute returns defaultValue without logging. Unparseable text is
	 * logged and also yields defaultValue; for example "abc" with default -1 gives -1. The int and
	 * long variants below follow the same pattern.
	 */
	protected float getFloatAttribute( Attributes attributes, String name, float defaultValue )
	{
		final String value = attributes.getValue( name );

		float result = defaultValue;

		if ( !TextUtils.isEmpty( value ) )
		{
			try
			{
				result = Float.parseFloat( value );
			}
			catch ( NumberFormatException nfe )
			{
				StitcherLogger.e( logTag, "Error parsing " + name, nfe );
			}
		}

		return result;
	}

	/**
	 * Integer.parseInt rejects decimals and values past int range, so "12.5" or "3000000000" are
	 * logged and yield defaultValue.
	 */
	protected int getIntAttribute( Attributes attributes, String name, int defaultValue )
	{
		final String value = attributes.getValue( name );

		int result = defaultValue;

		if ( !TextUtils.isEmpty( value ) )
		{
			try
			{
				result = Integer.parseInt( value );
			}
			catch ( NumberFormatException nfe )
			{
				StitcherLogger.e( logTag, "Error parsing " + name, nfe );
			}
		}

		return result;
	}

	/**
	 * Ids are read through here with default 0, which the callers treat as a missing or invalid
	 * id.
	 */
	protected long getLongAttribute( Attributes attributes, String name, long defaultValue )
	{
		final String value = attributes.getValue( name );

		long result = defaultValue;

		if ( !TextUtils.isEmpty( value ) )
		{
			try
			{
				result = Long.parseLong( value );
			}
			catch ( NumberFormatException nfe )
			{
				StitcherLogger.e( logTag, "Error parsing " + name, nfe );
			}
		}

		return result;
	}

	/**
	 * Parses an in-memory answer, encoded as UTF-8 bytes, with this object as handler. Namespace
	 * awareness must stay on: the callbacks switch on localName, which a parser without namespace
	 * processing may leave empty. Malformed XML surfaces as SAXException, and exceptions raised
	 * inside the callbacks propagate unchanged.
	 */
	protected void parseXml( String responseXml ) throws IOException, ParserConfigurationException, SAXException
	{
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware( true );
		SAXParser sp = spf.newSAXParser();

		ByteArrayInputStream bais = new ByteArrayInputStream( responseXml.getBytes( "UTF-8" ) );

		sp.parse( bais, this );
	}

	/**
	 * Returns null when genre.id is missing, empty, unparseable or 0, so a feed without a genre
	 * gets a null genre; otherwise name and color may still be null.
	 */
	protected Genre parseGenre( Attributes attributes )
	{
		final long genreId = getLongAttribute( attributes, "genre.id", 0 );

		if ( genreId == 0 )
		{
			return null;
		}

		final String genreName = attributes.getValue( "genre.name" );
		final String genreColor = attributes.getValue( "genre.color" );

		return newGenre( genreId, genreName, genreColor );
	}

	/**
	 * Fills currentStationGroup in place, so the caller must create it first. A missing id becomes
	 * 0, which startElement treats as invalid.
	 */
	protected StationGroup parseStationGroup( Attributes attributes )
	{
		currentStationGroup.setId( getLongAttribute( attributes, "id", 0 ) );
		currentStationGroup.setName( attributes.getValue( "name" ) );
		currentStationGroup.setDescription( attributes.getValue( "description" ) );
		currentStationGroup.setSmallThumbnailUrl( attributes.getValue( "smallThumbnailURL" ) );
		currentStationGroup.setColor( attributes.getValue( "color" ) );

		return currentStationGroup;
	}

	/**
	 * Builds a season filter and attaches it to currentFeed when a feed is open; outside a feed
	 * the filter is only returned, and startElement does not keep the return value.
	 */
	protected FeedFilter parseSeason( Attributes attributes )
	{
		long seasonId = getLongAttribute( attributes, "id", 0 );
		int seasonNumber = getIntAttribute( attributes, "seasonNumber", 0 );
		String seasonName = attributes.getValue( "title" );
		String seasonDescription = attributes.getValue( "description" );
		String timeSpanText = attributes.getValue( "published" );

		FeedFilter feedFilterNew = newSeason( seasonId, seasonNumber, seasonName, seasonDescription, timeSpanText );

		if ( currentFeed != null )
		{
			currentFeed.addSeason( feedFilterNew );
		}

		return feedFilterNew;
	}

	/**
	 * Fills currentStation in place. Item type and id are set only when the station is not a
	 * CheckableItem, so a CheckableItem keeps the id it already has. Boolean attributes are true
	 * only for the exact text "1", so "true" reads as false.
	 */
	protected Station parseStation( Attributes attributes )
	{
		if ( !( currentStation instanceof CheckableItem ) )
		{
			currentStation.setItemType( 2L );
			currentStation.setId( getLongAttribute( attributes, "id", 0 ) );
		}

		currentStation.setName( attributes.getValue( "name" ) );
		currentStation.setDescription( attributes.getValue( "description" ) );
		currentStation.setSmallThumbnailUrl( attributes.getValue( "smallThumbnailURL" ) );
		currentStation.setKeywords( attributes.getValue( "keywords" ) );
		currentStation.setExplicit( "1".equals( attributes.getValue( "explicit" ) ) );
		currentStation.setSynonyms( attributes.getValue( "synonyms" ) );
		currentStation.setGroupIds( attributes.getValue( "group" ) );
		currentStation.setSponsored( "1".equals( attributes.getValue( "sponsored" ) ) );
		currentStation.setBanner( attributes.getValue( "banner" ) );

		return currentStation;
	}

	/**
	 * Fills currentFeed in place from a feed or ad element. Flags are true only for the exact text
	 * "1", numbers default to 0, and the genre comes from parseGenre, which gives null when
	 * genre.id is absent or 0.
	 */
	protected Feed parseFeed( Attributes attributes )
	{
		currentFeed.setId( getLongAttribute( attributes, "id", 0 ) );
		currentFeed.setName( attributes.getValue( "name" ) );
		currentFeed.setDescription( attributes.getValue( "description" ) );
		currentFeed.setBanner( attributes.getValue( "banner" ) );
		currentFeed.setPublished( attributes.getValue( "published" ) );
		currentFeed.setDonationEmail( attributes.getValue( "donationEmail" ) );
		currentFeed.setDonationUrl( attributes.getValue( "donationURL" ) );
		currentFeed.setThumbnailUrl( attributes.getValue( "thumbnailURL" ) );
		currentFeed.setSmallThumbnailUrl( attributes.getValue( "smallThumbnailURL" ) );
		currentFeed.setLargeThumbnailUrl( attributes.getValue( "largeThumbnailURL" ) );
		currentFeed.setStreamUrl( attributes.getValue( "streamURL" ) );
		currentFeed.setBitrate( getIntAttribute( attributes, "bitrate", 0 ) );
		currentFeed.setFavorite( "1".equals( attributes.getValue( "isFavorite" ) ) );
		currentFeed.setSkippable( "1".equals( attributes.getValue( "skippable" ) ) );
		currentFeed.setNoReport( "1".equals( attributes.getValue( "noReport" ) ) );
		currentFeed.setAuthMethod( attributes.getValue( "authMethod" ) );
		currentFeed.setAuthRequired( "1".equals( attributes.getValue( "authRequired" ) ) );
		currentFeed.setDisplayAds( "1".equals( attributes.getValue( "displayAds" ) ) );
		currentFeed.setAdsAllowed( getIntAttribute( attributes, "adsAllowed", 0 ) );
		currentFeed.setProviderId( getLongAttribute( attributes, "id_RSSProvider", 0 ) );
		currentFeed.setPremiumFeedId( getLongAttribute( attributes, "id_RSSFeed_premium", 0 ) );

		Genre genre = parseGenre( attributes );

		currentFeed.setGenre( genre );

		return currentFeed;
	}

	/**
	 * Fills currentEpisode in place. startTime and endTime are parsed as floats and cast to int,
	 * which truncates toward zero: "12.9" becomes 12, and a missing value stays -1.
	 */
	protected Episode parseEpisode( Attributes attributes )
	{
		currentEpisode.setId( getLongAttribute( attributes, "id", 0 ) );
		currentEpisode.setSeasonId( getLongAttribute( attributes, "id_Season", 0 ) );
		currentEpisode.setEpisodeNumber( getIntAttribute( attributes, "episodeNumber", 0 ) );
		currentEpisode.setTitle( attributes.getValue( "title" ) );
		currentEpisode.setDescription( attributes.getValue( "description" ) );
		currentEpisode.setUrl( attributes.getValue( "url" ) );
		currentEpisode.setOriginalUrl( attributes.getValue( "episodeURL.original" ) );
		currentEpisode.setDuration( getIntAttribute( attributes, "duration", 0 ) );
		currentEpisode.setBitrate( getIntAttribute( attributes, "bitrate", 0 ) );
		currentEpisode.setPublished( attributes.getValue( "published" ) );
		currentEpisode.setImageUrl( attributes.getValue( "episodeImage" ) );
		currentEpisode.setInfoUrl( attributes.getValue( "infoURL" ) );
		currentEpisode.setUnlisted( "1".equals( attributes.getValue( "unlisted" ) ) );
		currentEpisode.setParentId( getLongAttribute( attributes, "id_RSSEpisode_parent", 0 ) );
		currentEpisode.setStartTime( (int)getFloatAttribute( attributes, "startTime", -1 ) );
		currentEpisode.setEndTime( (int)getFloatAttribute( attributes, "endTime", -1 ) );

		String bannerText = attributes.getValue( "banner" );
		String authMethod = attributes.getValue( "authMethod" );
		String authRequired = attributes.getValue( "authRequired" );

		// Only a missing banner falls back to the open feed's banner; an empty banner is kept as
		// is. authMethod and authRequired below fall back when they are empty as well.
		if ( bannerText == null && currentFeed != null )
		{
			currentEpisode.setBanner( currentFeed.getBanner() );
		}
		else
		{
			currentEpisode.setBanner( bannerText );
		}

		if ( TextUtils.isEmpty( authMethod ) && currentFeed != null )
		{
			currentEpisode.setAuthMethod( currentFeed.getAuthMethod() );
		}
		else
		{
			currentEpisode.setAuthMethod( authMethod );
		}

		// Example: with no authRequired attribute and an open feed, the feed's flag is inherited;
		// "0" sets false even when the feed requires auth.
		if ( TextUtils.isEmpty( authRequired ) && currentFeed != null )
		{
			currentEpisode.setAuthRequired( currentFeed.isAuthRequired() );
		}
		else
		{
			currentEpisode.setAuthRequired( "1".equals( authRequired ) );
		}

		return currentEpisode;
	}

	/**
	 * Fills currentEpisode from a different attribute set, using id_Episode, name and episodeURL
	 * in place of id, title and url, and adding skippable and the thumbnail. It does not touch the
	 * season, banner or auth fields.
	 */
	protected Episode parseEpisodeFromStation( Attributes attributes )
	{
		currentEpisode.setId( getLongAttribute( attributes, "id_Episode", 0 ) );
		currentEpisode.setTitle( attributes.getValue( "name" ) );
		currentEpisode.setDescription( attributes.getValue( "description" ) );
		currentEpisode.setUrl( attributes.getValue( "episodeURL" ) );
		currentEpisode.setOriginalUrl( attributes.getValue( "episodeURL.original" ) );
		currentEpisode.setDuration( getIntAttribute( attributes, "duration", 0 ) );
		currentEpisode.setSkippable( "1".equals( attributes.getValue( "skippable" ) ) );
		currentEpisode.setThumbnailUrl( attributes.getValue( "thumbnailURL" ) );
		currentEpisode.setImageUrl( attributes.getValue( "episodeImage" ) );
		currentEpisode.setInfoUrl( attributes.getValue( "infoURL" ) );

		return currentEpisode;
	}

	/**
	 * Finds the marked episode by id with a linear search of the open feed's episodes, so a marker
	 * must come after its episode element. A marker with no open feed or no matching episode is
	 * logged and ignored. Example: offset="30" with no heard attribute gives state 1, and
	 * heard="1" gives 2 whatever the offset.
	 */
	protected void processEpisodeMarker( Attributes attributes )
	{
		long episodeId = getLongAttribute( attributes, "id", 0 );

		if ( currentFeed != null )
		{
			for ( Episode episode : currentFeed.getEpisodes() )
			{
				if ( episode.getId() == episodeId )
				{
					episode.setOffset( getIntAttribute( attributes, "offset", 0 ) );

					// 2 = heard, 1 = started, 0 = not started
					int state = ( "1".equals( attributes.getValue( "heard" ) ) ? 2 : ( episode.getOffset() > 0 ? 1 : 0 ) );

					episode.setPlayState( state );

					return;
				}
			}
		}

		StitcherLogger.e( logTag, "processEpisodeMarker(): IGNORING MARKER because episode NOT YET PARSED : marker episode id = " + episodeId );
	}

	/**
	 * Creates an XmlRequest for the built URL and runs it with this handler. A
	 * MalformedURLException is logged and swallowed, so the caller sees only the error holder as
	 * it stood before the call.
	 */
	protected void parseUrl( Uri.Builder builder )
	{
		if ( ApiConstants.debugUi )
		{
			StitcherLogger.durl( logTag, "goParseYourself(): " + this.getClass().getSimpleName(), builder.toString() );
		}

		try
		{
			xmlFetcher = new XmlRequest( builder );
			xmlFetcher.execute( this );
		}
		catch ( MalformedURLException e )
		{
			StitcherLogger.e( logTag, e );
		}
	}

	/**
	 * The debug log shows the URL before TextFormatter.makeSecure changes it.
	 */
	protected void parseUrlSecurely( Uri.Builder builder )
	{
		if ( ApiConstants.debugUi )
		{
			StitcherLogger.durl( logTag, "goParseYourselfSecurely(): " + this.getClass().getSimpleName(), builder.toString() );
		}

		builder = TextFormatter.makeSecure( builder );

		parseUrl( builder );
	}

	/**
	 * SAX may deliver one text node in several chunks, so the chunks are appended rather than
	 * replacing each other.
	 */
	@Override
	public void characters( char[] ch, int start, int length ) throws SAXException
	{
		super.characters( ch, start, length );

		textBuffer.append( ch, start, length );
	}

	/**
	 * The first switch maps the local name to a code and the second acts on that code; names that
	 * are not listed keep -1 and are ignored. The codes are not the same as the ones in
	 * endElement's table, so check both tables when changing either one.
	 */
	@Override
	public void startElement( String namespaceURI, String localName, String qName, Attributes attributes )
	{
		try
		{
			super.startElement( namespaceURI, localName, qName, attributes );

			if ( localName != null )
			{
				int elementCode = -1;

				switch ( localName )
				{
					case "group" :
						elementCode = 2;
						break;
					case "station" :
						elementCode = 3;
						break;
					case "feed" :
						elementCode = 5;
						break;
					case "ad" :
						elementCode = 4;
						break;
					case "episode" :
						elementCode = 7;
						break;
					case "episodes" :
						elementCode = 6;
						break;
					case "name" :
						elementCode = 8;
						break;
					case "title" :
						elementCode = 9;
						break;
					case "description" :
						elementCode = 10;
						break;
					case "marker" :
						elementCode = 11;
						break;
					case "season" :
						elementCode = 12;
						break;
					case "error" :
						elementCode = 0;
						break;
					case "result" :
						elementCode = 1;
						break;
				}

				switch ( elementCode )
				{
					case 0 :
					case 1 :
						// Examples: error="x" without error_code gives code 3 and message x; no
						// error but error_text="y" gives 3 and y; neither gives 0 and null, which
						// clears any earlier error. The maintenance and version checks below run
						// afterwards and overwrite the result with codes 2 and 4, and the version
						// check comes last.
						String errorMessage1 = attributes.getValue( "error" );
						if ( TextUtils.isEmpty( errorMessage1 ) )
						{
							String errorMessage2 = attributes.getValue( "error_text" );
							getErrorInfo().setError( getIntAttribute( attributes, "error_code", ( TextUtils.isEmpty( errorMessage2 ) ? 0 : 3 ) ), errorMessage2 );
						}
						else
						{
							getErrorInfo().setError( getIntAttribute( attributes, "error_code", 3 ), errorMessage1 );
						}

						if ( "servicesDown".equals( attributes.getValue( "maintenance_error" ) ) )
						{
							getErrorInfo().setError( 2, attributes.getValue( "message" ) );
						}

						if ( "oldVersion".equals( attributes.getValue( "version_error" ) ) )
						{
							getErrorInfo().setError( 4, attributes.getValue( "message" ) );
						}

						if ( ApiConstants.debugLogging && getErrorInfo().getErrorCode() != 0 )
						{
							// The exception is built only to carry a stack trace into the
							// breadcrumb log and is never thrown.
							RuntimeException rex = new RuntimeException( "XML ERROR RESPONSE: element name = " + localName + " : error code = " + getErrorInfo().getErrorCode() + " : error message = " + getErrorInfo().getErrorMessage() );

							StitcherLogger.breadcrumb( logTag, rex.getMessage(), rex );
						}
						break;

					case 2 :
						inStationGroup = true;

						currentStationGroup = newStationGroup();
						// parseStationGroup returns the same object it fills. A group with id 0
						// still becomes currentStationGroup but is left out of stationGroups.
						currentStationGroup = parseStationGroup( attributes );

						if ( currentStationGroup.getId() == 0 )
						{
							StitcherLogger.e( logTag, "INVALID station group id for station group = " + currentStationGroup );
						}
						else
						{
							stationGroups.add( currentStationGroup );
						}
						break;

					case 3 :
						inStation = true;

						currentStation = newStation();
						parseStation( attributes );

						// A station with id 0 is logged and not attached to anything. Otherwise
						// each of its group ids is matched against the parsed groups: the station
						// joins each matching group once, and ids with no parsed group are
						// skipped.
						if ( currentStation.getId() == 0 )
						{
							StitcherLogger.e( logTag, "INVALID station id for station = " + currentStation );
						}
						else
						{
							// With no groups parsed yet, the station goes into a new group that is
							// held only in currentStationGroup, not in stationGroups.
							if ( stationGroups.isEmpty() )
							{
								currentStationGroup = newStationGroup();
								currentStationGroup.addStation( currentStation );
							}
							else
							{
								for ( long stationGroupId : currentStation.getGroupIds() )
								{
									for ( StationGroup stationGroup : stationGroups )
									{
										if ( stationGroup.getId() == stationGroupId )
										{
											stationGroup.addStation( currentStation );
											break;
										}
									}
								}
							}
						}
						break;

					case 4 :
					case 5 :
						inFeed = true;
						// Clearing the episode state keeps episodes of the previous feed from
						// attaching to this one. A feed with id 0 is not added to the station, but
						// it still becomes currentFeed, so its episodes attach to it.
						// currentStation is not cleared when a station closes, so a valid feed
						// joins the last station seen.
						inEpisodes = false;
						currentEpisode = null;
						currentFeed = newFeed();
						parseFeed( attributes );

						if ( currentFeed.getId() == 0 )
						{
							StitcherLogger.e( logTag, "INVALID feed id for feed = " + currentFeed );
						}
						else
						{
							if ( currentStation != null )
							{
								currentStation.getFeeds().add( currentFeed );
							}
						}
						break;

					case 6 :
						inEpisodes = true;
						break;

					case 7 :
						inEpisode = true;
						currentEpisode = newEpisode();
						parseEpisode( attributes );

						// An episode with id 0 is logged and not added, yet it stays
						// currentEpisode and still receives title and description text. A valid
						// episode takes the feed's thumbnail. With addEpisodes set, an unlisted
						// episode goes only to the unlisted list; any other episode is added with
						// a flag that is true only outside an episodes wrapper and while
						// skipEpisodeAdd is off.
						if ( currentEpisode.getId() == 0 )
						{
							StitcherLogger.e( logTag, "INVALID episode id for episode = " + currentEpisode );
						}
						else
						{
							if ( currentFeed != null )
							{
								currentEpisode.setThumbnailUrl( currentFeed.getThumbnailUrl() );
								currentEpisode.setFeed( currentFeed );

								if ( addEpisodes && currentEpisode.isUnlisted() )
								{
									currentFeed.addUnlistedEpisode( currentEpisode );
								}
								else
								{
									currentFeed.addEpisode( currentEpisode, !inEpisodes && !skipEpisodeAdd );
								}
							}
						}
						break;

					case 8 :
					case 9 :
						inTitle = true;

						// Dropping earlier text here means that at close the buffer holds only
						// this element's text, plus text from any child elements.
						textBuffer.setLength( 0 );
						break;

					case 10 :
						inDescription = true;

						textBuffer.setLength( 0 );
						break;

					case 11 :
						processEpisodeMarker( attributes );
						break;

					case 12 :
						parseSeason( attributes );
						break;
				}
			}
		}
		catch ( Throwable t )
		{
			// Anything thrown in the callback, checked or not, leaves unchanged, because this
			// override declares no exceptions.
			throw rethrowUnchecked( t );
		}
	}

	@Override
	public void endElement( String namespaceURI, String localName, String qName )
	{
		try
		{
			super.endElement( namespaceURI, localName, qName );

			if ( localName != null )
			{
				int elementCode = -1;

				// This code table is separate from startElement's; episodes, markers, seasons and
				// errors need no closing action.
				switch ( localName )
				{
					case "group" :
						elementCode = 0;
						break;
					case "station" :
						elementCode = 1;
						break;
					case "feed" :
						elementCode = 3;
						break;
					case "ad" :
						elementCode = 2;
						break;
					case "episode" :
						elementCode = 4;
						break;
					case "name" :
						elementCode = 5;
						break;
					case "title" :
						elementCode = 6;
						break;
					case "description" :
						elementCode = 7;
						break;
				}

				switch ( elementCode )
				{
					case 0 :
						inStationGroup = false;
						break;

					case 1 :
						inStation = false;
						break;

					case 2 :
					case 3 :
						// A live-stream feed gets one synthetic episode made from the feed itself:
						// its id, name, description, thumbnail and stream URL, added with flag
						// true. Building it at close lets the name and description from child
						// elements arrive first.
						if ( currentFeed.isLiveStream() )
						{
							currentEpisode = newEpisode();
							currentEpisode.setId( currentFeed.getId() );
							currentEpisode.setTitle( currentFeed.getName() );
							currentEpisode.setDescription( currentFeed.getDescription() );
							currentEpisode.setThumbnailUrl( currentFeed.getThumbnailUrl() );
							currentEpisode.setUrl( currentFeed.getStreamUrl() );

							currentEpisode.setFeed( currentFeed );

							currentFeed.addEpisode( currentEpisode, true );
						}

						inFeed = false;
						break;

					case 4 :
						inEpisode = false;
						break;

					case 5 :
					case 6 :
						// Text goes to the open episode, otherwise to the open feed, otherwise
						// nowhere. A name element takes this same path, so a name inside a feed
						// sets the feed's name.
						String text = textBuffer.toString().trim();

						if ( inEpisode )
						{
							currentEpisode.setTitle( text );
						}
						else if ( inFeed )
						{
							currentFeed.setName( text );
						}

						inTitle = false;
						break;

					case 7 :
						text = textBuffer.toString().trim();

						if ( inEpisode )
						{
							currentEpisode.setDescription( text );
						}
						else if ( inFeed )
						{
							currentFeed.setDescription( text );
						}

						inDescription = false;
						break;
				}
			}
		}
		catch ( Throwable t )
		{
			throw rethrowUnchecked( t );
		}
	}

	// Rethrows any exception without declaring it, so the SAX callbacks keep their undeclared signatures.
	@SuppressWarnings( "unchecked" )
	private static <T extends Throwable> RuntimeException rethrowUnchecked( Throwable thrown ) throws T
	{
		// The cast is erased at run time, so the original throwable leaves unchanged; the
		// RuntimeException return type only lets callers write throw.
		throw (T)thrown;
	}

}
