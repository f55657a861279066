/*
 * Handles the server's reply to profile creation. It saves the new profile id, then requests the
 * issues, and when that request reports back it creates the conversation using the message text,
 * name, email, screenshot path and custom fields captured at construction. The conversation
 * success and failure handlers come from the listener. A separate failure handler from the same
 * listener also receives a failed issue fetch. The UA token update is started right after the
 * fetch is requested, without waiting for it.
 */
package com.helpshift.support.handlers;

import android.os.Handler;
import android.os.Message;

import com.helpshift.exceptions.IdentityException;
import com.helpshift.support.HSApiData;
import com.helpshift.util.HSLogger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for creating a profile. If the profile has been created successfully
 * we call for creating a conversation.
 */
public class CreateProfileSuccessHandler extends Handler {
    private final static String TAG = "HelpShift_ProfileSucc";

    private HSApiData hsApiData;

    private String messageText;
    private String username;
    private String email;
    private String screenshotPath;
    private HashMap userInfo;

    private CreateProfileSuccessListener listener;

    CreateProfileSuccessHandler(HSApiData hsApiData, String message, String username, String email, String screenshotPath, HashMap userInfo, CreateProfileSuccessListener listener) {
        this.hsApiData = hsApiData;
        this.messageText = message;
        this.username = username;
        this.email = email;
        this.screenshotPath = screenshotPath;
        this.userInfo = userInfo;
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            HashMap map = (HashMap) msg.obj;
            JSONObject response = (JSONObject) map.get("response");

            // Stored before getIssues and createIssue are called, so both run with the new profile
            // id already in place.
            hsApiData.setProfileId(response.get("id").toString());

            hsApiData.getIssues(
                    new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            try {
                                hsApiData.createIssue(
                                        listener.getCreateConversationSuccessHandler(username, email, screenshotPath),
                                        listener.getCreateConversationFailureHandler(),
                                        messageText,
                                        userInfo
                                );
                            } catch (IdentityException ie) {
                                // An IdentityException is only logged, so no conversation is
                                // created and no failure handler is called.
                                HSLogger.d(TAG, "Something really foul has happened", ie);
                            }
                        }
                    },
                    listener.getCreateConversationFailureHandler());

            // Runs straight after the fetch is requested, not after it completes.
            hsApiData.updateUAToken();

        } catch (JSONException e) {
            HSLogger.d(TAG, "CreateProfileSuccessHandler, error handling message", e);
        }
    }

    /**
     * Both methods return new handlers on each call, so the success and failure paths never share
     * an instance.
     */
    interface CreateProfileSuccessListener {
        CreateConversationSuccessHandler getCreateConversationSuccessHandler(String username, String email, String screenshotPath);
        CreateConversationFailureHandler getCreateConversationFailureHandler();
    }

}
