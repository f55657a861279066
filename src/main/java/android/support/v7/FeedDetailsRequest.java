/*
 * Loads one feed from one of several endpoints: by feed id, by feed id with an episode listing,
 * from a station playlist entry, from a share key, or after an authentication step. Each fetch
 * method only builds a different query and then calls parseUrl. The feed element hands the
 * parser's current feed to the result, the feed_details element supplies the description, and
 * endDocument joins the two. The result object is made once, in the constructor.
 */
package android.support.v7;

import android.net.Uri.Builder;
import android.text.TextUtils;

import com.pelvarel.api.classes.Feed;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FeedDetailsRequest extends ApiXmlParser {

	private static final String TAG = FeedDetailsRequest.class.getSimpleName();

	/**
	 * Held from the feed_details element until endDocument, so it is set on the feed whichever of
	 * the two elements comes first.
	 */
	private String description = null;

	public class FeedDetailsResult extends ErrorInfo {
		public Feed feed = null;
	}

	public FeedDetailsResult getErrorCode() {
		return (FeedDetailsResult) super.getErrorInfo();
	}

	public FeedDetailsRequest() {
		super();
		setErrorInfo(new FeedDetailsResult());
	}

	public FeedDetailsResult fetchFeedDetails(final long feedId) {
		final Builder builder = buildUri("https://api.example/Service/GetFeedDetailsWithEpisodes.php");
		builder.appendQueryParameter("fid",
				String.valueOf(feedId));
		parseUrl(builder);
		return getErrorCode();
	}

	public FeedDetailsResult fetchFeedDetailsWithEpisodes(final long feedId,
			final int sortType, final int stopAfter, final long sortSeasonid) {
		// These inherited flags are set before parsing so they are in force while the response is
		// read. A nonzero season id sets skipEpisodeAdd and also adds id_Season to the query.
		addEpisodes = true;
		skipEpisodeAdd = sortSeasonid != 0;
		final Builder builder = buildUri("https://api.example/Service/GetFeedDetailsWithEpisodes.php");
		builder.appendQueryParameter("fid",
				String.valueOf(feedId));
		builder.appendQueryParameter("s",
				String.valueOf(sortType));
		builder.appendQueryParameter("max_epi",
				String.valueOf(stopAfter));
		if (sortSeasonid != 0) {
			builder.appendQueryParameter("id_Season",
					String.valueOf(sortSeasonid));
		}
		parseUrl(builder);
		return getErrorCode();
	}

	public FeedDetailsResult fetchStationPlaylist(final long episodeId,
			final String cid) {
		final Builder builder = buildUri("https://api.example/Service/GetStationPlayList.php");
		builder.appendQueryParameter("eid",
				String.valueOf(episodeId));

		// An empty or null cid leaves refid out of the query.
		if (!TextUtils.isEmpty(cid)) {
			builder.appendQueryParameter("refid", cid);
		}
		parseUrl(builder);
		return getErrorCode();
	}

	public FeedDetailsResult fetchFeedFromShareLink(final String keyHash,
			final String cid) {
		final Builder builder = buildUri("https://api.example/Service/GetFeedFromShareLink.php");
		builder.appendQueryParameter("key", keyHash);

		if (!TextUtils.isEmpty(cid)) {
			builder.appendQueryParameter("refid", cid);
		}
		parseUrl(builder);
		return getErrorCode();
	}

	public FeedDetailsResult authenticateFeed(final long feedId,
			final String email, final String credentials) {
		final Builder builder = buildUri("https://api.example/Service/FeedAuthenticate.php");
		builder.appendQueryParameter("fid", String.valueOf(feedId));
		builder.appendQueryParameter("email", email);
		builder.appendQueryParameter("epx", credentials);
		parseUrl(builder);
		return getErrorCode();
	}

	@Override
	public ErrorInfo getErrorInfo() {
		return getErrorCode();
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		// A response with no feed element ends in a SAXException instead of a result with a null
		// feed.
		if (getErrorCode().feed != null) {
			getErrorCode().feed.setDescription(description);
		} else {
			throw new SAXException("No feed loaded");
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		super.startElement(uri, localName, qName, attributes);
		if (localName == null) {
			return;
		}

		switch (localName) {
		case "feed_details":
			description = attributes
					.getValue("show_description");
			break;
		case "feed":
			getErrorCode().feed = currentFeed;
			break;
		}
	}
}
