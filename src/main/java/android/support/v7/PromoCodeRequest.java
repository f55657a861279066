/*
 * Asks the server whether a promo code is valid and records the answer from the result element.
 */
package android.support.v7;

import android.net.Uri.Builder;

import org.xml.sax.Attributes;

public class PromoCodeRequest extends ApiXmlParser {

	private static final String TAG = PromoCodeRequest.class.getSimpleName();

	public class PromoCodeResult extends ErrorInfo {
		/**
		 * This is a boxed Boolean, but it starts as false and is only ever set to true or false
		 * here.
		 */
		public Boolean valid = false;
	}

	public PromoCodeResult getErrorCode() {
		return (PromoCodeResult) super.getErrorInfo();
	}

	public PromoCodeRequest() {
		super();
		setErrorInfo(new PromoCodeResult());
	}

	public PromoCodeResult checkPromoCode(final String enteredCode) {
		final Builder builder = buildUri("https://api.example/Service/CheckPromoCode.php")
				.appendQueryParameter("promoCode", enteredCode);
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
			// Only the exact string "1" counts as valid. A missing attribute or any other value
			// gives false.
			getErrorCode().valid = "1".equals(
					attributes.getValue("valid"));
		}
	}
}
