/*
 * One activity class serves several tips. The public no-argument constructor, which Android needs
 * to create the activity, supplies this tip's key and strings, and subclasses pass their own
 * through the protected constructor. onCreate records the tip as seen before it inflates the
 * shared overlay_tip layout and fills in the title and text.
 */
package com.pelvarel.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.UserSessionPrefs;
import android.view.View;
import android.widget.TextView;

/**
 * The one-time tip on the user's stations: a dimmed screen with a title, a line and a button that
 * closes it. It counts as seen (its SEEN_OVERLAY key) as soon as it shows, however it is closed.
 * WelcomeHowlOverlayActivity is the same with its own key and text.
 */
public class MyStationsOverlayActivity extends Activity implements View.OnClickListener
{
    private final String seenKey;
    private final int titleId;
    private final int textId;

    public MyStationsOverlayActivity()
    {
        this("SEEN_OVERLAY_MY_STATIONS", R.string.overlay_my_stations_title, R.string.overlay_my_stations_text);
    }

    protected MyStationsOverlayActivity(String seenKey, int titleId, int textId)
    {
        this.seenKey = seenKey;
        this.titleId = titleId;
        this.textId = textId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        UserSessionPrefs.getInstance().setSeenOverlay(seenKey, true);
        setContentView(R.layout.overlay_tip);
        ((TextView) findViewById(R.id.overlay_tip_title)).setText(titleId);
        ((TextView) findViewById(R.id.overlay_tip_text)).setText(textId);
        findViewById(R.id.overlay_tip_dismiss).setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        // Only the button returns RESULT_OK; leaving with the back key keeps the Activity default,
        // RESULT_CANCELED.
        setResult(RESULT_OK);
        finish();
    }
}
