/*
 * onCreate picks one of four paths, in order. It finishes when no roadblock may show, shows the
 * held ad at once, or registers the receiver and starts the load; otherwise it finishes. showAd is
 * the only place that sets a result, so every exit before it returns the Activity default,
 * RESULT_CANCELED. The close button finishes in every state, whether an ad is on screen or a load
 * is still pending.
 */
package com.pelvarel.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderService;
import com.pelvarel.utils.AdManager;
import com.pelvarel.utils.ImageCache;

/**
 * The roadblock ad, a full-screen ad that StitcherActivity starts for result 7584 when the app comes to the
 * foreground. It shows the ad that AdManager holds (the roadblock feed's first episode); when it holds
 * none and one may be requested, it has the loader fetch the server's ad and shows it on ROADBLOCK_LOADED.
 * An ad shown is marked (the next waits the roadblock interval) and taken from AdManager; closing the
 * screen then returns RESULT_OK with the ad's feedId and episodeId. With no roadblock due or no ad it
 * returns RESULT_CANCELED.
 */
public class RoadblockAdActivity extends Activity {

    /**
     * The AdManager singleton, fetched in onCreate before any path can reach the receiver.
     */
    private AdManager adManager;

    /** The loader's answer: the ad, or an error of the roadblock request. */
    private final StitcherBroadcastReceiver roadblockReceiver = new StitcherBroadcastReceiver("RoadblockReceiver") {
        @Override
        protected void onReceive(Intent intent) {
            // A loaded answer that brings an ad shows it. A loaded answer without one closes the
            // screen, and so does any broadcast whose retry action names the roadblock load. Other
            // broadcasts are ignored.
            if ("ROADBLOCK_LOADED".equals(intent.getAction()) && adManager.hasRoadblockFeed()) {
                showAd();
            } else if ("ROADBLOCK_LOADED".equals(intent.getAction()) || "LOAD_ROADBLOCK_INTENT_ACTION".equals(intent.getStringExtra("KEY_RETRY_INTENT_ACTION"))) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roadblock_ad);
        findViewById(R.id.roadblock_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        adManager = AdManager.getInstance();

        // This check comes first, so a held ad is not shown when no roadblock may show.
        if (!adManager.canShowRoadblock()) {
            finish();
        } else if (adManager.hasRoadblockFeed()) {
            showAd();
        } else if (adManager.shouldRequestRoadblock()) {
            roadblockReceiver.registerLocalReceiver();
            StitcherApp.startServiceSafely(new Intent(this, LoaderService.class).setAction("LOAD_ROADBLOCK_INTENT_ACTION"));
        } else {
            finish();
        }
    }

    private void showAd() {
        // Listening stops here, so a later ROADBLOCK_LOADED cannot show a second ad over this one.
        roadblockReceiver.unregisterLocalReceiver();
        // The ad is read before clearRoadblockFeed takes it from AdManager; clearing it and
        // marking it shown make each ad appear once.
        Episode ad = adManager.getRoadblockFeed();
        adManager.clearRoadblockFeed();
        adManager.markRoadblockShown();

        ((TextView) findViewById(R.id.roadblock_sponsor)).setText(ad.getFeedName());
        ((TextView) findViewById(R.id.roadblock_title)).setText(ad.getTitle());
        ((TextView) findViewById(R.id.roadblock_description)).setText(ad.getDescription());
        ((NetworkImageView) findViewById(R.id.roadblock_image)).setImageUrl(ad.getArtworkUrl(), new ImageLoader(ImageCache.getRequestQueue(), ImageCache.getImageCache()));
        // The ad view becomes visible only after it is filled.
        findViewById(R.id.roadblock_ad).setVisibility(View.VISIBLE);
        setResult(RESULT_OK, new Intent().putExtra("feedId", ad.getFeedId()).putExtra("episodeId", ad.getId()));
    }

    @Override
    protected void onDestroy() {
        // Covers leaving while the load is still pending.
        roadblockReceiver.unregisterLocalReceiver();
        super.onDestroy();
    }
}
