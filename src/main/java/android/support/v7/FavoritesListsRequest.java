/*
 * Downloads the user's favorites lists and builds a CheckableItem for each list element, with its
 * thumbnail and the ids of the feeds inside it. The constructor installs the result and prepares
 * the URL, and fetchLists may add one more parameter before it parses. While parsing, currentList
 * points at the list most recently opened, so the thumbnail and feed elements that follow are
 * attached to it.
 */
package android.support.v7;

import android.net.Uri.Builder;

import com.pelvarel.api.classes.CheckableItem;
import com.pelvarel.utils.StitcherDatabase;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class FavoritesListsRequest extends ApiXmlParser {

	private static final String TAG = FavoritesListsRequest.class
			.getSimpleName();

	private CheckableItem currentList = null;
	private final Builder urlBuilder;

	public class FavoritesListsResult extends ErrorInfo {
		public List<CheckableItem> lists = new ArrayList<>();
		/**
		 * These defaults are read from the database when the result is created. startElement
		 * overwrites them from the first list and from the favorites list in the response, when
		 * those appear.
		 */
		public long firstListId = StitcherDatabase.getInstance()
				.getSlidForSid(1);
		public long favoritesListId = StitcherDatabase.getInstance()
				.getSlidForSid(3);
	}

	public FavoritesListsResult getErrorCode() {
		return (FavoritesListsResult) super.getErrorInfo();
	}

	public FavoritesListsRequest(final boolean getUnheard) {
		super();

		setErrorInfo(new FavoritesListsResult());
		urlBuilder = buildUri("https://api.example/Service/GetFavoritesLists.php");
		if (getUnheard) {
			urlBuilder.appendQueryParameter("please", "1");
		}
	}

	private FavoritesListsRequest() {
		super();
		this.urlBuilder = null;
	}

	public FavoritesListsResult fetchLists(final boolean includeLiveRadio) {
		if (includeLiveRadio) {
			urlBuilder.appendQueryParameter("liveList", "1");
		}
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
		if (localName == null) {
			return;
		}
		switch (localName) {
		case "list":
			final long sid = getLongAttribute(attributes, "id", 0);
			// A list without Station.id is read as 3 and so is handled like the favorites list.
			final long stationId = getLongAttribute(attributes, "Station.id",
					3);
			long _sid;
			// 3 marks the favorites list and keeps 3 as its item id. 13 skips the list entirely,
			// so it is not added and its thumbnail and feeds go to no list. Every
			// other value is stored with 1.
			if (stationId == 3) {
				getErrorCode().favoritesListId = sid;
				_sid = stationId;
			} else if (stationId != 13) {
				_sid = 1L;
			} else {
				currentStation = currentList = null;
				break;
			}

			// Only the first list added sets firstListId. Lists skipped by the 13 branch never
			// count as first.
			if (getErrorCode().lists.isEmpty()) {
				getErrorCode().firstListId = sid;
			}
			currentList = new CheckableItem(_sid, sid);
			currentStation = currentList;
			currentList.setName(attributes.getValue("name"));
			currentList.setDescription(attributes.getValue("description"));
			// A list is editable only when editable is exactly "1". It is deletable unless
			// no_delete is exactly "1", so a missing attribute gives a deletable list.
			currentList.setEditable("1".equals(attributes.getValue("editable")));
			currentList.setDeletable(!"1".equals(attributes.getValue("no_delete")));
			currentList.setUnheardCount(getIntAttribute(attributes,
					"unheard_favorites", 0));
			currentList.setSmallThumbnailUrl(attributes
					.getValue("smallThumbnailURL"));
			getErrorCode().lists.add(this.currentList);
			break;
		case "thumbnail":
			if (currentList != null) {
				currentList.setThumbnailUrl(attributes
						.getValue("url"));
			}
			break;
		case "feed":
			// The feed is marked favorite even when no list is open, but its id is recorded only
			// on an open list.
			currentFeed.setFavorite(true);
			if (currentList != null) {
				currentList.addFeedId(currentFeed.getId());
			}
			break;
		}
	}
}
