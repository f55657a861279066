/*
 * Caches typefaces by string resource id in a SparseArray guarded by the class lock. Each one is
 * built on its first request from the asset path fonts/ plus that resource's text.
 */
package com.pelvarel.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;

import com.pelvarel.app.StitcherApp;

/**
 * The app's fonts: a string resource names a font file under assets/fonts/. Each is loaded once;
 * a file that can't be read gives the default typeface.
 */
public final class Fonts
{
    private static final String TAG = Fonts.class.getSimpleName();
    private static final SparseArray<Typeface> typefaces = new SparseArray<Typeface>();

    private Fonts()
    {
    }

    /**
     * synchronized because every caller shares the one SparseArray.
     */
    public static synchronized Typeface getTypeface(int fileNameRes)
    {
        Typeface typeface = typefaces.get(fileNameRes);
        if (typeface == null)
        {
            Context context = StitcherApp.getAppContext();
            try
            {
                // A failed load is cached as Typeface.DEFAULT too, so a bad file is tried only
                // once per process.
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + context.getString(fileNameRes));
            }
            catch (RuntimeException e)
            {
                StitcherLogger.e(TAG, e);
                typeface = Typeface.DEFAULT;
            }
            typefaces.put(fileNameRes, typeface);
        }
        return typeface;
    }
}
