package com.pelvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.cu;
import android.widget.TextView;

import com.pelvarel.api.classes.Episode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The launcher against the API server stand-in: the front page, its tabs and pull to refresh, a deep link
 * and an alert.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchContainerTest
{
    private LauncherRun run;

    @Before
    public void start() throws Exception
    {
        run = new LauncherRun();
    }

    @After
    public void stop()
    {
        run.stop();
    }

    private static List<Long> ids(LaunchContainer launcher)
    {
        List<Long> ids = new ArrayList<Long>();
        for (Episode episode : LauncherRun.rows(launcher))
            ids.add(episode.getId());
        return ids;
    }

    private LaunchContainer openFrontPage() throws Exception
    {
        LaunchContainer launcher = run.open(new Intent(Intent.ACTION_MAIN));
        run.settle();
        return launcher;
    }

    @Test
    public void theFrontPageListsTheServersEpisodesInOrder() throws Exception
    {
        // the newest episode of each show: the favourites' first, then newest first (the banned show left out)
        assertEquals(Arrays.asList(1003L, 7003L, 2002L, 5003L, 3004L, 4002L, 6002L), ids(openFrontPage()));
    }

    @Test
    public void switchingTabLoadsTheOtherList() throws Exception
    {
        LaunchContainer launcher = openFrontPage();

        launcher.findViewById(R.id.right_tab).performClick();
        run.settle();
        assertTrue(cu.getInstance().isUfpNewsItemsOnly());
        assertEquals("the News shows only", Arrays.asList(1003L, 2002L), ids(launcher));

        launcher.findViewById(R.id.left_tab).performClick();
        run.settle();
        assertEquals(7, ids(launcher).size());
    }

    @Test
    public void pullToRefreshBringsTheServersNewEpisode() throws Exception
    {
        LaunchContainer launcher = openFrontPage();
        run.server.publish(6, 6003, "Ants", "2024-05-08 10:00:00");

        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(launcher.findViewById(R.id.swipeRefresh))).onRefresh();
        run.settle();

        assertEquals(Arrays.asList(1003L, 7003L, 2002L, 5003L, 6003L, 3004L, 4002L), ids(launcher));
    }

    @Test
    public void aDeepLinkToAShowStartsThatShowsLoad() throws Exception
    {
        run.open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://podcasts.example/s?fid=3")));

        Intent load = LauncherRun.started("LOAD_FEED");
        assertEquals(3L, load.getLongExtra("feedId", 0L));
        assertTrue(load.getBooleanExtra("KEY_IS_AUTO_PLAY", false));
    }

    @Test
    public void anAlertStartsItsEpisodesLoad() throws Exception
    {
        run.open(new Intent("ALERT_LAUNCH").putExtra("type", "eid").putExtra("value", "3004").putExtra("fromAlert", true).putExtra("alertId", "7"));

        assertEquals("7", LauncherRun.started("ACTION_NOTIFICATION").getStringExtra("alertId"));
        Intent load = LauncherRun.started("LOAD_EPISODE_FEED_AND_PLAY");
        assertEquals(3004L, load.getLongExtra("episodeId", 0L));
        assertTrue(load.getBooleanExtra("fromAlert", false));
    }

    @Test
    public void aLinkToAnUnknownShowShowsTheServersError() throws Exception
    {
        run.open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://podcasts.example/s?fid=999")));
        // the error dialog shows one at a time: a screen an earlier test left open may be the one to show it
        run.runUntil(() -> {
            Dialog shown = ShadowDialog.getLatestDialog();
            TextView text = shown == null ? null : (TextView) shown.findViewById(2131820965);
            return text != null && "Show not found".equals(text.getText().toString());
        });
    }
}
