/*
 * Sends a user's email and an encoded password to a settings endpoint and turns the XML reply into
 * a SettingsResult. The constructor installs the result object and builds the full query URL.
 * getErrorMessage then fetches and parses that URL through parseUrl. During the parse,
 * startElement maps the "user" element's resultType attribute to an error code. Every accessor
 * reads the same result held by the parent parser, cast to SettingsResult.
 */
package android.support.v7;

import android.net.Uri;

import com.pelvarel.utils.TokenEncoder;

import org.xml.sax.Attributes;

public class SettingsRequest extends ApiXmlParser {
    private static final String TAG = SettingsRequest.class.getSimpleName();

    private Uri.Builder settingsUrl;

    @SuppressWarnings("unused")
	private SettingsRequest() {
    }

    public SettingsRequest(String email, String password) {
        // Must run before any parse, because getErrorCode casts whatever result the parent holds
        // to SettingsResult.
        setErrorInfo(new SettingsResult());

        TokenEncoder tokenEncoder = new TokenEncoder();
        // The device id is the encoding key, and the encoded password is sent as "epx".
        tokenEncoder.setKey(DeviceStatusMonitor.getInstance().getDeviceId());
        tokenEncoder.encode(password);

        String setting_url = "https://pelvarel.com/Service/SubmitSettings.php";
        settingsUrl = buildUri(setting_url);
        settingsUrl.appendQueryParameter("currentId", String.valueOf(UserSessionPrefs.getInstance().getUserId()));
        settingsUrl.appendQueryParameter("email", email);
        settingsUrl.appendQueryParameter("epx", tokenEncoder.getEncoded());
        settingsUrl.appendQueryParameter("explicit", "1");
    }

    public SettingsResult getErrorCode() {
        return (SettingsResult) super.getErrorInfo();
    }

    /**
     * Performs the request, so each call fetches and parses again, writing into the same result
     * object.
     */
    public SettingsResult getErrorMessage() {
        parseUrl(settingsUrl);
        return getErrorCode();
    }

    @Override
    public ErrorInfo getErrorInfo() {
        return getErrorCode();
    }

    @Override
    public void startElement(String nsURI, String strippedName, String tagName, Attributes attributes) {
        super.startElement(nsURI, strippedName, tagName, attributes);

        if ("user".equals(strippedName)) {
            String resultType = attributes.getValue("resultType");
            // A switch on a null String throws NullPointerException, so a missing attribute
            // becomes "" and lands in the default case with code 5.
            if (resultType == null)
                resultType = "";

            // "updatedUser" gives code 0 with updated set; "newUser" and "newEmailWrongPassword"
            // both give code 9.
            switch(resultType) {
                case "updatedUser" :
                    getErrorCode().updated = true;
                    getErrorCode().setError(0, null);
                    break;

                case "newUser" :
                case "newEmailWrongPassword" :
                    getErrorCode().setError(9, "User already exists");
                    break;

                default :
                    getErrorCode().setError(5, "Parsing error");
                    break;
            }
        }
    }

    public class SettingsResult extends ErrorInfo {

        boolean updated = false;
    }
}
