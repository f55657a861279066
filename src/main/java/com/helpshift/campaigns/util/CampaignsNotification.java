/*
 * Turns an incoming campaign push, delivered as an Intent whose string extras carry the campaign
 * id, action, text and button category, into a NotificationCompat.Builder for the caller to post.
 * The flow runs in a fixed order: a duplicate check against the current user, then for inbox
 * campaigns a stored CampaignSyncModel under a user-prefixed id, then a mute check, and only after
 * that the builder with its tap intent, up to two action buttons, title, icons and sound. The
 * button layout comes from a category table that maps "hs1" to "hs28" onto request codes, labels,
 * icons and flags. Every tap or button press is wrapped in a PendingIntent that carries the
 * action, data and campaign id to an activity or a service. The class keeps no state of its own
 * and reads user, app settings and storage through the factory singletons.
 */
package com.helpshift.campaigns.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.helpshift.R;
import com.helpshift.campaigns.activities.NotificationActivity;
import com.helpshift.campaigns.controllers.ControllerFactory;
import com.helpshift.campaigns.models.AnalyticsEvent;
import com.helpshift.campaigns.models.CampaignSyncModel;
import com.helpshift.campaigns.services.NotificationService;
import com.helpshift.campaigns.storage.StorageFactory;
import com.helpshift.enums.ACTION_TYPE;
import com.helpshift.model.InfoModelFactory;
import com.helpshift.util.ApplicationUtil;
import com.helpshift.util.TextUtils;
import com.helpshift.util.Xml;

import java.util.HashMap;

/**
 * Stateless holder of static helpers; each call reads everything it needs from the Intent and the
 * factory singletons, so methods can be called from any entry point without setup.
 */
public class CampaignsNotification {

