/*
 * Fetches the user's front page and gathers the feed list plus one Episode per feed, added when an
 * episode element follows that feed. For each feed element a new frontPageEpisode is created and
 * filled from the feed. A news_item element instead fills a station holder from its attributes and
 * from the title and description inside it. That holder is copied onto frontPageEpisode when the
 * news_item ends. The newEpisode override returns frontPageEpisode to calls made while a feed's
 * list is still open.
 */
package android.support.v7;

import android.net.Uri.Builder;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Episode.EpisodeType;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.utils.StitcherLogger;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class FrontPageRequest extends ApiXmlParser {

	private static final String TAG = FrontPageRequest.class.getSimpleName();

	private Episode station = null;
	private Episode frontPageEpisode = null;
	private boolean episodeListClosed = false;

	public class FrontPageResult extends ErrorInfo {
		public final List<Episode> episodes = new ArrayList<>();
		public final List<Feed> feeds = new ArrayList<>();
	}

	public FrontPageRequest() {
		super();
		setErrorInfo(new FrontPageResult());
	}

	// Get the front page request from the server.
	public FrontPageResult fetchFrontPage(final boolean getFullRequest,
			final boolean getPartialRequest, final boolean getFirstAudioOnly,
			final boolean userInitiated, final boolean compact,
			final int stationId, final boolean simpleRequest) {
		final Builder builder = buildUri("https://api.example/Service/GetUserFrontPage.php");

		builder.appendQueryParameter("s",
				String.valueOf(stationId));
		// Priority runs full, then partial, then simple. Full and partial both true send "3", and
		// all three false send "0".
		builder.appendQueryParameter("requestType",
				getFullRequest ? "3"
						: getPartialRequest ? "2"
								: simpleRequest ? "1"
										: "0");
		builder.appendQueryParameter("contentType",
				getFirstAudioOnly ? "201" : "0");
		builder.appendQueryParameter("c",
				compact ? "20" : "10");
		builder.appendQueryParameter("userInitiated",
				userInitiated ? "1"
						: "0");
		// the front page's tab: all items, or news items only
		builder.appendQueryParameter("newsOnly",
				UserSessionPrefs.getInstance().isUfpNewsItemsOnly() ? "1" : "0");
		parseUrl(builder);

		return getErrorMessage();
	}

	public FrontPageResult getErrorMessage() {
		return (FrontPageResult) super.getErrorInfo();
	}

	@Override
	public ErrorInfo getErrorInfo() {
		return getErrorMessage();
	}

	@Override
	public Episode newEpisode() {
		// Once the first episode of a feed closes the list, or before any feed, a new episode
		// comes from super.
		if (episodeListClosed || frontPageEpisode == null) {
			return super.newEpisode();
		} else {
			return frontPageEpisode;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		super.endElement(uri, localName, qName);
		if (localName == null) {
			return;
		}
		switch (localName) {
		case "title":
			// Only a title or description outside any feed or episode belongs to the news item
			// holder.
			if (!inFeed && !inEpisode) {
				if (this.station != null) {
					this.station.setTitle(textBuffer.toString().trim());
				}
			}
			break;
		case "description":
			if (!inFeed && !inEpisode) {
				if (this.station != null) {
					this.station.setDescription(textBuffer.toString().trim());
				}
			}
			break;
		case "news_item":
			// news_item start clears frontPageEpisode, so the copy happens only if a feed element
			// inside the news item created a new one.
			if (frontPageEpisode != null && this.station != null) {
				frontPageEpisode.setId(this.station.getId());
				frontPageEpisode.setTitle(this.station.getTitle());
				frontPageEpisode.setDescription(this.station.getDescription());
				frontPageEpisode.setImageUrl(this.station.getImageUrl());
				frontPageEpisode.setPubDate(this.station.getPubDate());
				frontPageEpisode.setStartTime(this.station.getStartTime());
				frontPageEpisode.setEndTime(this.station.getEndTime());
			}
			break;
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
		case "playlist":
			long id = getLongAttribute(attributes, "id", 0);
			// A missing id reads as 0 and is logged too. Parsing goes on either way.
			if (id != 1) {
				StitcherLogger.e(TAG, "WARNING: Front Page station id = " + id
						+ " but should be " + 1L);
			}
			break;
		case "news_item":
			// Start storing front page episodes
			currentFeed = null;
			currentEpisode = null;
			frontPageEpisode = null;
			station = new Episode();
			station.setId(getLongAttribute(attributes, "id", 0));
			station.setPubDate(attributes.getValue("pubDate"));
			station.setImageUrl(attributes.getValue("imgURL"));
			station.setStartTime((int) getFloatAttribute(attributes, "startTime",
					-1));
			station.setEndTime((int) getFloatAttribute(attributes, "endTime",
					-1));
			break;

		case "feed":
			getErrorMessage().feeds.add(currentFeed);
			episodeListClosed = false;
			// Clearing frontPageEpisode first makes the newEpisode override fall through to
			// super.newEpisode, so this feed gets a new object rather than the previous feed's
			// one.
			frontPageEpisode = null;
			frontPageEpisode = newEpisode();
			frontPageEpisode.setFeed(currentFeed);
			frontPageEpisode.setFeedName(currentFeed.getName());
			frontPageEpisode.setFeedId(currentFeed.getId());
			frontPageEpisode.setPubDate(currentFeed.getPubDate());

			EpisodeType type = EpisodeType.UNKNOWN;
			try {
				// An index past the end of the enum throws, is logged, and leaves the type
				// UNKNOWN. A missing type_id picks the first constant.
				type = Episode.EpisodeType.values()[getIntAttribute(attributes,
						"type_id", 0)];
			} catch (Exception e) {
				StitcherLogger.e(TAG, "Error parsing type_id", e);
			}
			frontPageEpisode.setType(type);
			frontPageEpisode.setTypeName(attributes
					.getValue("type"));
			frontPageEpisode.setReason(attributes
					.getValue("reason"));
			break;
		case "episode":
			// Only the first episode of a feed adds frontPageEpisode. Later episodes of the same
			// feed add nothing.
			if (!episodeListClosed) {
				episodeListClosed = true;
				getErrorMessage().episodes.add(frontPageEpisode);
			}
			break;
		}
	}
}
