/*
 * Keeps the start-side drawer in step with broadcasts, the home button and back. Every drawer call
 * looks up drawer_layout again and does nothing when the layout has none, so subclasses without a
 * drawer still work. The receiver is live only while the screen is resumed. playOnLoad is only
 * stored here, for subclasses to read.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;

import com.pelvarel.receivers.StitcherBroadcastReceiver;

/**
 * A screen with a navigation drawer (its layout's drawer_layout): a CLOSE_DRAWER_IF_OPEN broadcast,
 * back and an opened link close it; the home button opens it on the first level and goes back on
 * deeper ones. setPlayOnLoad marks that what loads next is to play.
 */
public abstract class DrawerActivity extends BaseActivity
{
    protected boolean playOnLoad = false;

    private final StitcherBroadcastReceiver drawerReceiver = new StitcherBroadcastReceiver("DrawerReceiver")
    {
        @Override
        protected void onReceive(Intent intent)
        {
            // The intent is not inspected, so any broadcast delivered here closes the drawer.
            setDrawerOpen(false);
        }
    };

    public void setPlayOnLoad(boolean playOnLoad)
    {
        this.playOnLoad = playOnLoad;
    }

    public void setDrawerOpen(boolean open)
    {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // With no drawer in this layout, opening or closing does nothing.
        if (drawer == null)
        {
            return;
        }
        if (open)
        {
            drawer.openDrawer(GravityCompat.START);
        }
        else
        {
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    protected boolean isDrawerOpen()
    {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        return drawer != null && drawer.isDrawerOpen(GravityCompat.START);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() != android.R.id.home)
        {
            return super.onOptionsItemSelected(item);
        }
        // With fragments on the back stack, home acts as back even when the drawer is open; it
        // toggles the drawer only on the first level.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
        {
            onBackNavigation();
        }
        else
        {
            setDrawerOpen(!isDrawerOpen());
        }
        // Home is consumed in both branches, so the superclass never sees it.
        return true;
    }

    @Override
    public void onBackPressed()
    {
        // An open drawer takes the back press; only with the drawer closed does back pop fragments
        // or finish.
        if (isDrawerOpen())
        {
            setDrawerOpen(false);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        drawerReceiver.registerLocalReceiver();
    }

    @Override
    protected void onPause()
    {
        drawerReceiver.unregisterLocalReceiver();
        super.onPause();
    }
}
