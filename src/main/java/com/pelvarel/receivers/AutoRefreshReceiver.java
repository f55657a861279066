/*
 * Keeps a periodic background content refresh running on an inexact repeating alarm.
 * enableAutoRefresh and disableAutoRefresh toggle both the alarm and this receiver component,
 * storing the enabled flag and the next trigger time in user session preferences, and
 * ensureAutoRefresh chooses between them from the stored setting. Each AUTO_REFRESH alarm records
 * when the next one is due and starts the loader if the battery is usable and the user is not a
 * guest. A boot broadcast only initializes the SDKs. The static sIsEnabled flag stops
 * enableAutoRefresh from scheduling more than once per process.
 */
package com.pelvarel.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.v7.DeviceStatusMonitor;
import android.support.v7.UserSessionPrefs;

import com.pelvarel.api.classes.ApiConstants;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.services.LoaderServiceHelper;
import com.pelvarel.utils.StitcherLogger;

import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class AutoRefreshReceiver extends StitcherBroadcastReceiver
{
    private static final String  TAG                = AutoRefreshReceiver.class.getSimpleName();

    public  static final String  AUTO_REFRESH       = "com.pelvarel.receivers.AutoRefreshReceiver.AUTO_REFRESH";
    public  static final String  AUTO_REFRESH_TIME  = "com.pelvarel.receivers.AutoRefreshReceiver.AUTO_REFRESH_TIME";
    /**
     * 5 minutes is 300,000 ms and 55 minutes is 3,300,000 ms. Both fit in an int, which nextInt
     * needs for its bound.
     */
    private static final int     INTERVAL_FIVE_MINUTES = (int)TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);
    private static final int     INTERVAL_FIFTY_FIVE_MINUTES = (int)TimeUnit.MILLISECONDS.convert(55, TimeUnit.MINUTES);

    /**
     * Per process only: a fresh process starts with false, so the first enableAutoRefresh call in
     * it always reaches the scheduling code.
     */
    private static boolean sIsEnabled = false;

    public AutoRefreshReceiver() {
        super(AutoRefreshReceiver.class.getName());
    }

    @Override
    public void onReceive(String broadcastAction, Intent broadcastIntent) {
        // The base receiver replaces a null action with "", so switching on the String never
        // throws for that reason.
        switch(broadcastAction) {
            case AUTO_REFRESH:
                StitcherApp.initializeSdks(StitcherApp.getAppContext(), false);
                int autoRefreshInterval = UserSessionPrefs.getInstance().getAutoRefreshInterval();
                if (autoRefreshInterval > 0) {
                    // Calculate next refresh
                    long  autoRefreshIntervalMillis = TimeUnit.MILLISECONDS.convert(autoRefreshInterval, TimeUnit.HOURS);
                    long  currentTime = SystemClock.elapsedRealtime();
                    long  nextRefreshTime = currentTime + autoRefreshIntervalMillis;
                    // Stored in the same elapsed-realtime base the alarm uses, so a later
                    // enableAutoRefresh can reuse this time instead of drawing a new random one.
                    UserSessionPrefs.getInstance().setAutoRefreshTime(nextRefreshTime);
                    if (ApiConstants.debugLogging) StitcherLogger.d(TAG, "AutoRefreshReceiver: ENABLED every " + autoRefreshInterval + " hours : " + " NEXT trigger in " + formatInterval(nextRefreshTime - currentTime));
                    // The next time is recorded even when the loader is skipped, so a skipped
                    // refresh does not shift the stored schedule.
                    if (DeviceStatusMonitor.getInstance().isBatteryUsable() && !UserSessionPrefs.getInstance().isGuest()) {
                        LoaderServiceHelper.startLoader();
                    }
                }
                break;

            case Intent.ACTION_BOOT_COMPLETED:
                StitcherApp.initializeSdks(StitcherApp.getAppContext(), true);
                break;
        }
    }

    private static AlarmManager ensureAlarmManager() {
        return (AlarmManager)StitcherApp.getAppContext().getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent ensureAutoRefreshPendingIntent() {
        Intent      autoRefreshIntent = new Intent(StitcherApp.getAppContext(), AutoRefreshReceiver.class).setAction(AutoRefreshReceiver.AUTO_REFRESH);
        // The same intent and request code give back a matching PendingIntent on every call. That
        // is what lets cancel() in both enable and disable hit the alarm set earlier.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        PendingIntent autoRefreshPendingIntent = PendingIntent.getBroadcast(StitcherApp.getAppContext(), 69, autoRefreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        return autoRefreshPendingIntent;
    }

    public static void disableAutoRefresh() {
        try {
            sIsEnabled = false;
            UserSessionPrefs.getInstance().setAutoRefresh(sIsEnabled);

            UserSessionPrefs.getInstance().setAutoRefreshTime(0L);
            PendingIntent autoRefreshPendingIntent = ensureAutoRefreshPendingIntent();
            ensureAlarmManager().cancel(autoRefreshPendingIntent);

            PackageManager pm = StitcherApp.getAppContext().getPackageManager();
            ComponentName componentName = new ComponentName(StitcherApp.getAppContext(), AutoRefreshReceiver.class);
            // A disabled component receives no broadcasts from the system, so while auto-refresh
            // is off, neither alarms nor boot broadcasts reach this receiver. DONT_KILL_APP keeps
            // the running process alive.
            pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

            if (ApiConstants.debugLogging) StitcherLogger.d(TAG, "disableAutoRefresh(): DISABLED");
        }
        catch (Exception ex) {
            StitcherLogger.e(TAG, ex);
        }
    }

    public static void enableAutoRefresh() {
        try {
            if (sIsEnabled)
                return;

            int autoRefreshInterval = UserSessionPrefs.getInstance().getAutoRefreshInterval();
            // A zero or negative interval returns early, without cancelling an existing alarm or
            // touching stored state.
            if (autoRefreshInterval <= 0)
                return;

            // Cancel any previous refresh
            PendingIntent autoRefreshPendingIntent = ensureAutoRefreshPendingIntent();
            ensureAlarmManager().cancel(autoRefreshPendingIntent);

            // Enable the autorefresh
            sIsEnabled = true;
            UserSessionPrefs.getInstance().setAutoRefresh(sIsEnabled);
            PackageManager pm = StitcherApp.getAppContext().getPackageManager();
            ComponentName componentName = new ComponentName(StitcherApp.getAppContext(), AutoRefreshReceiver.class);
            pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

            // Calculate next refresh
            long  autoRefreshIntervalMillis = TimeUnit.MILLISECONDS.convert(autoRefreshInterval, TimeUnit.HOURS);
            long  currentTime = SystemClock.elapsedRealtime();
            // The first trigger falls from 5 minutes up to just under 60 minutes from now, since
            // nextInt's bound is exclusive.
            long  defaultNextRefreshTime = currentTime + INTERVAL_FIVE_MINUTES + new Random().nextInt(INTERVAL_FIFTY_FIVE_MINUTES);
            long  previousNextRefreshTime = UserSessionPrefs.getInstance().getAutoRefreshTime();
            // A stored time is reused only if it is still ahead and less than one interval away.
            // With a 4-hour interval (14,400,000 ms), a time 2 hours ahead is kept, while one 5
            // hours ahead, in the past, or cleared to 0 falls back to the random default. The
            // upper bound also limits how far a value left from before a reboot can push the first
            // trigger, since elapsedRealtime restarts at boot.
            boolean   usingPreviousNextRefreshTime = (previousNextRefreshTime > currentTime && previousNextRefreshTime - currentTime < autoRefreshIntervalMillis);
            long  nextRefreshTime = (usingPreviousNextRefreshTime) ? previousNextRefreshTime : defaultNextRefreshTime;

            // Save and schedule the next refresh
            UserSessionPrefs.getInstance().setAutoRefreshTime(nextRefreshTime);
            // ELAPSED_REALTIME_WAKEUP uses the same elapsedRealtime base as nextRefreshTime and
            // can wake the device. Because the alarm is inexact, the system may shift each
            // trigger; after the first one it repeats every interval.
            ensureAlarmManager().setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextRefreshTime, autoRefreshIntervalMillis, autoRefreshPendingIntent);

            if (ApiConstants.debugLogging) StitcherLogger.d(TAG, "AutoRefreshReceiver: ENABLED every " + autoRefreshInterval + " hours : FIRST trigger in " + formatInterval(nextRefreshTime - currentTime) + ((usingPreviousNextRefreshTime) ? " from PREVIOUS alarm" : " from NEW alarm"));
        }
        catch (Exception ex) {
            StitcherLogger.e(TAG, ex);
        }
    }

    public static void ensureAutoRefresh(boolean reset) {
        // A reset also clears the enabled flag, so enableAutoRefresh schedules again with the
        // current interval even when this process has already enabled auto-refresh.
        if (reset) {
            sIsEnabled = false;
            UserSessionPrefs.getInstance().setAutoRefreshTime(0L); // clear the currently scheduled auto refresh
        }
        // The stored preference decides the outcome. Calling this after the setting changes either
        // reschedules the alarm or tears down both the alarm and the component.
        if (UserSessionPrefs.getInstance().isAutoRefreshEnabled())
            AutoRefreshReceiver.enableAutoRefresh(); // reset the autorefresh schedule
        else
            AutoRefreshReceiver.disableAutoRefresh(); // clear the autorefresh from the schedule
    }

    /**
     * Splits a duration into whole hours, minutes and seconds. 3,725,000 ms gives 1 h, leaving
     * 125,000 ms, which gives 2 min, leaving 5,000 ms, which gives 5 s; it prints as 01:02:05
     * (3725000 ms). Locale.US keeps the digits ASCII.
     */
    private static String formatInterval(long millis) {
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis - TimeUnit.HOURS.toMillis(hours));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis - TimeUnit.HOURS.toMillis(hours) - TimeUnit.MINUTES.toMillis(minutes));

        return String.format(Locale.US, "%02d:%02d:%02d (%d ms)", hours, minutes, seconds, millis);
    }
}
