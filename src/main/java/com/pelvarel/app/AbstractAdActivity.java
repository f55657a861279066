/*
 * Drives one banner ad through request, load, show and hide for the screens built on it. onResume
 * finds the container views, then resumeAds registers the receiver and calls checkAdState, which
 * schedules a delayed REQUEST_ADVERTISEMENT broadcast. When that arrives, requestAd builds or
 * reuses a PublisherAdView and loads it. onAdLoaded calls checkAdState again, and once adIntent is
 * set, this reaches showAd, which slides the container up. The flags adRequested, adReady,
 * adShown, animating, adBlocked and adVisible gate each step, and destroyAdView clears the first
 * three together.
 */
package com.pelvarel.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.UserSessionPrefs;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.pelvarel.listeners.MyOnResizeListener;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.utils.AdManager;
import com.pelvarel.utils.SaveInstanceState;
import com.pelvarel.utils.StitcherLogger;
import com.pelvarel.ux.MultiSizeRelativeLayout;

/**
 * Base for screens with a banner ad. Requests are triggered by a delayed local broadcast, and
 * showing is gated by several state flags.
 */
public abstract class AbstractAdActivity extends DrawerActivity {
	private static final String TAG = AbstractAdActivity.class.getSimpleName();

	// Ads animation listeners
	protected AnimationListener showAnimationListener = null;
	/**
	 * Both listeners start null and are passed as they are to the show and hide animations; a
	 * subclass assigns them to receive the animation callbacks.
	 */
	protected AnimationListener hideAnimationListener = null;
	
	/**
	 * Passed to adManager.setSection on every resume.
	 */
	@SaveInstanceState protected int adType = 7;

	/**
	 * showAd refuses while this is true; this class only reads it, so subclasses set it.
	 */
	protected boolean adBlocked = false;
	private boolean adShown = false;
	private boolean adRequested = false;

	/**
	 * Saved with the instance state and returned by isAdHidden; while it is true, showAd refuses
	 * and an ad that opens is slid out.
	 */
	@SaveInstanceState private boolean adVisible = false;

	/**
	 * When true, findAdViews skips the lookup; this class only reads it.
	 */
	protected boolean adLayoutDone = false;
	/**
	 * True from onAdLoaded until a load failure or destroyAdView; showAd needs it.
	 */
	private boolean adReady = false;
	@SaveInstanceState protected boolean animating = false;

	private RelativeLayout adContainer = null;
	private MultiSizeRelativeLayout adLayout = null;
	private PublisherAdView adView = null;
	private ImageView adImage = null;
	/**
	 * The delayed request broadcast from scheduleAdRequest; checkAdState schedules a new one only
	 * while this is null.
	 */
	private Intent adIntent = null;
	private AdManager adManager = null;

	private final OnClickListener onAdClickListener;
	private MyOnResizeListener onResizeListener;

