/*
 * Sends the user's favorites wizard picks, given as episode, station and feed ids, in one clist
 * parameter. It reads back the unheard favorites count from the result element.
 */
package android.support.v7;

import android.net.Uri.Builder;

import org.xml.sax.Attributes;

public class PostFavoritesWizardRequest extends ApiXmlParser {

	private static final String TAG = PostFavoritesWizardRequest.class
			.getSimpleName();

	public PostFavoritesWizardRequest() {
		super();
		setErrorInfo(new PostFavoritesWizardResult());
	}

	public class PostFavoritesWizardResult extends ErrorInfo {
		public int unheardCount = 0;
	}

	public PostFavoritesWizardResult getErrorCode() {
		return (PostFavoritesWizardResult) super.getErrorInfo();
	}

	/**
	 * Joins the ids with the prefixes t, s and f, in the order episodes, stations, feeds, each
	 * followed by '_', then drops the last '_'. For example, episodes {5}, no stations and feeds
	 * {7, 9} give "t5_f7_f9", and three empty arrays give an empty string. The arrays must not be
	 * null, since the for-each loops would throw.
	 */
	private String buildClistParam(final long[] episodeIds,
			final long[] stationIds, final long[] feedIds) {
		StringBuilder builder = new StringBuilder();
		for (long e : episodeIds) {
			builder.append('t');
			builder.append(e);
			builder.append('_');
		}
		for (long s : stationIds) {
			builder.append('s');
			builder.append(s);
			builder.append('_');
		}
		for (long f : feedIds) {
			builder.append('f');
			builder.append(f);
			builder.append('_');
		}
		if (builder.length() > 0) {
			return builder.substring(0, builder.length() - 1);// strip trailing
																// '_'
		} else {
			return "";
		}
	}

	public PostFavoritesWizardResult postFavoritesWizard(
			final long[] episodeIds, final long[] stationIds,
			final long[] feedIds) {

		final Builder builder = buildUri("https://api.example/Service/PostFavoritesWizard.php")
				.appendQueryParameter(
						"clist",
						buildClistParam(episodeIds, stationIds, feedIds));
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
		if ("result".equals(localName)) {
			// Stays 0 when the attribute is missing.
			getErrorCode().unheardCount = getIntAttribute(attributes,
					"unheard_favorites", 0);
		}
	}

}
