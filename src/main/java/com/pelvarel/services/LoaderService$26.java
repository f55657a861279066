/*
 * Makes two requests in a row, first the category list and then the cards. It stops at the first
 * one with a nonzero error code and passes that result to access$5300. Only when both succeed does
 * it unpack the categories into three parallel arrays and send WIZARD_LOADED.
 */
package com.pelvarel.services;

import android.os.Bundle;
import android.support.v7.FavoritesWizardCategoriesRequest;
import android.support.v7.FavoritesWizardRequest;

import com.pelvarel.api.classes.Genre;

/**
 * Loads the categories and the cards of the favorites wizard and reports WIZARD_LOADED with them; the
 * chosen ids come back as CREATE_FAVORITES_FROM_WIZARD_SELECTIONS' categoryIds.
 */
final class LoaderService$26 implements Runnable {
	final LoaderService this$0;
	final int val$startId;

	LoaderService$26(LoaderService this$0, int startId) {
		this.this$0 = this$0;
		this.val$startId = startId;
	}

	public void run() {
		FavoritesWizardCategoriesRequest.FavoritesWizardCategoriesResult result = new FavoritesWizardCategoriesRequest().getErrorMessage();
		if(result.getErrorCode() != 0) {
			LoaderService.access$5300(this.this$0, result, this.val$startId);
			return;
		}
		// Requested only after the categories succeed, so a category failure sends no card
		// request.
		FavoritesWizardRequest.a cards = new FavoritesWizardRequest().b();
		if(cards.getErrorCode() != 0) {
			LoaderService.access$5300(this.this$0, cards, this.val$startId);
			return;
		}
		// Three arrays of equal length with one slot per category in list order, so index i in
		// each belongs to the same category; no categories give three empty arrays.
		long[] categoryIds = new long[result.categories.size()];
		String[] categoryNames = new String[categoryIds.length];
		String[] categoryColors = new String[categoryIds.length];
		for(int i = 0; i < categoryIds.length; i++) {
			Genre category = result.categories.get(i);
			categoryIds[i] = category.getId();
			categoryNames[i] = category.getName();
			categoryColors[i] = category.getColor();
		}
		Bundle bundle = new Bundle();
		bundle.putLongArray("categoryIds", categoryIds);
		bundle.putStringArray("categoryNames", categoryNames);
		bundle.putStringArray("categoryColors", categoryColors);
		bundle.putSerializable("cards", cards.a);
		LoaderService.access$4900(this.this$0, this.val$startId, "WIZARD_LOADED", bundle);
	}
}