    /**
     * Returns null when the campaign was already delivered for this user, when notifications are
     * muted, or when no tap intent is produced; otherwise returns a configured builder. The caller
     * must check for null and post the notification itself, since nothing here calls the
     * notification manager.
     */
    public static NotificationCompat.Builder createNotification(final Context context, Intent intent) {

        // The same user identifier keys both the duplicate check and the ownership of the campaign
        // stored below, so both see one user.
        String loggedInUserId = ControllerFactory.getInstance().userController.getCurrentUser().getIdentifier();

        // The raw campaign id from the push; it is passed on unchanged if the extra is missing.
        String cid = intent.getStringExtra("cid");

        // if notification campaign is already delivered to the device do not show this notification
        if(InfoModelFactory.getInstance().sdkInfoModel.isDuplicateNotification(cid, loggedInUserId)) {
            return null;
        }

        // "hsp.a" and "hsp.d" hold the action and data for tapping the notification body;
        // per-button actions are read later under different keys in addAction.
        String actionType = intent.getStringExtra("hsp.a");
        String actionData = intent.getStringExtra("hsp.d");
        String alertMessage = intent.getStringExtra("alert");
        String appName = intent.getStringExtra("app_name");

        String category = intent.getStringExtra("category");

        // Built before the mute check and the null returns below; the map always holds five
        // two-element arrays, so indexing slots 0 and 1 later cannot go out of range, even for an
        // unknown or null category.
        HashMap<String, Object> actionsData = getActionsData(context, category);

        NotificationCompat.Builder nBuilder = null;

        // save show_inbox cid as part of change-set
        String notificationCid = cid;
        // Only inbox campaigns get a user-prefixed id; for every other action, notificationCid
        // stays equal to cid, and that is the id handed to all pending intents.
        if(ACTION_TYPE.SHOW_INBOX == ACTION_TYPE.getEnum(actionType)) {

            // prefix logged-in userId to cid
            notificationCid = InAppCampaignsUtil.getCampaignIdForLoggedInUser(cid);
            // Records that the pushed cid now maps to the user-prefixed id, so later change-set
            // handling can link the two.
            InfoModelFactory.getInstance().sdkInfoModel.setChangeSetId(cid, notificationCid);

            // store campaign detail for notification campaign
            long expiredAtSeconds = Long.MAX_VALUE;         // default the expired-at to infinity

            String expiresAtStr = intent.getStringExtra(("expires"));      // use value if received
            // A value that is not a plain integer makes Long.parseLong throw
            // NumberFormatException, which escapes this method before anything is stored.
            if(!TextUtils.isEmpty(expiresAtStr))
                expiredAtSeconds = Long.parseLong(expiresAtStr);

            // Creation time is in whole seconds, to match the seconds-based expiry; for example
            // 5,123 ms from currentTimeMillis becomes 5.
            CampaignSyncModel campaign = new CampaignSyncModel(notificationCid, actionData,
                    System.currentTimeMillis()/1000, expiredAtSeconds, false);
            // Storage happens whether or not a notification is shown, so a muted inbox campaign
            // still reaches storage for this user.
            StorageFactory.getInstance().campaignSyncModelStorage.addCampaign(campaign, loggedInUserId);
        }

        // A Boolean rather than a boolean, because the setting may never have been set; null
        // counts as not muted in the check below.
        Boolean muteNotifications = InfoModelFactory.getInstance().appInfoModel.getMuteNotifications();

        if(muteNotifications == null || muteNotifications == false) {

            // The tap on the notification body is sent as a foreground VIEW, so it goes to the
            // activity path in getPendingIntent and carries the inbox-prefixed id when one
            // applies.
            final PendingIntent pendingIntent = getPendingIntent(context, actionType, actionData, notificationCid, AnalyticsEvent.AnalyticsEventType.VIEW, true);

            if (pendingIntent != null) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setContentText(alertMessage);
                // BigTextStyle lets long alert text expand past the single collapsed line that
                // setContentText alone gives.
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(alertMessage));
                builder.setWhen(System.currentTimeMillis());
                // Auto-cancel removes the notification when its body is tapped; tapping an action
                // button does not trigger this.
                builder.setAutoCancel(true);
                builder.setContentIntent(pendingIntent);

                int[] actionIds = (int[]) actionsData.get("actionIds");
                int[] actionIcons = (int[])actionsData.get("actionIcons");
                String[] actionLabels = (String[])actionsData.get("actionLabels");
                boolean[] foregroundStatus = (boolean[])actionsData.get("foregroundStatus");
                boolean[] requiresAuth = (boolean[])actionsData.get("requiresAuth");

                // The secondary button (slot 1) is added before the primary one (slot 0), and
                // notification actions appear in the order they are added. A slot with a zero icon
                // or a null label is skipped inside addAction, so one-button categories yield just
                // the primary button.
                builder = addAction(builder, context, intent, actionIds[1], actionIcons[1], actionLabels[1], notificationCid, foregroundStatus[1]);
                builder = addAction(builder, context, intent, actionIds[0], actionIcons[0], actionLabels[0], notificationCid, foregroundStatus[0]);

                nBuilder = builder;

                // Private visibility hides the content on a secure lock screen. Every known
                // category sets requiresAuth[0], so only a null or unknown category leaves the
                // notification public.
                if(requiresAuth[0] || requiresAuth[1]) {
                    nBuilder.setVisibility(Notification.VISIBILITY_PRIVATE);
                }

                /*
                    on HC+ device , the setContentTitle calls show the notification.
                     ----------------------------------------------------------------
                    | icon         setContentTitle               setContentInfo      |
                    |              setContentText                                  |
                    |                                                              |
                     ----------------------------------------------------------------
                  if setContentTitle is missing, then setContentText becomes the title of the rendered notification.
                 */
                if (appName != null) {
                    // A push-supplied app name takes priority over the installed application's
                    // label.
                    nBuilder.setContentTitle(appName);
                }
                else {
                    // The installed app's label is used only when the push carries no "app_name"
                    // extra.
                    String hsAppName = ApplicationUtil.getApplicationName(context);
                    nBuilder.setContentTitle(hsAppName);
                }

                // Check if developer has provided an app specific notification icon, if not use the
                // logo resource id provided in xml file
                Integer iconId = InfoModelFactory.getInstance().appInfoModel.getNotificationIconId();
                if (iconId == null) {
                    // Unboxed into setSmallIcon below, so this lookup must yield a value when no
                    // app icon is configured.
                    iconId = Xml.getLogoResourceValue(context);
                }
                nBuilder.setSmallIcon(iconId);

                Integer largeIconId = InfoModelFactory.getInstance().appInfoModel.getLargeNotificationIconId();
                if(largeIconId != null) {
                    // decodeResource returns null when the resource can't be decoded as a bitmap,
                    // in which case no large icon is set.
                    Bitmap largeIconImage = BitmapFactory.decodeResource(context.getResources(), largeIconId);
                    if (largeIconImage != null) {
                        nBuilder.setLargeIcon(largeIconImage);
                    }
                }

                Uri notificationSound = null;

                Integer soundId =  InfoModelFactory.getInstance().appInfoModel.getNotificationSoundId();
                if(soundId != null) {
                    notificationSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId);
                }

