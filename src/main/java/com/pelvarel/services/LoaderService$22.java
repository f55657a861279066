/*
 * Runs the startup steps in a fixed order: the user first, then the favorites lists when due, then
 * the startup checks, and only then the report and the follow-up. A failed user request or
 * startup-check request stops at that step through access$5300. After an error, neither
 * access$5100 nor access$7900 runs. The favorites request's result goes to access$5500 without its
 * error code being checked.
 */
package com.pelvarel.services;

import android.os.Bundle;
import android.support.v7.FavoritesListsRequest;
import android.support.v7.StartupChecksParser;
import android.support.v7.UserAccountRequest;

/**
 * Startup: reloads the signed-in user (and the user's favorites lists when due), runs the startup
 * checks, stores them and reports USER_DATA_LOADED, then schedules the subscription inventory load.
 */
final class LoaderService$22 implements Runnable {
	final LoaderService this$0;
	final boolean val$fromRetry;
	final int val$startId;

	LoaderService$22(LoaderService this$0, boolean fromRetry, int startId) {
		this.this$0 = this$0;
		this.val$fromRetry = fromRetry;
		this.val$startId = startId;
	}

	public void run() {
		// A retry does not count as another app start.
		UserAccountRequest.a user = new UserAccountRequest().a(!this.val$fromRetry);
		if(user.getErrorCode() != 0) {
			LoaderService.access$5300(this.this$0, user, this.val$startId);
			return;
		}
		LoaderService.access$6400(this.this$0, user.a);
		// The user's favorites lists (with the live one) and their shows, when they are due.
		if(LoaderService.shouldReloadFavorites()) {
			LoaderService.access$5500(this.this$0, new FavoritesListsRequest(true).fetchLists(true));
		}
		// Runs whether or not the favorites lists were loaded; if it fails, the rest is dropped
		// even though the user was already stored.
		StartupChecksParser.StartupResult result = new StartupChecksParser().fetchStartupChecks();
		if(result.getErrorCode() != 0) {
			LoaderService.access$5300(this.this$0, result, this.val$startId);
			return;
		}
		LoaderService.access$6100(this.this$0, result);
		// The bundle mixes values from both requests: the retry flag, two flags from the startup
		// checks and three fields of the user result.
		Bundle bundle = new Bundle();
		bundle.putBoolean("FROM_RETRY", this.val$fromRetry);
		bundle.putBoolean("favorites_wizard", result.favoritesWizard);
		bundle.putBoolean("force_registration", result.forceRegistration);
		bundle.putBoolean("questions", user.k);
		bundle.putInt("inviteFlowID", user.i);
		bundle.putInt("regInviteFlowID", user.j);
		LoaderService.access$5100(this.this$0, bundle, this.val$startId);
		// Called last, after access$5100, so the follow-up only starts once the startup data has
		// been handed over.
		LoaderService.access$7900(this.this$0);
	}
}
