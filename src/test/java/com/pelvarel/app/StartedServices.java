package com.pelvarel.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the services that the screens start (loader, posts, player) as the system would, one
 * instance of each, until a condition holds; the actions started are kept for the test to read.
 */
final class StartedServices
{
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	final List<String> actions = new ArrayList<String>();
	private int startId = 0;

	@SuppressWarnings("unchecked")
	void runUntil(Callable<Boolean> done) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (!done.call())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Intent started;
			while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			{
				String name = started.getComponent().getClassName();
				actions.add(started.getAction());
				ServiceController<? extends Service> service = services.get(name);
				if (service == null)
					services.put(name, service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), started).create());
				service.withIntent(started).startCommand(0, ++startId);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Runs the services until the app's local broadcast of this action has been sent. */
	void runUntilBroadcast(String action) throws Exception
	{
		final List<Intent> heard = new ArrayList<Intent>();
		BroadcastReceiver receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				heard.add(intent);
			}
		};
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, new IntentFilter(action));
		try
		{
			runUntil(new Callable<Boolean>() { public Boolean call() { return !heard.isEmpty(); } });
		}
		finally
		{
			LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
		}
	}

	void stop()
	{
		for (ServiceController<? extends Service> service : services.values())
			service.destroy();
	}
}
