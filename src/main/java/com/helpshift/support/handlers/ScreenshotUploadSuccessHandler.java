/*
 * Handles a successful screenshot upload in two independent steps, each with its own JSONException
 * catch, so a failure in the first does not stop the second. First it pushes an "m" funnel event
 * carrying the uploaded attachment URL and the issue id, and notifies the delegate. Then it
 * deletes the local message named by the response's meta "refers" value and asks the server for
 * the latest issues.
 */
package com.helpshift.support.handlers;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.helpshift.support.HSApiData;
import com.helpshift.support.HSFunnel;
import com.helpshift.support.SupportInternal;
import com.helpshift.support.storage.IssuesDataSource;
import com.helpshift.util.HSLogger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles a successful screenshot upload. Records a funnel event, removes the local screenshot
 * message and fetches the latest issues.
 */
class ScreenshotUploadSuccessHandler extends Handler {
    private final static String TAG = "HelpShift_UploadSucc";

    private HSApiData hsApiData;
    private String issueId;
    private String screenshotPath;
    private SupportInternal.Delegate helpshiftDelegate;
    private ScreenshotUploadSuccessListener listener;

    ScreenshotUploadSuccessHandler(HSApiData hsApiData, String IssueId, String screenshotPath, ScreenshotUploadSuccessListener listener) {
        this.hsApiData = hsApiData;
        // Read once at construction, so a delegate set later is not seen.
        this.helpshiftDelegate = SupportInternal.getDelegate();
        this.issueId = IssueId;
        this.screenshotPath = screenshotPath;
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        // msg.obj is expected to be a HashMap whose "response" entry is the upload reply as a
        // JSONObject.
        HashMap map = (HashMap) msg.obj;
        JSONObject response = (JSONObject) map.get("response");
        try {
            JSONObject funnelData = new JSONObject();
            funnelData.put("type", "url");
            // The URL comes from the first entry of meta.attachments. A missing key or an empty
            // array throws, which skips both the event and the delegate call.
            funnelData.put("body", response.getJSONObject("meta").getJSONArray("attachments").getJSONObject(0).getString("url"));
            funnelData.put("id", issueId);
            HSFunnel.pushEvent("m", funnelData);
            if (helpshiftDelegate != null) {
                helpshiftDelegate.userRepliedToConversation("User sent a screenshot");
            }
        } catch (JSONException e) {
            HSLogger.d(TAG, "ScreenshotUploadSuccessHandler, error adding event", e);
        }
        try {
            // A missing meta or refers throws here, which also skips the issue refresh below.
            String refers = response.getJSONObject("meta").getString("refers");
            // An empty refers value skips the delete but still refreshes the issues.
            if (!TextUtils.isEmpty(refers)) {
                IssuesDataSource.deleteMessage(refers);
            }

            // Refresh the latest issues from the server
            hsApiData.getLatestIssues(listener.getFetchLatestIssuesHandler(), listener.getFetchLatestIssuesHandler());

        } catch (JSONException e) {
            HSLogger.d(TAG, "ScreenshotUploadSuccessHandler, error handling message.", e);
        }
    }

    /**
     * The same listener method supplies separate instances for the success and failure arguments
     * of getLatestIssues.
     */
    interface ScreenshotUploadSuccessListener {
        FetchLatestIssuesHandler getFetchLatestIssuesHandler();
    }
}
