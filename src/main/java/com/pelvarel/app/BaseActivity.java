/*
 * Turns incoming alert and deep-link intents into in-app navigation, and shows the shared error,
 * notice and offer dialogs for activities that extend it. parseIntent skips an intent it has
 * already handled. parseUrl2 maps a link to a bundle with a "type" and a "value".
 * handleAlertBundle sends that bundle to loader calls, section changes or delayed broadcasts, and
 * only LaunchContainer instances run this, from onResume. Local receivers registered in
 * onStart/onResume and removed in onStop/onPause feed playback, subscription and network events
 * into dialogs, toasts and the title strip. Every dialog goes through one LifecycleDelegate, while
 * lastIntent and intentPending are state that several methods reset.
 */
package com.pelvarel.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.DownloadDialog;
import android.support.v7.RefreshNoticeDialog;
import android.support.v7.IntentErrorDialog;
import android.support.v7.LaunchProgressDialog;
import android.support.v7.BackNavigationDialog;
import android.support.v7.PremiumOfferDialog;
import android.support.v7.NoticeDialog;
import android.support.v7.NotDownloadedDialog;
import android.support.v7.WelcomeDialog;
import android.support.v7.DeviceStatusMonitor;
import android.support.v7.UserSessionPrefs;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.helpshift.R;
import com.pelvarel.api.classes.ApiConstants;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Feed;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderServiceHelper;
import com.pelvarel.services.PostService;
import com.pelvarel.utils.AdManager;
import com.pelvarel.utils.SubscriptionHelper.AuthSource;
import com.pelvarel.utils.BackNavigationListener;
import com.pelvarel.utils.LifecycleDelegate;
import com.pelvarel.utils.SaveInstanceState;
import com.pelvarel.utils.StitcherDatabase;
import com.pelvarel.utils.StitcherLogger;
import com.pelvarel.utils.TextFormatter;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * onBackNavigation and onBackNavigationReset, the BackNavigationListener callbacks, both clear
 * intentPending; the network error receiver also calls onBackNavigation directly.
 */
public abstract class BaseActivity extends StitcherActivity implements BackNavigationListener {
    /**
     * Log tag used by every StitcherLogger call in this class.
     */
    private static final String TAG3 = BaseActivity.class.getSimpleName();
    /**
     * Evaluates to 567 ms; handleAlertBundle passes this delay to every sendBroadcastDelayed call
     * it makes.
     */
    private static final long LAUNCH_DELAY_MS = TimeUnit.MILLISECONDS.convert(567, TimeUnit.MILLISECONDS);

    /**
     * The last intent that parseIntent accepted. It is saved and restored through the
     * SaveInstanceState helpers, so a recreated activity does not replay the same launch, and
     * onNewIntent clears it so a new intent is always parsed.
     */
    @SaveInstanceState
    private Intent lastIntent = null;

    /**
     * Every dialog and fragment in this class is shown through this one delegate; attach, pause,
     * resume and destroy are forwarded to it from the lifecycle methods.
     */
    private final LifecycleDelegate lifecycleDelegate = new LifecycleDelegate();

    /**
     * Holds the buffer error dialog while it is up, so at most one is shown; the dismiss listener
     * and hideBufferError reset it to null.
     */
    private AlertDialog bufferErrorDialog = null;

    /**
     * Registered in onResume and removed in onPause, so subscription results only surface while
     * the activity is in the foreground.
     */
    private final StitcherBroadcastReceiver subscriptionReceiver = new StitcherBroadcastReceiver(
        "SubscriptionReceiver") {
        @Override
        protected void onReceive(Intent intent) {
            if (SUBSCRIPTION_FAILED.equals(intent.getAction())) {
                // A failed subscription shows the broadcast's own title and message, with the flag
                // set to true, which selects the first of the two icons in showInfoDialog.
                showInfoDialog(true, intent.getStringExtra(SUBSCRIPTION_FAILED_TITLE), intent.getStringExtra(SUBSCRIPTION_FAILED_MESSAGE));
            } else if (SUBSCRIPTION_SUCCESS.equals(intent.getAction())) {
                int string = intent.getIntExtra("com.pelvarel.app.extra.SUBSCRIPTION_SUCCESS_MESSAGE", 0);
                // A zero message id means the extra was missing, so nothing is shown; the notice
                // gets upgrade id 0, so it never has an upgrade button, and like any notice it
                // appears at most once.
                if (string != 0) {
                    showSubscriptionNotice(string, 0);
                }
            }
        }
    };
    /**
     * Registered in onStart and removed in onStop; routes playback broadcasts by action and
     * ignores any other action.
     */
    private final StitcherBroadcastReceiver playbackReceiver = new StitcherBroadcastReceiver(
        "PlaybackReceiver") {
        @Override
        protected void onReceive(Intent intent) {
            if (PLAYBACK_ERROR.equals(intent.getAction())) {
                showPlaybackError();
            } else if (PLAYBACK_BUFFER_ERROR.equals(intent.getAction())) {
                showBufferError();
            } else if (PLAYBACK_PROGRESS.equals(intent.getAction())) {
                // Position and length default to 0 when the extras are absent.
                onPlaybackProgress(intent.getStringExtra("com.pelvarel.app.extra.PLAYBACK_PROGRESS_EPISODE_ID"), intent.getLongExtra("com.pelvarel.app.extra.PLAYBACK_PROGRESS_CURRENT_POSITION", 0L),
                    intent.getLongExtra("com.pelvarel.app.extra.PLAYBACK_PROGRESS_CURRENT_LENGTH", 0L));
            } else if (PAUSE_PLAYBACK.equals(intent.getAction())) {
                // Pausing playback takes down a buffer error dialog that may still be open.
                hideBufferError();
            } else if (PLAYBACK_AUTHENTICATION_REQUIRED.equals(intent.getAction())) {
                showLoginFragment();
            }
        }
    };
    /**
     * Any network status broadcast only redraws the title strip; it is live between onStart and
     * onStop.
     */
    private final StitcherBroadcastReceiver networkStatusReceiver = new StitcherBroadcastReceiver(
        "NetworkStatusReceiver") {
        @Override
        protected void onReceive(Intent intent) {
            refreshTitleView();
        }
    };
    /**
     * Stops handleLaunchIntent from opening a second launch progress dialog. It is true from the
     * moment one is shown until a title click, onBackNavigation or onBackNavigationReset clears
     * it.
     */
    protected boolean intentPending = false;

