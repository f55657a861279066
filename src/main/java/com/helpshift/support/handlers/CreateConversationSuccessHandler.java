/*
 * Runs when conversation creation succeeds, reading the message text and the server's conversation
 * JSON from msg.obj. It stores the conversation and its created_at timestamp for the current
 * profile, saves the name and email, empties the stored reply, conversation detail and archival
 * prefill drafts, and tells the listener to clear the description text. A funnel event records
 * whether the conversation is a chat or an issue. With a screenshot it sends a screenshot message
 * whose upload outcome goes to handlers supplied by the listener. Without one it ends the
 * reporting flow straight away. Either way it then starts the in-app notification poller and
 * notifies the delegate.
 */
package com.helpshift.support.handlers;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.helpshift.support.HSApiData;
import com.helpshift.support.HSFunnel;
import com.helpshift.support.HSStorage;
import com.helpshift.support.SupportInternal;
import com.helpshift.support.storage.IMAppSessionStorage;
import com.helpshift.support.util.AttachmentUtil;
import com.helpshift.support.viewstructs.HSMsg;
import com.helpshift.util.HSLogger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for creating a conversation. On successful creation the new conversation is stored
 * locally, the stored drafts are cleared and the screenshot, if any, is uploaded.
 */
public class CreateConversationSuccessHandler extends Handler {
    private final static String TAG = "Helpshift_ConvSuccess";

    private HSApiData hsApiData;
    private HSStorage hsStorage;
    private SupportInternal.Delegate helpshiftDelegate;
    private String screenshotPath;
    private CreateConversationSuccessListener listener;

    private String username;
    private String email;

    CreateConversationSuccessHandler(HSApiData hsApiData, final String username, final String email, String screenshotPath, final CreateConversationSuccessListener listener) {
        this.hsApiData = hsApiData;
        this.hsStorage = hsApiData.storage;
        // Read once at construction, so a delegate set later is not seen by this handler.
        this.helpshiftDelegate = SupportInternal.getDelegate();
        this.username = username;
        this.email = email;
        this.screenshotPath = screenshotPath;
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // msg.obj is expected to be a HashMap holding "message-text" (a String) and "response"
            // (the created conversation as a JSONObject).
            HashMap map = (HashMap)msg.obj;

            String message = (String)map.get("message-text");
            JSONObject conversation = (JSONObject) map.get("response");

            // getString throws JSONException when "id" is missing, which skips every later step,
            // including the exit and the poller start.
            String conversationIdStr = conversation.getString("id");
            JSONArray data = new JSONArray();
            data.put(conversation);
            String profileId = hsApiData.getProfileId();
            String loginId = hsApiData.getLoginId();

            // The timestamp and the issue are both keyed by the current profile id; storeIssues
            // receives a one-element array wrapping the conversation.
            hsStorage.setIssuesTs(conversation.getString("created_at"), profileId);
            hsStorage.storeIssues(data, profileId, true, false);

            hsApiData.setUsername(username);
            hsApiData.setEmail(email);
            // Drafts are cleared under different keys: the reply by profile id, the detail and
            // prefill text by login id.
            hsStorage.storeReply("", profileId);
            hsStorage.storeConversationDetail("", loginId);
            hsStorage.storeIssueArchivalPrefillText("", loginId);
            listener.setDescriptionText("");

            JSONObject funnelData = new JSONObject();
            try {
                // Example: a response with "chat?": true gives tt = "c"; a missing or false flag
                // gives "i". A failed put is only logged, so the event below is still pushed.
                String type = conversation.optBoolean("chat?", false) ? "c" : "i";
                funnelData.put("tt", type);
            } catch (JSONException e) {
                HSLogger.d(TAG, "CreateConversationSuccessHandler, error adding funnel events : ", e);
            }
            HSFunnel.pushEvent("p", funnelData);

            // TextUtils.isEmpty treats both null and "" as no screenshot.
            if (! TextUtils.isEmpty(screenshotPath)) {
                // set this as foreground conversation
                hsStorage.setForegroundIssue(conversationIdStr);
                // add local resource message in current active conversation & get the reference of it
                HSMsg rscMessage = AttachmentUtil.addAndGetLocalRscMsg(conversationIdStr, screenshotPath, true);
                // send a screen shot message
                hsApiData.addScMessage(
                        listener.getScreenshotUploadSuccessHandler(conversationIdStr, screenshotPath),
                        listener.getScreenshotUploadFailureHandler(rscMessage.id),
                        hsApiData.getProfileId(), conversationIdStr, "", "sc", rscMessage.id, rscMessage.screenshot);
            } else {
                // Only the no-screenshot branch ends the flow here. With a screenshot, the upload
                // failure handler resets this flag and exits, and the success handler does
                // neither.
                IMAppSessionStorage.getInstance().set("is_reporting_issue", false);
                listener.handleExit();
            }
            // Reached in both branches.
            hsApiData.startInAppNotificationPoller();

            if (helpshiftDelegate != null) {
                // The delegate receives the text the user typed, taken from the message map.
                helpshiftDelegate.newConversationStarted(message);
            }
        } catch (JSONException e) {
            HSLogger.d(TAG, "CreateConversationSuccessHandler, error handling message", e);
        }
    }

    /**
     * Implemented by CreateConversationHandlerManager, which returns new handlers on each call.
     */
    interface CreateConversationSuccessListener {
        void handleExit();
        ScreenshotUploadSuccessHandler getScreenshotUploadSuccessHandler(String conversationId, String screenshotPath);
        ScreenshotUploadFailureHandler getScreenshotUploadFailureHandler(String messageId);
        void setDescriptionText(String screenshotPath);
    }
}
