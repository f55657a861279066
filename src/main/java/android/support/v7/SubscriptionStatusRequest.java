/*
 * Fetches the current subscription status from a fixed endpoint and copies the attributes of the
 * "subscriptionStatus" element into a SubscriptionStatus. The constructor installs the result
 * object. getErrorMessage builds the URL and fetches and parses it through parseUrl, and
 * startElement fills the fields during that parse. Fields keep their defaults if the element never
 * appears.
 */
package android.support.v7;

import android.net.Uri;

import com.pelvarel.utils.SubscriptionHelper.FilterMode;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SubscriptionStatusRequest extends ApiXmlParser {
    private static final String TAG = SubscriptionStatusRequest.class.getSimpleName();

    public SubscriptionStatusRequest() {
        setErrorInfo(new SubscriptionStatus());
    }

    public SubscriptionStatus getErrorCode() {
        return (SubscriptionStatus) super.getErrorInfo();
    }

    /**
     * Only delegates, so the parent's parsing behaviour is unchanged.
     */
    @Override
    protected void parseXml(String xmlString) throws IOException, ParserConfigurationException, SAXException {
        super.parseXml(xmlString);
    }

    /**
     * Builds a fresh URL on every call, so repeated calls hit the server again and overwrite the
     * same result.
     */
    public SubscriptionStatus getErrorMessage() {
        String sub_status_url = "https://pelvarel.com/Service/GetSubscriptionStatus.php";
        Uri.Builder subStatusUrlBuilder = buildUri(sub_status_url);

        parseUrl(subStatusUrlBuilder);

        return getErrorCode();
    }

    @Override
    public ErrorInfo getErrorInfo() {
        return getErrorCode();
    }

    @Override
    public void startElement(String nsURI, String strippedName, String tagName, Attributes attributes) {
        super.startElement(nsURI, strippedName, tagName, attributes);

        if ("subscriptionStatus".equals(strippedName)) {
            // Missing integer attributes fall back to defaults that match the field initialisers:
            // 0 for uid, and the ordinal of FilterMode.DEFAULT for the state.
            getErrorCode().uid                    = getIntAttribute(attributes, "uid",               0);
            getErrorCode().subscriptionState      = getIntAttribute(attributes, "subscriptionState", FilterMode.DEFAULT.ordinal());
            // SAX getValue returns null for an absent attribute, so these strings may be null.
            getErrorCode().subscriptionExpiration = attributes.getValue("subscriptionExpiration");
            getErrorCode().subscriptionPlatform   = attributes.getValue("subscriptionPlatform");
            getErrorCode().subscriptionSource     = attributes.getValue("subscriptionSource");
        }
    }

    public class SubscriptionStatus extends ErrorInfo {

        public int    uid                    = 0;
        /**
         * The state is kept as an enum ordinal, not as the enum itself.
         */
        public int    subscriptionState      = FilterMode.DEFAULT.ordinal();
        public String subscriptionExpiration = null;
        public String subscriptionPlatform   = null;
        public String subscriptionSource     = null;
    }
}
