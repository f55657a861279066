/*
 * Stand-in for the car head-unit SDK, a device link that no registry serves: the members that the app calls,
 * plus the device's side. The head unit's connection is set by setConnected (a test's own call or the start),
 * and the SDK tells its connection listeners; vehicle data that the head unit sends (sendVehicleData) goes to
 * the listeners registered for its key. Listeners are told on the main thread.
 */
package com.bosch.myspin.serversdk;

import android.os.Handler;
import android.os.Looper;

import com.bosch.myspin.serversdk.vehicledata.MySpinVehicleData;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MySpinServerSDK
{
    /** Told when a head unit connects (true) or disconnects (false). */
    public interface ConnectionStateListener
    {
        void onConnectionStateChanged(boolean connected);
    }

    private static final MySpinServerSDK instance = new MySpinServerSDK();

    private volatile boolean connected = false;
    private final List<ConnectionStateListener> connectionListeners = new CopyOnWriteArrayList<ConnectionStateListener>();
    private final Map<Long, List<VehicleDataListener>> vehicleDataListeners = new ConcurrentHashMap<Long, List<VehicleDataListener>>();

    private MySpinServerSDK()
    {
    }

    public static MySpinServerSDK sharedInstance()
    {
        return instance;
    }

    public boolean isConnected()
    {
        return connected;
    }

    public void registerConnectionStateListener(ConnectionStateListener listener)
    {
        if (!connectionListeners.contains(listener))
            connectionListeners.add(listener);
    }

    public void unregisterConnectionStateListener(ConnectionStateListener listener)
    {
        connectionListeners.remove(listener);
    }

    /** Vehicle data comes only from a connected head unit. */
    public void registerVehicleDataListenerForKey(VehicleDataListener listener, long key)
    {
        if (!connected)
            throw new IllegalStateException("no head unit connected");
        List<VehicleDataListener> listeners = vehicleDataListeners.get(key);
        if (listeners == null)
        {
            listeners = new CopyOnWriteArrayList<VehicleDataListener>();
            vehicleDataListeners.put(key, listeners);
        }
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    /** Removes the listener from every key it was registered for. */
    public void unregisterVehicleDataListener(VehicleDataListener listener)
    {
        for (List<VehicleDataListener> listeners : vehicleDataListeners.values())
            listeners.remove(listener);
    }

    // the head unit's side

    /** The head unit connects or disconnects; the listeners are told of a change. */
    public void setConnected(final boolean isConnected)
    {
        if (connected == isConnected)
            return;
        connected = isConnected;
        onMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                for (ConnectionStateListener listener : connectionListeners)
                    listener.onConnectionStateChanged(isConnected);
            }
        });
    }

    /** The connected head unit reports a value; the listeners for its key get it. */
    public void sendVehicleData(final MySpinVehicleData data)
    {
        if (!connected)
            throw new IllegalStateException("no head unit connected");
        final List<VehicleDataListener> listeners = vehicleDataListeners.get(data.getVehicleDataKey());
        if (listeners == null)
            return;
        onMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                for (VehicleDataListener listener : listeners)
                    listener.onVehicleDataUpdate(data.getVehicleDataKey(), data);
            }
        });
    }

    private static void onMainThread(Runnable task)
    {
        if (Looper.myLooper() == Looper.getMainLooper())
            task.run();
        else
            new Handler(Looper.getMainLooper()).post(task);
    }
}
