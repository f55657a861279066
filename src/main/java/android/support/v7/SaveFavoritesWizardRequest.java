/*
 * Sends the chosen wizard categories as a list of ids to the favorites wizard endpoint and reads
 * back the unheard favorites count.
 */
package android.support.v7;

import android.net.Uri.Builder;

import com.pelvarel.api.classes.Genre;

import java.util.List;

import org.xml.sax.Attributes;

public class SaveFavoritesWizardRequest extends ApiXmlParser {

	private static final String TAG = SaveFavoritesWizardRequest.class
			.getSimpleName();

	public class SaveFavoritesWizardResult extends ErrorInfo {
		public int unheardCount = 0;
	}

	public SaveFavoritesWizardResult getErrorCode() {
		return (SaveFavoritesWizardResult) super.getErrorInfo();
	}

	public SaveFavoritesWizardRequest() {
		super();
		setErrorInfo(new SaveFavoritesWizardResult());
	}

	public SaveFavoritesWizardResult saveCategories(final List<Genre> categories) {
		StringBuilder builder = new StringBuilder();
		for (Genre g : categories) {
			// The separator goes before every id but the first, so ids 4 and 8 give "4_8", and an
			// empty list sends an empty clist.
			if (builder.length() > 0) {
				builder.append('_');
			}
			builder.append(g.getId());
		}

		// This uses the same endpoint as PostFavoritesWizardRequest, but here the ids carry no t,
		// s or f prefix.
		final Builder fbuilder = buildUri("https://api.example/Service/PostFavoritesWizard.php")
				.appendQueryParameter("clist",
						builder.toString());
		parseUrl(fbuilder);

		return getErrorCode();
	}

	/**
	 * Returns only the count parsed from the last request, or 0 if none came back.
	 */
	public int getErrorMessage() {
		return getErrorCode().unheardCount;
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
			getErrorCode().unheardCount = getIntAttribute(attributes,
					"unheard_favorites", 0);
		}
	}
}
