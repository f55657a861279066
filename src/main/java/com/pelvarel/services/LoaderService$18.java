/*
 * Builds a SettingsRequest from the new email and password and runs it through getErrorMessage,
 * whose result holds the error code. Errors go to access$5300. On success, the email is written to
 * the prefs object returned by access$7600 before the event is sent.
 */
package com.pelvarel.services;

import android.support.v7.SettingsRequest;

/**
 * Changes the account's email and password, keeps the email and reports EMAIL_AND_PASSWORD_UPDATED (an
 * email that belongs to another account ends in USER_ALREADY_EXISTS_ERROR).
 */
final class LoaderService$18 implements Runnable {
	final LoaderService this$0;
	final String val$email;
	final String val$password;
	final int val$startId;

	LoaderService$18(LoaderService this$0, String email, String password, int startId) {
		this.this$0 = this$0;
		this.val$email = email;
		this.val$password = password;
		this.val$startId = startId;
	}

	public void run() {
		SettingsRequest.SettingsResult result = new SettingsRequest(this.val$email, this.val$password).getErrorMessage();
		if(result.getErrorCode() != 0) {
			LoaderService.access$5300(this.this$0, result, this.val$startId);
			return;
		}
		// Only the email is kept locally; the password goes no further than the request.
		LoaderService.access$7600(this.this$0).setUserEmail(this.val$email);
		LoaderService.access$4900(this.this$0, this.val$startId, "EMAIL_AND_PASSWORD_UPDATED", null);
	}
}
