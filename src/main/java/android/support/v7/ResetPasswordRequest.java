/*
 * Asks the server to send a password reset email and turns a not-found answer into an error on the
 * result.
 */
package android.support.v7;

import android.net.Uri.Builder;

import org.xml.sax.Attributes;

public class ResetPasswordRequest extends ApiXmlParser {

	private static final String TAG = ResetPasswordRequest.class
			.getSimpleName();

	public class ResetPasswordResult extends ErrorInfo {
		public Boolean emailFound = false;
	}

	public ResetPasswordResult getErrorCode() {
		return (ResetPasswordResult) super.getErrorInfo();
	}

	public ResetPasswordRequest() {
		super();
		setErrorInfo(new ResetPasswordResult());
	}

	public ResetPasswordResult sendResetPasswordEmail(final String email) {
		final Builder builder = buildUri("https://api.example/Service/SendResetPasswordEmail.php")
				.appendQueryParameter("email", email.trim());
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
			getErrorCode().emailFound = "1".equals(attributes
					.getValue("emailFound"));
			// Sets error 10 only when a result element says the email was not found. With no
			// result element, emailFound stays false but no error is set.
			if (!getErrorCode().emailFound) {
				getErrorCode().setError(10, "Email not found");
			}
		}
	}
}
