/*
 * A WebView whose constructors all end by calling initDefaultWebClient, which installs one
 * DefaultWebViewClient per instance unless the view is being drawn in a layout editor. A boolean
 * flag makes later calls do nothing once a client has been installed.
 */
package com.pelvarel.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvarel.api.classes.ApiConstants;

public class NoLeakWebView extends WebView {

    private static final String TAG = NoLeakWebView.class.getSimpleName();

    /**
     * Set only once the default client is installed; an edit-mode call leaves it false, so a later
     * call outside edit mode would still install it.
     */
    private boolean defaultWebClientInitialized = false;

    public NoLeakWebView(Context context) {
        super(context);
        initDefaultWebClient();
    }

    public NoLeakWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaultWebClient();
    }

    public NoLeakWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDefaultWebClient();
    }

    @TargetApi(21)
    public NoLeakWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initDefaultWebClient();
    }

    @Deprecated
    public NoLeakWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
        initDefaultWebClient();
    }

    public void initDefaultWebClient() {

        if (ApiConstants.debugLogging) {
            StitcherLogger.d(TAG, "initDefaultWebClient(): mDefaultWebClientInitialized = " +
                defaultWebClientInitialized);
        }
        // The flag keeps a repeated call to this public method from replacing a client set after
        // construction; edit mode returns early without setting the flag.
        if (defaultWebClientInitialized || isInEditMode()) {
            return;
        }
        defaultWebClientInitialized = true;
        WebViewClient client = new DefaultWebViewClient();
        setWebViewClient(client);

    }
}
