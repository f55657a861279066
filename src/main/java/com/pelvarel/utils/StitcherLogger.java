package com.pelvarel.utils;

import android.net.ConnectivityManager;
import android.os.Environment;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.helpshift.support.Support;
import com.pelvarel.api.classes.ApiConstants;
import com.pelvarel.app.StitcherApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class StitcherLogger
{
    // constants

    private static final String TAG = "syslog";
    private static final String LOG_SEPARATOR_SINGLE = "------------------------------------------------------------------------------------------------------------------------------------------------------";
    private static final String LOG_SEPARATOR_DOUBLE = "======================================================================================================================================================";
    private static final String LOG_SEPARATOR_END = "\u2301 END OF TRANSMISSION \u2404 \u0004";
    private static final String FILE_NAME_PREFIX = "syslog_";
    private static final String FILE_NAME_SUFFIX = ".log";
    private static final String DEFAULT_HOST = "";

    // types

    private static ClassLoader classLoader;
    private static Class<?> dateTimeFormatClass;
    private static Class<?> dateTimeFormatterClass;
    private static Class<?> syslogIfClass;
    private static Class<?> syslogClass;
    private static Class<?> syslogMessageProcessorIfClass;
    private static Class<?> structuredSyslogMessageProcessorClass;
    private static Class<?> syslogConfigIfClass;

    // objects

    private static ConnectivityManager connectivityManager = null;

    // singleton

    private static volatile boolean isInitializing = false;
    private static boolean isJarMissing = false;
    private static boolean isOffline = false;
    private static boolean isRunning = false;
    private static boolean isQuitting = false;

    private static Object /*SyslogIF*/ syslog = null;
    private static Thread syslogThread = null;
    private static FileOutputStream syslogFile = null;
    private static ArrayBlockingQueue<LogEntry> syslogQueue = null;

    private static SimpleDateFormat syslogFileNameTimeStampFormat = null;
    private static SimpleDateFormat syslogMessageTimeStampFormat = null;

    private static String remoteHost = null;
    private static String remoteTag = "ATMOS";
    private static String tagDevice = "????????????";

    // sync

    private static void altlog(int level, String tag, String message)
    {
        try
        {
            Crashlytics.log(level, tag, message);
        }
        catch (Throwable exception)
        {
            Log.println(level, tag, message);
        }
    }

    // breadcrumbs

    public static void breadcrumb(String tag, String message)
    {
        breadcrumb(tag, message, null);
    }

    public static void breadcrumb(String tag, String message, Throwable throwable)
    {
        try
        {
            int level = (throwable == null) ? Log.INFO : Log.ERROR;

            p(level, tag, message, throwable);

            if (StitcherApp.isInitialized())
            {
                Support.leaveBreadCrumb(tag + ": " + message + " @ " + Log.getStackTraceString((throwable == null) ? new Throwable("CURRENT STACK TRACE") : throwable));
            }
        }
        catch (Throwable exception)
        {
            p(Log.ERROR, TAG, exception.getMessage(), exception);
        }
    }

    public static void breadcrumb(String tag, Throwable throwable)
    {
        breadcrumb(tag, "EXCEPTION", throwable);
    }

    // init / quit

    public static void cleanup()
    {
        File outputDir = Environment.getExternalStorageDirectory();

        if (outputDir != null)
        {
            File[] folder = outputDir.listFiles();

            if ((folder != null) && (folder.length > 0))
            {
                restart();

                for (File file : folder)
                {
                    try
                    {
                        String name = file.getName();

                        if (name.startsWith(FILE_NAME_PREFIX) && name.endsWith(FILE_NAME_SUFFIX) && file.isFile())
                        {
                            file.delete();
                        }
                    }
                    catch (Exception exception)
                    {
                    }
                }
            }
        }
    }

    // log stuff

    public static void d(String tag, String message)
    {
        if (ApiConstants.debugLogging)
        {
            syslog(Log.DEBUG, tag, message);
        }
    }

    public static void d(String tag, String message, Throwable throwable)
    {
        if (ApiConstants.debugLogging)
        {
            syslog(Log.DEBUG, tag, message + " @ " + ((throwable == null) ? "null" : Log.getStackTraceString(throwable)));
        }
    }

    public static void durl (String tag, String message, String url)
    {
        if (ApiConstants.debugUi)
        {
            syslog(Log.DEBUG, tag, message + " : url = " + url);
        }
        else if (ApiConstants.debugLogging)
        {
            syslog(Log.DEBUG, tag, message);
        }
    }

    public static void e(String tag, String message)
    {
        p(Log.ERROR, tag, message);
    }

    public static void e(String tag, String message, Throwable throwable)
    {
        p(Log.ERROR, tag, message, throwable);
    }

    public static void e(String tag, Throwable throwable)
    {
        p(Log.ERROR, tag, "EXCEPTION", throwable);
    }

    public static void i(String tag, String message)
    {
        if (ApiConstants.debugLogging)
        {
            syslog(Log.INFO, tag, message);
        }
    }

    public static void m(String tag, String message)
    {
        if (ApiConstants.debugAnalytics)
        {
            syslog(Log.INFO, tag, message);
        }
    }

    public static void p(int level, String tag, String message)
    {
        syslog(level, tag, message);
    }

    public static void p(int level, String tag, String message, Throwable throwable)
    {
        String stack = Log.getStackTraceString((throwable == null) ? new Throwable("CURRENT STACK TRACE") : throwable);

        syslog(level, tag, message + " @ " + stack);
    }

    public static void p(String tag, String message)
    {
        p(Log.INFO, tag, message);
    }

    public static void p(String tag, String message, Throwable throwable)
    {
        p(Log.INFO, tag, message, throwable);
    }

    // logging

    public static void restart()
    {
        synchronized (StitcherLogger.class)
        {
            if ((!isQuitting) && (syslogQueue != null) && (syslogThread != null) && (syslogThread.isAlive()))
            {
                isQuitting = true;

                try
                {
                    syslogQueue.put(new LogEntry(Log.INFO, TAG, LOG_SEPARATOR_SINGLE));
                    syslogQueue.put(new LogEntry(Log.INFO, TAG, LOG_SEPARATOR_END));
                    syslogQueue.put(new QuitSignal());
                }
                catch (Exception exception)
                {
                }
            }
        }

        if (isQuitting)
        {
            try
            {
                syslogThread.join();
            }
            catch (Exception exception)
            {
            }
        }
    }

    static void syslog(int level, String tag, String message)
    {
        synchronized (StitcherLogger.class)
        {
            // if jar is missing, just dump to original log and return

            if (isJarMissing)
            {
                try
                {
                    if (StitcherApp.isInitialized())
                    {
                        altlog(level, tag, message);
                    }
                    else
                    {
                        Log.wtf(tag, message);
                    }
                }
                catch (Throwable ignoreException)
                {
                }

                return;
            }

            // check remote host (or file)

            if (remoteHost == null)
            {
                try
                {
                    syslogFileNameTimeStampFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
                    syslogMessageTimeStampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

                    File hostFile = new File(Environment.getExternalStorageDirectory(), "/syslog.txt");

                    if (hostFile.exists())
                    {
                        FileInputStream fis = null;

                        try
                        {
                            fis = new FileInputStream(hostFile);
                            remoteHost = new java.util.Scanner(fis, "UTF-8").useDelimiter("\\A").next();
                            remoteHost = remoteHost.replaceAll("[ \\t\\f\\n\\r]", "").replaceAll("\\u0000", "").trim();
                        }
                        finally
                        {
                            if (fis != null)
                            {
                                try
                                {
                                    fis.close();
                                }
                                catch (Exception exception)
                                {
                                    altlog(Log.ERROR, TAG, exception.toString());
                                }
                            }
                        }
                    }
                    else
                    {
                        remoteHost = DEFAULT_HOST;
                    }

                    if (remoteHost.indexOf("file") >= 0)
                    {
                        remoteHost = DEFAULT_HOST;
                        String timeString = syslogFileNameTimeStampFormat.format(new Date());
                        File file = new File(Environment.getExternalStorageDirectory(), FILE_NAME_PREFIX + timeString + FILE_NAME_SUFFIX);
                        syslogFile = new FileOutputStream(file);
                        altlog(Log.INFO, TAG, "Sending syslog to local file: " + file.getAbsolutePath());
                    }
                    else
                    {
                        altlog(Log.INFO, TAG, "Sending syslog to remote IP: " + remoteHost);
                    }
                }
                catch (Throwable exception)
                {
                    remoteHost = DEFAULT_HOST;
                    altlog(Log.ERROR, TAG, Log.getStackTraceString(exception));
                }
            }

            try
            {
                // initialize thread
                if ((!isInitializing) && (!isQuitting) && ((syslogThread == null) || (!syslogThread.isAlive())))
                {
                    isInitializing = true;

                    syslogThread = new SyslogThread("SyslogThread");
                    syslogThread.setPriority(Thread.MAX_PRIORITY - 1);
                    syslogThread.start();
                }

                // wait for initialization
                while (isInitializing)
                {
                    Thread.sleep(10);
                }

                // dump message to fifo queue
                if ((isQuitting) || (syslogQueue == null))
                {
                    altlog(level, tag, message);
                }
                else
                {
                    syslogQueue.offer(new LogEntry(level, tag, message), 1234, TimeUnit.MILLISECONDS);
                }
            }
            catch (Throwable throwable)
            {
                altlog(Log.ERROR, TAG, Log.getStackTraceString(throwable));
            }
        }
    }

    // queue entries

    static class LogEntry
    {
        final int level;
        final String tag;
        final String message;

        LogEntry(int level, String tag, String message)
        {
            this.level = level;
            this.tag = tag;
            this.message = message;
        }
    }

    static final class QuitSignal extends LogEntry
    {
        QuitSignal()
        {
            super(Log.INFO, TAG, "");
        }
    }

    // writes the queued entries to the local file, else to logcat, until a QuitSignal arrives

    static final class SyslogThread extends Thread
    {
        SyslogThread(String name)
        {
            super(name);
            setDaemon(true);
        }

        @Override
        public void run()
        {
            ArrayBlockingQueue<LogEntry> queue = new ArrayBlockingQueue<LogEntry>(1024);
            syslogQueue = queue;
            isInitializing = false;

            try
            {
                while (true)
                {
                    LogEntry entry = queue.take();

                    if (entry instanceof QuitSignal)
                    {
                        break;
                    }

                    if (syslogFile != null)
                    {
                        String line = syslogMessageTimeStampFormat.format(new Date()) + " " + entry.tag + ": " + entry.message + "\n";
                        syslogFile.write(line.getBytes("UTF-8"));
                    }
                    else
                    {
                        altlog(entry.level, entry.tag, entry.message);
                    }
                }
            }
            catch (Exception exception)
            {
                altlog(Log.ERROR, TAG, exception.toString());
            }
            finally
            {
                synchronized (StitcherLogger.class)
                {
                    syslogQueue = null;
                    isQuitting = false;
                }
            }
        }
    }
}
