/*
 * Sends every show request through run(). run() shows it at once when an activity is attached and
 * resumed, drops it when the activity is finishing, and queues it otherwise. The owner must call
 * attach, forward pause and resume from its own callbacks, and call destroy at the end; resume
 * replays the queue.
 */
package com.pelvarel.utils;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows an activity's dialogs and dialog fragments only while it is resumed: one asked for while it
 * is paused (or before it first resumes) waits, in order, for resume(); destroy() drops those left.
 * A dialog fragment's tag is its class name.
 */
public class LifecycleDelegate
{
    private static final String TAG = LifecycleDelegate.class.getSimpleName();

    private FragmentActivity activity = null;
    private boolean resumed = false;
    private final List<Runnable> pending = new ArrayList<Runnable>();

    public void attach(FragmentActivity activity)
    {
        this.activity = activity;
    }

    public void pause()
    {
        resumed = false;
    }

    public void resume()
    {
        resumed = true;
        // The queue is copied and cleared before replaying, because a replayed request can land
        // back in pending, for example when no activity is attached.
        List<Runnable> waiting = new ArrayList<Runnable>(pending);
        pending.clear();
        for (Runnable show : waiting)
        {
            run(show);
        }
    }

    public void destroy()
    {
        resumed = false;
        pending.clear();
        activity = null;
    }

    public void showDialog(final Dialog dialog)
    {
        run(new Runnable()
        {
            @Override
            public void run()
            {
                dialog.show();
            }
        });
    }

    public void showFragment(DialogFragment fragment)
    {
        showFragment(fragment, null);
    }

    public void showFragment(final DialogFragment fragment, Bundle arguments)
    {
        // Arguments are set now, not when the show runs, so a queued fragment already carries
        // them.
        if (arguments != null)
        {
            fragment.setArguments(arguments);
        }
        run(new Runnable()
        {
            @Override
            public void run()
            {
                fragment.show(activity.getSupportFragmentManager(), fragment.getClass().getName());
            }
        });
    }

    private void run(Runnable show)
    {
        if (!resumed || activity == null)
        {
            pending.add(show);
            return;
        }
        // A finishing activity drops the request instead of queueing it, so it never appears after
        // a later resume.
        if (activity.isFinishing())
        {
            return;
        }
        try
        {
            show.run();
        }
        catch (Exception e)
        {
            StitcherLogger.e(TAG, e);
        }
    }
}
