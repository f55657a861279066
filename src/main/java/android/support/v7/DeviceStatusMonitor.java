/*
 * Tracks, as a lazily created singleton, the device state that playback and downloads depend on:
 * network connectivity and type, battery level and charging, the storage location and its size,
 * connected accessories, and a few persisted preferences. Broadcast receivers and a phone-state
 * listener feed events into one main-looper handler. That handler uses message code 1 for network
 * refreshes, 2 for storage scans and 3 for registering the battery receivers, and it collapses
 * bursts with removeMessages. Each network pass sends at most one local broadcast. Storage scans
 * run in an AsyncTask and end with STORAGE_UPDATED. Most getters lock on the instance, as the
 * network pass does.
 */
package android.support.v7;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.net.ConnectivityManagerCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.pelvarel.api.classes.ApiConstants;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.automotive.AutomotiveActivityCarMode;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.DownloadService;
import com.pelvarel.services.LoaderServiceHelper;
import com.pelvarel.utils.AdConfig;
import com.pelvarel.utils.TextFormatter;
import com.pelvarel.utils.NetworkTypeUtils;
import com.pelvarel.utils.StitcherDatabase;
import com.pelvarel.utils.StitcherLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public final class DeviceStatusMonitor {

    private static final String TAG = DeviceStatusMonitor.class.getSimpleName();
    /**
     * volatile, so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile DeviceStatusMonitor sInstance = null;

    /**
     * 96 000 ms: the interval at which the handler re-reads network state with no event.
     */
    private static final long NETWORK_POLL_DELAY_MS = TimeUnit.MILLISECONDS.convert(96, TimeUnit.SECONDS);
    /**
     * 2 345 ms: the delay between a network event and the refresh it triggers, which lets a burst
     * of events collapse into one pass.
     */
    private static final long NETWORK_CHANGE_DELAY_MS = TimeUnit.MILLISECONDS.convert(2345, TimeUnit.MILLISECONDS);

    private final MessageHandler messageHandler;
    private SharedPreferences prefs = null;
    /**
     * The EXTRA_STATUS code from the last ACTION_BATTERY_CHANGED intent, and -1 until one arrives.
     * isCharging() compares it with FULL and CHARGING.
     */
    private int batteryStatus = -1;
    private int batteryPlugged = -1;
    /**
     * Starts at full, so before any reading the level check in onBatteryChanged does not lower the
     * threshold flag.
     */
    private float batteryLevel = 1f; // full
    private boolean batteryAboveThreshold = true;
    private boolean isTelephonyBusy = false;
    private boolean isMediaPlaying = false;
    private boolean isHeadsetConnected = false;
    private boolean isAutoConnected = false;
    /**
     * A free-form status string set by callers; "NONE" is the reset value.
     */
    private String currentStatus = "NONE";
    /**
     * Read once from an integer resource in the constructor; isFordSyncSupported() compares it
     * with 4.
     */
    private int configuredDensity = -1;
    private NetworkInfo activeNetworkInfo = null;
    /**
     * -1 means no active network.
     */
    private int activeNetworkType = -1;
    /**
     * Holds TelephonyManager.getNetworkType() from the last refresh, and -1 until the first one.
     */
    private int telephonyNetworkType = -1;
    private boolean isWifiNetwork = false;
    private boolean isMeteredNetwork = false;
    private boolean isCellularSlow = false;
    /**
     * The initial true is overwritten by the synchronous refresh in the constructor. The first
     * handler pass therefore compares against real state and broadcasts only later changes.
     */
    private boolean isNetworkConnected = true;

    /**
     * Listens for changed, low and okay only. onBatteryChanged also handles the power-connected
     * and power-disconnected actions, but they are not in this filter.
     */
    private final StitcherBroadcastReceiver batteryReceiver = new StitcherBroadcastReceiver("BatteryStatusReceiver") {
        @Override
        public void onReceive(String action, Intent intent) {
            DeviceStatusMonitor.this.onBatteryChanged(intent);
        }

        @Override
        public void registerBroadcastReceiver() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_BATTERY_LOW);
            filter.addAction(Intent.ACTION_BATTERY_OKAY);
            registerBroadcastReceiver(filter);
        }
    };

    private final StitcherBroadcastReceiver powerSaveReceiver = new StitcherBroadcastReceiver("PowerSaveStatusReceiver") {
        @Override
        public void onReceive(String action, Intent intent) {
            // Forwards the system power-save change unchanged as a local broadcast.
            DeviceStatusMonitor.this.sendBroadcast(intent);
        }

        @Override
        public void registerBroadcastReceiver() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            registerBroadcastReceiver(filter);
        }
    };

    /**
     * Both managers are set in the constructor before refreshNetworkState(), which dereferences
     * them without null checks.
     */
    private TelephonyManager telephonyManager = null;
    private ConnectivityManager connectivityManager = null;

    private final PhoneStateListener dataStateListener = new PhoneStateListener() {
        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            super.onDataConnectionStateChanged(state, networkType);
            // Data-state changes go through the same debounced update as connectivity broadcasts.
            DeviceStatusMonitor.this.scheduleNetworkUpdate();
        }
    };

    private final StitcherBroadcastReceiver networkReceiver = new StitcherBroadcastReceiver("NetworkReceiver") {
        @Override
        public void onReceive(String action, Intent intent) {
            DeviceStatusMonitor.this.scheduleNetworkUpdate();
        }

        @Override
        public void registerBroadcastReceiver() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerBroadcastReceiver(filter);
        }
    };

    private final StitcherBroadcastReceiver usbReceiver = new StitcherBroadcastReceiver("USBStatusReceiver") {
        @Override
        public void onReceive(String action, Intent intent) {
            // A missing "connected" extra reads as false and counts as a disconnect.
            final boolean isConnectedMySpin = DeviceStatusMonitor.this.isSpinConnected();
            final boolean isConnectedUSB = intent.getExtras().getBoolean("connected");
            // Playback is paused only when the flag says connected and USB just reported
            // disconnected. Other combinations are only logged.
            if (isConnectedMySpin && !isConnectedUSB) {
                if (ApiConstants.debugLogging)
                    StitcherLogger.d(TAG, "USBStatusReceiver.onReceive(): PAUSING PLAYBACK because USB DISCONNECTED while MySpin CONNECTED");
                StitcherApp.sendLocalBroadcast(new Intent("PAUSE"));
            } else if (ApiConstants.debugLogging)
                StitcherLogger.d(TAG, "USBStatusReceiver.onReceive(): isConnectedMySpin = " + isConnectedMySpin + " : isConnectedUSB = " + isConnectedUSB + " : extras = " + TextFormatter.describeIntent(intent));
        }

        @Override
        public void registerBroadcastReceiver() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.hardware.usb.action.USB_STATE");
            registerBroadcastReceiver(filter);
        }
    };

    /**
     * Builds the handler first, because the scheduling calls below post to it. The network,
     * battery and power-save receivers are registered later from the handler; only the USB
     * receiver is registered here.
     */
    private DeviceStatusMonitor() {
        messageHandler = new MessageHandler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
            	// Any exception is logged here, so one bad message cannot bring down the main
            	// looper that runs this handler.
            	try {
            		super.handleMessage(msg);
            		switch (msg.what) {
            		case 3: // monitor battery
            			if (ApiConstants.debugLogging)
            				StitcherLogger.d(TAG, "updateBatteryStatus() handle MESSAGE_MONITOR_BATTERY");
            			// isRegisteredGlobally() guards against registering a receiver twice if
            			// this message is handled again.
            			removeMessages(3);
            			if (!batteryReceiver.isRegisteredGlobally())
            				batteryReceiver.registerBroadcastReceiver();
            			if (!powerSaveReceiver.isRegisteredGlobally())
            				powerSaveReceiver.registerBroadcastReceiver();
            			break;
            		case 1: // connectivity change
            			// Locks the instance, so the locked getters never see a partly refreshed
            			// set of network fields.
            			synchronized (DeviceStatusMonitor.this) {
            				if (ApiConstants.debugLogging)
            					StitcherLogger.d(TAG, "updateNetworkStatus() handle MESSAGE_CONNECTIVITY_CHANGE: currently " + DeviceStatusMonitor.this.describeNetworkStatus(", "));
            				// The network receiver is registered on the first pass, about 2.3 s
            				// after construction, because the constructor schedules one.
            				if (!networkReceiver.isRegisteredGlobally())
            					networkReceiver.registerBroadcastReceiver();
            				// Clearing every pending connectivity message folds a burst of
            				// scheduleNetworkUpdate() calls into this one pass. Re-posting then
            				// keeps exactly one poll queued, so the state is re-read every 96 s
            				// even when no broadcast arrives.
            				removeMessages(1);
            				sendEmptyMessageDelayed(1, NETWORK_POLL_DELAY_MS);
            				// Snapshot the old values before refreshNetworkState() overwrites
            				// them; the comparisons below depend on that order.
            				final boolean wasConnected = isNetworkConnected;
            				final boolean wasMetered = isMeteredNetwork;
            				final int wasNetworkType = activeNetworkType;
            				final int wasTelephonyNetworkType = telephonyNetworkType;
            				refreshNetworkState();
            				Intent intent = null;
            				// Only one intent is sent per pass. A connect or disconnect takes
            				// precedence over a type or metering change. Nothing is sent while
            				// offline or when nothing changed.
            				if (isNetworkConnected != wasConnected) {
            					// Example: Wi-Fi drops and no network replaces it. wasConnected is
            					// true and isNetworkConnected is now false, so
            					// NETWORK_DISCONNECTED is sent and Adjust is put into offline
            					// mode.
            					intent = new Intent(isNetworkConnected ? "NETWORK_CONNECTED" : "NETWORK_DISCONNECTED");
            					try {
            						Adjust.setOfflineMode(!isNetworkConnected);
            					} catch (Exception e) {
            						StitcherLogger.e(TAG, e);
            					}
            				} else if (isNetworkConnected
            						&& (activeNetworkType != wasNetworkType
            								|| telephonyNetworkType != wasTelephonyNetworkType
            								|| isMeteredNetwork != wasMetered)) {
            					// Example: moving from Wi-Fi to cellular while staying connected
            					// changes activeNetworkType, so NETWORK_CHANGED is sent.
            					intent = new Intent("NETWORK_CHANGED");
            				} else {
            					// Every path leaves through a break inside the synchronized block,
            					// so control never falls into case 2.
            					break;
            				}
            				if (ApiConstants.debugLogging)
            					StitcherLogger.d(TAG, "updateNetworkStatus() connectivity CHANGED: " + DeviceStatusMonitor.this.describeNetworkStatus(", ") + " : broadcasting " + intent.toString());
            				StitcherApp.sendLocalBroadcast(intent);
            				break;
            			}
            		case 2: // update storage
            			if (ApiConstants.debugLogging)
            				StitcherLogger.d(TAG, "updateExternalStorageBytes() handle MESSAGE_UPDATE_STORAGE");
            			// Removes the other queued storage messages, so several
            			// scheduleStorageUpdate() calls within 5.7 s lead to one scan.
            			removeMessages(2);
            			// At most one scheduled scan runs at a time. onScanResult() clears the
            			// field so the next MESSAGE 2 can start another. The task started by
            			// clearStorage() is not stored here.
            			if (storageScanTask == null) {
            				storageScanTask = new StorageScanTask();
            				storageScanTask.execute(100); // updates/scans storage size
            			}
            			break;
            		}
            	} catch (Exception e) {
            		StitcherLogger.e(TAG, e);
            	}
            }
        };

        // Prefs and the managers must exist before refreshNetworkState(). The state is read once
        // synchronously so getters have values before the first delayed update.
        prefs = StitcherApp.getAppContext().getSharedPreferences("StitcherPrefs", Context.MODE_PRIVATE);
        // Prefs must be set before anything below reads or writes them.
        configuredDensity = StitcherApp.getAppContext().getResources().getInteger(2131558406);
        // The only receiver registered directly from the constructor. It reads isSpinConnected,
        // which is seeded a few lines later.
        usbReceiver.registerBroadcastReceiver();
        telephonyManager = (TelephonyManager) StitcherApp.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        connectivityManager = (ConnectivityManager) StitcherApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        refreshNetworkState();
        // From here on, every data-connection change schedules a network pass.
        telephonyManager.listen(dataStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
        // This first scheduled pass registers the network receiver and starts the 96 s poll cycle.
        scheduleNetworkUpdate();
        // registerReceiver() with a null receiver returns the current sticky battery intent
        // without registering. It can return null, which onBatteryChanged() ignores.
        onBatteryChanged(StitcherApp.getAppContext().registerReceiver(
                null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
        // The battery and power-save receivers are registered later, from the main looper, by
        // MESSAGE 3.
        scheduleBatteryMonitor();
        // Resolves and saves the storage path, and in doing so schedules the first storage scan.
        ensureStorageDirectory();
        // The head unit's connection, seeded now and followed from here on.
        setSpinConnected(MySpinServerSDK.sharedInstance().isConnected());
        MySpinServerSDK.sharedInstance().registerConnectionStateListener(new MySpinServerSDK.ConnectionStateListener() {
            @Override
            public void onConnectionStateChanged(boolean connected) {
                setSpinConnected(connected);
                // A head unit that connects opens car mode and asks the server what to play on it.
                if (connected) {
                    StitcherApp.getAppContext().startActivity(new Intent(StitcherApp.getAppContext(), AutomotiveActivityCarMode.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    LoaderServiceHelper.checkProtocolConnection("mySPIN");
                }
            }
        });

    }

    /**
     * Lazily created on first call. The handler always runs on the main looper, whatever thread
     * creates the instance.
     */
    public static DeviceStatusMonitor getInstance() {
        if (sInstance == null)
        {
            synchronized (DeviceStatusMonitor.class)
            {
                if (sInstance == null)
                    sInstance = new DeviceStatusMonitor();
            }
        }
        return sInstance;
    }

    private static final String STARTUP_REFRESH_KEY = "STARTUP_LAST_REFRESH";

    private boolean isCacheSyncing = false;
    private boolean isSyncInProgress = false;
    private boolean isStartupCompleted = false;
    private boolean isDownloadingOnline = false;

    /**
     * Adds the connect timeout as extra slack when there is no usable connection. The sum is cast
     * to int, so values above Integer.MAX_VALUE wrap.
     */
    public int adjustForConnection(long connectTimeoutMs) {
        // Example: a 10 000 ms timeout with a 15 000 ms connect timeout gives 25 000 ms when
        // hasUsableConnection() is false. With a usable connection it stays at 10 000 ms.
        if (!hasUsableConnection())
            connectTimeoutMs += ApiConstants.connectTimeoutMs;
        return (int)connectTimeoutMs;
    }

    public int getRequestTimeout() {
        return adjustForConnection(ApiConstants.requestTimeoutMs);
    }

    public int getReadTimeout() {
        return adjustForConnection(ApiConstants.readTimeoutMs);
    }
    
    /**
     * Each call queues another delayed message without deduplicating. The handler removes the rest
     * when the first one fires, so bursts within about 2.3 s cost only one refresh.
     */
    public void scheduleNetworkUpdate() {
        synchronized(this) {
            messageHandler.sendEmptyMessageDelayed(1, NETWORK_CHANGE_DELAY_MS);
        }
    }
    
    public void setLogicalDensity(float density) {
        // commit() writes synchronously on the calling thread, as do the other prefs setters here.
        prefs.edit().putFloat("logical_density", density).commit();
    }
    
    /**
     * The caller must hold the lock or be the constructor. Ethernet counts as Wi-Fi here.
     * isMeteredNetwork can only be true on Wi-Fi or Ethernet, so cellular is never flagged
     * metered.
     */
    private void refreshNetworkState() {
    	// getActiveNetworkInfo() returns null when no network is active; that case is handled
    	// first.
    	activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    	if (activeNetworkInfo == null) {
    		isNetworkConnected = false;
    		activeNetworkType = -1;
    	} else {
    		isNetworkConnected = activeNetworkInfo.isConnected();
    		activeNetworkType = activeNetworkInfo.getType();
    	}
    	switch (activeNetworkType) {
    	case ConnectivityManager.TYPE_ETHERNET:
    	case ConnectivityManager.TYPE_WIFI:
    		isWifiNetwork = true;
    		break;
    	default:
    		isWifiNetwork = false;
    	}
    	isMeteredNetwork = (isWifiNetwork && ConnectivityManagerCompat.isActiveNetworkMetered(connectivityManager));
    	// The telephony type is read even on Wi-Fi, so isCellularSlow reflects the cellular radio
    	// rather than the active network.
    	telephonyNetworkType = telephonyManager.getNetworkType();
    	// isCellularSlow is false for network class 1 or 2 and true for every other class.
    	// hasUsableConnection() treats true as usable.
    	switch (NetworkTypeUtils.getNetworkClass(telephonyNetworkType)) {
    	case 1:
    	case 2:
    		isCellularSlow = false;
    		break;
    	default:
    		isCellularSlow = true;
    	}
    }
    
    private void scheduleBatteryMonitor() {
        synchronized(this) {
            // Registration of the battery and power-save receivers runs 1 234 ms later on the main
            // looper, through code 3.
            messageHandler.sendEmptyMessageDelayed(3, 1234L);
        }
    }
    
    public boolean isBatteryUsable() {
        // Example: 10% while charging is usable, and 10% on battery after BATTERY_LOW is not.
        if (isBatteryAboveThreshold() || isCharging())
            return true;
        return false;
    }

    /**
     * With a live connection, the text is a data-mode label followed by the network type and
     * subtype. Otherwise it is the offline text. When isCellularSlow is false, the label is the
     * bandwidth message regardless of Wi-Fi.
     */
    public String describeNetworkStatus(String delimiter) {
        StringBuilder builder = new StringBuilder();
        // The power-save notice, when it applies, comes before the connection description.
        if (isPowerSaveRestricting())
            builder.append("Power Saving Mode May Disallow Network Access").append(delimiter);
        if (isNetworkConnected && (activeNetworkInfo != null)) {
            if (isCellularSlow)
                builder.append((isWifiNetwork && isMeteredNetwork) ?
                        "Minimize Data Mode" :
                            (!isWifiNetwork && UserSessionPrefs.getInstance().isMinimizeCellularData()) ?
                                    "Minimize Cellular Data Mode" :
                                        "Unlimited Data Mode");
            else
                builder.append("Insufficient Cellular Bandwidth");
            builder.append(delimiter).append("Connected via ");
            String networkName = activeNetworkInfo.getTypeName();
            // Falls back to the numeric type when the type has no name.
            if (TextUtils.isEmpty(networkName))
                builder.append("Network Type ").append(activeNetworkInfo.getType());
            else
                builder.append(networkName);
            String networkSubtype = activeNetworkInfo.getSubtypeName();
            if (!TextUtils.isEmpty(networkSubtype))
                builder.append(' ').append(networkSubtype);
        } else {
            builder.append("Offline Mode").append(delimiter).append("No Active Network");
        }
        return builder.toString();
    }

    public long getLastStartupRefresh() {
        // 0 means the time was never set or was cleared by resetLastStartupRefresh().
        return prefs.getLong(STARTUP_REFRESH_KEY, 0L);
    }

    public void resetLastStartupRefresh() {
        prefs.edit().putLong(STARTUP_REFRESH_KEY, 0L).commit();
    }

    public void setLastStartupRefresh() {
        // Stores wall-clock milliseconds since the epoch.
        prefs.edit().putLong(STARTUP_REFRESH_KEY, System.currentTimeMillis()).commit();
    }

    public void onVolumeChanged(int volume) {
    }

    /**
     * ACTION_BATTERY_CHANGED refreshes the level and status. BATTERY_LOW forces the threshold flag
     * off. BATTERY_OKAY and POWER_CONNECTED force it on. Null or unknown actions leave everything
     * unchanged.
     */
    public void onBatteryChanged(Intent batteryStatus) {
        // Are we charging / charged?
        final String action = (batteryStatus == null) ? null : batteryStatus.getAction();
        if (action == null)
            return;
        int statusCode = -1;
        // Actions not listed leave statusCode at -1, which matches no case below.
        switch (action) {
        case Intent.ACTION_BATTERY_LOW:
            statusCode = 4;
            break;
        case Intent.ACTION_BATTERY_OKAY:
            statusCode = 2;
            break;
        case Intent.ACTION_POWER_DISCONNECTED:
            statusCode = 1;
            break;
        case Intent.ACTION_POWER_CONNECTED:
            statusCode = 3;
            break;
        case Intent.ACTION_BATTERY_CHANGED:
            statusCode = 0;
            break;
        }
        switch (statusCode) {
        case 4:
            // A low-battery broadcast turns the flag off whatever the current level or charging
            // state.
            batteryAboveThreshold = false;
            break;
        case 3:
        case 2:
            batteryAboveThreshold = true;
            break;
        case 0:
            // isCharging() reads this field, so it must be set before the threshold check below.
            this.batteryStatus = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            this.batteryPlugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            final int batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            final int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Level divided by scale, e.g. 42/100 = 0.42. A scale of 0 gives NaN or Infinity,
            // which the next case skips. Missing extras give -1/-1 = 1.0.
            this.batteryLevel = ((float) batteryLevel) / ((float) scale);
            // fall through
        case 1:
            // Once the flag is false, level updates never raise it again. Only BATTERY_OKAY or
            // POWER_CONNECTED bring it back.
            if (!batteryAboveThreshold || Float.isNaN(this.batteryLevel) || Float.isInfinite(this.batteryLevel))
                break;
            // Example: 14/100 = 0.14 is below 0.15, so the flag turns false unless the status is
            // charging or full.
            batteryAboveThreshold = ((this.batteryLevel >= 0.15F) || isCharging());
            break;
        }
    }

    public void sendBroadcast(Intent intent) {
        StitcherApp.sendLocalBroadcast(intent);
    }
    
    public boolean hasOfflineContent() {
        // false when never stored. The delete action of the storage task also sets it false.
        return prefs.getBoolean("hasOfflineContent", false);
    }

    public void setOfflineContent(boolean hasOfflineContent) {
        prefs.edit().putBoolean("hasOfflineContent", hasOfflineContent).commit();
    }

    public CopyOnWriteArrayList<Feed> getDownloadFeeds() {
        // Returns the live list, not a copy. Iterating it is safe under concurrent writes because
        // CopyOnWriteArrayList iterators work on a snapshot.
        return downloadFeeds;
    }

    public CopyOnWriteArrayList<Episode> getListenLaterEpisodes() {
        return listenLaterEpisodes;
    }

    public void clearStorage() {
        if (ApiConstants.debugLogging)
            StitcherLogger.d(TAG, "clearStorage()");
        StitcherApp.startServiceSafely(new Intent(StitcherApp.getAppContext(), DownloadService.class).setAction("CANCEL_DOWNLOAD"));
        // The codes run in order: 200 deletes the top-level files, then 100 measures what remains,
        // and that size is the task's result. Nothing is deleted when storage is not writable,
        // though the cancel request above has already been sent.
        if (canWriteStorage())
            new StorageScanTask().execute(200, 100);
    }

    /**
     * Tries, in order: the saved path, the no-backup files dir, the external files dir, then the
     * first entry of getExternalFilesDirs(). Each lookup is guarded so a throwing API falls
     * through to the next. The chosen path is saved, so later calls return it straight away.
     */
    public File ensureStorageDirectory() {
        // A path saved earlier is returned as it is, even if it is no longer writable; the
        // fallbacks are tried only when nothing is saved.
        File extDir = getStorageDevice();
        if (extDir == null) {
            try {
                extDir = ContextCompat.getNoBackupFilesDir(StitcherApp.getAppContext());
            } catch (Exception e) {
                StitcherLogger.e(TAG, e);
            }
        }
        if (extDir == null) {
            try {
                extDir = StitcherApp.getAppContext().getExternalFilesDir(null);
            } catch (Exception e) {
                StitcherLogger.e(TAG, e);
            }
        }
        if (extDir == null) {
            try {
                File[] filePaths = ContextCompat.getExternalFilesDirs(
                        StitcherApp.getAppContext(),
                        null);
                if ((filePaths != null) && (filePaths.length > 0))
                    extDir = filePaths[0];
            } catch (Exception e) {
                StitcherLogger.e(TAG, e);
            }
        }
        if (extDir != null) {
            try {
                // The saved path may not exist yet, so it is created before use. A storage rescan
                // follows about 5.7 s later.
                extDir.mkdirs();
                setStorageDevicePath(extDir.getAbsolutePath());
                // Every successful call schedules a rescan, including when the saved path was
                // reused.
                scheduleStorageUpdate();
            } catch (Exception e) {
                StitcherLogger.e(TAG, e);
            }
        }
        return extDir;
    }

    /**
     * Each external files dir that is writable is added first, then the no-backup dir. Returns an
     * empty list on failure.
     */
    public List<File> getWritableStorageVolumes() {
        synchronized(this) {
            // A new list on each call; the caller may modify it freely.
            List<File> volumes = new ArrayList<>();
            try {
                File[] locations = ContextCompat.getExternalFilesDirs(StitcherApp.getAppContext(), null);
                if (locations != null) {
                    for (File path : locations) {
                        if ((path != null) && path.canWrite())
                            volumes.add(path);
                    }
                }
                File noBackup = ContextCompat.getNoBackupFilesDir(StitcherApp.getAppContext());
                if ((noBackup != null) && noBackup.canWrite())
                    volumes.add(noBackup);
            } catch (Exception e) {
                StitcherLogger.e(TAG, e);
            }
            return volumes;
        }
    }

    public File getStorageDevice() {
        // The literal "null" counts as unset, the same as empty. setStorageDevicePath() refuses to
        // store either value.
        final String storageDevice = StitcherApp.getPrefString("storage_device_path", null);
        if (TextUtils.isEmpty(storageDevice) || "null".equals(storageDevice))
            return null;
        return new File(storageDevice);
    }

    public void setStorageDevicePath(String path) {
        if (!TextUtils.isEmpty(path) && !"null".equals(path))
            StitcherApp.setPrefString("storage_device_path", path);
    }

    public boolean canReadStorage() {
        File extDir = getStorageDevice();
        if (extDir == null)
            return false;
        return extDir.canRead();
    }

    public boolean canWriteStorage() {
        File extDir = getStorageDevice();
        if (extDir == null)
            return false;
        return extDir.canWrite();
    }

    /**
     * Storage must be writable in every case. After that, any one of these is enough: the
     * online-download flag, Wi-Fi, or a usable connection when the Wi-Fi-only setting is off.
     */
    public boolean canDownload() {
        // Example: on cellular with a usable connection and Wi-Fi-only off, downloads are allowed.
        // Turning Wi-Fi-only on blocks them unless the online-download flag is set.
        if (canWriteStorage() && (isDownloadingOnline() || isOnWifi() || (hasUsableConnection() && !UserSessionPrefs.getInstance().isWifiOnly())))
            return true;
        return false;
    }

    public void scheduleStorageUpdate() {
        synchronized(this) {
            // 5 678 ms delay; the handler drops the duplicate messages when the first one fires.
            messageHandler.sendEmptyMessageDelayed(2, 5678L);
        }
    }

    public long getLastStorageBytes() {
        synchronized(this) {
            // -1 means unknown: no scan has finished yet, or a delete pass has just cleared it.
            return lastStorageBytes;
        }
    }

    /**
     * Returns 0 when no storage path is saved.
     */
    public long getFreeStorageBytes() {
        synchronized(this) {
            File extDir = getStorageDevice();
            if (extDir == null)
                return 0L;
            // File.getFreeSpace() returns 0 when the path names no partition, so 0 can mean a
            // missing path as well as full storage.
            return extDir.getFreeSpace();
        }
    }
    
    public void setCacheSyncing(boolean isSyncing) {
        synchronized(this) {
            isCacheSyncing = isSyncing;
        }
    }

    public boolean isCacheSyncing() {
        synchronized(this) {
            return isCacheSyncing;
        }
    }

    /**
     * A sync-status broadcast goes out on every call, including when the value did not change.
     */
    public void setSyncInProgress(boolean isSyncing) {
        synchronized(this) {
            isSyncInProgress = isSyncing;
            StitcherApp.sendLocalBroadcast(new Intent("SYNC_STATUS_UPDATE"));
        }
    }
    
    public boolean isSyncInProgress() {
        synchronized(this) {
            return isSyncInProgress;
        }
    }

    public void setStartupCompleted(boolean isCompleted) {
        synchronized(this) {
            isStartupCompleted = isCompleted;
            // Only the transition to true is broadcast.
            if (isStartupCompleted)
                StitcherApp.sendLocalBroadcast(new Intent("STARTUP_COMPLETED"));
        }
    }

    public boolean isStartupCompleted() {
        synchronized(this) {
            return isStartupCompleted;
        }
    }

    public boolean isDownloadingOnline() {
        // Read and written without the lock, unlike the sync and startup flags.
        return isDownloadingOnline;
    }

    public void setDownloadingOnline(boolean isDownloading)
    {
        isDownloadingOnline = isDownloading;
    }
    
    public boolean isOffline() {
        synchronized(this) {
            return !isNetworkConnected;
        }
    }

    public boolean isNetworkConnected() {
        synchronized(this) {
            return isNetworkConnected;
        }
    }

    /**
     * Same value as isNetworkConnected() and the negation of isOffline().
     */
    public boolean isConnected() {
        synchronized(this) {
            return isNetworkConnected;
        }
    }
    
    public boolean isMeteredNetwork() {
        synchronized(this) {
            return isMeteredNetwork;
        }
    }

    public boolean hasUsableConnection() {
        // Reads without the lock. Example: connected Ethernet gives true, and connected cellular
        // of network class 1 gives false.
        return (isNetworkConnected && (isWifiNetwork || isCellularSlow));
    }

    public boolean isOnWifi() {
        synchronized(this) {
            return (isNetworkConnected && isWifiNetwork);
        }
    }
    
    /**
     * Needs a connection that is not metered, and either Wi-Fi or the minimize-cellular setting
     * turned off.
     */
    public boolean isUnlimitedDataAllowed() {
        synchronized(this) {
            // Example: unmetered Wi-Fi gives true, metered Wi-Fi gives false, and cellular gives
            // false while the minimize-cellular setting is on.
            return (isNetworkConnected &&
                    (!isMeteredNetwork && (isWifiNetwork || !UserSessionPrefs.getInstance().isMinimizeCellularData())));
        }
    }

    private boolean isAudioConnected = false;
    
    public void setAudioConnected(boolean isAudioConnected) {
        if (ApiConstants.debugLogging)
            StitcherLogger.d(TAG, "setAudioConnected(): was = " + this.isAudioConnected + " : is = " + isAudioConnected);
        this.isAudioConnected = isAudioConnected;
    }

    public boolean isAudioConnected() {
        return isAudioConnected;
    }

    public int getChannelCount() {
        return 1;
    }

    public void refresh() {
    }

    private boolean isRoamingFlag = false;

    public void setRoaming(boolean isRoaming) {
        this.isRoamingFlag = isRoaming;
    }

    public boolean isUsbConnected() {
        return isUsbConnected;
    }

    public boolean isSpinConnected() {
        return isSpinConnected;
    }

    private boolean isUsbConnected = false;
    private boolean isSpinConnected = false;

    public void setUsbConnected(boolean isUsbConnected) {
        this.isUsbConnected = isUsbConnected;
    }

    /**
     * Seeded in the constructor and updated by the MySpin listener. The USB receiver reads it to
     * decide whether to pause.
     */
    public void setSpinConnected(boolean isConnected) {
        this.isSpinConnected = isConnected;
    }

    public boolean isTelephonyBusy() {
        return isTelephonyBusy;
    }

    public void setTelephonyBusy(boolean isTelephonyBusy) {
        this.isTelephonyBusy = isTelephonyBusy;
    }

    public boolean isMediaPlaying() {
        return isMediaPlaying;
    }

    public void setMediaPlaying(boolean isMediaPlaying) {
        this.isMediaPlaying = isMediaPlaying;
    }

    /**
     * Any failure reading the keyguard state is reported as unlocked.
     */
    public boolean isKeyguardLocked() {
        try {
            // The call returns true while the lock screen is showing.
            return ((KeyguardManager) StitcherApp.getAppContext().getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
        } catch (Exception e) {
            return false;
        }
    }
    
    public boolean isHandsFreeOrLocked() {
        // True when a headset or head unit is connected, or when the screen is locked.
        return (isHeadsetOrSpinConnected() || isKeyguardLocked());
    }
    
    public boolean isHeadsetOrSpinConnected() {
        return (isHeadsetConnected || isSpinConnected());
    }

    public boolean isAutoConnected() {
        return isAutoConnected;
    }

    public void setHeadsetConnected(boolean isConnected) {
        this.isHeadsetConnected = isConnected;
    }
    
    public void setAutoConnected(boolean isConnected) {
    	this.isAutoConnected = isConnected;
    }

    public boolean hasSeenFordSync() {
        // Defaults to true when the key has never been written.
        return prefs.getBoolean("ford_sync_seen", true);
    }

    public void setFordSyncSeen(boolean val) {
        prefs.edit().putBoolean("ford_sync_seen", val).commit();
    }

    public boolean isFordSyncEnabled() {
        // Only the resource value 1 enables it; any other value disables it.
        if (StitcherApp.getAppContext().getResources().getInteger(2131558402) == 1)
            return true;
        return false;
    }

    public boolean isFordSyncSupported() {
        return ((getConfiguredDensity() == 4) && isFordSyncEnabled());
    }
    
    public boolean isLargeScreen() {
        if ((StitcherApp.getAppContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
            return true;
        return false;
    }

    public boolean isXLargeScreen() {
        if ((StitcherApp.getAppContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
            return true;
        return false;
    }

    public boolean isLargeOrXLargeScreen() {
        if (isLargeScreen() || isXLargeScreen())
            return true;
        return false;
    }

    public boolean isLandscape() {
        if (StitcherApp.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            return true;
        return false;
    }
    
    public int getConfiguredDensity() {
        return configuredDensity;
    }

    /**
     * Returns -1 until setLogicalDensity() has been called.
     */
    public float getLogicalDensity() {
        return prefs.getFloat("logical_density", -1f);
    }
    
    public String getDensity() {
        // Falls back to entry 2 of the density table when no value is stored.
        return prefs.getString("density", AdConfig.densities[2]);
    }

    /**
     * A SecurityException, e.g. when the phone permission is not granted, is swallowed without
     * logging. Empty or failed lookups return the fixed fallback string.
     */
    public String getDeviceId() {
        String deviceID = null;
        try {
            deviceID = telephonyManager.getDeviceId();
        } catch (SecurityException e) {
        } catch (Exception e) {
            StitcherLogger.e(TAG, e);
        }
        if (TextUtils.isEmpty(deviceID))
            deviceID = "ff3c2dff28ffff06443d4bff2cffffffff69ffff";
        return deviceID;
    }

    public String getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(String currentStatus) {
        this.currentStatus = currentStatus;
    }

    public void resetCurrentStatus() {
        this.currentStatus = "NONE";
    }

    public void saveTimezoneOffset() {
        // Offset in ms divided by 1000 gives seconds, e.g. UTC-5 gives -18000000 / 1000 = -18000.
        int minutes = (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
        prefs.edit().putInt("timezone", minutes).commit(); // store local time in seconds, offset from GMT
    }

    /**
     * Returns 0 when saveTimezoneOffset() has never run.
     */
    public int getTimezoneOffset() {
        return prefs.getInt("timezone", 0);
    }

    /**
     * Below API 21 this is always false. From API 23, power-save mode counts only when the app is
     * not exempt from battery optimizations.
     */
    public boolean isPowerSaveRestricting() {
        int API = Build.VERSION.SDK_INT;
        if (API >= 21) {
            PowerManager powerMgr = (PowerManager) StitcherApp.getAppContext().getSystemService(Context.POWER_SERVICE);
            if (powerMgr != null) {
                boolean inPowerSaveMode = powerMgr.isPowerSaveMode();
                // & on two booleans evaluates both sides and gives the same result as &&.
                if (API >= 23)
                    return (inPowerSaveMode & (!powerMgr.isIgnoringBatteryOptimizations(StitcherApp.getAppContext().getPackageName())));
                else
                    return inPowerSaveMode;
            }
        }
        return false;
    }
    
    public boolean isBatteryAboveThreshold() {
        return batteryAboveThreshold;
    }
    
    /**
     * batteryStatus starts at -1, so this is false until the first battery intent arrives.
     */
    public boolean isCharging() {
        return ((batteryStatus == BatteryManager.BATTERY_STATUS_FULL) || (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING));
    }

    /**
     * Holds only the scan started by code 2. It is read and cleared on the main thread, in the
     * handler and in onPostExecute.
     */
    private StorageScanTask storageScanTask = null;
    /**
     * -1 means unknown. The scan and delete actions write it from the background thread.
     */
    private long lastStorageBytes = -1L;

    private class StorageScanTask extends AsyncTask<Integer, Long, Long> {

        private final String logTag = StorageScanTask.class.getSimpleName();

        @Override
        protected void onPostExecute(Long result) {
            // Runs on the main thread after doInBackground returns, including when the result is
            // -1.
            onScanResult(result);
        }

        // Action codes: 200 deletes all stored files, 100 rescans the stored size.
        protected Long calculateStorage(Integer... actionCodes) {
            try {
                File extDir = getStorageDevice();
                // Only the top-level entries are listed. The size scan sums their length() values
                // and does not recurse into subdirectories.
                File[] extFiles = ((extDir == null) ? null : extDir.listFiles());
                // Returns -1 when there is no storage path, the path cannot be listed, or no codes
                // were given. A -1 result still goes through onScanResult().
                if ((extDir == null) || (extFiles == null) || (actionCodes == null)) {
                    return -1L;
                }
                if (ApiConstants.debugLogging)
                    StitcherLogger.d(logTag, "StitcherFilesScanner action codes = { " + TextUtils.join(", ", actionCodes) + " }");
                // -1 remains when every code is unknown. Example: codes {200, 100} return the
                // scanned bytes, and codes {300} return -1.
                long totalBytes = -1L;
                for (Integer action : actionCodes) {
                    switch (action) {
                    // The result here is a count of deleted entries, not bytes. Only the top level
                    // is touched, and File.delete() removes a directory only when it is empty.
                    case 200: {
                        long filesDeleted = 0L;
                        // The database resets and the offline flag run before any file is deleted,
                        // so they happen even when deletion is cancelled part-way.
                        StitcherDatabase.getInstance().resetRetryCounts();
                        StitcherDatabase.getInstance().refreshAll();
                        setOfflineContent(false);
                        lastStorageBytes = -1L;
                        for (File extFile : extFiles) {
                            // A cancelled task returns -1 at the next file.
                            if (isCancelled())
                                return -1L;
                            if (extFile.delete())
                                ++filesDeleted;
                        }
                        totalBytes = filesDeleted;
                        break;
                    }
                    case 100: {
                        long scannedBytes = 0L;
                        for (File extFile : extFiles) {
                            if (isCancelled())
                                return -1L;
                            // A scan cancelled part-way returns -1 and does not update
                            // lastStorageBytes.
                            scannedBytes += extFile.length();
                        }
                        lastStorageBytes = scannedBytes;
                        totalBytes = scannedBytes;
                        break;
                    }
                    }
                }
                return totalBytes;
            } catch (Exception e) {
                StitcherLogger.e(logTag, e);
            }
            return -1L;
        }

        @Override
        protected Long doInBackground(Integer... actionCodes) {
            return calculateStorage(actionCodes);
        }

        /**
         * Runs on the main thread. It clears the running-task slot before broadcasting, so
         * listeners can schedule another scan right away.
         */
        protected void onScanResult(Long result) {
            if (ApiConstants.debugLogging)
                StitcherLogger.d(logTag, "StitcherFilesScanner result = " + result);
            storageScanTask = null;
            StitcherApp.sendLocalBroadcast(new Intent("STORAGE_UPDATED"));
        }

    }

    private final CopyOnWriteArrayList<Feed> downloadFeeds = new CopyOnWriteArrayList<Feed>();
    private final CopyOnWriteArrayList<Episode> listenLaterEpisodes = new CopyOnWriteArrayList<Episode>();

    /**
     * Each value may have been stored as an int or a long. Reading the wrong type throws
     * ClassCastException, so each read retries as an int. A missing key gives 0.
     */
    public Bundle getStationAndListIds(String stationId) {
        long sid = 0L;
        try {
            // Example: a value stored with putInt(5) makes getLong throw ClassCastException, and
            // the int retry returns 5.
            sid = prefs.getLong(stationId, 0L);
        } catch (ClassCastException cce) {
            sid = prefs.getInt(stationId, 0);
        }
        long lid = 0L;
        try {
            lid = prefs.getLong(stationId + "lid", 0L);
        } catch (ClassCastException cce) {
            lid = prefs.getInt(stationId + "lid", 0);
        }
        Bundle bundle = new Bundle();
        bundle.putLong("stationId", sid);
        bundle.putLong("listId", lid);
        return bundle;
    }

    public void setDownloadFeeds(List<Feed> downloadFeeds) {
        if (ApiConstants.debugLogging)
            StitcherLogger.d(TAG, "setDownloadFeeds(): num feeds = " + ((downloadFeeds == null) ? "null" : downloadFeeds.size()));
        // When the caller passes the list that getDownloadFeeds() returned, clearing first would
        // empty the source before addAll. The identity check keeps the list intact in that case. A
        // null argument just empties the list.
        if (this.downloadFeeds != downloadFeeds) {
            this.downloadFeeds.clear();
            if (downloadFeeds != null)
                this.downloadFeeds.addAll(downloadFeeds);
        }
    }

    public void setListenLaterEpisodes(List<Episode> gListenLaterEpisodes) {
        if (ApiConstants.debugLogging)
            StitcherLogger.d(TAG, "setDownloadListenLaterEpisodes(): num episodes = " + ((gListenLaterEpisodes == null) ? "null" : gListenLaterEpisodes.size()));
        // Same identity guard as setDownloadFeeds(), for the list returned by
        // getListenLaterEpisodes().
        if (this.listenLaterEpisodes != gListenLaterEpisodes) {
            this.listenLaterEpisodes.clear();
            if (gListenLaterEpisodes != null)
                this.listenLaterEpisodes.addAll(gListenLaterEpisodes);
        }
    }

    /**
     * Writes the two keys that getStationAndListIds() reads back: playlistId under stationId, and
     * size under stationId + "lid".
     */
    public void saveStationPosition(String stationId, long playlistId, long size) {
        // A single commit writes both keys together. The value under the "lid" key is size, and
        // getStationAndListIds() returns it as listId.
        prefs.edit().putLong(stationId, playlistId).putLong(stationId + "lid", size).commit();
    }
}
