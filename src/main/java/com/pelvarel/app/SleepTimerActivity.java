/*
 * The labels come from sleep_timer_choices and the minute values from sleep_timer_minutes, both
 * read by the same position. The two arrays must therefore have the same length and order.
 * onCreate checks the current setting and shows its status; a tap stores the new setting,
 * broadcasts it and closes the screen.
 */
package com.pelvarel.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.UserSessionPrefs;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvarel.services.PlaybackService;
import com.pelvarel.utils.TimeFormatter;

/**
 * The sleep timer chooser. A choice is kept in UserSessionPrefs (a timeout, or the end of the episode) and the
 * player is told with SLEEP_TIMER_CHANGED; playback pauses when the timer ends.
 */
public class SleepTimerActivity extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Minutes per list position, read when a row is tapped.
     */
    private int[] minutes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_timer);
        setTitle(R.string.player_sleep_timer);
        this.minutes = getResources().getIntArray(R.array.sleep_timer_minutes);
        UserSessionPrefs settings = UserSessionPrefs.getInstance();
        long remaining = PlaybackService.getSleepTimeRemaining();
        TextView status = (TextView) findViewById(R.id.sleep_timer_status);
        ListView list = (ListView) findViewById(R.id.sleep_timer_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.sleep_timer_choices)));
        list.setOnItemClickListener(this);
        int checked = 0;
        if (settings.isSleepTimeEndOfEpisode()) {
            // The last entry is taken to be the end-of-episode choice.
            checked = this.minutes.length - 1;
            status.setText(R.string.sleep_timer_end_of_episode);
        } else if (remaining > 0) {
            for (int i = 0; i < this.minutes.length; i++) {
                // The stored preference is in milliseconds, so choice 15 matches 900000. With no
                // match, index 0 stays checked; with several matches, the last one wins.
                if (this.minutes[i] * 60000 == settings.getSleepTimerPreference()) {
                    checked = i;
                }
            }
            // The remaining time arrives in milliseconds and is shown in seconds: 125000 becomes
            // 125.
            status.setText(getString(R.string.sleep_timer_remaining, TimeFormatter.formatTime((int) (remaining / 1000))));
        } else {
            status.setText(R.string.sleep_timer_off);
        }
        list.setItemChecked(checked, true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UserSessionPrefs settings = UserSessionPrefs.getInstance();
        int choice = this.minutes[position];
        // A negative choice is the end of the episode; the timeout is then off, as it is for 0.
        settings.setSleepTimeEndOfEpisode(choice < 0);
        // Example: 30 stores 1800000; -1 stores 0 and turns end-of-episode on.
        settings.setSleepTimerPreference(Math.max(0, choice) * 60000);
        StitcherApp.sendLocalBroadcast(new Intent("SLEEP_TIMER_CHANGED"));
        finish();
    }
}
