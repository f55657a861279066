/*
 * Hosts the app's main screen. Two tabs and a navigation drawer choose what fills launch_content,
 * and openStationGroup, openStation, openShow and searches stack further screens over it on the
 * back stack. A tab selection calls showPage, and a drawer item calls showSection with the item's
 * order; showSection clears the back stack first. Local broadcast receivers bring in page changes,
 * player state, sign-in and invite events, card taps, migration results and link prompts.
 * userReceiver lives from onCreate to onDestroy, while the others and the paused flag follow
 * onResume and onPause.
 */
package com.pelvarel.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.PremiumOfferDialog;
import android.support.v7.UserSessionPrefs;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderServiceHelper;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.utils.StitcherDatabase;

/**
 * The launcher. Its content frame (between the page tabs and the bottom bar of network status, player
 * and banner ad) shows a page, or a screen opened from one on the back stack; the drawer lists the
 * sections. Pages are tabs, page 0 the front page; a section is the drawer item of that order,
 * section 0 the front page. Deep links and alerts that it is opened with start
 * their loads (BaseActivity.onResume). The compact player controls are the bar while something is loaded.
 */
public class LaunchContainer extends AbstractAdActivity
{
    /**
     * True except between onResume and onPause; it starts true because nothing is shown before the
     * first resume.
     */
    private boolean paused = true;
    private TabLayout tabLayout = null;
    private NavigationView navigation = null;

    /**
     * Switches to the broadcast's currentPage, or to the front page (0) when the extra is missing;
     * setCurrentPage ignores an index that has no tab.
     */
    private final StitcherBroadcastReceiver pageReceiver = new StitcherBroadcastReceiver("GotoPageReceiver")
    {
        @Override
        protected void onReceive(Intent intent)
        {
            setCurrentPage(intent.getIntExtra("currentPage", 0));
        }
    };

    /** The player bar shows while the player has something loaded. */
    private final StitcherBroadcastReceiver nowPlayingReceiver = new StitcherBroadcastReceiver("NowPlayingReceiver")
    {
        @Override
        protected void onReceive(Intent intent)
        {
            // Every broadcast reads the player's current episode again instead of reading anything
            // from the intent.
            setPlayerVisible(PlaybackService.getCurrentEpisode() != null);
        }
    };

    /** A registration whose user data is loading. */
    private boolean registered = false;

    /**
     * Registered while the launcher lives, as these come while other screens are on top: the startup's
     * user data (its invite flows stored, the favorites wizard opened for a user it marks), a sign-in or
     * registration (the user data loaded, with a registration the registration invite flow, once) and an
     * invite link or alert.
     */
    private final StitcherBroadcastReceiver userReceiver = new StitcherBroadcastReceiver("LaunchUserReceiver")
    {
        @Override
        protected void onReceive(Intent intent)
        {
            // Actions are told apart by name: USER_DATA_LOADED first, then a sign-in or
            // registration, and any other action is treated as an invite.
            UserSessionPrefs prefs = UserSessionPrefs.getInstance();
            if ("USER_DATA_LOADED".equals(intent.getAction()))
            {
                // A missing flow id is stored as -1, and the registration check below skips a -1
                // id.
                prefs.setInviteId(intent.getIntExtra("inviteFlowID", -1));
                prefs.setRegInviteId(intent.getIntExtra("regInviteFlowID", -1));
                if (intent.getBooleanExtra("favorites_wizard", false))
                {
                    startActivity(new Intent(LaunchContainer.this, FavoritesWizardActivity.class));
                }
                // Example: USER_REGISTERED sets registered, then the load arrives with
                // regInviteFlowID 7 while seenInviteReg is false, so the flag is set and invite 7
                // opens. A later registration opens nothing, because seenInviteReg is already set.
                if (registered && !prefs.isSeenInviteReg() && prefs.getRegInviteId() != -1)
                {
                    prefs.setSeenInviteReg(true);
                    openInvite(prefs.getRegInviteId());
                }
                // Cleared on every data load, so only the load that follows a registration can
                // open the registration invite.
                registered = false;
            }
            else if ("USER_AUTHENTICATED".equals(intent.getAction()) || "USER_REGISTERED".equals(intent.getAction()))
            {
                // the user's data, as the start loads it; a registration's invite opens once it is there
                registered = "USER_REGISTERED".equals(intent.getAction());
                LoaderServiceHelper.startLoading();
            }
            else
            {
                // INVITE_ID defaults to -1 when the broadcast carries none, and the invite screen
                // is opened with that value.
                openInvite(intent.getIntExtra("INVITE_ID", -1));
            }
        }
    };

