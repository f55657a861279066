/*
 * Fetches the category choices for the favorites wizard and turns each category element into a
 * Genre with id, name and color. getErrorMessage runs the request and returns the result installed
 * by the constructor. getCategories hands back that result's own list, not a copy.
 */
package android.support.v7;

import android.net.Uri.Builder;

import com.pelvarel.api.classes.Genre;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class FavoritesWizardCategoriesRequest extends ApiXmlParser {

	private static final String TAG = FavoritesWizardCategoriesRequest.class
			.getSimpleName();

	public class FavoritesWizardCategoriesResult extends ErrorInfo {
		public List<Genre> categories = new ArrayList<>();
	}

	public FavoritesWizardCategoriesResult getErrorCode() {
		return (FavoritesWizardCategoriesResult) super.getErrorInfo();
	}

	public FavoritesWizardCategoriesRequest() {
		super();
		setErrorInfo(new FavoritesWizardCategoriesResult());
	}

	public FavoritesWizardCategoriesResult getErrorMessage() {
		final Builder builder = buildUri("https://api.example/Service/GetFavoritesWizardCategories.php");
		parseUrl(builder);
		return getErrorCode();
	}

	@Override
	public ErrorInfo getErrorInfo() {
		return getErrorCode();
	}

	public List<Genre> getCategories() {
		return getErrorCode().categories;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		super.startElement(uri, localName, qName, attributes);
		if ("category".equals(localName)) {
			// A category without id gets 0. A missing name or color is passed on as null by
			// Attributes.getValue.
			getErrorCode().categories.add(new Genre(getLongAttribute(
					attributes, "id", 0), attributes
					.getValue("name"), attributes
					.getValue("genre.color")));
		}
	}

}