                // With no custom sound, the system default sound is used through the defaults
                // flags; DEFAULT_ALL also covers vibration, so it is used only when the app holds
                // the vibrate permission.
                if(notificationSound == null) {
                    if (ApplicationUtil.hasVibratePermission(context)) {
                        nBuilder.setDefaults(Notification.DEFAULT_ALL);
                    }
                    else {
                        // Without the vibrate permission, only lights and sound are requested,
                        // leaving vibration out.
                        nBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);
                    }
                }
                else {
                    // DEFAULT_SOUND is left out of the flags in this branch, so the default sound
                    // does not replace the custom one set here.
                    nBuilder.setSound(notificationSound);
                    if (ApplicationUtil.hasVibratePermission(context)) {
                        nBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
                    }
                    else {
                        nBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
                    }
                }
            }
        }

        // Still null if the campaign was muted or no tap intent was created; the duplicate case
        // has already returned.
        return nBuilder;
    }

    /**
     * Adds one button only when both icon and label are set, and returns the same builder either
     * way. The request code also prefixes the extras keys: code 114 reads "114.a" for the action
     * and "114.d" for its data.
     */
    private static NotificationCompat.Builder addAction(NotificationCompat.Builder builder, Context context, Intent intent,
                                                        int requestCode, int actionIcon, String actionLabel, String cid, boolean isForeground) {

        if ((actionIcon != 0) && actionLabel != null) {
            String action = intent.getStringExtra(requestCode + ".a");
            String actionData = intent.getStringExtra(requestCode + ".d");
            // The request code is passed as the type, so the receiving activity or service can
            // tell which button was pressed, just as VIEW marks a body tap.
            final PendingIntent pendingIntent = getPendingIntent(context, action, actionData, cid, requestCode, isForeground);

            builder.addAction(actionIcon, actionLabel, pendingIntent);
        }


        return builder;
    }

    /**
     * Foreground actions go to NotificationActivity; background ones go to NotificationService, so
     * the app is not brought forward. Both intents carry the same five extras.
     */
    private static PendingIntent getPendingIntent(Context context, String action, String actionData, String cid, int actionType, boolean isForeground) {

        Intent intent;
        if(isForeground) {
            intent = new Intent(context, NotificationActivity.class);
            // NEW_TASK is needed to start an activity from outside an activity context; CLEAR_TASK
            // starts it in a fresh task rather than on top of an existing one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        else {
            intent = new Intent(context, NotificationService.class);
        }

        intent.putExtra("action", action);
        intent.putExtra("data", actionData);
        intent.putExtra("campaignId", cid);
        intent.putExtra("type", actionType);
        intent.putExtra("foregroundStatus", isForeground);
        // PendingIntent matching compares the action but not the extras, and the request code
        // below is always 1. The cid-plus-type action keeps the body tap and the two buttons from
        // replacing each other; for example, cid "abc" with type 114 gives "abc114". A null cid
        // becomes the text "null" here.
        intent.setAction(cid+actionType);

        if(isForeground) {
            // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent that matches, so the new
            // extras are always the ones delivered.
            return PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        else {
            return PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
    }

    /**
     * Maps a push category to a two-slot button layout: slot 0 is the primary button and slot 1
     * the optional secondary one. The result holds request codes, labels, icons, foreground flags
     * and auth flags under fixed keys, and createNotification casts each value back to its array
     * type.
     */
    private static HashMap<String, Object> getActionsData(Context context, String category) {

        HashMap<String, Object> actionData = new HashMap<String, Object>();

        boolean[] actionForeground = new boolean[2];
        boolean[] requiresAuth = new boolean[2];

        Resources resources = context.getResources();

        // unknown categories and unset second buttons keep empty values, so no action is added for them
        int requestcodeForYes = 0;
        int requestcodeForNo = 0;

        // A null label or a zero icon is exactly what addAction tests to skip a button, so these
        // defaults mean no button.
        String yesActionLabel = null;
        String noActionLabel = null;
        int yesActionIcon = 0;
        int noActionIcon = 0;

        // A null category skips both switches and returns the all-default layout.
        if(category != null) {
            // -1 matches no case in the second switch, so an unrecognized category string falls
            // through to the defaults.
            int actionType = -1;
            // Converts "hsN" to index N-1, from "hs1" as 0 up to "hs28" as 27.
            switch (category) {
                case "hs1":
                    actionType = 0;
                    break;
                case "hs2":
                    actionType = 1;
                    break;
                case "hs3":
                    actionType = 2;
                    break;
                case "hs4":
                    actionType = 3;
                    break;
                case "hs5":
                    actionType = 4;
                    break;
                case "hs6":
                    actionType = 5;
                    break;
                case "hs7":
                    actionType = 6;
                    break;
                case "hs8":
                    actionType = 7;
                    break;
                case "hs9":
                    actionType = 8;
                    break;
                case "hs10":
                    actionType = 9;
                    break;
                case "hs11":
                    actionType = 10;
                    break;
                case "hs12":
                    actionType = 11;
                    break;
                case "hs13":
                    actionType = 12;
                    break;
                case "hs14":
                    actionType = 13;
                    break;
                case "hs15":
                    actionType = 14;
                    break;
                case "hs16":
                    actionType = 15;
                    break;
                case "hs17":
                    actionType = 16;
                    break;
                case "hs18":
                    actionType = 17;
                    break;
                case "hs19":
                    actionType = 18;
                    break;
                case "hs20":
                    actionType = 19;
                    break;
                case "hs21":
                    actionType = 20;
                    break;
                case "hs22":
                    actionType = 21;
                    break;
                case "hs23":
                    actionType = 22;
                    break;
                case "hs24":
                    actionType = 23;
                    break;
                case "hs25":
                    actionType = 24;
                    break;
                case "hs26":
                    actionType = 25;
                    break;
                case "hs27":
                    actionType = 26;
                    break;
                case "hs28":
                    actionType = 27;
                    break;
                default:
                    break;
            }

            // Case k sets request codes 100+2k and 101+2k; for example "hs8" becomes 7, which
            // gives 114 and 115. Slot 0 is always a foreground action that needs auth, while slot
            // 1 runs in the background without auth in every two-button case except 1 and 27.
            switch (actionType) {
                case 0:
                    requestcodeForYes = 100;
                    requestcodeForNo = 101;
                    yesActionLabel = resources.getString(R.string.hs__cam_action_yes);
                    noActionLabel = resources.getString(R.string.hs__cam_action_no);
                    yesActionIcon = R.drawable.hs__cam_action_yes;
                    noActionIcon = R.drawable.hs__cam_action_no;

                    // Foreground status required for notification action
                    actionForeground[0] = true;
                    actionForeground[1] = false;

                    // auth required for notification action
                    requiresAuth[0] = true;
                    requiresAuth[1] = false;
                    break;

                case 1:
                    requestcodeForYes = 102;
                    requestcodeForNo = 103;
                    yesActionLabel = resources.getString(R.string.hs__cam_action_yes);
                    noActionLabel = resources.getString(R.string.hs__cam_action_no);
                    yesActionIcon = R.drawable.hs__cam_action_yes;
                    noActionIcon = R.drawable.hs__cam_action_no;

                    // Foreground status required for notification action
                    actionForeground[0] = true;
                    actionForeground[1] = false;

                    // auth required for notification action
                    requiresAuth[0] = true;
                    // Unlike case 0, the background "no" button here also needs auth, which alone
                    // would make the notification private.
                    requiresAuth[1] = true;
                    break;

                case 2:
                    requestcodeForYes = 104;
                    requestcodeForNo = 105;
                    yesActionLabel = resources.getString(R.string.hs__cam_action_yes);
                    noActionLabel = resources.getString(R.string.hs__cam_action_no);
                    yesActionIcon = R.drawable.hs__cam_action_yes;
                    noActionIcon = R.drawable.hs__cam_action_no;

                    // Foreground status required for notification action
                    actionForeground[0] = true;
                    actionForeground[1] = false;

                    // auth required for notification action
                    requiresAuth[0] = true;
                    requiresAuth[1] = false;
                    break;

                case 3:
                    requestcodeForYes  = 106;
                    requestcodeForNo = 107;
                    yesActionLabel = resources.getString(R.string.hs__cam_action_accept);
                    noActionLabel = resources.getString(R.string.hs__cam_action_decline);
                    yesActionIcon = R.drawable.hs__cam_action_yes;
                    noActionIcon = R.drawable.hs__cam_action_no;

                    // Foreground status required for notification action
                    actionForeground[0] = true;
                    actionForeground[1] = false;

                    // auth required for notification action
                    requiresAuth[0] = true;
                    requiresAuth[1] = false;
                    break;

                case 4:
                    requestcodeForYes = 108;
                    requestcodeForNo = 109;
                    yesActionLabel = resources.getString(R.string.hs__cam_action_accept);
                    noActionLabel = resources.getString(R.string.hs__cam_action_decline);
                    yesActionIcon = R.drawable.hs__cam_action_yes;
                    noActionIcon = R.drawable.hs__cam_action_no;

                    // Foreground status required for notification action
                    actionForeground[0] = true;
                    actionForeground[1] = false;

                    // auth required for notification action
                    requiresAuth[0] = true;
                    requiresAuth[1] = false;
                    break;

                case 5:
                    requestcodeForYes = 110;
                    requestcodeForNo = 111;
                    yesActionLabel = resources.getString(R.string.hs__cam_action_accept);
                    noActionLabel = resources.getString(R.string.hs__cam_action_decline);
                    yesActionIcon = R.drawable.hs__cam_action_yes;
                    noActionIcon = R.drawable.hs__cam_action_no;

                    // Foreground status required for notification action
                    actionForeground[0] = true;
                    actionForeground[1] = false;

                    // auth required for notification action
                    requiresAuth[0] = true;
                    requiresAuth[1] = false;
                    break;

                // One-button case: the secondary request code is still assigned, but its label
                // stays null and its icon 0, so addAction adds no second button.
                case 6:
                    requestcodeForYes = 112;
                    requestcodeForNo = 113;
                    yesActionLabel = resources.getString(R.string.hs__cam_action_shop_now);
                    yesActionIcon = R.drawable.hs__cam_action_shop_now;

                    // Foreground status required for notification action
                    actionForeground[0] = true;

                    // auth required for notification action
                    requiresAuth[0] = true;
                    break;

                case 7:
                    requestcodeForYes = 114;
                    requestcodeForNo = 115;
                    yesActionLabel = resources.getString(R.string.hs__cam_action_shop_now);
                    noActionLabel = resources.getString(R.string.hs__cam_action_later);
                    yesActionIcon = R.drawable.hs__cam_action_shop_now;
                    noActionIcon = R.drawable.hs__cam_action_later;

                    // Foreground status required for notification action
                    actionForeground[0] = true;
                    actionForeground[1] = false;

                    // auth required for notification action
                    requiresAuth[0] = true;
                    requiresAuth[1] = false;
                    break;

                case 8:
                    requestcodeForYes = 116;
                    requestcodeForNo = 117;
                    yesActionLabel = resources.getString(R.string.hs__cam_action_launch);
                    yesActionIcon = R.drawable.hs__cam_action_launch;

                    // Foreground status required for notification action
                    actionForeground[0] = true;

                    // auth required for notification action
                    requiresAuth[0] = true;
                    break;

                case 9:
                    requestcodeForYes = 118;
                    requestcodeForNo = 119;
                    yesActionLabel = resources.getString(R.string.hs__cam_action_launch);
                    noActionLabel = resources.getString(R.string.hs__cam_action_later);
                    yesActionIcon = R.drawable.hs__cam_action_launch;
                    noActionIcon = R.drawable.hs__cam_action_later;

                    // Foreground status required for notification action
                    actionForeground[0] = true;
                    actionForeground[1] = false;

                    // auth required for notification action
                    requiresAuth[0] = true;
                    requiresAuth[1] = false;
                    break;

                case 10:
                    requestcodeForYes = 120;
                    requestcodeForNo = 121;
                    yesActionLabel = resources.getString(R.string.hs__cam_action_buy_now);
                    // The buy-now label reuses the shop-now icon; only the text differs from cases
                    // 6 and 7.
                    yesActionIcon = R.drawable.hs__cam_action_shop_now;

                    // Foreground status required for notification action
                    actionForeground[0] = true;

                    // auth required for notification action
                    requiresAuth[0] = true;
                    break;

                case 11:
                    requestcodeForYes = 122;
                    requestcodeForNo = 123;
                    yesActionLabel = resources.getString(R.string.hs__cam_action_buy_now);
                    noActionLabel = resources.getString(R.string.hs__cam_action_later);
                    yesActionIcon = R.drawable.hs__cam_action_shop_now;
                    noActionIcon = R.drawable.hs__cam_action_later;

                    // Foreground status required for notification action
                    actionForeground[0] = true;
                    actionForeground[1] = false;

                    // auth required for notification action
                    requiresAuth[0] = true;
                    requiresAuth[1] = false;
                    break;

                case 12:
                    requestcodeForYes = 124;
                    requestcodeForNo = 125;
                    yesActionLabel = resources.getString(R.string.hs__cam_action_book_now);
                    yesActionIcon = R.drawable.hs__cam_action_book_now;

                    // Foreground status required for notification action
                    actionForeground[0] = true;

                    // auth required for notification action
                    requiresAuth[0] = true;
                    break;

                case 13:
                    requestcodeForYes = 126;
                    requestcodeForNo = 127;
                    yesActionLabel = resources.getString(R.string.hs__cam_action_book_now);
                    noActionLabel = resources.getString(R.string.hs__cam_action_later);
                    yesActionIcon = R.drawable.hs__cam_action_book_now;
                    noActionIcon = R.drawable.hs__cam_action_later;

                    // Foreground status required for notification action
                    actionForeground[0] = true;
                    actionForeground[1] = false;

                    // auth required for notification action
                    requiresAuth[0] = true;
                    requiresAuth[1] = false;
                    break;

                case 14:
                    requestcodeForYes = 128;
                    requestcodeForNo = 129;
                    yesActionLabel = resources.getString(R.string.hs__cam_action_download);
                    yesActionIcon = R.drawable.hs__cam_action_download;

                    // Foreground status required for notification action
                    actionForeground[0] = true;

                    // auth required for notification action
                    requiresAuth[0] = true;
                    break;

                case 15:
                    requestcodeForYes = 130;
                    requestcodeForNo = 131;
                    yesActionLabel = resources.getString(R.string.hs__cam_action_share);
                    yesActionIcon = R.drawable.hs__cam_action_share;

                    // Foreground status required for notification action
                    actionForeground[0] = true;

                    // auth required for notification action
                    requiresAuth[0] = true;
                    break;

                case 16:
                    requestcodeForYes = 132;
                    requestcodeForNo = 133;
                    yesActionLabel = resources.getString(R.string.hs__cam_action_like);
                    yesActionIcon = R.drawable.hs__cam_action_like;

                    // Foreground status required for notification action
                    actionForeground[0] = true;

                    // auth required for notification action
                    requiresAuth[0] = true;
                    break;

                case 17:
                    requestcodeForYes = 134;
                    requestcodeForNo = 135;
                    yesActionLabel = resources.getString(R.string.hs__cam_action_like);
                    noActionLabel = resources.getString(R.string.hs__cam_action_dislike);
                    yesActionIcon = R.drawable.hs__cam_action_like;
                    noActionIcon = R.drawable.hs__cam_action_dislike;

                    // Foreground status required for notification action
                    actionForeground[0] = true;
                    actionForeground[1] = false;

                    // auth required for notification action
                    requiresAuth[0] = true;
                    requiresAuth[1] = false;
                    break;

                case 18:
                    requestcodeForYes = 136;
                    requestcodeForNo = 137;
                    yesActionLabel = resources.getString(R.string.hs__cam_action_like);
                    noActionLabel = resources.getString(R.string.hs__cam_action_share);
                    yesActionIcon = R.drawable.hs__cam_action_like;
                    noActionIcon = R.drawable.hs__cam_action_share;

                    // Foreground status required for notification action
                    actionForeground[0] = true;
                    actionForeground[1] = false;

                    // auth required for notification action
                    requiresAuth[0] = true;
                    requiresAuth[1] = false;
                    break;

                case 19:
                    requestcodeForYes = 138;
                    requestcodeForNo = 139;
                    yesActionLabel = resources.getString(R.string.hs__cam_action_send_feedback);
                    yesActionIcon = R.drawable.hs__cam_action_send_feedback;

                    // Foreground status required for notification action
                    actionForeground[0] = true;

                    // auth required for notification action
                    requiresAuth[0] = true;
                    break;

                case 20:
                    requestcodeForYes = 140;
                    requestcodeForNo = 141;
                    yesActionLabel = resources.getString(R.string.hs__cam_action_chat_now);
                    yesActionIcon = R.drawable.hs__cam_action_chat_now;

                    // Foreground status required for notification action
                    actionForeground[0] = true;

                    // auth required for notification action
                    requiresAuth[0] = true;
                    break;

                case 21:
                    requestcodeForYes = 142;
                    requestcodeForNo = 143;
                    yesActionLabel = resources.getString(R.string.hs__cam_action_read_faqs);
                    // The read-FAQs, read-FAQ and open-help buttons all share the help icon.
                    yesActionIcon = R.drawable.hs__cam_action_help;

                    // Foreground status required for notification action
                    actionForeground[0] = true;


                    // auth required for notification action
                    requiresAuth[0] = true;
                    break;

                case 22:
                    requestcodeForYes = 144;
                    requestcodeForNo = 145;
                    yesActionLabel = resources.getString(R.string.hs__cam_action_read_faq);
                    yesActionIcon = R.drawable.hs__cam_action_help;

                    // Foreground status required for notification action
                    actionForeground[0] = true;

                    // auth required for notification action
                    requiresAuth[0] = true;
                    break;

                case 23:
                    requestcodeForYes = 146;
                    requestcodeForNo = 147;
                    yesActionLabel = resources.getString(R.string.hs__cam_action_reply);
                    yesActionIcon = R.drawable.hs__cam_action_reply;

                    // Foreground status required for notification action
                    actionForeground[0] = true;

                    // auth required for notification action
                    requiresAuth[0] = true;
                    break;

                case 24:
                    requestcodeForYes = 148;
                    requestcodeForNo = 149;
                    yesActionLabel = resources.getString(R.string.hs__cam_action_open_help);
                    yesActionIcon = R.drawable.hs__cam_action_help;

                    // Foreground status required for notification action
                    actionForeground[0] = true;

                    // auth required for notification action
                    requiresAuth[0] = true;
                    break;

                case 25:
                    requestcodeForYes = 150;
                    requestcodeForNo = 151;
                    yesActionLabel = resources.getString(R.string.hs__cam_action_rate);
                    yesActionIcon = R.drawable.hs__cam_action_rate;

                    // Foreground status required for notification action
                    actionForeground[0] = true;

                    // auth required for notification action
                    requiresAuth[0] = true;
                    break;

                case 26:
                    requestcodeForYes = 152;
                    requestcodeForNo = 153;
                    yesActionLabel = resources.getString(R.string.hs__cam_action_rate);
                    noActionLabel = resources.getString(R.string.hs__cam_action_later);
                    yesActionIcon = R.drawable.hs__cam_action_rate;
                    noActionIcon = R.drawable.hs__cam_action_later;

                    // Foreground status required for notification action
                    actionForeground[0] = true;
                    actionForeground[1] = false;

                    // auth required for notification action
                    requiresAuth[0] = true;
                    requiresAuth[1] = false;
                    break;

                case 27:
                    requestcodeForYes = 154;
                    requestcodeForNo = 155;
                    yesActionLabel = resources.getString(R.string.hs__cam_action_rate);
                    noActionLabel = resources.getString(R.string.hs__cam_action_send_feedback);
                    yesActionIcon = R.drawable.hs__cam_action_rate;
                    noActionIcon = R.drawable.hs__cam_action_send_feedback;

                    // Foreground status required for notification action
                    actionForeground[0] = true;
                    // The only layout where the secondary button also opens the activity in the
                    // foreground, and also the only one where it needs auth.
                    actionForeground[1] = true;

                    // auth required for notification action
                    requiresAuth[0] = true;
                    requiresAuth[1] = true;
                    break;
            }
        }

        // The arrays always have two slots in primary, secondary order. Unset boolean slots
        // default to false, since Java zero-fills new arrays.
        actionData.put("actionIds", new int[]{requestcodeForYes, requestcodeForNo});
        actionData.put("actionLabels", new String[]{yesActionLabel, noActionLabel});
        actionData.put("actionIcons", new int[]{yesActionIcon, noActionIcon});
        actionData.put("foregroundStatus", actionForeground);
        actionData.put("requiresAuth", requiresAuth);

        return actionData;
    }


    /**
     * Derives the same campaign id that createNotification attaches to its pending intents: the
     * raw cid, or the user-prefixed cid for inbox actions. A missing cid is returned as null
     * without prefixing.
     */
    public static String getCampaignsId(Intent intent) {
        String cid = intent.getStringExtra("cid");
        String actionType = intent.getStringExtra("hsp.a");

        // Uses the same action key and the same SHOW_INBOX test as createNotification, so both
        // produce one id for the same intent only while the same user is logged in.
        if(cid != null && ACTION_TYPE.SHOW_INBOX == ACTION_TYPE.getEnum(actionType)) {
            cid = InAppCampaignsUtil.getCampaignIdForLoggedInUser(cid);
        }

        return cid;
    }
}
