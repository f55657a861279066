package com.pelvarel.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.pelvarel.utils.AdManager;

/**
 * The roadblock: a full-screen ad of the playlist that AdManager names, shown once when the app comes
 * to the foreground (BaseActivity2.showRoadblock2, request 7584) and closed by its button. An ad that
 * may not show or fails to load closes it at once.
 */
public class RoadblockAdActivity extends Activity implements View.OnClickListener
{
    private PublisherAdView adView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AdManager adManager = AdManager.getInstance();
        PublisherAdRequest request = adManager.createPublisherAdRequest();
        if (request == null)
        {
            finish();
            return;
        }
        setContentView(R.layout.activity_roadblock);
        findViewById(R.id.roadblock_close).setOnClickListener(this);

        adView = new PublisherAdView(this);
        adView.setAdUnitId(adManager.getPlaylistName());
        adView.setAdSizes(new AdSize(320, 480));
        adView.setAdListener(new AdListener()
        {
            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                finish();
            }
        });
        ((ViewGroup) findViewById(R.id.roadblock_frame)).addView(adView);
        adView.loadAd(request);

        adManager.markRoadblockShown();
        adManager.clearPlaylistName();
    }

    @Override
    public void onClick(View v)
    {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy()
    {
        if (adView != null)
        {
            adView.destroy();
        }
        super.onDestroy();
    }
}
