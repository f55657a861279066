/*
 * Keeps serializable values in an in-memory map shared by the whole process through one lazily
 * created instance. Reads take the shared read lock and writes take the exclusive write lock, so
 * readers don't block each other. Nothing is written to disk, so values last only as long as the
 * process.
 */
package com.helpshift.support.storage;

import com.helpshift.storage.KeyValueStorage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class IMAppSessionStorage implements KeyValueStorage {
    private Map<String, Serializable> sessionStorage = new HashMap<String, Serializable>();
    private Lock readLock;
    private Lock writeLock;

    private IMAppSessionStorage() {
        ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
        readLock = readWriteLock.readLock();
        writeLock = readWriteLock.writeLock();
    }

    /**
     * The JVM initializes this holder class on the first getInstance call, so the single instance
     * is built exactly once without explicit locking.
     */
    private static class LazyHolder {
        private static final IMAppSessionStorage INSTANCE = new IMAppSessionStorage();
    }

    public static IMAppSessionStorage getInstance() {
        return LazyHolder.INSTANCE;
    }

    /** This method to be used only to get object set by set(). */
    @Override
    public Serializable get(String key) {
        if (key == null) { return null; }

        Serializable result;
        readLock.lock();
        result = sessionStorage.get(key);
        readLock.unlock();
        return result;
    }

    @Override
    public void removeKey(String key) {
        if (key == null) { return ; }
        writeLock.lock();
        sessionStorage.remove(key);
        writeLock.unlock();
    }

    @Override
    public void removeAllKeys() {
        writeLock.lock();
        sessionStorage.clear();
        writeLock.unlock();
    }

    /**
     * There is no separate backup here; the value goes only to the in-memory map, exactly as with
     * set.
     */
    @Override
    public void setWithBackup(String key, Serializable value) {
        set(key, value);
    }

    @Override
    public boolean set(String key, Serializable value) {
        // Returns true only when a non-null value was replaced; a new key, or one previously
        // mapped to null, gives false.
        if (key == null) { return false; }

        writeLock.lock();
        Serializable oldValue = sessionStorage.put(key, value);
        writeLock.unlock();

        return oldValue != null;
    }

    @Override
    public List<String> getAllKeys() {
        // Copying the keys under the read lock gives callers a snapshot that later writes can't
        // change.
        readLock.lock();
        List<String> keySet = new ArrayList<String>(sessionStorage.keySet());
        readLock.unlock();

        return keySet;
    }

    /**
     * Only a stored Boolean overrides the default; a String "true" under the key still yields
     * defaultValue.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        Serializable value = get(key);
        if (value instanceof Boolean)
            defaultValue = (Boolean) value;

        return defaultValue;
    }

    public String getString(String key, String defaultValue) {
        Serializable value = get(key);
        if (value instanceof String)
            return (String) value;

        return defaultValue;
    }
}
