/*
 * Forwards every size change of a RelativeLayout to one optional listener, adding the current
 * screen orientation to the new and old sizes.
 */
package com.pelvarel.ux;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.pelvarel.listeners.MyOnResizeListener;

/**
 * A RelativeLayout that tells its listener each new size (the banner ad's frame: it sizes the ad's
 * side image to the room left).
 */
public class MultiSizeRelativeLayout extends RelativeLayout
{
    /**
     * Null means no one is told; setting a new listener replaces the old one.
     */
    private MyOnResizeListener onResizeListener = null;

    public MultiSizeRelativeLayout(Context context)
    {
        super(context);
    }

    public MultiSizeRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MultiSizeRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void setOnResizeListener(MyOnResizeListener listener)
    {
        onResizeListener = listener;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
    {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (onResizeListener != null)
        {
            // On the first layout the old width and height are 0; orientation is read from the
            // resources' current configuration at the moment of the change.
            onResizeListener.onResize(getResources().getConfiguration().orientation, width, height, oldWidth, oldHeight);
        }
    }
}