	/**
	 * Receives the delayed broadcast from scheduleAdRequest. It is registered only between
	 * resumeAds and pauseAds.
	 */
	private final StitcherBroadcastReceiver adReceiver = new StitcherBroadcastReceiver("AdReceiver") {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Any other action reaching this receiver is ignored.
			if ("REQUEST_ADVERTISEMENT".equals(action)) {
				requestAd();
			}
		}
	};

	private final AdListener adListener = new AdListener() {
		@Override
		public void onAdClosed() {
			StitcherLogger.d(TAG, "Ad Closed");
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
	        StitcherLogger.d(TAG, "Failed to Load: " + errorCode);

	        // Clearing both flags lets a later requestAd go through again.
	        adReady = false;
			adRequested = false;

			hideAd();
		}

		@Override
		public void onAdLeftApplication() {
			StitcherLogger.d(TAG, "Left Application");
		}

		@Override
		public void onAdOpened() {
			StitcherLogger.d(TAG, "Ad Opened");

			if (isAdHidden()) {
				hideAd();
			}
		}

		@Override
		public void onAdLoaded() {
			StitcherLogger.d(TAG, "AdListener.onAdLoaded()");

			// checkAdState either schedules a request or, if one is already scheduled, tries
			// showAd.
			adReady = true;
			checkAdState();
		}

		@Override
		public void onAdClicked() {
			StitcherLogger.d(TAG, "Ad Clicked");
		}

		@Override
		public void onAdImpression() {
			StitcherLogger.d(TAG, "Ad Impression");

			// After an impression, showAd refuses until destroyAdView resets adShown.
			adShown = true;
		}
	};

	// Methods
	public AbstractAdActivity() {
		// Taps on adImage are forwarded to adView, so the image acts as part of the ad.
		onAdClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				adView.performClick();
			}
		};
		
		onResizeListener = new MyOnResizeListener() {
			@Override
			public void onResize(int orientation, int width, int height, int oldWidth, int oldHeight) {
				try {
					if (orientation != Configuration.ORIENTATION_PORTRAIT) {
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
							// In landscape on API 16 and later, the status bar height is taken off
							// the width first.
							width -= Resources.getSystem().getDimensionPixelSize(Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android"));
						}
					}
					
					// This is the widest space a 320x50 banner fills at this height. For example,
					// at height 100 the limit is 640: a width of 700 shows adImage and 600 hides
					// it.
					int maxWidth = height * 320 / 50;
					if (width > maxWidth) {
						adImage.setVisibility(View.VISIBLE);
					} else {
						adImage.setVisibility(View.GONE);
					}
				} catch (Exception e) {
	        		StitcherLogger.e(TAG, e);
				}
			}
		};
	}
	
	private void updateAdIntent() {
		// The held intent is handed to abortBroadcast and replaced by its result, so that result
		// decides whether checkAdState schedules again.
		adIntent = StitcherApp.abortBroadcast(adIntent);
	}
	
	private void findAdViews() {
		// The lookup is skipped once the layout is done or all three views are already found.
		if (adLayoutDone || (null != adContainer && null != adLayout && null != adImage)) {
			return;
		}

		// Views missing from the layout come back null; requestAd and loadAdRequest then return
		// without loading.
		adContainer = RelativeLayout.class.cast(findViewById(R.id.advertisementContainer));
		adLayout = MultiSizeRelativeLayout.class.cast(findViewById(R.id.advertisementLayout));
		adImage = ImageView.class.cast(findViewById(R.id.adImageView));
	}

	private void resumeAds() {
		adManager.setSection(adType);
		adReceiver.registerLocalReceiver();

		if (null != adView) {
			adView.resume();
		}

		// Runs after the receiver is registered, so the broadcast this may schedule can reach
		// requestAd.
		checkAdState();
	}

	private void pauseAds() {
		if (null != adView) {
			adView.pause();
		}

		// After this, a pending REQUEST_ADVERTISEMENT broadcast no longer reaches requestAd until
		// the next resumeAds.
		adReceiver.unregisterLocalReceiver();
	}

	private void destroyAdView() {
		// The finally block resets the flags even if removal throws, so a new view and request can
		// follow.
		if ((null != adLayout) && (null != adView)) {
			try {
				adLayout.removeView(adView);
				adView.destroy();
			} catch (Throwable t) {
				StitcherLogger.e(TAG, t);
			} finally {
				adView = null;
				adReady = false;
				adRequested = false;
				adShown = false;
			}
		}
	}

	private void requestAd() {
		// Only one request is outstanding at a time. The flag is cleared on load failure or view
		// destruction.
		if ((adContainer == null) || (adRequested == true)) {
			return;
		}

		// A null request from adManager slides the container out instead of loading.
		PublisherAdRequest adr = adManager.createPublisherAdRequest();

		if (null != adr) {
			loadAdRequest(adr);
		} else {
			hideAd();
		}
	}

	private void loadAdRequest(PublisherAdRequest adr) {
		if ((null == adContainer) || (null == adLayout) || (null == adImage) || (null == adr)) {
			return;
		}

		try {
			// With a show count of 0 or 1, only the 320x50 size is used; from 2 on, 300x250 is
			// allowed as well.
			boolean noMultipleAdSizes = UserSessionPrefs.getInstance().getDfpShowCount() < 2;
			boolean singleAdSize = false;
			
			// Sizes are set only when the view is created. If the wanted single or multiple sizing
			// differs from the current view's, the view is rebuilt.
			if (null == adView || null == adView.getAdSizes() || (adView.getAdSizes().length < 2))  {
				singleAdSize = true;
			}
			
			// For example, at a count of 0 with no view, both values are true and nothing is
			// destroyed. At a count of 2, a one-size view gives true against false, so it is
			// destroyed and rebuilt with both sizes.
			if (noMultipleAdSizes != singleAdSize) {
				destroyAdView();
			}
			
			adContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

			if (null == adView) {
				adView = new PublisherAdView(this);
				adView.setAdUnitId("/6088/app.stitcher");

				if (noMultipleAdSizes) {
					adView.setAdSizes(new AdSize(320, 50));
				} else {
					adView.setAdSizes(new AdSize(320, 50), new AdSize(300, 250));
				}

				adView.setAdListener(adListener);

				// The listeners are attached only when a view is built; a reused view keeps the
				// ones set earlier.
				adLayout.addView(adView);
				adLayout.setOnResizeListener(onResizeListener);
				adImage.setOnClickListener(onAdClickListener);
			}

			// The flag is set before loadAd so a second broadcast cannot start another load. On an
			// exception the view is destroyed, which clears the flag.
			adRequested = true;
			adView.loadAd(adr);

		} catch (Exception e) {
			StitcherLogger.e(TAG, e);
			destroyAdView();
		}
	}

	private void scheduleAdRequest(long time) {
		// The current intent is passed through updateAdIntent before a new one is stored.
		updateAdIntent();
		adIntent = StitcherApp.sendBroadcastDelayed(new Intent("REQUEST_ADVERTISEMENT"), time);
	}

	protected void slideAdOut(long time) {
		// Nothing happens unless the container is currently visible.
		if (null == adContainer || !isAdShowing()) {
			return;
		}

		// A time of 0 or less hides the ad at once, with no animation, and leaves animating
		// untouched.
		if (time > 0) {
			// The slide distance is 600 when adImage is visible and 200 otherwise, matching
			// showAd.
			float tan = adImage.getVisibility() == View.VISIBLE ? 600.0f : 200.0f;

			Animation a = new TranslateAnimation(0.0f, 0.0f, 0.0f, tan);
			a.setDuration(time);
			a.setAnimationListener(hideAnimationListener);

			// The content frame is stretched between tabLayout and tabContainer; the two rules
			// override the height of 0.
			FrameLayout contentView = FrameLayout.class.cast(findViewById(2131820746));
			LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);

			params.addRule(RelativeLayout.ABOVE, R.id.tabContainer);
			params.addRule(RelativeLayout.BELOW, R.id.tabLayout);

			contentView.setLayoutParams(params);

			// Nothing in this class sets animating back to false, and showAd refuses while it is
			// true.
			animating = true;
			adContainer.startAnimation(a);
		} else {
			adContainer.clearAnimation();
			adContainer.setVisibility(View.GONE);
		}
	}

	protected void setAdVisible(boolean visible) {
		adVisible = visible;

		if (visible) {
			hideAd();
		} else {
			showAd();
		}
	}

	protected boolean hasAdIntent() {
		if (null != adIntent) {
			return true;
		}
		return false;
	}

	protected void showAd() {
		// Showing needs a requested ad that has loaded and is not yet shown, no running
		// animation, and no block or hidden state.
		if ((null == adContainer) || isAdShowing() || (adRequested == false) || (adReady == false) || (adShown == true) || (animating == true) || (adBlocked == true) || isAdHidden()) {
			return;
		}

		// adManager has the final say; when it refuses, the ad is slid out rather than left
		// waiting.
		if (adManager.canShowAd()) {
			float tan = adImage.getVisibility() == View.VISIBLE ? 600.0f : 200.0f;

			// The container starts 600 or 200 pixels below its place and slides up over 600 ms.
			Animation a = new TranslateAnimation(0.0f, 0.0f, tan, 0.0f);
			a.setDuration(600);
			a.setAnimationListener(showAnimationListener);

			adContainer.setVisibility(View.VISIBLE);
			adView.setVisibility(View.VISIBLE);

			animating = true;
			adContainer.startAnimation(a);
		} else {
			hideAd();
		}
	}

	protected void hideAd() {
		// Always animated over 600 ms; the immediate path of slideAdOut is reached only when a
		// subclass calls it with 0 or less.
		slideAdOut(600);
	}

	protected boolean isAdShowing() {
		// Only visibility is checked, so during a slide-out the container still counts as showing.
		if ((null != adContainer) && (adContainer.getVisibility() == View.VISIBLE)) {
			return true;
		}

		return false;
	}

	/**
	 * With no container, the ad is hidden and the intent is passed through updateAdIntent.
	 * Otherwise the first call schedules a request 4567 ms out, and later calls try to show the
	 * ad.
	 */
	protected void checkAdState() {
		if (null == adContainer) {
			hideAd();
			
			updateAdIntent();
		} else {
			if (null == adIntent) {
				scheduleAdRequest(4567);
			} else {
				showAd();
			}
		}
	}
	
	protected boolean isAdHidden() {
		return (adVisible == true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Fields are restored here and again in onRestoreInstanceState.
		SaveInstanceState.InstanceStateHelper.restoreFields(AbstractAdActivity.class, this, savedInstanceState);
		super.onCreate(savedInstanceState);

		// resumeAds and requestAd rely on adManager being set here.
		adManager = AdManager.getInstance();
	}

	@Override
	protected void onDestroy() {
		// super.onDestroy always runs, even if cleanup throws.
		try {
			destroyAdView();

			// adManager's receiver is unregistered together with the ad view when the screen is
			// destroyed.
			adManager.unregisterReceiver();
		} catch (Exception e) {
			StitcherLogger.e(TAG, e);
		} finally {
			super.onDestroy();
		}
	}

	@Override
	protected void onPause() {
		try {
			// The held intent goes through updateAdIntent before pausing, so on the next resume
			// checkAdState decides from the result whether to schedule again.
			updateAdIntent();

			pauseAds();
		} catch (Exception e) {
			StitcherLogger.e(TAG, e);
		} finally {
			super.onPause();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		SaveInstanceState.InstanceStateHelper.restoreFields(AbstractAdActivity.class, this, savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		try {
			// The ad views are located before super.onResume. resumeAds runs in finally so ads
			// resume even if super throws, and its own errors are only logged.
			findAdViews();
			
			super.onResume();
		} finally {
			try {
				resumeAds();
			} catch (Exception e) {
				StitcherLogger.e(TAG, e);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		SaveInstanceState.InstanceStateHelper.saveFields(AbstractAdActivity.class, this, outState);
		super.onSaveInstanceState(outState);
	}
}
