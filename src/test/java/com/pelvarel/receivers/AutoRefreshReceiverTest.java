/*
 * Tests the periodic auto-refresh. Enabling it schedules a repeating AlarmManager alarm whose
 * interval is the stored number of hours in milliseconds, and it enables the receiver component in
 * the package manager. The alarm's PendingIntent, handed to the receiver, starts the refresh
 * service only when a user id is stored. A reset reschedules the alarm with the interval stored at
 * that moment, and a user load turns the alarm on together with the setting it writes.
 */
package com.pelvarel.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.UserSessionPrefs;

import com.pelvarel.app.FreshApp;
import com.pelvarel.app.LauncherRun;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.services.LoaderServiceHelper;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AutoRefreshReceiverTest
{
    @Before
    public void setUp() throws Exception
    {
        FreshApp.resetAll();
        // Disabling right after the reset leaves no alarm from an earlier test, so
        // getNextScheduledAlarm sees only the alarm that this test sets.
        AutoRefreshReceiver.disableAutoRefresh();
    }

    @Test
    public void theAlarmIsSetWhenEnabledAndItsFiringStartsTheRefresh()
    {
        Context app = StitcherApp.getAppContext();
        UserSessionPrefs.getInstance().setAutoRefreshInterval(6);
        AutoRefreshReceiver.enableAutoRefresh();

        ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // An interval of 6 is read as hours: 6 × 3,600,000 = 21,600,000 ms.
        assertEquals(TimeUnit.HOURS.toMillis(6), alarm.getIntervalMs());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, AutoRefreshReceiver.class)));

        // getSavedIntent returns the intent wrapped in the alarm's PendingIntent, so onReceive
        // gets exactly what the alarm would deliver.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        // A guest (no user id) gets no refresh; a signed-in user does.
        new AutoRefreshReceiver().onReceive(app, fired);
        assertNull(shadowApp.getNextStartedService());
        // The id is written straight into the StitcherPrefs file rather than through
        // UserSessionPrefs, and the second onReceive call must see it in order to start the
        // service.
        app.getSharedPreferences("StitcherPrefs", Context.MODE_PRIVATE).edit().putInt("user_id", 7).commit();
        new AutoRefreshReceiver().onReceive(app, fired);

        Intent refresh = shadowApp.getNextStartedService();
        assertEquals("REFRESH", refresh.getAction());
        assertTrue(refresh.getBooleanExtra("KEY_IS_AUTO_REFRESH", false));
    }

    @Test
    public void aResetSchedulesAgainWithTheIntervalSetSince()
    {
        Context app = StitcherApp.getAppContext();
        UserSessionPrefs.getInstance().setAutoRefreshInterval(6);
        AutoRefreshReceiver.enableAutoRefresh();
        UserSessionPrefs.getInstance().setAutoRefreshInterval(12);
        // The reset happens after the interval changed to 12, and the expected interval is 12 ×
        // 3,600,000 = 43,200,000 ms, not the 6 hours set at enable; a positive refresh time must
        // also be recorded.
        AutoRefreshReceiver.ensureAutoRefresh(true);

        assertTrue(UserSessionPrefs.getInstance().getAutoRefreshTime() > 0);
        assertEquals(TimeUnit.HOURS.toMillis(12), shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void aUserLoadSetsTheAlarmAsTheSettingItWrites() throws Exception
    {
        // switched off (setUp), then the account's load, whose server has it on
        LauncherRun run = new LauncherRun();
        try
        {
            UserSessionPrefs.getInstance().setAutoRefreshInterval(6);
            LoaderServiceHelper.startLoading();
            // settle waits for the load that LauncherRun drives, and the finally block stops the
            // run even when an assertion fails, so it cannot leak into later tests.
            run.settle();
            assertTrue(UserSessionPrefs.getInstance().isAutoRefreshEnabled());
            Context app = StitcherApp.getAppContext();
            // The interval is still the 6 hours stored before the load, so the load switches the
            // alarm on without changing its interval.
            assertEquals(TimeUnit.HOURS.toMillis(6), shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().getIntervalMs());
        }
        finally
        {
            run.stop();
        }
    }
}