    /**
     * Builds the click listener and the network error receiver here, because both are final fields
     * declared at the end of the class and both capture this instance.
     */
    public BaseActivity() {
        // Clicking the title strip clears a pending launch, so a new one can start, and then
        // redraws the strip.
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intentPending = false;
                refreshTitleView();
            }
        };
        networkErrorReceiver = new StitcherBroadcastReceiver(
            "NetworkErrorReceiver") {
            @Override
            protected void onReceive(Intent intent) {
                // The extra names the load that failed; loads not listed below are ignored.
                String s = intent.getStringExtra("com.pelvarel.app.extra.NETWORK_ERROR_INTENT");
                // For list loads, a NO_NETWORK action gets only a toast, which showToast can
                // suppress, and any other action gets the intent error dialog; either way the
                // screen then steps back.
                if (StitcherBroadcastReceiver.LOAD_EPISODES.equals(s) || StitcherBroadcastReceiver.LOAD_FEEDS.equals(s) || StitcherBroadcastReceiver.LOAD_PLAYLISTS.equals(s)) {
                    // the server's own error text, where it sent one
                    if ("NO_NETWORK".equals(intent.getAction()))
                        showNetworkError();
                    else
                        showIntentError(intent);
                    // Runs after the error is shown: it pops one back stack entry, or finishes the
                    // activity unless it is a LaunchContainer.
                    onBackNavigation();
                }
                // a link's or alert's episode or share key that can't be loaded (one the server doesn't know)
                if ("LOAD_EPISODE_FEED_AND_PLAY".equals(s) || "LOAD_SHARE_KEY_AND_PLAY".equals(s)) {
                    // Play-from-link failures show the dialog but, unlike the list loads above, do
                    // not navigate back.
                    showIntentError(intent);
                }
            }
        };
    }

    /**
     * Called by playbackReceiver for each PLAYBACK_PROGRESS broadcast with the episode id,
     * position and length; it is empty here, so subclasses override it only if they track
     * progress.
     */
    public void onPlaybackProgress(String episodeId, long current, long length) {}

    private void onStateChange(String state, boolean flag) {}

    /**
     * The early return keeps a single buffer error dialog even when PLAYBACK_BUFFER_ERROR arrives
     * repeatedly.
     */
    private void showBufferError() {
        if (bufferErrorDialog != null) {
            return;
        }

        bufferErrorDialog = createErrorDialog(2131296646, 2131296645);
        // Clearing the field on dismiss lets the next buffer error open a new dialog.
        bufferErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                bufferErrorDialog = null;
            }
        });
        getLifecycleDelegate().showDialog(bufferErrorDialog);
    }

    /**
     * Called by playbackReceiver on PLAYBACK_AUTHENTICATION_REQUIRED; it shows an error dialog
     * through showErrorDialog, and no fragment is involved.
     */
    public void showLoginFragment() {
        showErrorDialog(2131296653, 2131296652);
    }

    /**
     * Goes through showToast, so it is silent while the device reports an auto connection.
     */
    public void showConnectionError() {
        showToast(2131296648);
    }

    /**
     * Fills the dialog with the intent's error message extra, or null when there is no intent, as
     * with showIntentErrorNoMessage. It is shown only if dialog.a() returns null after
     * dialog.a(intent) has run.
     */
    private void showIntentError(Intent intent) {
        IntentErrorDialog dialog = new IntentErrorDialog();
        String str;
        if (intent == null) {
            str = null;
        } else {
            str = intent.getStringExtra("com.pelvarel.app.EXTRA_ERROR_MESSAGE");
        }
        dialog.a = str;
        dialog.g = this;
        dialog.a(intent);
        if (dialog.a() == null) {
            getLifecycleDelegate().showFragment(dialog);
        }
    }

    /**
     * Toasts are dropped whenever DeviceStatusMonitor reports an auto connection;
     * showConnectionError and showNetworkError both rely on this check.
     */
    private void showToast(int messageId) {
        if (DeviceStatusMonitor.getInstance().isAutoConnected()) {
            return;
        }
        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
    }

    /**
     * flag true picks the first icon and false the second. The neutral button has no listener, so
     * it only closes the dialog, and since a touch outside does not close it, the user must press
     * the button.
     */
    private void showInfoDialog(boolean flag, String s, String s2) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, 2131493167));
        int i;
        if (flag) {
            i = 2130838069;
        } else {
            i = 2130837950;
        }

        builder.setIcon(i);
        builder.setTitle(s);
        builder.setMessage(s2);
        builder.setNeutralButton(2131296822, null);
        AlertDialog alertdialog = builder.create();
        alertdialog.setCanceledOnTouchOutside(false);
        getLifecycleDelegate().showDialog(alertdialog);
    }

    /**
     * Shown only once: the seen flag is written before the dialog is built, so the nag is not
     * offered again even if this dialog is never displayed.
     */
    public void showSubscriptionNag(int i) {
        if (UserSessionPrefs.getInstance().hasSeenOverlay("SEEN_SUBSCRIPTION_NAG")) {
            return;
        }

        UserSessionPrefs.getInstance().setSeenOverlay("SEEN_SUBSCRIPTION_NAG", true);

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(new ContextThemeWrapper(this, 2131493167));
        builder.setIcon(2130837950);
        builder.setTitle(2131297018);
        builder.setMessage(i);
        builder.setNeutralButton(2131296822, null);

        android.app.AlertDialog alertdialog = builder.create();
        alertdialog.setCanceledOnTouchOutside(false);
        getLifecycleDelegate().showDialog(alertdialog);
    }

    /**
     * Follows the same once-only rule as showSubscriptionNag but uses its own seen key; an
     * upgradeId of 0 leaves out the positive button.
     */
    public void showSubscriptionNotice(int messageId, int upgradeId) {
        if (UserSessionPrefs.getInstance().hasSeenOverlay("SEEN_SUBSCRIPTION_NOTICE")) {
            return;
        }

        UserSessionPrefs.getInstance().setSeenOverlay("SEEN_SUBSCRIPTION_NOTICE", true);

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(new ContextThemeWrapper(this, 2131493167));
        builder.setIcon(2130837950);
        builder.setTitle(2131297018);
        builder.setMessage(messageId);
        builder.setNeutralButton(2131296822, null);

        // if there is an ID to be used to allow a user to upgrade, then add positive button listener
        if (upgradeId != 0) {
            // The upgrade button opens the premium offer through showPremiumFragment, which first
            // dismisses any visible one.
            builder.setPositiveButton(upgradeId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showPremiumFragment();
                }
            });
        }

        android.app.AlertDialog alertdialog = builder.create();
        alertdialog.setCanceledOnTouchOutside(false);
        getLifecycleDelegate().showDialog(alertdialog);
    }

    /**
     * A null feed shows nothing; the title and description are passed through
     * TextFormatter.format.
     */
    protected void showFeedDialog(Feed feed) {
        if (feed == null) {
            return;
        }

        AlertDialog.Builder builder = new android.app.AlertDialog.Builder(new ContextThemeWrapper(this, 2131493167));
        builder.setTitle(TextFormatter.format(feed.getTitle()));
        builder.setMessage(TextFormatter.format(feed.getDescription()));
        builder.setNeutralButton(2131296822, null);

        Dialog dialog = builder.create();
        // Unlike the other dialogs here, this one closes on a touch outside and is shown directly
        // rather than through the lifecycle delegate.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    protected void showThrowable(Throwable throwable) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(new ContextThemeWrapper(this, 2131493167));
        builder.setIcon(2130838069);
        builder.setTitle(2131297038);
        // The throwable's localized message is the only argument to the message format string.
        builder.setMessage(getString(2131297037, new Object[]{throwable.getLocalizedMessage()}));
        builder.setNeutralButton(0x1040000, null);
        getLifecycleDelegate().showDialog(builder.create());
    }

    /**
     * Shared builder for error dialogs: the same icon each time, title and message from resource
     * ids, one neutral button, and no closing on a touch outside. It only creates the dialog, and
     * the caller decides how to show it.
     */
    private AlertDialog createErrorDialog(int titleId, int messageId) {
        AlertDialog.Builder builder = new android.app.AlertDialog.Builder(new ContextThemeWrapper(this, 2131493167));
        builder.setIcon(2130838069);
        builder.setTitle(titleId);
        builder.setMessage(getString(messageId));
        builder.setNeutralButton(0x1040000, null);
        AlertDialog alertdialog = builder.create();
        alertdialog.setCanceledOnTouchOutside(false);
        return alertdialog;
    }

    /**
     * Hands a new dialog straight to the delegate without keeping a reference, unlike the buffer
     * error dialog.
     */
    private void showErrorDialog(int titleId, int messageId) {
        getLifecycleDelegate().showDialog(createErrorDialog(titleId, messageId));
    }

    private void showNetworkError() {
        showToast(2131296662);
    }

    /**
     * Lets subclasses show the intent error dialog with a null message.
     */
    protected void showIntentErrorNoMessage() {
        showIntentError(null);
    }


    private void showPlaybackError() {
        showErrorDialog(2131296670, 2131296669);
    }

    /**
     * An exception from dismiss() is logged only when debug logging is on. The finally clears the
     * field either way, so a later buffer error can show a new dialog.
     */
    private void hideBufferError() {
        if (bufferErrorDialog != null) {
            try {
                bufferErrorDialog.dismiss();
            } catch (Exception e) {
                if (ApiConstants.debugLogging) {
                    StitcherLogger.e(TAG3, "hideBufferError()", e);
                }
            } finally {
                bufferErrorDialog = null;
            }
        }
    }

    /**
     * Passes a null intent to the launch progress dialog; the call is ignored while a launch is
     * already pending.
     */
    protected void showHomeFragment() {
        handleLaunchIntent(null);
    }

    private void handleLaunchIntent(Intent intent) {
        if (!intentPending) {
            // intentPending is set before the dialog is shown, so a second call does nothing until
            // something clears the flag.
            intentPending = true;
            BackNavigationDialog launchfragment = new LaunchProgressDialog();
            launchfragment.g = this;
            launchfragment.a(intent);
            getLifecycleDelegate().showFragment(launchfragment);
        }
    }

    public void showMigrationFragment() {
        // Looks up an existing instance under its class name as tag and dismisses it if visible,
        // then shows a new one. The four show methods below repeat this dismiss-then-show pattern
        // for their own dialog class.
        DialogFragment dialogfragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(NotDownloadedDialog.class.getName());
        if (dialogfragment != null && dialogfragment.isVisible()) {
            dialogfragment.dismiss();
        }
        getLifecycleDelegate().showFragment(new NotDownloadedDialog());
    }

    public void showSignupFragment() {
        DialogFragment dialogfragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(NoticeDialog.class.getName());
        if (dialogfragment != null && dialogfragment.isVisible()) {
            dialogfragment.dismiss();
        }
        getLifecycleDelegate().showFragment(new NoticeDialog());
    }

    public void showPremiumFragment() {
        DialogFragment dialogfragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(PremiumOfferDialog.class.getName());
        if (dialogfragment != null && dialogfragment.isVisible()) {
            dialogfragment.dismiss();
        }
        getLifecycleDelegate().showFragment(new PremiumOfferDialog());
    }

    public void showPromoFragment() {
        DialogFragment dialogfragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(RefreshNoticeDialog.class.getName());
        if (dialogfragment != null && dialogfragment.isVisible()) {
            dialogfragment.dismiss();
        }
        getLifecycleDelegate().showFragment(new RefreshNoticeDialog());
    }

    public void showDownloadFragment(long stationId, long listId, boolean flag) {
        DialogFragment dialogfragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(DownloadDialog.class.getName());
        if (dialogfragment != null && dialogfragment.isVisible()) {
            dialogfragment.dismiss();
        }
        // The station id, list id and force flag reach the new DownloadDialog as stationId, listId
        // and forceDownload in its bundle.
        Bundle bundle = new Bundle();
        bundle.putLong("stationId", stationId);
        bundle.putLong("listId", listId);
        bundle.putBoolean("forceDownload", flag);
        getLifecycleDelegate().showFragment(new DownloadDialog(), bundle);
    }

    public void showWelcomeFragment() {
        DialogFragment dialogfragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(WelcomeDialog.class.getName());
        if (dialogfragment != null && dialogfragment.isVisible()) {
            dialogfragment.dismiss();
        }
        getLifecycleDelegate().showFragment(new WelcomeDialog());
    }

    /**
     * Redraws the network status strip if this layout has one. With the display-status preference
     * on, the strip is always visible and shows DeviceStatusMonitor's description with a bullet
     * separator; otherwise it is visible only while offline and shows a fixed string.
     */
    protected void refreshTitleView()

    {
        TextView textview = (TextView) findViewById(2131821232);
        if (textview == null) {
            return;
        }

        if (UserSessionPrefs.getInstance().isDisplayNetworkStatus()) {
            textview.setVisibility(View.VISIBLE);
            textview.setText(DeviceStatusMonitor.getInstance().describeNetworkStatus(" \u2022 "));
        } else {
            if (DeviceStatusMonitor.getInstance().isOffline()) {
                textview.setVisibility(View.VISIBLE);
            } else {
                textview.setVisibility(View.GONE);
            }
            textview.setText(getString(2131296817));
        }

        // The background uses one colour while offline and material grey 800 while online.
        Resources resources = getResources();
        int color;
        if (DeviceStatusMonitor.getInstance().isOffline()) {
            color = resources.getColor(2131689744);
        } else {
            color = resources.getColor(R.color.material_grey_800);
        }
        textview.setBackgroundColor(color);

        // The listener is set again on every refresh; a click resets intentPending and redraws the
        // strip.
        textview.setOnClickListener(clickListener);

        // Only a LaunchContainer also broadcasts UPDATE_DRAWER and rebuilds its options menu.
        if (this instanceof LaunchContainer) {
            StitcherApp.sendLocalBroadcast(new Intent("UPDATE_DRAWER"));
            supportInvalidateOptionsMenu();
        }
    }


    /**
     * Parameter names come from the original uri, not the lower-cased copy, so they match
     * case-sensitively: ?ANIMATION=true works and ?animation=true is ignored. Each parameter has
     * its own try block, so one failure does not stop the rest.
     */
    private void applyDebugFlags(Uri uri) {
        if (uri != null) {
            Set<String> parameterNames = uri.getQueryParameterNames();
            for (final String parameterName : parameterNames) {
                try {
                    final String valueString = uri.getQueryParameter(parameterName);

                    switch (parameterName) {
                        case "cleanup":
                            StitcherLogger.cleanup();
                            break;
                        case "ANIMATION":
                            // parseBoolean returns true only for "true" in any letter case, so any
                            // other value turns animation off.
                            UserSessionPrefs.getInstance().setAnimated(Boolean.parseBoolean(valueString));
                            break;

                        case "DEBUG":
                        case "DEBUG_BROADCASTS":
                        case "DEBUG_AUDIO_DETAIL":
                        case "DEBUG_AUTOMOTIVE_MESSAGES":
                        case "STRICT_MODE":
                        case "DEBUG_DEVELOPER_MENU":
                        case "DEBUG_DATABASE":
                        case "DEBUG_DOWNLOADS_DETAIL":
                        case "DEBUG_DOWNLOADS":
                        case "DEBUG_SERVICE_URLS":
                        case "DEBUG_AUTOMOTIVE":
                        case "DEBUG_USING_TEST_ADS":
                        case "DEBUG_PLAYLISTS": {
                            onStateChange(parameterName, Boolean.parseBoolean(valueString));
                            break;
                        }
                    }
                } catch (Exception e) {
                    StitcherLogger.e(TAG3, e);
                }
            }
        }
    }

    /**
     * Lets subclasses add or remove the network error receiver outside the onStart/onStop pairing.
     */
    protected void registerNetworkErrorReceiver() {
        networkErrorReceiver.registerLocalReceiver();
    }

    protected void unregisterNetworkErrorReceiver() {
        networkErrorReceiver.unregisterLocalReceiver();
    }

    @Override
    public void onBackNavigation() {
        // Cleared first, even when the activity is finishing. If the pop below throws, the
        // exception is logged and the method falls through to RESULT_CANCELED and finishing.
        intentPending = false;

        if (isFinishingOrDestroyed()) {
            return;
        }

        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            try {
                getSupportFragmentManager().popBackStack();
                return;
            } catch (Exception exception) {
                StitcherLogger.e(TAG3, exception);
            }
        }
        setResult(RESULT_CANCELED);
        // the launcher's first screen has no step back: a failed load there leaves the app open
        if (!(this instanceof LaunchContainer)) finish();
    }

    /**
     * Only clears intentPending and leaves the back stack and the activity as they are.
     */
    @Override
    public void onBackNavigationReset() {
        intentPending = false;
    }

    public LifecycleDelegate getLifecycleDelegate() {
        return lifecycleDelegate;
    }

    /**
     * Returns the bundle that handleAlertBundle should act on, or null. filterEquals compares
     * action, data, type, class, package and categories but not extras, so two alert launches that
     * differ only in extras count as the same unless onNewIntent has reset lastIntent.
     */
    protected Bundle parseIntent(Intent intent) {
        if (intent == null || intent.filterEquals(lastIntent)) {
            return null;
        }

        lastIntent = intent;
        // Each branch also sets AdManager's two pending flags: true/false for alerts, false/true
        // for links and false/false otherwise. Alert extras are returned unchanged.
        if ("ALERT_LAUNCH".equals(intent.getAction())) {
            AdManager.getInstance().setPendingFlags(true, false);
            return intent.getExtras();
        }

        // ACTION_VIEW links are parsed by parseUrl2; any other action returns null, so
        // handleAlertBundle does nothing.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            AdManager.getInstance().setPendingFlags(false, true);
            return parseUrl2(intent.getData());
        }

        AdManager.getInstance().setPendingFlags(false, false);
        return null;

    }

    /**
     * Maps a link to a bundle with type and value, plus offset, refid or inviteid where present.
     * It never returns null; a link that is not recognised gives a bundle without a type, which
     * handleAlertBundle ignores.
     */
    protected Bundle parseUrl2(Uri uri) {
        if (ApiConstants.debugLogging) {
            StitcherLogger.d(TAG3, "parseUrl(): originUri = " + uri);
        }
        Bundle result = new Bundle();

        if (uri == null) {
            return result;
        }
        // matching is done on a lower-cased copy, values are taken from the original uri
        Uri lowerUri = Uri.parse(uri.toString().toLowerCase(Locale.US));
        try {
            // The offset is read before any scheme check, so it is kept even for links that map to
            // no type; for example ?offset=30 stores 30, and a non-numeric offset is only logged.
            String s = lowerUri.getQueryParameter("offset");
            if (!TextUtils.isEmpty(s)) {
                result.putInt("offset", Integer.parseInt(s));
            }
        } catch (Exception e) {
            StitcherLogger.e(TAG3, e);
        }

        String s = lowerUri.getSchemeSpecificPart();

        if (s == null || s.length() < 4) {
            return result;
        }
        // A hierarchical link's part starts with "//", which is dropped before prefix matching;
        // the part still includes any query.
        if (s.startsWith("//")) {
            s = s.substring(2);
        }
        // For other schemes only the lower-cased last path segment decides the type.
        String s1 = lowerUri.getLastPathSegment();
        try {
            //stitcherhowl://
            if ("stitcherhowl".equals(lowerUri.getScheme())) {
                // A stitcherhowl link whose part starts with migrate or welcome becomes
                // howlmigration, with the original uri as its value; any other part gives no type.
                if (!s.startsWith("migrate")) {
                    if (s.startsWith("welcome")) {
                        result.putParcelable("value", uri);
                        result.putString("type", "howlmigration");
                    }
                } else {
                    result.putParcelable("value", uri);
                    result.putString("type", "howlmigration");
                }
            }
            //stitcher://
            else if ("stitcher".equals(lowerUri.getScheme())) {
                // Order matters: the keyword checks run before the first-letter switch, so
                // subscribetostitcher and frontpage are not read as s and f ids.
                String s3 = s;

                if (s.startsWith("friends")) {
                    //do nothing
                } else if (s3.startsWith("invitefriends")) {
                    // The invite id is read from the original uri and is null when absent;
                    // handleAlertBundle then fails to parse it and only logs.
                    result.putString("inviteid", uri.getQueryParameter("inviteid"));
                    result.putString("type", "invitefriends");
                } else if (s3.startsWith("debug")) {
                    result.putParcelable("value", uri);
                    result.putString("type", "debug");
                } else if (s3.startsWith("frontpage")) {
                    result.putString("value", "0");
                    result.putString("type", "frontpage");
                } else if (s3.startsWith("premiumhome")) {
                    result.putString("value", "0");
                    result.putString("type", "premiumhome");
                } else if (s3.startsWith("listenlater")) {
                    result.putString("value", "0");
                    result.putString("type", "listenlater");
                } else if (s3.startsWith("carousel")) {
                    result.putParcelable("value", uri);
                    result.putString("type", "carousel");
                } else if (s3.startsWith("subscribetostitcher")) {
                    StitcherDatabase stitcherDatabase = StitcherDatabase.getInstance();
                    result.putParcelable("value", stitcherDatabase.getPlaylistUri());
                    result.putString("type", "subscribetostitcher");
                } else if (s3.length() > 0) {
                    int k = s3.indexOf('?');
                    String s4;
                    if (k < 0) {
                        s4 = s3.substring(1);
                    } else {
                        s4 = s3.substring(1, k);
                    }
                    switch (s3.charAt(0)) {
                        case 's':
                            result.putString("value", s4);
                            result.putString("type", "sid");
                            break;
                        case 'f':
                            result.putString("value", s4);
                            result.putString("type", "fid");
                            break;
                        case 'e':
                            result.putString("value", s4);
                            result.putString("type", "eid");
                            break;
                    }
                }
            } else if ("debug".equals(s1)) {
                result.putParcelable("value", uri);
                result.putString("type", "debug");
            } else if ("frontpage".equals(s1)) {
                result.putString("value", "0");
                result.putString("type", "frontpage");
            } else if ("premiumhome".equals(s1)) {
                result.putString("value", "0");
                result.putString("type", "premiumhome");
            } else if ("listenlater".equals(s1)) {
                result.putString("value", "0");
                result.putString("type", "listenlater");
            } else if ("s".equals(s1) || "r".equals(s1)) {
                // The query decides the type. An empty query gives lid, using the slid looked up
                // for sid 1. A query with no eid, fid or sid is a share key up to the first '&',
                // so /s?abc&x=1 gives "abc". Otherwise fid wins over eid and eid over sid, so
                // /s?eid=5&fid=7 gives fid 7.
                String s5 = uri.getQuery();
                String s6 = uri.getQueryParameter("eid");
                String s7 = uri.getQueryParameter("fid");
                String s8 = uri.getQueryParameter("sid");
                if (TextUtils.isEmpty(s5)) {
                    result.putString("value", Long.toString(StitcherDatabase.getInstance().getSlidForSid(1L)));
                    result.putString("type", "lid");
                } else if (s7 == null && s6 == null && s8 == null) {
                    int k1;
                    if (s5.indexOf('&') != -1) {
                        k1 = s5.indexOf('&');
                    } else {
                        k1 = s5.length();
                    }
                    result.putString("value", s5.substring(0, k1));
                    result.putString("type", "shareKey");
                } else if (s7 != null) {
                    result.putString("value", s7);
                    result.putString("type", "fid");
                } else if (s6 != null) {
                    result.putString("value", s6);
                    result.putString("type", "eid");
                } else if (s8 != null) {
                    result.putString("value", s8);
                    result.putString("type", "sid");
                }
                // refid is stored for every s or r link and is null when the query has none.
                result.putString("refid", uri.getQueryParameter("refid"));
            }
        } catch (Exception e) {
            // Any exception is logged, and whatever the bundle already holds is still returned.
            StitcherLogger.e(TAG3, e);
        }

        if (ApiConstants.debugLogging) {
            StitcherLogger.d(TAG3, "parseUrl(): result = " + result);
        }

        return result;
    }

    private void showCastIntroductoryOverlay() {
        showErrorDialog(2131296650, 2131296649);
    }

    /**
     * Acts on a parsed alert or link bundle. While offline it shows the signup fragment and stops,
     * and guests may only run howlmigration. The type then decides whether the drawer closes and
     * which loader call, section change or delayed broadcast runs. Every exception, such as from a
     * non-numeric id, is caught and logged.
     */
    protected void handleAlertBundle(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        try {
            DeviceStatusMonitor connectionmanager = DeviceStatusMonitor.getInstance();
            if (connectionmanager.isOffline()) {
                showSignupFragment();
                return;
            }

            // Passes only fromAlert, refid and, for eid, offset on to the loaders. It is filled
            // from the incoming bundle before any url re-parse, so a refid found inside a url
            // value is not forwarded.
            Bundle classname = new Bundle();

            boolean flag = bundle.getBoolean("fromAlert");
            classname.putBoolean("fromAlert", flag);
            String s1 = bundle.getString("refid");
            if (s1 != null) {
                classname.putString("refid", s1);
            }
            String s = bundle.getString("type");

            if ("url".equals(s)) {
                String alertId = bundle.getString("alertId");
                bundle = parseUrl2(Uri.parse(bundle.getString("value")));
                bundle.putString("alertId", alertId);
                s = bundle.getString("type");
            }

            if (s == null) {
                return;
            }

            UserSessionPrefs prefs = UserSessionPrefs.getInstance();
            if (prefs.isGuest() && !"howlmigration".equals(s)) {
                return;
            }
            // For alert launches this runs before the type is matched: it cancels the notification
            // posted under ApiConstants.appNameHash and starts PostService with
            // ACTION_NOTIFICATION and the alert id.
            if (flag) {
                ((NotificationManager) StitcherApp.getAppContext().getSystemService("notification")).cancel(ApiConstants.appNameHash);
                StitcherApp.startServiceSafely((new Intent(StitcherApp.getAppContext(), PostService.class)).setAction("ACTION_NOTIFICATION").
                    putExtra("alertId", bundle.getString("alertId")));
            }
            // First mapping: only the types listed here close a DrawerActivity's drawer, and any
            // other type leaves the index at -1, which skips the close. aid never comes from
            // parseUrl2, only from a bundle passed in as it is, such as alert extras.
            byte sectionIndex = -1;
            switch (s) {
                case "frontpage":
                    sectionIndex = 1;
                    break;
                case "listenlater":
                    sectionIndex = 2;
                    break;
                case "lid":
                    sectionIndex = 3;
                    break;
                case "eid":
                    sectionIndex = 4;
                    break;
                case "fid":
                    sectionIndex = 5;
                    break;
                case "sid":
                    sectionIndex = 6;
                    break;
                case "shareKey":
                    sectionIndex = 7;
                    break;
                case "aid":
                    sectionIndex = 0;
                    break;
            }
            switch (sectionIndex) {
                case 0: // '\0'
                case 1: // '\001'
                case 2: // '\002'
                case 3: // '\003'
                case 4: // '\004'
                case 5: // '\005'
                case 6: // '\006'
                case 7: // '\007'
                    if (this instanceof DrawerActivity) {
                        ((DrawerActivity) this).setDrawerOpen(false);
                    }
                    break;
            }
            // Second mapping: reset to -1, so an unknown type matches no case below and nothing
            // runs.
            sectionIndex = -1;
            switch (s) {
                case "howlmigration":
                    sectionIndex = 0;
                    break;
                case "aid":
                    sectionIndex = 1;
                    break;
                case "frontpage":
                    sectionIndex = 2;
                    break;
                case "premiumhome":
                    sectionIndex = 3;
                    break;
                case "listenlater":
                    sectionIndex = 4;
                    break;
                case "lid":
                    sectionIndex = 5;
                    break;
                case "eid":
                    sectionIndex = 6;
                    break;
                case "fid":
                    sectionIndex = 7;
                    break;
                case "sid":
                    sectionIndex = 8;
                    break;
                case "shareKey":
                    sectionIndex = 9;
                    break;
                case "invitefriends":
                    sectionIndex = 10;
                    break;
                case "carousel":
                    sectionIndex = 11;
                    break;
                case "subscribetostitcher":
                    sectionIndex = 12;
                    break;
                case "debug":
                    sectionIndex = 13;
            }
            switch (sectionIndex) {
                case 0: { // '\0'
                    Uri uri = (Uri) bundle.getParcelable("value");
                    // The value is the original stitcherhowl uri; substring(2) drops the leading
                    // "//" so the path starts with migrate or welcome.
                    String s2 = uri.getSchemeSpecificPart().substring(2);
                    // A user id of 0 takes the browser and welcome paths. A signed-in user is
                    // handled only after the setup wizard has been seen, and only for migrate
                    // links.
                    if (UserSessionPrefs.getInstance().getUserId() == 0) {
                        if (s2.startsWith("migrate")) {
                            // Builds a web uri with the path premium. Each non-empty sbid, guid,
                            // expiration, subscriptionSource and email is copied from the query
                            // after TextFormatter.decryptQuery. The result goes through
                            // TextFormatter.encryptQuery, gets mode and app added, and opens with
                            // ACTION_VIEW.
                            Uri.Builder builder = Uri.parse("https://podcasts.example/").buildUpon();
                            builder.path("premium");
                            uri = TextFormatter.decryptQuery(uri.buildUpon()).build();
                            if (ApiConstants.debugLogging) {
                                StitcherLogger.d(TAG3, "Decrypted migration uri = " + uri);
                            }
                            String s11 = uri.getQueryParameter("sbid");
                            if (!TextUtils.isEmpty(s11)) {
                                builder.appendQueryParameter("sbid", s11);
                            }
                            String s14 = uri.getQueryParameter("guid");
                            if (!TextUtils.isEmpty(s14)) {
                                builder.appendQueryParameter("guid", s14);
                            }
                            String s15 = uri.getQueryParameter("expiration");
                            if (!TextUtils.isEmpty(s15)) {
                                builder.appendQueryParameter("expiration", s15);
                            }
                            String s17 = uri.getQueryParameter("subscriptionSource");
                            if (!TextUtils.isEmpty(s17)) {
                                builder.appendQueryParameter("subscriptionSource", s17);
                            }
                            String s18 = uri.getQueryParameter("email");
                            if (!TextUtils.isEmpty(s18)) {
                                builder.appendQueryParameter("email", s18);
                            }
                            builder = TextFormatter.encryptQuery(builder);
                            builder.appendQueryParameter("mode", "android").appendQueryParameter("app", "podcastapp");
                            uri = builder.build();
                            if (ApiConstants.debugLogging) {
                                StitcherLogger.d(TAG3, "Launching web browser for uri = " + uri);
                            }
                            startActivity(new Intent("android.intent.action.VIEW", uri));
                        } else if (s2.startsWith("welcome")) {
                            String s13 = uri.getQueryParameter("result");
                            // Only result=0 launches. The delayed HOWL_MIGRATION_LAUNCH broadcast
                            // carries the link as linkUrl, after
                            // TextFormatter.replaceQueryParameter has rewritten its email.
                            if ("0".equals(s13)) {
                                String s16 = uri.getQueryParameter("email");
                                if (!TextUtils.isEmpty(s16)) {
                                    uri = TextFormatter.replaceQueryParameter(uri, "email", s16);
                                }
                                if (ApiConstants.debugLogging) {
                                    StitcherLogger.d(TAG3, "Successful migration launch from uri = " + uri);
                                }
                                StitcherApp.sendBroadcastDelayed((new Intent("HOWL_MIGRATION_LAUNCH")).putExtra("linkUrl", uri.toString()), LAUNCH_DELAY_MS);
                            }
                        } else {
                            StitcherLogger.e(TAG3, "Unsupported uri path = " + s2);
                        }
                    } else if (UserSessionPrefs.getInstance().isSeenWizard()) {
                        if (s2.startsWith("migrate")) {
                            uri = TextFormatter.decryptQuery(uri.buildUpon()).build();
                            if (ApiConstants.debugLogging) {
                                StitcherLogger.d(TAG3, "Decrypted migration uri = " + uri);
                            }
                            String s12 = uri.getQueryParameter("sbid");
                            int sbid;
                            // A missing sbid becomes 0; a non-numeric one throws, the outer catch
                            // logs it, and no migration call is made.
                            if (TextUtils.isEmpty(s12)) {
                                sbid = 0;
                            } else {
                                sbid = Integer.parseInt(s12);
                            }
                            String s19 = uri.getQueryParameter("guid");
                            String s20 = uri.getQueryParameter("expiration");
                            String s21 = uri.getQueryParameter("subscriptionSource");
                            LoaderServiceHelper.migrateSubscription(sbid, s19, Episode.parseDate(s20), s21);
                        } else {
                            StitcherLogger.e(TAG3, "Unsupported uri path = " + s2);
                        }
                    } else {
                        StitcherLogger.e(TAG3, "IGNORING migration launch intent because UNFINISHED LOGIN");
                    }
                    break;
                }
                case 1: // '\001'
                    // Loads by the aid value and forwards fromAlert and refid.
                    LoaderServiceHelper.loadAid(bundle.getString("value"), classname);
                    break;
                case 2: // '\002'
                    // frontpage sets the getting-started flag, reloads the front page and, in a
                    // LaunchContainer, switches to section 0; listenlater below does the same with
                    // its own flag and section 3.
                    UserSessionPrefs.getInstance().setShouldPlayGettingStarted(true);
                    LoaderServiceHelper.loadFrontPage(true, true);
                    if (this instanceof LaunchContainer) {
                        ((LaunchContainer) this).showSection(0);
                    }
                    break;
                case 3: // '\003'
                    // premiumhome only sends a delayed GOTO_PAGE broadcast with currentPage 1.
                    StitcherApp.sendBroadcastDelayed((new Intent("GOTO_PAGE")).putExtra("currentPage", 1), LAUNCH_DELAY_MS);
                    break;
                case 4: // '\004'
                    UserSessionPrefs.getInstance().setShouldPlayListenLater(true);
                    LoaderServiceHelper.loadListenLater(true, false, false);
                    if (this instanceof LaunchContainer) {
                        ((LaunchContainer) this).showSection(3);
                    }
                    break;
                case 5: // '\005'
                    // lid and sid both call loadStation with the same flags and differ only in the
                    // first argument: 1L here and 2L for sid.
                    LoaderServiceHelper
                        .loadStation(1L, Long.parseLong(bundle.getString("value")), 0L, true, classname, true, false, false);
                    break;
                case 6: // '\006'
                    long station_id = Long.parseLong(bundle.getString("value"));
                    // eid also forwards the offset, which is 0 when the link had none.
                    classname.putInt("offset", bundle.getInt("offset"));
                    LoaderServiceHelper.loadEpisode(station_id, classname);
                    break;
                case 7: // '\007'
                    LoaderServiceHelper.loadFeed(Long.parseLong(bundle.getString("value")), true, classname, false);
                    break;
                case 8: // '\b'
                    LoaderServiceHelper
                        .loadStation(2L, Long.parseLong(bundle.getString("value")), 0L, true, classname, true, false, false);
                    break;
                case 9: // '\t'
                    LoaderServiceHelper.loadShareKey(bundle.getString("value"), null, classname);
                    break;
                case 10: // '\n'
                    // parseInt throws on a missing or non-numeric inviteid; the outer catch logs
                    // it, and no invite broadcast is sent.
                    int invite_id = Integer.parseInt(bundle.getString("inviteid"));
                    StitcherApp.sendLocalBroadcast((new Intent("EXTERNAL_INVITE_LAUNCH_INTENT")).putExtra("INVITE_ID", invite_id));
                    break;

                case 11: // '\013'
                case 12: { // '\f'
                    // For carousel the value is the link uri, and for subscribetostitcher it is
                    // the playlist uri from StitcherDatabase. Both go out as authMethod with a
                    // DEEP_LINK source after the launch delay.
                    Uri uri = (Uri) bundle.getParcelable("value");
                    StitcherApp.sendBroadcastDelayed((new Intent("PROMPT_FOR_AUTHENTICATION")).putExtra("authMethod", uri.toString()).
                        putExtra("authSource", AuthSource.DEEP_LINK), LAUNCH_DELAY_MS);
                    break;
                }
                case 13: // '\r'
                    // Debug links apply their query flags through applyDebugFlags.
                    applyDebugFlags((Uri) bundle.getParcelable("value"));
                    break;
            }

        } catch (Exception e) {
            StitcherLogger.e(TAG3, e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // lastIntent is restored before super.onCreate. The finally attaches the lifecycle
            // delegate even if anything above throws.
            SaveInstanceState.InstanceStateHelper.restoreFields(BaseActivity.class, this, savedInstanceState);
            super.onCreate(savedInstanceState);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
                // Request code 42 is the one onRequestPermissionsResult matches.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 42);
            }
        } finally {
            getLifecycleDelegate().attach(this);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // The delegate is destroyed before super.onDestroy, and super runs even if destroy
            // throws.
            getLifecycleDelegate().destroy();
        } finally {
            super.onDestroy();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Clearing lastIntent means the next onResume of a LaunchContainer parses this intent,
        // even if it equals the previous one under filterEquals.
        lastIntent = null;
    }

    @Override
    protected void onPause() {
        try {
            // Counterpart of the registration in onResume; the delegate is paused even if anything
            // here throws.
            subscriptionReceiver.unregisterLocalReceiver();
            super.onPause();
        } finally {
            getLifecycleDelegate().pause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For code 42, a grant restarts the logger and makes sure the storage directory exists,
        // and a denial does nothing; other codes go to super.
        switch (requestCode) {
            case 42:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    StitcherLogger.restart();
                    DeviceStatusMonitor.getInstance().ensureStorageDirectory();
                    return;
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            // Order: redraw the status strip, register the subscription receiver, then in a
            // LaunchContainer handle the current intent. parseIntent returns null for an intent
            // already handled, so a plain resume dispatches nothing.
            refreshTitleView();
            subscriptionReceiver.registerLocalReceiver();
            if (this instanceof LaunchContainer) {
                handleAlertBundle(parseIntent(getIntent()));
            }
        } finally {
            getLifecycleDelegate().resume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // Saves lastIntent through the annotation helper so onCreate can restore it.
        SaveInstanceState.InstanceStateHelper.saveFields(BaseActivity.class, this, bundle);
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onStart() {
        try {
            super.onStart();
        } finally {
            // Receivers register in the finally, so they are set up even if super.onStart throws.
            // The network error receiver is added only if the network is connected at start.
            playbackReceiver.registerLocalReceiver();
            networkStatusReceiver.registerLocalReceiver();
            if (DeviceStatusMonitor.getInstance().isNetworkConnected()) {
                networkErrorReceiver.registerLocalReceiver();
            }
        }
    }

    @Override
    protected void onStop() {
        try {
            // Unregisters all three onStart receivers before super.onStop, which runs even if one
            // of them throws.
            networkErrorReceiver.unregisterLocalReceiver();
            networkStatusReceiver.unregisterLocalReceiver();
            playbackReceiver.unregisterLocalReceiver();
        } finally {
            super.onStop();
        }
    }

    /**
     * Set in the constructor and attached on every refreshTitleView call.
     */
    protected final View.OnClickListener clickListener;
    /**
     * Set in the constructor; the protected register and unregister helpers also let subclasses
     * control it.
     */
    private final StitcherBroadcastReceiver networkErrorReceiver;
}
