/*
 * Keeps the process-wide Application instance and the static helpers that activities use: the app
 * context, local broadcasts sent at once or later on a main-thread Handler, service starts that
 * log failures instead of throwing, default shared preferences, and SDK set-up that runs once per
 * process. It also counts started activities as ForegroundListeners: the first register turns the
 * app foreground and the last unregister turns it background, each calling that listener and then
 * sending a global local broadcast. Most helpers read the static instance, so onCreate or
 * initialize must have run first.
 */
package com.pelvarel.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.helpshift.Core;
import com.helpshift.support.Support;
import com.pelvarel.receivers.AutoRefreshReceiver;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.utils.StitcherLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: its context, local broadcasts (now or delayed, and the abort of a delayed one),
 * service starts, the main handler, SDK set-up and the app-wide foreground state.
 */
public class StitcherApp extends Application
{
    private static final String TAG = StitcherApp.class.getSimpleName();

    /**
     * Set by onCreate, or by initialize when given a StitcherApp while none is set; the context,
     * broadcast, service and preference helpers all read it.
     */
    private static StitcherApp instance = null;
    private static Handler handler = null;
    /**
     * Set before the set-up runs, so a failed install is not retried in this process.
     */
    private static boolean sdksInitialized = false;
    /**
     * Every access synchronizes on this list, and its size is the foreground count.
     */
    private static final List<ForegroundListener> foregroundListeners = new ArrayList<ForegroundListener>();

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        // StitcherActivity.onCreate calls initialize again later; after the first run those calls
        // only repeat the instance check, since the SDK guard returns early.
        initialize(this);
        PlaybackService.registerCommandReceiver();
    }

    public static synchronized void initialize(Application application)
    {
        // An instance that is already set is never replaced.
        if (instance == null && application instanceof StitcherApp)
        {
            instance = (StitcherApp) application;
        }
        initializeSdks(application, false);
    }

    /**
     * Installs the help-desk SDK first, then sets up the analytics SDK; once per process. The help-desk
     * settings are placeholders that its checks accept, no key of its maker's (README); the analytics key
     * is empty, so that SDK stays off.
     */
    public static synchronized void initializeSdks(Context context, boolean fromBoot)
    {
        // after a reboot the alarm is gone and its stored time belongs to the last boot's clock
        if (fromBoot)
            AutoRefreshReceiver.ensureAutoRefresh(true);
        // The boot step above runs before this guard, so it happens even when the SDKs are already
        // set up or context is null.
        if (sdksInitialized || context == null)
            return;
        sdksInitialized = true;

        try
        {
            // Throwable is caught, so a missing SDK class or a failed install is only logged and
            // the analytics step below still runs.
            Core.init(Support.getInstance());
            Core.install((Application) context.getApplicationContext(), context.getString(R.string.helpshift_api_key),
                    context.getString(R.string.helpshift_domain), context.getString(R.string.helpshift_app_id));
        }
        catch (Throwable x)
        {
            StitcherLogger.e(TAG, "help-desk SDK not installed: " + x);
        }

        String analyticsKey = context.getString(R.string.flurry_api_key);
        if (!TextUtils.isEmpty(analyticsKey))
        {
            new FlurryAgent.Builder().withLogEnabled(false).build(context, analyticsKey);
        }
    }

    public static boolean isInitialized()
    {
        return instance != null;
    }

    public static Context getAppContext()
    {
        return instance;
    }

    /**
     * Created lazily on the main looper, so delayed broadcasts run on the main thread whatever
     * thread posted them.
     */
    public static synchronized Handler getHandler()
    {
        if (handler == null)
            handler = new Handler(Looper.getMainLooper());
        return handler;
    }

    // broadcasts

    public static void sendLocalBroadcast(Intent intent)
    {
        LocalBroadcastManager.getInstance(instance).sendBroadcast(intent);
    }

    /**
     * Sends the intent as a local broadcast after delayMs and returns it as the token that
     * abortBroadcast takes.
     */
    public static Intent sendBroadcastDelayed(final Intent intent, long delayMs)
    {
        // The due time is on the uptime clock, which stops during deep sleep; with delayMs 1000
        // the broadcast goes out after one second of uptime.
        getHandler().postAtTime(new Runnable()
        {
            @Override
            public void run()
            {
                sendLocalBroadcast(intent);
            }
        }, intent, android.os.SystemClock.uptimeMillis() + delayMs);
        return intent;
    }

    /**
     * Cancels a broadcast that sendBroadcastDelayed has not sent yet; returns null for the caller's token.
     */
    public static Intent abortBroadcast(Intent pending)
    {
        // The token is matched by object identity, so only posts made with this same intent are
        // removed; null is skipped because removeCallbacksAndMessages(null) would clear every
        // callback on the main handler.
        if (pending != null)
            getHandler().removeCallbacksAndMessages(pending);
        return null;
    }

    public static void startServiceSafely(Intent intent)
    {
        try
        {
            instance.startService(intent);
        }
        catch (Exception x)
        {
            // The failure is logged together with the intent and the caller is not told.
            StitcherLogger.e(TAG, "startService " + intent, x);
        }
    }

    // foreground state: each started activity is a listener

    public static void registerForegroundListener(ForegroundListener listener)
    {
        boolean wasBackground;
        synchronized (foregroundListeners)
        {
            // An empty list before the add means no activity was started, so this listener is the
            // one that brings the app to the foreground.
            wasBackground = foregroundListeners.isEmpty();
            foregroundListeners.add(listener);
        }
        if (wasBackground)
        {
            // Called outside the lock, on the new listener only, before the global broadcast.
            listener.onAppForeground();
            sendLocalBroadcast(new Intent("GLOBAL_ACTION_APP_RESUMED"));
        }
    }

    public static void unregisterForegroundListener(ForegroundListener listener)
    {
        boolean nowBackground;
        synchronized (foregroundListeners)
        {
            // Background only if this listener was in the list and was the last one; removing an
            // unknown listener does not trigger onAppBackground, and a listener added twice stays
            // counted until removed twice.
            nowBackground = foregroundListeners.remove(listener) && foregroundListeners.isEmpty();
        }
        if (nowBackground)
        {
            listener.onAppBackground();
            sendLocalBroadcast(new Intent("GLOBAL_ACTION_APP_IN_BACKGROUND"));
        }
    }

    public static boolean isBackground()
    {
        return getForegroundCount() == 0;
    }

    public static int getForegroundCount()
    {
        synchronized (foregroundListeners)
        {
            return foregroundListeners.size();
        }
    }

    // preferences

    private static SharedPreferences getPrefs()
    {
        // Writes below use apply, so they return before the change reaches disk.
        return PreferenceManager.getDefaultSharedPreferences(instance);
    }

    public static String getPrefString(String key, String defaultValue)
    {
        return getPrefs().getString(key, defaultValue);
    }

    public static void setPrefString(String key, String value)
    {
        getPrefs().edit().putString(key, value).apply();
    }

    public static boolean getPrefBoolean(String key, boolean defaultValue)
    {
        return getPrefs().getBoolean(key, defaultValue);
    }

    public static void putPrefBoolean(String key, boolean value)
    {
        getPrefs().edit().putBoolean(key, value).apply();
    }

    public static void setAnalyticsUserId(int userId)
    {
        // The numeric id is passed as its decimal string.
        FlurryAgent.setUserId(String.valueOf(userId));
    }
}
