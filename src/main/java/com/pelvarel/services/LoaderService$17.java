/*
 * Sends one reset request for the captured email through ResetPasswordRequest. A nonzero error
 * code goes to access$5300, and otherwise PASSWORD_RESET_SENT goes out with no extras. Nothing is
 * stored on either path.
 */
package com.pelvarel.services;

import android.support.v7.ResetPasswordRequest;

/**
 * Asks for a password reset email and reports PASSWORD_RESET_SENT (an unknown email ends in
 * NO_USER_FOR_PW_RESET_ERROR).
 */
final class LoaderService$17 implements Runnable {
	final LoaderService this$0;
	final String val$email;
	final int val$startId;

	LoaderService$17(LoaderService this$0, String email, int startId) {
		this.this$0 = this$0;
		this.val$email = email;
		this.val$startId = startId;
	}

	public void run() {
		ResetPasswordRequest.ResetPasswordResult result = new ResetPasswordRequest().sendResetPasswordEmail(this.val$email);
		if(result.getErrorCode() != 0) {
			LoaderService.access$5300(this.this$0, result, this.val$startId);
			return;
		}
		LoaderService.access$4900(this.this$0, this.val$startId, "PASSWORD_RESET_SENT", null);
	}
}
