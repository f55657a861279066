/*
 * Fetches the feeds recommended for a given feed, optionally for the wizard, and returns them in a
 * list. A reco_feed_list element starts a station object that collects feeds while parsing, and
 * endDocument copies its feeds into the result.
 */
package android.support.v7;

import android.net.Uri.Builder;

import com.pelvarel.api.classes.Feed;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class RecommendedFeedListRequest extends ApiXmlParser {

	private static final String TAG = RecommendedFeedListRequest.class
			.getSimpleName();

	public class RecommendedFeedListResult extends ErrorInfo {
		public long fid = 0;
		public final List<Feed> feeds = new ArrayList<>();

		public RecommendedFeedListResult(final long inputFid) {
			fid = inputFid;
		}
	}

	/**
	 * The cast relies on fetchRecommendedFeeds having installed a RecommendedFeedListResult, since
	 * the constructor installs none.
	 */
	public RecommendedFeedListResult getErrorCode() {
		return (RecommendedFeedListResult) super.getErrorInfo();
	}

	public RecommendedFeedListRequest() {
		super();
	}

	public RecommendedFeedListResult fetchRecommendedFeeds(
			final long feedId, final boolean getWizard) {
		// A new result is made on each call, so feeds from an earlier call on the same instance
		// are not carried over.
		setErrorInfo(new RecommendedFeedListResult(feedId));
		final Builder builder = buildUri("https://api.example/Service/GetRecommendedFeedList.php")
				.appendQueryParameter("fid",
						String.valueOf(feedId));
		if (getWizard) {
			builder.appendQueryParameter("wizard", "1");
		}
		parseUrl(builder);
		return getErrorCode();
	}

	@Override
	public ErrorInfo getErrorInfo() {
		return getErrorCode();
	}

	@Override
	public void endDocument() {

		// When no reco_feed_list started a station and currentStation is null, feeds stays empty.
		if (currentStation != null) {
			getErrorCode().feeds.addAll(currentStation.getFeeds());
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		super.startElement(uri, localName, qName, attributes);
		if ("reco_feed_list".equals(localName)) {
			currentStation = newStation();
		}
	}
}
