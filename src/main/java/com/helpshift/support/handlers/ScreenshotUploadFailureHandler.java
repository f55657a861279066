/*
 * Handles a failed screenshot upload. It clears the in-progress mark on the screenshot message,
 * asks the listener to clear the screenshot, resets the is_reporting_issue session flag, logs the
 * failure and asks the listener to exit. The content of the incoming message is ignored.
 */
package com.helpshift.support.handlers;

import android.os.Handler;
import android.os.Message;

import com.helpshift.support.storage.IMAppSessionStorage;
import com.helpshift.util.HSLogger;

/**
 * Handles screenshot upload failure. Clears the screenshot and ends the issue reporting flow.
 */
class ScreenshotUploadFailureHandler extends Handler {
    private final static String TAG = "Helpshift_UploadFail";

    private String messageId;
    private ScreenshotUploadFailureListener listener;

    ScreenshotUploadFailureHandler(String messageId, ScreenshotUploadFailureListener listener) {
        this.messageId = messageId;
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        // messageId is the id of the local resource message that was added when the upload
        // started.
        com.helpshift.support.model.Message.setInProgress(messageId, false);
        listener.clearScreenshot();
        IMAppSessionStorage.getInstance().set("is_reporting_issue", false);
        HSLogger.d(TAG, "Screenshot upload failed.");
        listener.handleExit();
    }

    interface ScreenshotUploadFailureListener {
        void clearScreenshot();
        void handleExit();
    }

}
