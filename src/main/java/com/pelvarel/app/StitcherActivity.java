/*
 * Shared activity behaviour: the title and action bar are kept in step, the cast menu item is
 * added and the cast introductory overlay offered, and activity results pass through a chain of
 * overlay, billing and sign-in handlers. onStart registers the activity with StitcherApp as a
 * ForegroundListener and onStop removes it, so the activity that turns the app foreground gets
 * onAppForeground (hide the play notification, then a roadblock or a load) and the one that turns
 * it background gets onAppBackground (show the notification, set a pending load). title and
 * loaderPending survive recreation through SaveInstanceState, and isSavingInstanceState marks the
 * span from saving state to the next restore or fragment resume.
 */
package com.pelvarel.app;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.BillingManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.DeviceStatusMonitor;
import android.support.v7.SocialSignInHelper;
import android.support.v7.GoogleSignInHelper;
import android.support.v7.UserSessionPrefs;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.pelvarel.api.classes.ApiConstants;
import com.pelvarel.cast.CastManager;
import com.pelvarel.cast.CastOverlayActivity;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderServiceHelper;
import com.pelvarel.utils.AdManager;
import com.pelvarel.utils.SubscriptionHelper.FilterMode;
import com.pelvarel.utils.SaveInstanceState;
import com.pelvarel.utils.StitcherLogger;
import com.pelvarel.utils.TextFormatter;

import java.util.concurrent.TimeUnit;

public class StitcherActivity extends AppCompatActivity implements ForegroundListener
{
    private static final String TAG = StitcherActivity.class.getSimpleName();
    /**
     * Equals 1000.
     */
    private static final long ONE_SECOND_MILLIS = TimeUnit.MILLISECONDS.convert(
            1,
            TimeUnit.SECONDS
    );

