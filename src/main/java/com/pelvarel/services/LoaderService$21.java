/*
 * Loads the invite flow for one invite id through InviteFlowRequest.getErrorMessage. An error goes
 * to access$5300 with the start id; otherwise access$5800 gets the result, the start id and a
 * trailing 0.
 */
package com.pelvarel.services;

import android.support.v7.InviteFlowRequest;

/**
 * Loads the texts of the invite-friends screen and reports INVITE_FLOW.
 */
final class LoaderService$21 implements Runnable {
	final LoaderService this$0;
	final int val$inviteId;
	final int val$startId;

	LoaderService$21(LoaderService this$0, int inviteId, int startId) {
		this.this$0 = this$0;
		this.val$inviteId = inviteId;
		this.val$startId = startId;
	}

	public void run() {
		InviteFlowRequest.InviteFlowResult result = new InviteFlowRequest(this.val$inviteId).getErrorMessage();
		if(result.getErrorCode() != 0) {
			LoaderService.access$5300(this.this$0, result, this.val$startId);
			return;
		}
		// The prompt image comes by URL (INVITE_IMAGE); there is no local image resource.
		LoaderService.access$5800(this.this$0, result, this.val$startId, 0);
	}
}
