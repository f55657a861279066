/*
 * A single-callback interface; implementers receive the new and old dimensions together.
 */
package com.pelvarel.listeners;

/**
 * Told a view's new size, with the orientation of the configuration at that time.
 */
public interface MyOnResizeListener
{
    void onResize(int orientation, int width, int height, int oldWidth, int oldHeight);
}
