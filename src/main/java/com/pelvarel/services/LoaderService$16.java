/*
 * Asks PromoCodeRequest about one promo code and sends errors to access$5300. Otherwise
 * access$5900 gets the result and the code, and the PROMO_CODE_CHECKED message carries both the
 * code and the valid flag.
 */
package com.pelvarel.services;

import android.os.Bundle;
import android.support.v7.PromoCodeRequest;

/**
 * Checks a promo code, keeps it when valid and reports PROMO_CODE_CHECKED.
 */
final class LoaderService$16 implements Runnable {
	final LoaderService this$0;
	final String val$promoCode;
	final int val$startId;

	LoaderService$16(LoaderService this$0, String promoCode, int startId) {
		this.this$0 = this$0;
		this.val$promoCode = promoCode;
		this.val$startId = startId;
	}

	public void run() {
		PromoCodeRequest.PromoCodeResult result = new PromoCodeRequest().checkPromoCode(this.val$promoCode);
		if(result.getErrorCode() != 0) {
			LoaderService.access$5300(this.this$0, result, this.val$startId);
			return;
		}
		LoaderService.access$5900(this.this$0, result, this.val$promoCode);
		Bundle bundle = new Bundle();
		bundle.putString("com.pelvarel.app.PROMO_CODE", this.val$promoCode);
		// A request that succeeds can still say the code is invalid, so receivers must read valid
		// rather than treat the message itself as approval.
		bundle.putBoolean("valid", result.valid);
		LoaderService.access$4900(this.this$0, this.val$startId, "PROMO_CODE_CHECKED", bundle);
	}
}
