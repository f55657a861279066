package com.pelvarel.app;

import android.app.Application;
import android.content.Context;

public class StitcherApp extends Application
{
    private static StitcherApp instance = null;

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
    }

    public static boolean isInitialized()
    {
        return instance != null;
    }

    public static Context getAppContext()
    {
        return instance;
    }
}
