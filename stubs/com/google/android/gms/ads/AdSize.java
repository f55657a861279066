/*
 * Stand-in for the mobile-ads SDK's ad size (an outside ad service that no registry serves): a width and
 * a height in dp.
 */
package com.google.android.gms.ads;

public final class AdSize
{
    private final int width;
    private final int height;

    public AdSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }
}
