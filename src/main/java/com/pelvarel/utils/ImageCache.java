/*
 * Lazily creates one ImageCache and one Volley RequestQueue, each under the class lock.
 * ImageLoader uses the cache, keyed by whatever string it passes as url.
 */
package com.pelvarel.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.pelvarel.app.StitcherApp;

/**
 * The app's one Volley request queue and its in-memory artwork cache.
 */
public final class ImageCache implements ImageLoader.ImageCache
{
    private static ImageCache instance = null;
    private static RequestQueue requestQueue = null;

    /**
     * The limit is in bytes, because sizeOf returns each bitmap's byte count. For example,
     * 1000x1000 ARGB_8888 bitmaps take 4,000,000 bytes each, so two fit in 8,388,608 and adding a
     * third evicts the least recently used.
     */
    private final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(8 * 1024 * 1024)
    {
        @Override
        protected int sizeOf(String key, Bitmap value)
        {
            return value.getByteCount();
        }
    };

    public static synchronized ImageCache getInstance()
    {
        if (instance == null)
            instance = new ImageCache();
        return instance;
    }

    public static synchronized RequestQueue getRequestQueue()
    {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(StitcherApp.getAppContext());
        return requestQueue;
    }

    public static ImageLoader.ImageCache getImageCache()
    {
        return getInstance();
    }

    public void clear()
    {
        // Drops every cached bitmap; the request queue is left as it is.
        bitmaps.evictAll();
    }

    @Override
    public Bitmap getBitmap(String url)
    {
        return bitmaps.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap)
    {
        bitmaps.put(url, bitmap);
    }
}
