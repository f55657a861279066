/*
 * Signs in through UserAccountRequest with the captured email and password; every other argument
 * is passed as null or 0. Failures go to access$5300 with the start id. On success, access$6400
 * receives result.a before USER_AUTHENTICATED is sent with no extras.
 */
package com.pelvarel.services;

import android.support.v7.UserAccountRequest;

/**
 * Signs the user in, stores the account and reports USER_AUTHENTICATED (an unknown email or a wrong
 * password ends in NO_USER_ERROR).
 */
final class LoaderService$15 implements Runnable {
	final LoaderService this$0;
	final String val$email;
	final String val$password;
	final int val$startId;

	LoaderService$15(LoaderService this$0, String email, String password, int startId) {
		this.this$0 = this$0;
		this.val$email = email;
		this.val$password = password;
		this.val$startId = startId;
	}

	public void run() {
		UserAccountRequest.a result = new UserAccountRequest().a(this.val$email, this.val$password, null, 0L, null, null);
		if(result.getErrorCode() != 0) {
			LoaderService.access$5300(this.this$0, result, this.val$startId);
			return;
		}
		LoaderService.access$6400(this.this$0, result.a);
		LoaderService.access$4900(this.this$0, this.val$startId, "USER_AUTHENTICATED", null);
	}
}
