/*
 * Robolectric builds a new application for each test, while the app's statics live on. Through
 * reflection on private static fields, reset points the app's instance at the current application
 * and clears what earlier tests left behind. resetAll also drops two singletons, so the next
 * getInstance builds them for this test.
 */
package com.pelvarel.app;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric makes a new application for each test while the app's singletons live on in the
 * class loader: each test that reads them starts from this test's application and new singletons.
 */
public final class FreshApp
{
    /**
     * Must run before any code of the test reads the app's instance or its listeners.
     */
    public static void reset() throws Exception
    {
        set(StitcherApp.class, "instance", RuntimeEnvironment.getApplication());
        // the screens of earlier tests count as started until they are closed
        Field listeners = StitcherApp.class.getDeclaredField("foregroundListeners");
        listeners.setAccessible(true);
        ((java.util.List<?>) listeners.get(null)).clear();
        // and so does an error dialog that one showed: another would dismiss itself
        set(Class.forName("android.support.v7.IntentErrorDialog"), "b", null);
    }

    /** Also drops the device state (DeviceStatusMonitor) and settings (UserSessionPrefs) singletons. */
    public static void resetAll() throws Exception
    {
        // reset runs first, so the singletons built after it see this test's application.
        reset();
        set(Class.forName("android.support.v7.DeviceStatusMonitor"), "sInstance", null);
        set(Class.forName("android.support.v7.UserSessionPrefs"), "instance", null);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception
    {
        Field field = type.getDeclaredField(name);
        // The fields are private, so access is opened before setting.
        field.setAccessible(true);
        // The receiver is null because every field set here is static.
        field.set(null, value);
    }
}
