/*
 * Acts as a process-wide singleton that builds the Android Handler objects used as callbacks for
 * profile creation, conversation creation, screenshot upload and issue fetching, passing itself to
 * each as its listener. Every handler is created new on each call, and those that need server
 * access share one HSApiData. Screen-facing callbacks (exit, clearing the screenshot, setting the
 * description text, showing an error) are passed on to the most recently registered
 * CreateConversationListener. When no listener is set, or it has been garbage collected, these
 * callbacks do nothing, so the listener must be registered before a flow starts for its results to
 * reach the screen.
 */
package com.helpshift.support.handlers;

import com.helpshift.support.HSApiData;
import com.helpshift.util.HelpshiftContext;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Manages the state of the create conversation handlers and forwards their callbacks to a weakly held listener.
 */
public class CreateConversationHandlerManager implements CreateConversationFailureHandler.CreateConversationFailureListener,
        CreateConversationSuccessHandler.CreateConversationSuccessListener,
        CreateProfileSuccessHandler.CreateProfileSuccessListener,
        FetchLatestIssuesHandler.FetchLatestIssuesListener,
        ScreenshotUploadFailureHandler.ScreenshotUploadFailureListener,
        ScreenshotUploadSuccessHandler.ScreenshotUploadSuccessListener {

    /**
     * Held weakly so the long-lived singleton does not keep the registered listener alive; it
     * stays null until setCreateConversationListener is first called.
     */
    private WeakReference<CreateConversationListener> listenerWeakReference;
    /**
     * Built once, when the singleton is created, so HelpshiftContext must already hold an
     * application context at the first getInstance call.
     */
    private HSApiData hsApiData = new HSApiData(HelpshiftContext.getApplicationContext());

    /**
     * The holder class is initialized only on the first getInstance call, and class initialization
     * guarantees INSTANCE is created once even with concurrent callers.
     */
    private static class LazyHolder {
        private static final CreateConversationHandlerManager INSTANCE = new CreateConversationHandlerManager();
    }

    public interface CreateConversationListener {
        void handleExit();
        void clearScreenshot();
        void setDescriptionText(String screenshotPath);
        void showErrorViewOnCreateConversationFailure(int errorType);
    }

    public static CreateConversationHandlerManager getInstance(){
        return LazyHolder.INSTANCE;
    }

    public void setCreateConversationListener(CreateConversationListener listener){
        // Replaces any earlier listener, so only one listener receives callbacks at a time.
        listenerWeakReference = new WeakReference<>(listener);
    }

    @Override
    public void clearScreenshot() {
        // Both checks are needed: the reference is null before any listener is set, and get()
        // returns null once the listener has been collected.
        if(listenerWeakReference != null && listenerWeakReference.get() != null) {
            listenerWeakReference.get().clearScreenshot();
        }
    }

    @Override
    public CreateConversationFailureHandler getCreateConversationFailureHandler() {
        // Returns a new handler on every call rather than a shared one.
        return new CreateConversationFailureHandler(this);
    }

    @Override
    public CreateConversationSuccessHandler getCreateConversationSuccessHandler(String name, String email, String screenshotPath) {
        return new CreateConversationSuccessHandler(hsApiData, name, email, screenshotPath, this);
    }

    /**
     * Entry point of the flow: the returned handler saves the new profile, fetches issues, then
     * creates the conversation with these values, obtaining its follow-up handlers from this
     * manager.
     */
    public CreateProfileSuccessHandler getCreateProfileSuccessHandler(String messageText,
                                                                      String name,
                                                                      String email,
                                                                      String screenshotPath,
                                                                      HashMap customIssueFields) {
        return new CreateProfileSuccessHandler(hsApiData, messageText, name, email, screenshotPath, customIssueFields, this);
    }

    @Override
    public FetchLatestIssuesHandler getFetchLatestIssuesHandler() {
        return new FetchLatestIssuesHandler(this);
    }

    @Override
    public ScreenshotUploadFailureHandler getScreenshotUploadFailureHandler(String messageId) {
        return new ScreenshotUploadFailureHandler(messageId, this);
    }

    @Override
    public ScreenshotUploadSuccessHandler getScreenshotUploadSuccessHandler(String issueId, String screenshotPath) {
        return new ScreenshotUploadSuccessHandler(hsApiData, issueId, screenshotPath, this);
    }

    @Override
    public void handleExit() {
        if(listenerWeakReference != null && listenerWeakReference.get() != null) {
            listenerWeakReference.get().handleExit();
        }
    }

    @Override
    public void setDescriptionText(String text) {
        if(listenerWeakReference != null && listenerWeakReference.get() != null) {
            listenerWeakReference.get().setDescriptionText(text);
        }
    }

    @Override
    public void showErrorViewOnCreateConversationFailure(int errorType) {
        if(listenerWeakReference != null && listenerWeakReference.get() != null) {
            listenerWeakReference.get().showErrorViewOnCreateConversationFailure(errorType);
        }
    }
}
