/*
 * Sets up a JavaScript-enabled WebView whose client runs PAGE_SCRIPT again after every page
 * finishes, so each page of the delete flow reports back through the bridge registered under
 * BRIDGE. The two regexes are read from resources once in onCreate. The static accessors let
 * DeleteAccountJsBridge, which holds this activity, read the regexes and read or set
 * formSubmitted. That flag carries the state between a form's submit and the HTML of the page that
 * follows. onDestroy detaches the bridge before destroying the view.
 */
package com.pelvarel.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v7.ApiXmlParser;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvarel.api.classes.ApiConstants;
import com.pelvarel.utils.StitcherLogger;

/**
 * Shows the server's delete-account form in a WebView. A script run on every loaded page tells the
 * DeleteAccountJsBridge when the form is submitted and hands it the page's HTML, and the bridge sets
 * the result and finishes: -6 on the success page after the form was submitted, -7 when a page has
 * bad content before that. Backing out, as after a wrong password, leaves RESULT_CANCELED.
 */
public class DeleteAccountActivity extends Activity {

    private static final String TAG = DeleteAccountActivity.class.getSimpleName();

    /** The bridge's name in the page's script. */
    private static final String BRIDGE = "DeleteAccountBridge";

    /** Reports submits of the page's forms, then the page's HTML. */
    private static final String PAGE_SCRIPT = "javascript:(function(){"
            + "for(var i=0;i<document.forms.length;i++){document.forms[i].addEventListener('submit',function(){" + BRIDGE + ".processFormSubmitted();});}"
            + BRIDGE + ".processAllHTML(document.documentElement.outerHTML);})()";

    private WebView webView;
    private String successRegex;
    private String badContentRegex;
    /**
     * Starts false, so only pages loaded after a submit can count as the success page.
     */
    private boolean formSubmitted = false;

    static String getTag() {
        return TAG;
    }

    static String getSuccessRegex(DeleteAccountActivity activity) {
        return activity.successRegex;
    }

    static String getBadContentRegex(DeleteAccountActivity activity) {
        return activity.badContentRegex;
    }

    static boolean isFormSubmitted(DeleteAccountActivity activity) {
        return activity.formSubmitted;
    }

    static void setFormSubmitted(DeleteAccountActivity activity, boolean submitted) {
        activity.formSubmitted = submitted;
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_account);
        successRegex = getString(R.string.delete_account_success_regex);
        badContentRegex = getString(R.string.delete_account_bad_content_regex);

        webView = (WebView) findViewById(R.id.delete_account_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // The bridge is registered before the first loadUrl, so its name already exists when the
        // script runs on the first page.
        webView.addJavascriptInterface(new DeleteAccountJsBridge(this), BRIDGE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (ApiConstants.debugLogging) StitcherLogger.d(TAG, "onPageFinished(): url = " + url);
                // Loading a javascript: URL runs the script inside the page that just finished
                // instead of navigating away from it.
                view.loadUrl(PAGE_SCRIPT);
            }
        });
        webView.loadUrl(ApiXmlParser.buildUri("https://pelvarel.com/delete-account").build().toString());
    }

    @Override
    protected void onDestroy() {
        // The bridge is detached first, then the view is destroyed, and only after that does the
        // activity's own teardown run.
        webView.removeJavascriptInterface(BRIDGE);
        webView.destroy();
        super.onDestroy();
    }
}
