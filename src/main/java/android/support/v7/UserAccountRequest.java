/*
 * Sends user-account requests and gathers their XML answers into one result holder. Each request
 * method adds query parameters to a Uri.Builder from buildUri, passes it to parseUrl or
 * parseUrlSecurely, and then returns the holder through a(). As the answer is parsed, startElement
 * fills the holder from the "user" and "userInfo" elements. On "user" it also turns the server's
 * error strings into numbered error codes. The holder is installed once, in the constructor, so
 * every request made on one instance reads and writes that same object.
 */
package android.support.v7;

import android.net.Uri;
import android.text.TextUtils;

import com.pelvarel.api.classes.ApiConstants;
import com.pelvarel.api.classes.User;
import com.pelvarel.utils.StitcherLogger;
import com.pelvarel.utils.TokenEncoder;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses user-account XML replies and builds the requests for registration, sign-in, subscription
 * posting and reloading the user. Every request method returns the shared result holder.
 */
public class UserAccountRequest
  extends ApiXmlParser
{
  /**
   * Log tag taken from the class's simple name.
   */
  private static final String r = UserAccountRequest.class.getSimpleName();
  
  public UserAccountRequest()
  {
    // a() casts whatever the parent reports as error info to this holder type, so the holder
    // installed here is the object every request method returns.
    setErrorInfo(new UserAccountRequest.a());
  }
  
  /**
   * An "error" attribute takes precedence and is thrown as UserException. A missing or zero id
   * yields null instead of a user.
   */
  private User i(Attributes attributes)
  {
    String error = attributes.getValue("error");
    if (error != null) {
      throw new User.UserException(error);
    }
    // getIntAttribute falls back to 0 here, so a missing id and an explicit "0" both take the null
    // path.
    int id = getIntAttribute(attributes, "id", 0);
    if (id == 0) {
      return null;
    }
    User user = new User(id);
    String email = attributes.getValue("email");
    if (email != null) {
      user.setEmail(email);
    }
    // The subscription strings are copied as found and are null when the attribute is missing.
    // Only the state falls back to 0.
    user.setSubscriptionState(getIntAttribute(attributes, "subscriptionState", 0));
    user.setSubscriptionExpiration(attributes.getValue("subscriptionExpiration"));
    user.setSubscriptionPlatform(attributes.getValue("subscriptionPlatform"));
    user.setSubscriptionSource(attributes.getValue("subscriptionSource"));
    // Flags here count as true only for the exact string "1". Any other value, or a missing
    // attribute, reads as false.
    user.setNewUser("1".equals(attributes.getValue("newUser")));
    user.setAutoRefreshEnabled("1".equals(attributes.getValue("autoRefresh")));
    // The counters read 0 when absent. The favorites id is read as a long rather than an int.
    user.setShares(getIntAttribute(attributes, "shares", 0));
    user.setEpisodeCount(getIntAttribute(attributes, "episodeCount", 0));
    user.setTotalListeningSeconds(getIntAttribute(attributes, "totalListeningSeconds", 0));
    user.setHowlFavoritesId(getLongAttribute(attributes, "howl_favorites_id", 0L));
    String facebookShareEnabled = attributes.getValue("facebookShareEnabled");
    // A non-numeric value is logged and skipped. The three share flags are set in the same try, so
    // they then keep their defaults as well.
    if (!TextUtils.isEmpty(facebookShareEnabled))
    {
      try
      {
        user.setFacebookShareState(User.FacebookShareState.fromValue(Integer.parseInt(facebookShareEnabled)));
        user.setShareListenFacebook("1".equals(attributes.getValue("shareListenFB")));
        user.setShareThumbsFacebook("1".equals(attributes.getValue("shareThumbsFB")));
        user.setShareFavsFacebook("1".equals(attributes.getValue("shareFavsFB")));
      }
      catch (NumberFormatException exception)
      {
        StitcherLogger.e(r, "Error parsing facebookShareEnabled", exception);
      }
    }
    // Profile fields are copied only when the user does not already report profile details.
    if (!user.hasProfileDetails())
    {
      // Gender falls back to 0. The other profile fields stay null when their attribute is absent.
      user.setGender(getIntAttribute(attributes, "gender", 0));
      user.setBirthDate(attributes.getValue("birthDate"));
      user.setGenreAffinity(attributes.getValue("genreAffinity"));
      user.setParentGenreAffinity(attributes.getValue("parentGenreAffinity"));
      user.setTestGroup(attributes.getValue("testGroup"));
      user.setPopulation(attributes.getValue("population"));
      user.setReferrer(attributes.getValue("referrer"));
    }
    return user;
  }
  
  public UserAccountRequest.a a()
  {
    // The cast holds as long as the error info is still the holder set in the constructor.
    return (UserAccountRequest.a)super.getErrorInfo();
  }
  
  /**
   * Posts subscription details. sbid is always sent. guid, expiration and subscriptionSource are
   * added only when present, so null or empty values are left off the query.
   */
  public UserAccountRequest.a a(int sbid, String guid, Date expiration, String subscriptionSource)
  {
    Uri.Builder builder = buildUri("https://pelvarel.com/Service/PostHowlUser.php");
    builder.appendQueryParameter("sbid", String.valueOf(sbid));
    if (!TextUtils.isEmpty(guid)) {
      builder.appendQueryParameter("guid", guid);
    }
    if (expiration != null) {
      // Only the calendar date is sent, formatted in the device's default time zone. The time of
      // day is dropped.
      builder.appendQueryParameter("expiration", new SimpleDateFormat("yyyy-MM-dd").format(expiration));
    }
    if (!TextUtils.isEmpty(subscriptionSource)) {
      builder.appendQueryParameter("subscriptionSource", subscriptionSource);
    }
    // Unlike the other requests in this class, this one goes through parseUrlSecurely.
    parseUrlSecurely(builder);
    return a();
  }
  
  /**
   * Registers an account. markStartup, email, the encoded password, optin and promoCode are
   * appended unconditionally, and only the social login identifiers are optional.
   */
  public UserAccountRequest.a a(String email, String password, int optIn, String promoCode, String accessToken, long facebookId, String googleAuthCode, String googlePlusId)
  {
    // the password is only sent in encoded form
    TokenEncoder encoder = new TokenEncoder();
    // The encoder is keyed with the device id before encoding, and its result is read only after
    // encode(). These calls must stay in this order.
    encoder.setKey(DeviceStatusMonitor.getInstance().getDeviceId());
    encoder.encode(password);
    Uri.Builder builder = buildUri("https://pelvarel.com/Service/RegisterUser.php");
    builder.appendQueryParameter("markStartup", "1");
    builder.appendQueryParameter("email", email);
    builder.appendQueryParameter("epx", encoder.getEncoded());
    // optIn is sent as decimal text, so 1 goes out as "1".
    builder.appendQueryParameter("optin", String.valueOf(optIn));
    builder.appendQueryParameter("promoCode", promoCode);
    // A facebookId of 0 means none, and the parameter is omitted. Empty tokens and ids are
    // likewise left out.
    if (facebookId != 0L) {
      builder.appendQueryParameter("fbid", String.valueOf(facebookId));
    }
    if (!TextUtils.isEmpty(accessToken)) {
      builder.appendQueryParameter("access_token", accessToken);
    }
    if (!TextUtils.isEmpty(googlePlusId)) {
      builder.appendQueryParameter("gpid", googlePlusId);
    }
    if (!TextUtils.isEmpty(googleAuthCode)) {
      builder.appendQueryParameter("google_auth_code", googleAuthCode);
    }
    // The method returns once parsing is done. The parsed user and any error code are then read
    // from the holder.
    parseUrl(builder);
    return a();
  }
  
  /**
   * Uses the same password encoding and optional login parameters as registration, without opt-in
   * and promo code.
   */
  public UserAccountRequest.a a(String email, String password, String accessToken, long facebookId, String googleAuthCode, String googlePlusId)
  {
    // the password is only sent in encoded form
    TokenEncoder encoder = new TokenEncoder();
    encoder.setKey(DeviceStatusMonitor.getInstance().getDeviceId());
    encoder.encode(password);
    Uri.Builder builder = buildUri("https://pelvarel.com/Service/CheckAuthentication.php");
    builder.appendQueryParameter("markStartup", "1");
    builder.appendQueryParameter("email", email);
    builder.appendQueryParameter("epx", encoder.getEncoded());
    // Only 0 suppresses fbid. Any other value, negative ones included, is sent as its decimal
    // text.
    if (facebookId != 0L) {
      builder.appendQueryParameter("fbid", String.valueOf(facebookId));
    }
    if (!TextUtils.isEmpty(accessToken)) {
      builder.appendQueryParameter("access_token", accessToken);
    }
    if (!TextUtils.isEmpty(googlePlusId)) {
      builder.appendQueryParameter("gpid", googlePlusId);
    }
    if (!TextUtils.isEmpty(googleAuthCode)) {
      builder.appendQueryParameter("google_auth_code", googleAuthCode);
    }
    parseUrl(builder);
    return a();
  }
  
  /**
   * The registration and sign-in requests always send markStartup. Here it is sent only on
   * request.
   */
  public UserAccountRequest.a a(boolean markStartup)
  {
    // No identifier parameter is appended here. markStartup is the only optional parameter.
    Uri.Builder builder = buildUri("https://pelvarel.com/Service/LoadUserFromID.php");
    if (markStartup) {
      builder.appendQueryParameter("markStartup", "1");
    }
    parseUrl(builder);
    return a();
  }
  
  @Override
  protected void parseXml(String source)
    throws IOException, ParserConfigurationException, SAXException
  {
    // Only delegates to the parent parser.
    super.parseXml(source);
  }
  
  @Override
  public ApiXmlParser.ErrorInfo getErrorInfo()
  {
    // Returns the holder, so a caller holding the parent type gets the same object as a().
    return a();
  }
  
  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes)
  {
    // The parent handler runs first for every element, including ones this switch ignores.
    super.startElement(uri, localName, qName, attributes);
    // A null localName would make the String switch throw NullPointerException, so such elements
    // are skipped once the parent has seen them.
    if (localName == null) {
      return;
    }
    switch (localName)
    {
    case "user": 
      try
      {
        // If i() throws, the questions and invite-flow fields below are never set and keep their
        // defaults.
        a().a = i(attributes);
        // "questions" follows the same exact-"1" rule as the user flags.
        a().k = "1".equals(attributes.getValue("questions"));
        // When these attributes are missing, -1 is stored, which matches the holder's defaults.
        a().i = getIntAttribute(attributes, "inviteFlowID", -1);
        a().j = getIntAttribute(attributes, "regInviteFlowID", -1);
      }
      catch (User.UserException exception)
      {
        // Server error strings map to result codes: userExists to 9, userNotFound to 8, anything
        // else to 3. Only the last case is logged.
        if ("userExists".equals(exception.getMessage()))
        {
          a().setError(9, "User already exists");
          return;
        }
        if ("userNotFound".equals(exception.getMessage()))
        {
          a().setError(8, "User not found");
          return;
        }
        // The server's own string is kept in the message, so unexpected codes can still be
        // identified.
        a().setError(3, "Other user error = " + exception.getMessage());
        if (ApiConstants.debugUi) {
          // This is logged only when the debug UI flag is set. The error code is recorded either
          // way.
          StitcherLogger.d(r, a().getErrorMessage());
        }
      }
      break;
    case "userInfo": 
      // Listening time and creation stamp stay raw strings. The two update stamps fall back to 0
      // when absent.
      a().f = attributes.getValue("listeningTime");
      a().b = attributes.getValue("userCreated");
      a().g = getLongAttribute(attributes, "stations_updated", 0L);
      a().h = getLongAttribute(attributes, "content_stations_updated", 0L);
      break;
    default: 
      break;
    }
  }
  
  /**
   * Result holder. A null user means no user element or an id of 0; -1 flow ids and 0 update
   * stamps mean not supplied.
   */
  public class a
    extends ApiXmlParser.ErrorInfo
  {
    /**
     * Filled from "content_stations_updated", and 0 when absent.
     */
    public long h = 0L;
    /**
     * True only when the user element's "questions" attribute is exactly "1".
     */
    public boolean k = false;
    /**
     * Filled from "inviteFlowID".
     */
    public int i = -1;
    /**
     * Raw "listeningTime" text from userInfo, null when absent.
     */
    public String f = null;
    /**
     * Filled from "regInviteFlowID".
     */
    public int j = -1;
    /**
     * Filled from "stations_updated", and 0 when absent.
     */
    public long g = 0L;
    /**
     * The parsed user. It stays null when i() returned null or threw.
     */
    public User a = null;
    /**
     * Raw "userCreated" text from userInfo.
     */
    public String b = null;
    
    public a()
    {
      super();
    }
  }
}
