/*
 * Stand-in for the Cast framework (outside code that no registry serves): turns the menu's cast item
 * into a cast button. Tapping it opens a chooser: the stand-in device while no session is on (picking
 * it starts a session), "Stop casting" while one is (ending the session and the device's playback).
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;

public final class CastButtonFactory {
    private CastButtonFactory() {
    }

    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item == null)
            throw new IllegalArgumentException("menu doesn't contain a menu item whose ID is " + menuResourceId);
        final CastContext castContext = CastContext.getSharedInstance(context);
        ImageButton button = new ImageButton(context);
        button.setImageDrawable(item.getIcon());
        button.setBackgroundColor(0);
        button.setContentDescription(item.getTitle());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final SessionManager sessionManager = castContext.getSessionManager();
                final boolean connected = sessionManager.getCurrentCastSession() != null;
                PopupMenu chooser = new PopupMenu(view.getContext(), view);
                chooser.getMenu().add(connected ? "Stop casting" : CastContext.DEVICE_NAME);
                chooser.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem chosen) {
                        if (connected)
                            sessionManager.endCurrentSession(true);
                        else
                            sessionManager.startSession();
                        return true;
                    }
                });
                chooser.show();
            }
        });
        item.setActionView(button);
        item.setVisible(true);
        return item;
    }
}
