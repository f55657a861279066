/*
 * Checks that the singleton poller, once started, stopped and started again with a null argument,
 * still has a poll queued on its private count handler. The handler is read through reflection
 * because the test has no other way to reach it.
 */
package com.helpshift.support;

import static org.junit.Assert.assertTrue;

import android.os.Handler;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InAppNotificationPollerHelperTest
{
    @Test
    public void pollingStartsAgainAfterAStop() throws Exception
    {
        InAppNotificationPollerHelper poller = InAppNotificationPollerHelper.getInstance();
        Field field = InAppNotificationPollerHelper.class.getDeclaredField("countHandler");
        field.setAccessible(true);
        Handler counts = (Handler) field.get(poller);

        // Null is passed both times, so the check rests only on the start and stop order: after
        // the second start, a message with code 0 must be waiting on the count handler.
        poller.startPolling(null);
        poller.stopPolling();
        poller.startPolling(null);

        // each poll is a message to the count handler, the first one sent at once
        assertTrue(counts.hasMessages(0));
    }
}
