/*
 * Decides for each link whether the WebView loads it. Returning false lets http and https load in
 * place. Returning true takes over any other scheme after trying to open it in another app.
 */
package com.pelvarel.utils;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The client that every NoLeakWebView starts with: web links open in the view itself, any other
 * link (mail, phone, store...) goes to the app that handles it.
 */
public class DefaultWebViewClient extends WebViewClient {

    private static final String TAG = DefaultWebViewClient.class.getSimpleName();

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        try {
            // NEW_TASK is needed when the view's context is not an activity. If no app matches,
            // the exception is logged and true is still returned, so the view does not load the
            // link.
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            StitcherLogger.e(TAG, "no app for " + url, e);
        }
        return true;
    }
}