    /**
     * The taps on the premium page's cards (BannerPagerAdapter): a show, a station, or a link, which opens as the app's
     * own links do (a web page that is not one of them opens in the browser).
     */
    private final StitcherBroadcastReceiver cardReceiver = new StitcherBroadcastReceiver("CarouselCardReceiver")
    {
        @Override
        protected void onReceive(Intent intent)
        {
            // GOTO_FEED and GOTO_STATION are checked first; any other action is taken to be a link
            // in EXTRA_URI.
            if ("GOTO_FEED".equals(intent.getAction()))
            {
                openShow(intent.getLongExtra("EXTRA_FEED_ID", 0L));
            }
            else if ("GOTO_STATION".equals(intent.getAction()))
            {
                // The station is looked up by both its id and its list id; when the database has
                // no such station, nothing happens.
                com.pelvarel.api.classes.Station station = StitcherDatabase.getInstance().getStationById(intent.getLongExtra("EXTRA_STATION_ID", 0L), intent.getLongExtra("EXTRA_STATION_LID", 0L));
                if (station != null)
                {
                    openStation(station, null);
                }
            }
            else
            {
                Uri uri = Uri.parse(intent.getStringExtra("EXTRA_URI"));
                // A non-null type in the parsed bundle marks a link that handleAlertBundle
                // handles; without one the URI goes to ACTION_VIEW, for example the browser for a
                // web page.
                Bundle link = parseUrl2(uri);
                if (link.getString("type") != null)
                {
                    handleAlertBundle(link);
                }
                else
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
            }
        }
    };

    /**
     * The subscription migration's result (and a loaded subscription): the subscription now kept, or
     * the server's error for the migration.
     */
    private final StitcherBroadcastReceiver migrationReceiver = new StitcherBroadcastReceiver("MigrationReceiver")
    {
        @Override
        protected void onReceive(Intent intent)
        {
            boolean failed = "GENERIC_ERROR".equals(intent.getAction());
            // A GENERIC_ERROR is shown only when its retry action is LOAD_HOWL_USER, and other
            // errors are ignored here; any other action counts as success.
            if (failed && !"LOAD_HOWL_USER".equals(intent.getStringExtra("KEY_RETRY_INTENT_ACTION")))
            {
                return;
            }
            // The dialog is shown through the lifecycle delegate. Title and message switch
            // together on failed: either the server's error text, or the subscription source read
            // from UserSessionPrefs.
            getLifecycleDelegate().showDialog(new AlertDialog.Builder(LaunchContainer.this)
                    .setTitle(failed ? R.string.migration_failed : R.string.subscription_title)
                    .setMessage(failed ? intent.getStringExtra("com.pelvarel.app.EXTRA_ERROR_MESSAGE")
                            : getString(R.string.subscription_source, UserSessionPrefs.getInstance().getSubscriptionSource()))
                    .setNeutralButton(android.R.string.ok, null).create());
        }
    };

