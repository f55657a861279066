/*
 * Sends a protocol string, given once in the constructor, to the server and reads back whether to
 * play a station and which one. getErrorMessage runs the request with the URL built in the
 * constructor.
 */
package android.support.v7;

import android.net.Uri.Builder;

import org.xml.sax.Attributes;

public class ProtocolConnectionRequest extends ApiXmlParser {

	private static final String TAG = ProtocolConnectionRequest.class
			.getSimpleName();
	private Builder urlBuilder;

	public class ProtocolConnectionResult extends ErrorInfo {
		public boolean playStation = false;
		public long stationId = 0;
	}

	public ProtocolConnectionResult getErrorCode() {
		return (ProtocolConnectionResult) super.getErrorInfo();
	}

	@SuppressWarnings("unused")
	private ProtocolConnectionRequest() {
		super();
	}

	public ProtocolConnectionRequest(final String protocol) {

		super();
		setErrorInfo(new ProtocolConnectionResult());
		urlBuilder = buildUri("https://api.example/Service/ProtocolConnection.php").appendQueryParameter("protocol", protocol);
	}

	public ProtocolConnectionResult getErrorMessage() {
		parseUrl(urlBuilder);
		return getErrorCode();
	}

	@Override
	public ErrorInfo getErrorInfo() {
		return getErrorCode();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		super.startElement(uri, localName, qName, attributes);
		if ("protocol_connection".equals(localName)) {
			// Only the exact lowercase string "true" sets playStation, so "1", "TRUE" or a missing
			// attribute leave it false. A missing station_id gives 0.
			getErrorCode().playStation = "true".equals(attributes
					.getValue("play_station"));
			getErrorCode().stationId = getLongAttribute(
					attributes, "station_id", 0);
		}
	}

}
