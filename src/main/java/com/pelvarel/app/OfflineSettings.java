/*
 * Each of the three switches is set from its stored value and then wired to the same listener.
 * onCheckedChanged tells the switches apart by view id and writes the new value back. The Wi-Fi
 * and auto-refresh values live in UserSessionPrefs, and the keep-heard value lives in
 * StitcherDatabase.
 */
package com.pelvarel.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.UserSessionPrefs;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.pelvarel.receivers.AutoRefreshReceiver;
import com.pelvarel.utils.StitcherDatabase;

/**
 * The offline settings: whether downloads wait for Wi-Fi, whether played listen-later episodes stay
 * saved, and whether the lists refresh and download on their own in the background.
 */
public class OfflineSettings extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_settings);
        setTitle(R.string.offline_settings);
        bind(R.id.offline_wifi_only, UserSessionPrefs.getInstance().isWifiOnly());
        bind(R.id.offline_keep_heard, StitcherDatabase.getInstance().isOfflineArchive());
        bind(R.id.offline_auto_refresh, UserSessionPrefs.getInstance().isAutoRefreshEnabled());
    }

    private void bind(int id, boolean checked) {
        // The layout must hold a Switch under each id; any other view type fails the cast.
        Switch view = (Switch) findViewById(id);
        view.setChecked(checked);
        // The listener is attached after setChecked, so filling in the stored value does not write
        // it back.
        view.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean checked) {
        int id = view.getId();
        // Any id other than the first two is taken to be the auto-refresh switch.
        if (id == R.id.offline_wifi_only) {
            UserSessionPrefs.getInstance().setWifiOnly(checked);
        } else if (id == R.id.offline_keep_heard) {
            StitcherDatabase.getInstance().setOfflineArchive(checked);
        } else {
            // kept even while the server has given no refresh interval yet, when enabling schedules nothing
            UserSessionPrefs.getInstance().setAutoRefresh(checked);
            if (checked) {
                // Turning the switch on schedules the background refresh through
                // AutoRefreshReceiver; turning it off cancels it.
                AutoRefreshReceiver.enableAutoRefresh();
            } else {
                AutoRefreshReceiver.disableAutoRefresh();
            }
        }
    }
}
