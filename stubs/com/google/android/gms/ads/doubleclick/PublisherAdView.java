/*
 * Stand-in for the mobile-ads SDK's publisher ad view (an outside ad service that no registry serves):
 * only the members that the app calls. Loading shows a plain placeholder ad, a grey box of the first ad
 * size, and reports to the listener on the main thread: a request without an ad unit, a size or a request
 * fails with ERROR_CODE_INVALID_REQUEST, any other loads. The impression is reported the first time the
 * loaded ad is made visible, a click as clicked and opened.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends FrameLayout
{
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdSize[] adSizes;
    private AdListener adListener;
    private boolean loaded;
    private boolean impressionReported;

    public PublisherAdView(Context context)
    {
        super(context);
        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (loaded && adListener != null)
                {
                    adListener.onAdClicked();
                    adListener.onAdOpened();
                }
            }
        });
    }

    public void setAdUnitId(String adUnitId)
    {
        this.adUnitId = adUnitId;
    }

    public void setAdSizes(AdSize... adSizes)
    {
        this.adSizes = adSizes;
    }

    public AdSize[] getAdSizes()
    {
        return adSizes;
    }

    public void setAdListener(AdListener adListener)
    {
        this.adListener = adListener;
    }

    public void loadAd(PublisherAdRequest request)
    {
        // A missing ad unit, size or request only makes the load fail through the listener in this
        // stub, while the mobile-ads SDK throws IllegalStateException from loadAd when the ad size
        // or ad unit ID is unset.
        final boolean valid = request != null && !TextUtils.isEmpty(adUnitId) && adSizes != null && adSizes.length > 0;
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                removeAllViews();
                loaded = valid;
                impressionReported = false;
                if (valid)
                {
                    float density = getResources().getDisplayMetrics().density;
                    View placeholder = new View(getContext());
                    placeholder.setBackgroundColor(Color.LTGRAY);
                    addView(placeholder, new LayoutParams(Math.round(adSizes[0].getWidth() * density), Math.round(adSizes[0].getHeight() * density)));
                }
                if (adListener == null)
                    return;
                if (valid)
                {
                    adListener.onAdLoaded();
                    reportImpression();
                }
                else
                {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                }
            }
        });
    }

    @Override
    public void setVisibility(int visibility)
    {
        super.setVisibility(visibility);
        reportImpression();
    }

    private void reportImpression()
    {
        if (loaded && !impressionReported && adListener != null && isShown())
        {
            impressionReported = true;
            adListener.onAdImpression();
        }
    }

    /** The placeholder has no refresh timer or media, so there is nothing to pause. */
    public void pause()
    {
    }

    public void resume()
    {
    }

    public void destroy()
    {
        handler.removeCallbacksAndMessages(null);
        removeAllViews();
        loaded = false;
        adListener = null;
    }
}
