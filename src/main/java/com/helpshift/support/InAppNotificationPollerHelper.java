package com.helpshift.support;

import android.os.Handler;
import android.os.Message;

import com.helpshift.poller.Delay;
import com.helpshift.support.util.HSPolling;
import com.helpshift.support.util.SupportNotification;
import com.helpshift.util.HSLogger;
import com.helpshift.util.HelpshiftContext;
import com.helpshift.util.HttpBackoff;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

final public class InAppNotificationPollerHelper {
    private HSPolling notificationCountPoller;
    private HSApiData data;
    private static final String TAG = "Helpshift_InAppPoller";

    private InAppNotificationPollerHelper() {}

    // Singleton holder pattern
    private static class LazyHolder {
        private static final InAppNotificationPollerHelper INSTANCE = new InAppNotificationPollerHelper();
    }

    public static InAppNotificationPollerHelper getInstance() {
        return LazyHolder.INSTANCE;
    }

    public void resetInterval() {
        if (notificationCountPoller != null) {
            notificationCountPoller.resetInterval();
        }
    }

    public void startPolling(HSApiData data) {
        this.data = data;
        // Only the first call after a stop builds and starts the poller. Later calls only swap in
        // the new data source.
        if (notificationCountPoller == null) {
            // The delay starts at 5 s, doubles on each step and is capped at 1 minute, with about
            // 10% jitter: 5, 10, 20, 40, then 60 s.
            HttpBackoff backoff = new HttpBackoff.Builder().
                    setBaseInterval(Delay.of(5L, TimeUnit.SECONDS)).
                    setMaxInterval(Delay.of(1L, TimeUnit.MINUTES)).
                    setRandomness(0.1f).
                    setMultiplier(2.0f).
                    setRetryPolicy(HttpBackoff.RetryPolicy.FAILURE).
                    build();

            notificationCountPoller = new HSPolling(countHandler, backoff);
            HSLogger.d(TAG, "Started in-app issues polling");
            notificationCountPoller.startRepeatingTask();
        }
    }

    public void stopPolling() {
        // Stopping drops the poller instance, so a later startPolling builds and starts a new one.
        if (notificationCountPoller != null) {
            HSLogger.d(TAG, "Stopped in-app issues polling");
            notificationCountPoller.stopRepeatingTask();
            notificationCountPoller = null;
        }
    }

    private class FailureHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages without a HashMap, or without an Integer "status" entry, are ignored and
            // the interval is left as it is; so is a status that arrives after polling stopped.
            if(msg.obj instanceof HashMap) {
                Object statusObj = ((HashMap<String, ?>) msg.obj).get("status");
                if (statusObj instanceof Integer && notificationCountPoller != null) {
                    int statusCode = (Integer) statusObj;
                    // Passes the HTTP status to the poller so its backoff can change the next
                    // delay.
                    notificationCountPoller.updateResponseStatusCode(statusCode);
                }
            }
        }
    }

    private Handler countHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only start making network calls if our lifecycle callback has marked
            // the app in a foreground state
            HSLifecycleCallbacks.getInstance();
            if (HSLifecycleCallbacks.isForeground()) {
                Handler notifHandler = SupportNotification
                        .getNotifHandler(HelpshiftContext.getApplicationContext(),
                                notificationCountPoller);
                // The notification handler gets the poller, and the failure handler reports status
                // codes back to it.
                data.getNotificationData(notifHandler, new FailureHandler());
            }
        }
    };
}
