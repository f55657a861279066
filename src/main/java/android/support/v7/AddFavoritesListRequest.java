/*
 * Creates a named favorites list on the server and reads back the new list. addFavoritesList
 * installs a fresh result holding the given fid, remembers the name and sends the request. The
 * startElement callback then turns the result element into a CheckableItem stored on that result.
 */
package android.support.v7;

import android.net.Uri.Builder;

import com.pelvarel.api.classes.CheckableItem;

import org.xml.sax.Attributes;

public class AddFavoritesListRequest extends ApiXmlParser {

	private static final String TAG = AddFavoritesListRequest.class
			.getSimpleName();
	/**
	 * Set by addFavoritesList before parsing so that startElement can give the new item the
	 * requested name.
	 */
	private String listName;

	public class AddFavoritesListResult extends ErrorInfo {
		public long listId = 0;
		public CheckableItem list = null;

		public AddFavoritesListResult(final long id) {
			this.listId = id;
		}
	}

	public AddFavoritesListResult getErrorCode() {
		return (AddFavoritesListResult) super.getErrorInfo();
	}

	public AddFavoritesListResult addFavoritesList(final String name,
			final long fid) {
		setErrorInfo(new AddFavoritesListResult(fid));
		listName = name;

		final Builder builder = buildUri("https://api.example/Service/AddFavoritesList.php")
				.appendQueryParameter("name", name);
		// A fid of 0 leaves the fid parameter out of the query.
		if (fid != 0) {
			builder.appendQueryParameter("fid",
					String.valueOf(fid));
		}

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
			// The new list's id comes from favoritesListAdded, or 0 when that attribute is
			// missing.
			getErrorCode().list = new CheckableItem(1, getLongAttribute(
					attributes, "favoritesListAdded", 0), listName);
			getErrorCode().list.setSmallThumbnailUrl(attributes
					.getValue("smallThumbnailURL"));
			getErrorCode().list.setUnheardCount(getIntAttribute(attributes,
					"unheard_favorites", 0));
		}
	}
}
