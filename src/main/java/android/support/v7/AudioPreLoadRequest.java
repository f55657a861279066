/*
 * Fetches a list of audio entries to preload and collects each one as an AudioItem with url, size
 * and id. The result object is created once, in the constructor. getErrorMessage sends the request
 * and returns that same object, so a second call on one instance adds to the same items list.
 */
package android.support.v7;

import android.net.Uri.Builder;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class AudioPreLoadRequest extends ApiXmlParser {

	private static final String TAG = AudioPreLoadRequest.class.getSimpleName();

	public class AudioItem {
		public String url;
		public int size;
		public long id;

		public AudioItem(final String _url, final int _size, final long _id) {
			url = _url;
			size = _size;
			id = _id;
		}
	}

	public class AudioPreLoadResult extends ErrorInfo {
		public List<AudioItem> items = new ArrayList<>();
	}

	public AudioPreLoadResult getErrorCode() {
		return (AudioPreLoadResult) super.getErrorInfo();
	}

	public AudioPreLoadRequest() {
		super();

		setErrorInfo(new AudioPreLoadResult());
	}

	public AudioPreLoadResult getErrorMessage() {
		final Builder builder = buildUri("https://api.example/Service/AudioPreLoader.php");
		parseUrl(builder);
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
		if ("item".equals(localName)) {
			String url = attributes.getValue("url");
			// Items whose url is missing or empty are dropped. Size and id default to 0 when
			// absent.
			if (!TextUtils.isEmpty(url)) {
				getErrorCode().items.add(new AudioItem(url, getIntAttribute(
						attributes, "size", 0), getLongAttribute(
						attributes, "id", 0)));
			}
		}
	}

}
