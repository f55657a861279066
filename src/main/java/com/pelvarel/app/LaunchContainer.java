package com.pelvarel.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.pelvarel.receivers.StitcherBroadcastReceiver;

/**
 * The launcher. Its content frame (between the page tabs and the bottom bar of network status, player
 * and banner ad) shows a page, or a screen opened from one on the back stack; the drawer lists the
 * sections. Pages are tabs, page 0 the front page; a section is the drawer item of that order,
 * section 0 the front page. Deep links and alerts that it is opened with start
 * their loads (BaseActivity.onResume).
 */
public class LaunchContainer extends AbstractAdFragment
{
    private boolean paused = true;
    private TabLayout tabLayout = null;
    private NavigationView navigation = null;

    private final StitcherBroadcastReceiver pageReceiver = new StitcherBroadcastReceiver("GotoPageReceiver")
    {
        @Override
        protected void onReceive(Intent intent)
        {
            setCurrentPage(intent.getIntExtra("currentPage", 0));
        }
    };

    public LaunchContainer()
    {
        // the banner's slides end its animation; a slide out also takes it off the screen
        showAnimationListener = new AdSlide(false);
        hideAnimationListener = new AdSlide(true);
    }

    /**
     * Called on every return of the app to the foreground. The launcher keeps nothing registered or
     * running while the app is in the background (its receivers and the banner follow its own resume
     * and pause), so there is nothing here to pause or unregister.
     */
    public static void pauseAndUnregister()
    {
    }

    public boolean isPaused()
    {
        return paused;
    }

    public void setCurrentPage(int page)
    {
        TabLayout.Tab tab = tabLayout.getTabAt(page);
        if (tab != null && !tab.isSelected())
        {
            tab.select();
        }
    }

    public void setSelectedSection(int section)
    {
        Menu menu = navigation.getMenu();
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).getOrder() == section)
            {
                navigation.setCheckedItem(menu.getItem(i).getItemId());
            }
        }
    }

    public void setPlayerVisible(boolean visible)
    {
        findViewById(R.id.player_container).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Expanded, the player takes the room of the content above the banner; collapsed, it is a bar.
     */
    public void setPlayerExpanded(boolean expanded)
    {
        View bar = findViewById(R.id.tabContainer);
        LinearLayout.LayoutParams player = (LinearLayout.LayoutParams) findViewById(R.id.player_container).getLayoutParams();
        bar.getLayoutParams().height = expanded ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        player.height = expanded ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
        player.weight = expanded ? 1 : 0;
        findViewById(R.id.launch_content).setVisibility(expanded ? View.GONE : View.VISIBLE);
        bar.requestLayout();
    }

    /**
     * The episode's page, from a list of station stationId (its result comes back with request code 5).
     */
    public void openFeedEpisode(int stationId, int listId, long feedId, long episodeId, String title)
    {
        Intent intent = new Intent(this, EpisodeInfoActivity.class);
        intent.putExtra("stationId", (long) stationId);
        intent.putExtra("listId", (long) listId);
        intent.putExtra("feedId", feedId);
        intent.putExtra("episodeId", episodeId);
        intent.putExtra("feedTitle", title);
        startActivityForResult(intent, 5);
    }

    private void showPage(int page)
    {
        if (page == 0 && getSupportFragmentManager().findFragmentByTag(FrontPageFragment.TAG) == null)
        {
            getSupportFragmentManager().beginTransaction().replace(R.id.launch_content, FrontPageFragment.newInstance(null), FrontPageFragment.TAG).commit();
        }
    }

    private void showSection(int section)
    {
        setDrawerOpen(false);
        if (section == 0)
        {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            setCurrentPage(0);
            showPage(0);
        }
        else if (section >= 2 && section <= 4)
        {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportFragmentManager().beginTransaction().replace(R.id.launch_content, section == 2 ? new MyStationsFragment() : section == 3
                    ? EpisodeListFragment.newInstance(null) : StationGroupsFragment.newInstance(null), "section" + section).commit();
            setSelectedSection(section);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch_container);
        setTitle(R.string.app_name);

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.page_front_page));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                showPage(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {
            }
        });

        navigation = (NavigationView) findViewById(R.id.launch_navigation);
        navigation.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener()
        {
            @Override
            public boolean onNavigationItemSelected(MenuItem item)
            {
                showSection(item.getOrder());
                return true;
            }
        });

        if (savedInstanceState == null)
        {
            showPage(0);
        }
    }

    @Override
    protected void onResume()
    {
        paused = false;
        super.onResume();
        pageReceiver.registerLocalReceiver();
    }

    @Override
    protected void onPause()
    {
        paused = true;
        pageReceiver.unregisterLocalReceiver();
        super.onPause();
    }

    private final class AdSlide implements Animation.AnimationListener
    {
        private final boolean out;

        AdSlide(boolean out)
        {
            this.out = out;
        }

        @Override
        public void onAnimationStart(Animation animation)
        {
        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            animating = false;
            if (out)
            {
                findViewById(R.id.advertisementContainer).setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {
        }
    }

    /**
     * A station group's stations, over the screen shown, on the back stack.
     */
    public void openStationGroup(com.pelvarel.api.classes.StationGroup group, int groupId)
    {
        Bundle args = new Bundle();
        args.putLong("stationGroupId", groupId);
        args.putString("stationGroupName", group.getName());
        getSupportFragmentManager().beginTransaction().replace(R.id.launch_content, StationGroupFragment.newInstance(args)).addToBackStack(null).commit();
    }

    /**
     * A station's shows, over the screen shown (its group's stations), on the back stack.
     */
    public void openStation(com.pelvarel.api.classes.Station station, String groupName)
    {
        Bundle args = new Bundle();
        args.putLong("stationId", station.getStationId());
        args.putLong("listId", station.getListId());
        args.putString("stationName", station.getName());
        getSupportFragmentManager().beginTransaction().replace(R.id.launch_content, StationFeedFragment.newInstance(args)).addToBackStack(null).commit();
    }
}
