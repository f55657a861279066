/*
 * Receives calls from a web page's JavaScript while an account is being deleted and turns them
 * into the result of DeleteAccountActivity. The page is expected to call processFormSubmitted
 * first, which sets the activity's submitted flag. Later processAllHTML calls check the page HTML
 * against the bad-content pattern and then, only once the form was submitted, against the success
 * pattern. Either match finishes the activity.
 */
package com.pelvarel.app;

import android.support.v7.RegexUtils;
import android.webkit.JavascriptInterface;

import com.pelvarel.api.classes.ApiConstants;
import com.pelvarel.utils.StitcherLogger;

class DeleteAccountJsBridge {

    final DeleteAccountActivity activity;

    DeleteAccountJsBridge(DeleteAccountActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void processAllHTML(String html) {
        // The bad-content check runs first, so it takes precedence even when the success pattern
        // would also match.
        if (RegexUtils.a(html, DeleteAccountActivity.getBadContentRegex(activity), 2)) {
            StitcherLogger.breadcrumb(DeleteAccountActivity.getTag(), "DeleteAccount processAllHTML closing dialog due to bad content RegEx" + DeleteAccountActivity.getBadContentRegex(activity) + " HTML: " + html + " Form Submitted: " + DeleteAccountActivity.isFormSubmitted(activity));

            // After submission, whether the account is gone is not known: the result stays unset.
            if (!DeleteAccountActivity.isFormSubmitted(activity)) {
                // Bad content before the form was submitted
                activity.setResult(-7);
            }

            // Finishes in both cases, whether or not a result was set just above.
            activity.finish();
        }
        else if (DeleteAccountActivity.isFormSubmitted(activity) &&
                RegexUtils.a(html, DeleteAccountActivity.getSuccessRegex(activity), 2)) {

            if (ApiConstants.debugLogging) StitcherLogger.i(DeleteAccountActivity.getTag(), "processAllHTML detected successful response from server!");

            // The account is gone: -6
            activity.setResult(-6);
            activity.finish();
        }
    }

    @JavascriptInterface
    public void processFormSubmitted() {
        if (ApiConstants.debugLogging) StitcherLogger.i(DeleteAccountActivity.getTag(), "processFormSubmitted");

        // Setting this flag enables the success branch of processAllHTML and keeps a later
        // bad-content match from setting -7.
        DeleteAccountActivity.setFormSubmitted(activity, true);
        // Form submitted
    }

    @JavascriptInterface
    public void processSubmitError(String html) {
        // Only records the error text; the activity is neither given a result nor finished here.
        StitcherLogger.breadcrumb(DeleteAccountActivity.getTag(), "processSubmitError Error: " + html);
    }
}
