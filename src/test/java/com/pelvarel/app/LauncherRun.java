/*
 * A shared harness for the launcher tests. The constructor resets app singletons, drops
 * StitcherDatabase's cached instance, starts an ApiServer, points ApiXmlParser at its port and
 * signs in user 1. Activities opened through open are kept, so stop can take each one down.
 * Robolectric only records the services the app starts. runUntil therefore takes each recorded
 * intent, builds and creates the named service and delivers the command, pumping the main looper
 * in between. settle and submitAccount build on runUntil, while started, rows and refreshing only
 * read state.
 */
package com.pelvarel.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.ApiXmlParser;
import android.support.v7.UserSessionPrefs;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.services.LoaderService;
import com.pelvarel.utils.StitcherDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import server.ApiServer;

/**
 * The launcher under Robolectric against the API server stand-in on a free loopback port, signed in as
 * the data's account. The services that the app starts run as the system would run them, in runUntil.
 */
public final class LauncherRun
{
    /**
     * Public so tests can read its port and publish new episodes.
     */
    public final ApiServer server;
    /**
     * Holds one controller per service class name, so repeated starts reach the same service
     * instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    /**
     * Static, so start ids keep rising across all runs in one JVM, and each startCommand gets the
     * next one.
     */
    private static int startId = 0;
    private final List<ActivityController<LaunchContainer>> launchers = new ArrayList<ActivityController<LaunchContainer>>();

    public LauncherRun() throws Exception
    {
        FreshApp.resetAll();
        // Sets StitcherDatabase's private static instance to null, dropping the object a previous
        // test left cached.
        Field database = StitcherDatabase.class.getDeclaredField("instance");
        database.setAccessible(true);
        database.set(null, null);
        server = ApiServer.start(0);
        // Must follow start, since the host URL needs the port the server took.
        ApiXmlParser.setApiHost("http://127.0.0.1:" + server.port());
        // Tests that need a signed-out launch set the id back to 0 after this.
        UserSessionPrefs.getInstance().setUserId(1);
    }

    public LaunchContainer open(Intent intent)
    {
        // setup() takes the activity through create, start, resume and visible, so the returned
        // launcher is already laid out.
        ActivityController<LaunchContainer> launcher = Robolectric.buildActivity(LaunchContainer.class, intent).setup();
        launchers.add(launcher);
        return launcher.get();
    }

    /** Runs the started services and the main looper until done holds, for 20 s at most. */
    public void runUntil(Callable<Boolean> done) throws Exception
    {
        runUntil(services, done);
    }

    /** Runs the services started so far (each built once, kept in services) as the system would, and the main looper, until done holds, for 20 s at most. */
    @SuppressWarnings("unchecked")
    public static void runUntil(Map<String, ServiceController<? extends Service>> services, Callable<Boolean> done) throws Exception
    {
        // The deadline is wall-clock time 20000 ms ahead. It is checked only after done fails, so
        // a condition that already holds never times out.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Intent started;
            // getNextStartedService removes each intent from Robolectric's record, so each start
            // runs exactly once.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            {
                String name = started.getComponent().getClassName();
                ServiceController<? extends Service> service = services.get(name);
                // The first intent for a class builds and creates its service; later intents reuse
                // that controller.
                if (service == null)
                    services.put(name, service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), started).create());
                // Delivers onStartCommand with flags 0 and the next start id.
                service.withIntent(started).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The 20 ms sleep yields to other threads, such as the server's. It also caps the loop
            // at about 1000 rounds before the timeout.
            Thread.sleep(20);
        }
    }

    /** Runs until the loads are done and their results shown. */
    public void settle() throws Exception
    {
        runUntil(new Callable<Boolean>()
        {
            public Boolean call()
            {
                // All three must hold at once. A finished load can still queue another service or
                // post to the main looper, and the later checks catch that. peekNextStartedService
                // leaves the queue as it is.
                return LoaderService.isIdle() && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null
                        && shadowOf(Looper.getMainLooper()).isIdle();
            }
        });
    }

    /** Fills the account screen's email and password, presses its button (sign in or register) and settles. */
    public void submitAccount(LaunchContainer launcher, int button, String email, String password) throws Exception
    {
        ((TextView) launcher.findViewById(R.id.account_email)).setText(email);
        ((TextView) launcher.findViewById(R.id.account_password)).setText(password);
        // button is whichever button id the caller passes, so the same helper serves sign-in and
        // register.
        launcher.findViewById(button).performClick();
        settle();
    }

    /** The first of the services started and not yet run that has this action (taken off the list), or null. */
    public static Intent started(String action)
    {
        Intent intent;
        // Intents with other actions are consumed and lost, so a test must ask for actions in the
        // order they were started.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
        {
            if (action.equals(intent.getAction()))
                return intent;
        }
        return null;
    }

    /** The front page's rows, in order. */
    public static List<Episode> rows(LaunchContainer launcher)
    {
        ListView list = (ListView) launcher.findViewById(R.id.vwEpisodes);
        List<Episode> rows = new ArrayList<Episode>();
        // While the list is missing or not yet wrapped, the result is empty, and callers poll on
        // that.
        if (list != null && list.getAdapter() instanceof HeaderViewListAdapter)
        {
            // Unwraps the HeaderViewListAdapter, so header rows are left out and indexes are
            // episode positions.
            EpisodeListAdapter adapter = (EpisodeListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
            for (int i = 0; i < adapter.getCount(); i++)
                rows.add(adapter.getItem(i));
        }
        return rows;
    }

    /** Whether the front page shows its refresh spinner. */
    public static boolean refreshing(LaunchContainer launcher)
    {
        return ((SwipeRefreshLayout) launcher.findViewById(R.id.swipeRefresh)).isRefreshing();
    }

    /** Closes the launchers (the app goes to the background) and stops the server. */
    public void stop()
    {
        // Each launcher goes through pause, stop and destroy, in lifecycle order.
        for (ActivityController<LaunchContainer> launcher : launchers)
            launcher.pause().stop().destroy();
        // Clears the API host before the server stops.
        ApiXmlParser.setApiHost(null);
        server.stop();
    }
}