    /**
     * The links' prompts (from alerts and cards): the premium offer, whose purchase posts the link's authMethod
     * and authSource, and, for a user back from a migration, the account section's sign-in with the link's email.
     */
    private final StitcherBroadcastReceiver linkReceiver = new StitcherBroadcastReceiver("LinkLaunchReceiver")
    {
        @Override
        protected void onReceive(Intent intent)
        {
            if ("PROMPT_FOR_AUTHENTICATION".equals(intent.getAction()))
            {
                // The offer dialog receives the broadcast's extras unchanged as its arguments, and
                // the account section is not opened in this case.
                getLifecycleDelegate().showFragment(new PremiumOfferDialog(), intent.getExtras());
                return;
            }
            showSection(5);
            // The replace committed by showSection runs asynchronously. Running it now puts the
            // account section's views in place before account_email is looked up, and that field
            // is then filled from the linkUrl's email query parameter.
            getSupportFragmentManager().executePendingTransactions();
            ((EditText) findViewById(R.id.account_email)).setText(Uri.parse(intent.getStringExtra("linkUrl")).getQueryParameter("email"));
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

    /**
     * Lets other code check whether the launcher is between onResume and onPause.
     */
    public boolean isPaused()
    {
        return paused;
    }

    public void setCurrentPage(int page)
    {
        // getTabAt returns null for a page with no tab (only 0 and 1 exist), so such a page is
        // ignored. Selecting an unselected tab fires onTabSelected and so showPage, while an
        // already selected tab is left alone; this is why showSection(0) also calls showPage
        // itself.
        TabLayout.Tab tab = tabLayout.getTabAt(page);
        if (tab != null && !tab.isSelected())
        {
            tab.select();
        }
    }

    public void setSelectedSection(int section)
    {
        // A section is matched on the menu item's order, not its index in the menu; when no item
        // has that order, the checked item stays as it was.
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
        // GONE rather than INVISIBLE, so the hidden bar takes no space in the layout.
        findViewById(R.id.player_container).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Expanded, the player takes the room of the content above the banner; collapsed, it is a bar.
     */
    public void setPlayerExpanded(boolean expanded)
    {
        // Example, expanding: tabContainer's height becomes MATCH_PARENT, the player gets height 0
        // and weight 1 so it fills the space its LinearLayout has left, and launch_content becomes
        // GONE. Collapsing puts back WRAP_CONTENT, weight 0 and VISIBLE.
        View bar = findViewById(R.id.tabContainer);
        LinearLayout.LayoutParams player = (LinearLayout.LayoutParams) findViewById(R.id.player_container).getLayoutParams();
        bar.getLayoutParams().height = expanded ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        player.height = expanded ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
        player.weight = expanded ? 1 : 0;
        findViewById(R.id.launch_content).setVisibility(expanded ? View.GONE : View.VISIBLE);
        // The layout params are changed in place, so a new layout pass has to be requested for
        // them to take effect.
        bar.requestLayout();
    }

    /**
     * The episode's page, from a list of station stationId (its result comes back with request code 5).
     */
    public void openFeedEpisode(int stationId, int listId, long feedId, long episodeId, String title)
    {
        // stationId and listId are widened from the int parameters and stored as longs. The result
        // comes back to this activity's onActivityResult with request code 5.
        Intent intent = new Intent(this, EpisodeInfoActivity.class);
        intent.putExtra("stationId", (long) stationId);
        intent.putExtra("listId", (long) listId);
        intent.putExtra("feedId", feedId);
        intent.putExtra("episodeId", episodeId);
        intent.putExtra("feedTitle", title);
        startActivityForResult(intent, 5);
    }

    /**
     * After a sign-in or sign-out: the menu again, as on a resume, as the cast button is for a signed-in user.
     */
    void refreshMenu()
    {
        // castMenuItem is dropped before the invalidate, and the invalidate makes
        // onCreateOptionsMenu run again to build the menu afresh.
        castMenuItem = null;
        supportInvalidateOptionsMenu();
    }

    private void showPage(int page)
    {
        // Only pages 0 and 1 have a screen. A page whose tagged fragment is already present is
        // left as it is, so reselecting it does not rebuild it; the replace is not added to the
        // back stack.
        if (page == 0 && getSupportFragmentManager().findFragmentByTag(FrontPageFragment.TAG) == null)
        {
            getSupportFragmentManager().beginTransaction().replace(R.id.launch_content, FrontPageFragment.newInstance(null), FrontPageFragment.TAG).commit();
        }
        else if (page == 1 && getSupportFragmentManager().findFragmentByTag(PremiumPageFragment.TAG) == null)
        {
            getSupportFragmentManager().beginTransaction().replace(R.id.launch_content, new PremiumPageFragment(), PremiumPageFragment.TAG).commit();
        }
    }

    /** Shows the drawer's section: 0 the front page, 3 listen later, 4 browse, 5 the account, 6 invites. */
    public void showSection(int section)
    {
        // The drawer closes for every section, including values that match no branch below and so
        // change nothing else.
        setDrawerOpen(false);
        if (section == 0)
        {
            // popBackStack with a null name and POP_BACK_STACK_INCLUSIVE removes every back-stack
            // entry, which drops any screens opened over a page or section.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            setCurrentPage(0);
            // setCurrentPage fires showPage only when the front page tab was not already selected,
            // so showPage is called here too; it does nothing when the front page fragment is
            // already shown.
            showPage(0);
            setSelectedSection(0);
        }
        else if (section >= 2 && section <= 5)
        {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // Each section's fragment is tagged "section" plus its number; for example, 4 gives
            // StationGroupsFragment under "section4", and 5 gives AccountFragment.
            getSupportFragmentManager().beginTransaction().replace(R.id.launch_content, section == 2 ? new MyStationsFragment() : section == 3
                    ? EpisodeListFragment.newInstance(null) : section == 4 ? StationGroupsFragment.newInstance(null) : new AccountFragment(), "section" + section).commit();
            setSelectedSection(section);
        }
        else if (section == 6)
        {
            // Uses the invite id stored by the last user data load, which is -1 when that flow was
            // missing.
            openInvite(UserSessionPrefs.getInstance().getInviteId());
        }
    }

    private void openInvite(int inviteId)
    {
        // Every invite opening goes through here and carries the id in INVITE_ID, including when
        // it is -1.
        startActivity(new Intent(this, InviteFriendsActivity.class).putExtra("INVITE_ID", inviteId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch_container);
        setTitle(R.string.app_name);

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // Tab positions 0 and 1 are the page numbers that showPage understands.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.page_front_page));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.page_premium));
        // Added after the tabs, so the automatic selection of the first added tab does not reach
        // showPage; the first screen is chosen further down instead.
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
                // A drawer item's order in its menu is its section number.
                showSection(item.getOrder());
                return true;
            }
        });

        // This runs only on a fresh start. After a recreation the fragment manager restores the
        // shown screen and the player controls, and adding them again would duplicate them.
        if (savedInstanceState == null)
        {
            // with no user, the account section's sign-in comes first
            if (UserSessionPrefs.getInstance().getUserId() == 0)
            {
                showSection(5);
            }
            else
            {
                showPage(0);
            }
            // the player bar, for a user signed in now or later
            getSupportFragmentManager().beginTransaction().add(R.id.player_container, PlayerControlsFragment.newInstance(new Bundle())).commit();
        }
        // Paired with the unregister in onDestroy, so there is one registration for each launcher
        // instance.
        userReceiver.registerLocalReceiver();
    }

    @Override
    protected void onDestroy()
    {
        userReceiver.unregisterLocalReceiver();
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        // Cleared before super.onResume, so isPaused already returns false during the base class's
        // resume work.
        paused = false;
        super.onResume();
        // These receivers only run while the launcher is in front; onPause unregisters the same
        // five.
        linkReceiver.registerLocalReceiver();
        pageReceiver.registerLocalReceiver();
        nowPlayingReceiver.registerLocalReceiver();
        cardReceiver.registerLocalReceiver();
        migrationReceiver.registerLocalReceiver();
        // Now-playing broadcasts sent while paused were missed, so the bar is set from the
        // player's current state.
        setPlayerVisible(PlaybackService.getCurrentEpisode() != null);
    }

    @Override
    protected void onPause()
    {
        // Set before the receivers are removed and before super.onPause, the reverse of onResume's
        // order.
        paused = true;
        linkReceiver.unregisterLocalReceiver();
        pageReceiver.unregisterLocalReceiver();
        nowPlayingReceiver.unregisterLocalReceiver();
        cardReceiver.unregisterLocalReceiver();
        migrationReceiver.unregisterLocalReceiver();
        super.onPause();
    }

    /**
     * Listens to the banner's slide animations; one instance serves slides in and another serves
     * slides out (out true).
     */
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
            // The inherited animating flag is cleared when either slide ends. Only a slide out
            // also hides the container, so its space is freed once it has moved off screen.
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
        // The int groupId is stored as a long, and the group itself supplies only its name.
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
        // The station's id, list id and name become the fragment's arguments.
        Bundle args = new Bundle();
        args.putLong("stationId", station.getStationId());
        args.putLong("listId", station.getListId());
        args.putString("stationName", station.getName());
        getSupportFragmentManager().beginTransaction().replace(R.id.launch_content, StationFeedFragment.newInstance(args)).addToBackStack(null).commit();
    }

