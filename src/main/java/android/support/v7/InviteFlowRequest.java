/*
 * Fetches the texts and settings for an invite flow identified by an id. The constructor installs
 * the result and builds the URL once. getErrorMessage runs the request on that URL, and the
 * invite_flow element fills the result.
 */
package android.support.v7;

import android.net.Uri.Builder;

import org.xml.sax.Attributes;

public class InviteFlowRequest extends ApiXmlParser {

	private static final String TAG = InviteFlowRequest.class.getSimpleName();
	private Builder urlBuilder;

	public class InviteFlowResult extends ErrorInfo {
		public String promptTitle = null;
		public String promptTitleButtonLabel = null;
		public String promptImageURL = null;
		public String promptText = null;
		public String friendSelectionEntryCountText = null;
		public int contactOrder = 0;
		public int friendSelectionDefault = 0;
		public String contactAlertTitle = null;
		public String contactAlertMessage = null;
		public String contactAlertLeftButtonLabel = null;
		public String contactAlertRightButtonLabel = null;
		public String confirmationToastText = null;
	}

	public InviteFlowResult getErrorCode() {
		return (InviteFlowResult) super.getErrorInfo();
	}

	public InviteFlowRequest(final int inviteId) {

		super();
		setErrorInfo(new InviteFlowResult());
		// The id is fixed here, so one instance always queries the same invite.
		urlBuilder = buildUri("https://api.example/Service/GetInviteFlow.php")
				.appendQueryParameter("id",
						String.valueOf(inviteId));
	}

	@SuppressWarnings("unused")
	private InviteFlowRequest() {
		super();
	}

	public InviteFlowResult getErrorMessage() {

		// Each call sends the request again with the same URL and writes into the same result
		// object.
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
		if ("invite_flow".equals(localName)) {
			// contactOrder, friendSelectionDefault and contactAlertTitle are read from every
			// invite_flow element. The two ints default to 0.
			getErrorCode().contactOrder = getIntAttribute(
					attributes, "contactOrder", 0);
			getErrorCode().friendSelectionDefault = getIntAttribute(
					attributes, "friendSelectionDefault", 0);
			getErrorCode().contactAlertTitle = attributes
					.getValue("contactAlertTitle");
			String promptTitle = attributes
					.getValue("promptTitle");
			// The prompt fields and the remaining alert fields are read only when promptTitle is
			// present. Without it they all stay null, even if the response has them.
			if (promptTitle != null) {
				getErrorCode().promptTitle = promptTitle;
				getErrorCode().promptTitleButtonLabel = attributes
						.getValue("promptTitleButtonLabel");
				getErrorCode().promptImageURL = attributes
						.getValue("promptImageURL");
				getErrorCode().promptText = attributes.getValue("promptText");
				getErrorCode().friendSelectionEntryCountText = attributes
						.getValue("friendSelectionEntryCountText");
				getErrorCode().contactAlertMessage = attributes
						.getValue("contactAlertMessage");
				getErrorCode().contactAlertLeftButtonLabel = attributes
						.getValue("contactAlertLeftButtonLabel");
				getErrorCode().contactAlertRightButtonLabel = attributes
						.getValue("contactAlertRightButtonLabel");
				getErrorCode().confirmationToastText = attributes
						.getValue("confirmationToastText");
			}
		}
	}

}