    /**
     * Set in onDestroy and never reset, so once true this instance reports destroyed on every API
     * level through isDestroyed.
     */
    private boolean destroyed = false;
    private boolean isSavingInstanceState = false;
    /**
     * Token returned by StitcherApp.sendBroadcastDelayed for the pending MEDIA_SESSION_CHANGED
     * broadcast, kept so the next refresh can cancel it; null after an abort.
     */
    private static Intent mediaSessionIntent = null;
    /**
     * The intent's action and extras are not read; every delivery just re-runs the overlay checks
     * below.
     */
    private final StitcherBroadcastReceiver adReceiver = new StitcherBroadcastReceiver("AdReceiver")
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The receiver is only registered between onResume and onPause, so the overlay is only
            // tried while this activity is resumed.
            showCastIntroductoryOverlay();
        }
    };

    /**
     * Holds the last non-empty title after TextFormatter.format; setTitle leaves it unchanged for
     * an empty title, so it can still be null if no real title was ever set.
     */
    @SaveInstanceState
    private CharSequence title = null;
    /**
     * Starts true, so a fresh activity that takes the first foreground event begins loading unless
     * the auto-connect or AD_FREE returns or a roadblock come first.
     */
    @SaveInstanceState
    private boolean loaderPending = true;

    /**
     * Should be displayed on cast enabled devices which have cast menu item.
     */
    private void showCastIntroductoryOverlay()
    {
        // The overlay opens only when the cast item is visible, the cast state is not 1,
        // the user is not a guest and the SEEN_OVERLAY_CAST_BUTTON flag is unset.
        if (castMenuItem != null && castMenuItem.isVisible()) {
            // 1: no cast devices available
            if (CastManager.getInstance().getCastState() == 1) {
                if (ApiConstants.debugLogging) {
                    StitcherLogger.d(TAG, "showCastIntroductoryOverlay(): cast state = CastState.NO_DEVICES_AVAILABLE");
                }
            } else if (UserSessionPrefs.getInstance().isGuest()) {
                if (ApiConstants.debugLogging) {
                    StitcherLogger.d(TAG, "showCastIntroductoryOverlay(): not displaying as user has not completed sign-in");
                }
            } else if (!UserSessionPrefs.getInstance().hasSeenOverlay("SEEN_OVERLAY_CAST_BUTTON")) {
                // actionMenuItem is protected and not assigned in this class, so this collapse
                // happens only if a subclass sets it and its action view is open.
                if (actionMenuItem != null && actionMenuItem.isActionViewExpanded()) {
                    actionMenuItem.collapseActionView();
                }
                Intent intent = new Intent(this, CastOverlayActivity.class);
                // OverlayLauncher gets request code 6 here, and
                // OverlayLauncher.handleActivityResult is the first handler tried in
                // onActivityResult.
                OverlayLauncher.launch(this, intent, 6);
            } else if (ApiConstants.debugLogging) {
                StitcherLogger.d(TAG, "showCastIntroductoryOverlay(): already seen");
            }
        } else {
            if (ApiConstants.debugLogging) {
                StitcherLogger.d(TAG, "showCastIntroductoryOverlay(): cast icon not visible");
            }
        }
    }

    /**
     * Static so it can be applied to any ActionBar; setTitle calls it on every title change, and
     * setDisplayOptions replaces all earlier display options rather than adding to them.
     */
    public static void setupActionBar(ActionBar actionBar, CharSequence title)
    {
        actionBar.setDisplayOptions( ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME );
        actionBar.setTitle( title );

        actionBar.setLogo( R.drawable.ic_icon_l );

        // The logo is always set, but it is shown only when one of these two checks is true.
        boolean useLogo = DeviceStatusMonitor.getInstance().isLargeOrXLargeScreen() ||
                              DeviceStatusMonitor.getInstance().isLandscape();

        actionBar.setDisplayUseLogoEnabled( useLogo );
    }

    /**
     * Shows a roadblock ad on top of the current activity.
     */
    protected void showRoadblock()
    {
        // Called from onAppForeground when AdManager has a playlist name; on that foreground event
        // no load is started.
        try
        {
            DeviceStatusMonitor status = DeviceStatusMonitor.getInstance();

            // The same isAutoConnected() check also ends onAppForeground early.
            if( status.isAutoConnected() )
            {
                return;
            }

            if ( ApiConstants.debugLogging )
            {
                StitcherLogger.d(TAG, "ADKIT showRoadblock(): START ROADBLOCK ACTIVITY");
            }

            Context context = StitcherApp.getAppContext();
            Intent roadblock = new Intent(context, RoadblockAdActivity.class);

            // Started from this activity so the result comes back through onActivityResult here
            // with request code 7584.
            startActivityForResult(roadblock, 7584);
        }
        catch (Exception x )
        {
            // Any failure while starting the roadblock is logged and not rethrown to the caller.
            StitcherLogger.e(TAG, x);
        }

    }

    protected boolean isLoaderPending()
    {
        return loaderPending;
    }

    protected void refreshTitleAndIndicator()
    {
        setTitle(title);
        // A non-empty fragment back stack gets the back indicator; otherwise the default indicator
        // is used.
        if (getSupportFragmentManager()
                .getBackStackEntryCount() > 0)
        {
            setBackHomeIndicator();
        }
        else
        {
            setDefaultHomeIndicator();
        }
    }

    /**
     * These three setters only swap the home-as-up drawable; the display options set by
     * setupActionBar stay as they are.
     */
    protected void setDefaultHomeIndicator()
    {
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
    }

    protected void setBackHomeIndicator()
    {
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_indicator);
    }

    protected void setCloseHomeIndicator()
    {
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back_dark);
    }

    /**
     * Returns the formatted form stored by setTitle, not the raw argument, and null until a
     * non-empty title has been set.
     */
    public CharSequence getTitleText()
    {
        return title;
    }

    /**
     * Neither this nor showWelcomeHowlOverlay checks a seen flag before launching, unlike
     * showCastIntroductoryOverlay.
     */
    public void showMyStationsOverlay()
    {
        Intent intent = new Intent(this, MyStationsOverlayActivity.class);
        OverlayLauncher.launch(this, intent, 6);
    }

    public void showWelcomeHowlOverlay()
    {
        Intent intent = new Intent(this, WelcomeHowlOverlayActivity.class);
        OverlayLauncher.launch(this, intent, 10 );
    }

    /**
     * Read only by showCastIntroductoryOverlay, which collapses its action view before the cast
     * overlay opens.
     */
    protected MenuItem actionMenuItem = null;

    /**
     * Filled by onCreateOptionsMenu from CastManager.setUpMediaRouteButton and cleared on every
     * onResume; the overlay check treats null as the cast icon not being visible.
     */
    protected MenuItem castMenuItem = null;

    /**
     * Passed to CastOverlayActivity.setupMenu on every onPrepareOptionsMenu; onCreateOptionsMenu
     * resets it to the cast menu whenever it inflates.
     */
    protected int menuResId = R.menu.cast_menu;

    protected void setLoaderPending( boolean pending )
    {
        this.loaderPending = pending;
    }

    /***
     * The framework's isDestroyed() is only available above JELLY_BEAN.
     */
    @Override
    public boolean isDestroyed()
    {
        // On JELLY_BEAN and below only the local flag counts, and the short-circuit keeps
        // super.isDestroyed() from being called there; above it, either the flag or the framework
        // can report destroyed.
        if ( !destroyed && ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN ||
                                                 !super.isDestroyed() ) )
        {
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        if ( ApiConstants.debugLogging )
        {
            StitcherLogger.d( TAG, "onActivityResult(): requestCode = " + requestCode + " : resultCode = " + resultCode + " : data = " + data );
        }

        // Result handlers are tried in this order and the first one returning true ends the chain;
        // a result none of them claims is dropped.
        super.onActivityResult( requestCode, resultCode, data );

        boolean handled = OverlayLauncher.handleActivityResult( requestCode, resultCode, data );
        if ( handled )
        {
            return;
        }

        handled = BillingManager.getInstance().handleActivityResult( requestCode, resultCode, data );

        if ( handled )
        {
            return;
        }

        // SocialSignInHelper is tried before GoogleSignInHelper, so a result that both would
        // accept is taken by the former.
        handled = SocialSignInHelper.a().a( requestCode, resultCode, data );

        if ( handled )
        {
            return;
        }

        handled = GoogleSignInHelper.a().a( requestCode, resultCode, data );

        if ( handled )
        {
            return;
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        // Runs before the fields are restored and before super.onCreate.
        StitcherApp.initialize( getApplication() );

        try
        {
            // Only fields marked @SaveInstanceState on StitcherActivity itself are named here, which
            // are title and loaderPending.
            SaveInstanceState.InstanceStateHelper.restoreFields( StitcherActivity.class, this, savedInstanceState );
            isSavingInstanceState = false;

            // super.onCreate comes after restoreFields, so title and loaderPending already hold
            // the saved values while the framework restores fragments inside it.
            super.onCreate(savedInstanceState);
        }
        catch (Exception x )
        {
            // Errors from initialization, restoreFields or super.onCreate are logged and onCreate
            // returns normally either way.
            StitcherLogger.e(TAG, x);
        }
    }

    /**
     * Inflates the cast menu into a menu that lacks it and keeps its media route item.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // Still returns true when nothing is inflated, so the menu is shown either way.
        if (menu.findItem(R.id.action_cast_device_selector) == null)
        {
            // Reached only when the cast item is missing; when it is already in the menu nothing
            // is inflated and castMenuItem keeps its current value, which is null after any
            // onResume.
            MenuInflater menuInflater = getMenuInflater();

            // Reset before inflating, overwriting any value a subclass assigned earlier.
            menuResId = R.menu.cast_menu;

            // add menu items
            menuInflater.inflate(menuResId, menu);

            castMenuItem = CastManager.setUpMediaRouteButton(menu, R.id.action_cast_device_selector);

        }

        return true;
    }

    @Override
    protected void onDestroy()
    {
        // Set before super.onDestroy so isDestroyed() reports true even if the superclass call
        // throws.
        destroyed = true;

        try
        {
            super.onDestroy();
        }
        catch (Exception x )
        {
            StitcherLogger.e(TAG, x);
        }
    }

    @Override
    protected void onPause()
    {
        try
        {
            super.onPause();

        }
        catch (Exception x )
        {
            StitcherLogger.e(TAG, x);
        }
        finally
        {
            // In finally so the receiver is removed even when super.onPause throws, matching the
            // registration in onResume.
            adReceiver.unregisterLocalReceiver();
        }
    }

    /**
     * Added for cast
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        // Runs each time the menu is about to show, after onCreateOptionsMenu, with the resource
        // id that method last chose.
        CastOverlayActivity.setupMenu(menuResId, menu);

        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState)
    {
        if (ApiConstants.debugLogging)
        {
            StitcherLogger.d( TAG, "onRestoreInstanceState(): current isSavingInstanceState = " + isSavingInstanceState );
        }

        // Runs after onStart, so saved values overwrite changes made since onCreate; for example,
        // if onStart's foreground event cleared loaderPending, a saved true puts it back.
        SaveInstanceState.InstanceStateHelper.restoreFields( StitcherActivity.class, this, savedInstanceState );
        isSavingInstanceState = false;

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        try
        {
            if (ApiConstants.debugLogging)
            {
                StitcherLogger.d( TAG, "onResume(): activity = " + this );
            }

            // Cleared until the next onCreateOptionsMenu inflates the cast menu again.
            castMenuItem = null;

            DeviceStatusMonitor.getInstance().scheduleNetworkUpdate();

            super.onResume();
        }
        catch (Exception x )
        {
            StitcherLogger.e(TAG, x);
        }
        finally
        {
            // Registered in finally so the receiver is active even if super.onResume throws;
            // onPause unregisters it the same way.
            adReceiver.registerLocalReceiver();
            refreshMediaSessionIntent();
        }
    }

    @Override
    protected void onResumeFragments()
    {
        if (ApiConstants.debugLogging)
        {
            StitcherLogger.d( TAG, "onResumeFragments(): current isSavingInstanceState = " + isSavingInstanceState );
        }

        isSavingInstanceState = false;

        try
        {
            super.onResumeFragments();

        }
        finally
        {
             // Cleared again in finally so the flag ends false even when super.onResumeFragments
             // throws.
             isSavingInstanceState = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        if (ApiConstants.debugLogging)
        {
            StitcherLogger.d( TAG, "onSaveInstanceState(): current isSavingInstanceState = " + isSavingInstanceState );
        }

        // Stays true from here until onCreate, onRestoreInstanceState or onResumeFragments clears
        // it; getIsSavingInstanceState exposes the state.
        isSavingInstanceState = true;

        SaveInstanceState.InstanceStateHelper.saveFields( StitcherActivity.class, this, savedInstanceState );

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart()
    {

        try
        {
            // Registered before super.onStart and removed in onStop's finally block, so
            // registration and removal stay paired even when a superclass call throws.
            StitcherApp.registerForegroundListener( this );

            // Runs after registration, so for the activity that brings the app foreground,
            // onAppForeground with any roadblock launch or load start has already happened before
            // super.onStart.
            super.onStart();

        }
        catch (Exception x )
        {
            StitcherLogger.e(TAG, x);
        }
        finally
        {
            try
            {
                // Kept in its own try so a failure here does not escape from onStart.
                FlurryAgent.onStartSession( this );

                // log the app open only once
                if ( !UserSessionPrefs.getInstance().isUniqueAppOpen() )
                {
                    // The flag is marked before the event is logged, so if logEvent throws the
                    // flag stays set and the event is not sent on a later start.
                    UserSessionPrefs.getInstance().markUniqueAppOpen();
                    FlurryAgent.logEvent( "uniqueAppOpen" );
                }
            }
            catch (Exception x )
            {
                StitcherLogger.e(TAG, x);
            }
        }
    }

    @Override
    protected void onStop()
    {

        try
        {
            super.onStop();
        }
        catch (Exception x )
        {
            StitcherLogger.e(TAG, x);
        }
        finally
        {
            // Unregistered before the isBackground() check, so this activity no longer counts as
            // foreground when the check runs.
            StitcherApp.unregisterForegroundListener(this);

            // True when no started activity remains; when this activity was the last one,
            // unregistering has just run onAppBackground, which sent the same action moments
            // before.
            if( StitcherApp.isBackground())
            {
                Intent intent = new Intent( "SHOW_PLAY_STATUS_NOTIFICATION" );
                StitcherApp.sendLocalBroadcast( intent );
            }

            try
            {
                FlurryAgent.onEndSession( this );
            }
            catch (Exception x )
            {
                StitcherLogger.e(TAG, x);
            }
        }
    }

    @Override
    public void setTitle( CharSequence newTitle)
    {
        CharSequence appendedTitle;

        if( TextUtils.isEmpty(newTitle ) )
        {
            appendedTitle = getString( R.string.copyright );
        }
        else
        {
            appendedTitle = TextFormatter.format( newTitle );
            title = appendedTitle;
        }

        super.setTitle( appendedTitle );
        setupActionBar( getSupportActionBar(), appendedTitle );
    }

    /**
     * Uses the overridden isDestroyed, so on JELLY_BEAN and below the answer comes from the local
     * flag.
     */
    public boolean isFinishingOrDestroyed()
    {
        return super.isFinishing() || isDestroyed();
    }

    public boolean getIsSavingInstanceState()
    {
        return isSavingInstanceState;
    }

    /**
     * Hides the play status notification, then shows a roadblock or starts loading.
     */
    @Override
    public void onAppForeground()
    {
        try
        {
            if (ApiConstants.debugLogging)
            {
                // Called from registerForegroundListener after this activity was added, so the
                // logged count is normally 1.
                StitcherLogger.d(TAG, "applicationDidEnterForeground(): valence = " + StitcherApp.getForegroundCount()
                + " : activity = " + this);
            }

            Intent intent = new Intent( "HIDE_PLAY_STATUS_NOTIFICATION" );
            StitcherApp.sendLocalBroadcast( intent );

            // The notification is always hidden first. After that, at most one branch runs: a
            // roadblock leaves loaderPending unchanged, and the loader starts only when no
            // roadblock is shown.
            if( DeviceStatusMonitor.getInstance().isAutoConnected() )
            {
                return;
            }
            else if( FilterMode.AD_FREE.equals(
                    UserSessionPrefs.getInstance().getSubscriptionState() ) )
            {
                return;
            }
            else if( AdManager.getInstance().hasPlaylistName() )
            {
                // loaderPending stays true here, so a pending load waits for a later foreground
                // event that finds no playlist name.
                showRoadblock();
            }
            else if( isLoaderPending() )
            {
                // Cleared before starting so that later foreground events do not start loading
                // again until onAppBackground sets the flag.
                setLoaderPending( false );
                LoaderServiceHelper.startLoading();
            }
        }
        catch (Exception x )
        {
            StitcherLogger.e(TAG, x);
        }
        finally
        {
           // Runs on every foreground event, including the early returns and any caught exception.
           LaunchContainer.pauseAndUnregister();
        }
    }

    /**
     * Update loader status
     */
    @Override
    public void onAppBackground()
    {
        try
        {
            if (ApiConstants.debugLogging)
            {
                // Called from unregisterForegroundListener after this activity was removed, so the
                // logged count is normally 0.
                StitcherLogger.d(TAG, "applicationDidEnterBackground(): valence = "
                + StitcherApp.getForegroundCount() + " : activity = " + this);
            }

            Intent intent = new Intent( "SHOW_PLAY_STATUS_NOTIFICATION" );
            StitcherApp.sendLocalBroadcast( intent );

            // Any other state, including null, counts as not paying, because AD_FREE.equals is
            // false for it.
            boolean isPaying = FilterMode.AD_FREE.equals(
                    UserSessionPrefs.getInstance().getSubscriptionState() );

            // Non-AD_FREE users get a pending load for the next foreground event. The flag is
            // saved with instance state and defaults to true.
            setLoaderPending( !isPaying );
        }
        catch (Exception x )
        {
            StitcherLogger.e(TAG, x);
        }
    }

    /**
     * Reschedules the media session broadcast, delayed by one second.
     */
    protected void refreshMediaSessionIntent()
    {
        // The static field is shared by every instance, so resuming any activity cancels the
        // delayed broadcast still pending from another; several resumes within one second yield
        // one MEDIA_SESSION_CHANGED.
        mediaSessionIntent = StitcherApp.abortBroadcast( mediaSessionIntent );

        Intent i = new Intent("MEDIA_SESSION_CHANGED");

        // The returned intent is the token the next abortBroadcast passes to
        // removeCallbacksAndMessages, so that call cancels exactly this post.
        mediaSessionIntent = StitcherApp.sendBroadcastDelayed( i, ONE_SECOND_MILLIS );
    }
}