    /**
     * A show's page, over the screen shown, on the back stack; the show's details and episodes load.
     */
    public void openShow(long feedId)
    {
        Bundle args = new Bundle();
        args.putLong("feedId", feedId);
        getSupportFragmentManager().beginTransaction().replace(R.id.launch_content, ShowInfoFragment.newInstance(args)).addToBackStack(null).commit();
        // The feed load starts right after the fragment's transaction is committed, with both
        // flags false.
        LoaderServiceHelper.loadFeed(feedId, false, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // The search item is inflated only when the menu has none yet, so a menu that already
        // holds one never gets a second.
        if (menu.findItem(R.id.action_search) == null)
        {
            getMenuInflater().inflate(R.menu.launch_search, menu);
            final MenuItem item = menu.findItem(R.id.action_search);
            ((SearchView) MenuItemCompat.getActionView(item)).setOnQueryTextListener(new SearchView.OnQueryTextListener()
            {
                @Override
                public boolean onQueryTextSubmit(String query)
                {
                    // The search field is collapsed before the results screen is pushed on the
                    // back stack, so Back returns to the screen where the search was made.
                    MenuItemCompat.collapseActionView(item);
                    getSupportFragmentManager().beginTransaction().replace(R.id.launch_content, SearchFragment.newInstance(query)).addToBackStack(null).commit();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String text)
                {
                    // Returning false leaves typing to SearchView's default handling; nothing is
                    // searched until the query is submitted.
                    return false;
                }
            });
        }
        return true;
    }
}
