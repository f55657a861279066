/*
 * Keeps the user's session, account links, ad targeting values, playback and notification settings
 * in one private preferences file, reached through a lazily created singleton. Each getter reads
 * one key with its own default, and each setter writes and commits in one step. logout() ties the
 * pieces together. It captures the user id, stops refresh and push, calls into the sign-in helpers
 * and the local database, asks the post service to log out, and finally wipes the file. Enum
 * settings are stored as ordinals, and the Facebook share state is stored as two booleans.
 */
package android.support.v7;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.helpshift.support.Support;
import com.pelvarel.api.classes.ApiConstants;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.User.FacebookShareState;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.receivers.AutoRefreshReceiver;
import com.pelvarel.receivers.PushNotificationReceiver;
import com.pelvarel.services.PostService;
import com.pelvarel.utils.AdManager;
import com.pelvarel.utils.StitcherDatabase;
import com.pelvarel.utils.StitcherLogger;
import com.pelvarel.utils.SubscriptionHelper.AuthSource;
import com.pelvarel.utils.SubscriptionHelper.FilterMode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton over the private "StitcherPrefs" preferences file. Every setter commits
 * synchronously, so a value is on disk when the setter returns. The launch flag and launch extras
 * live only in memory and are lost when the process ends.
 */
public final class UserSessionPrefs
{
   private static final String TAG = UserSessionPrefs.class.getSimpleName();
   /**
    * volatile lets the unlocked first read in getInstance see a fully built instance, which
    * double-checked locking needs.
    */
   private static volatile UserSessionPrefs instance = null;
   /**
    * Set once in the constructor and never reassigned.
    */
   private SharedPreferences prefs = null;

   /**
    * Held in memory only and reset by clearLaunchState().
    */
   private boolean launchFlag = false;

   private Bundle launchExtras = null;

   /**
    * This runs once per process because of the singleton. It deletes the two old credential keys
    * on every launch, so they never outlive one start.
    */
   private UserSessionPrefs()
   {
      // The application context is used, so the singleton holds on to no screen.
      prefs = StitcherApp.getAppContext().getSharedPreferences(
            "StitcherPrefs", Context.MODE_PRIVATE);

      // Drop legacy credential keys.
      prefs.edit().remove("user_epx").remove("user_password").commit();
   }

   /**
    * Lazy creation with a second check inside the lock. Two threads that both pass the outer null
    * check still build only one instance.
    */
   public static UserSessionPrefs getInstance()
   {
      // Once the instance exists, this unlocked check keeps later calls from taking the lock.
      if (instance == null)
      {
         synchronized (UserSessionPrefs.class)
         {
            // This second check stops a thread that waited on the lock from building another
            // instance.
            if (instance == null)
               instance = new UserSessionPrefs();
         }
      }

      return instance;
   }

   public void resetDfpShowCount()
   {
      // All three count methods lock this instance, so a reset cannot land between an increment's
      // read and its write.
      synchronized (this)
      {
         // After a reset the next read returns 0 and the next increment stores 1.
         prefs.edit().putInt("DFP_SHOW_COUNT", 0).commit();
      }
   }

   public void incrementDfpShowCount()
   {
      // Holding the monitor keeps the read and the write of the increment together against the
      // reset and the getter. It does not guard writes made to this key through any other path.
      synchronized (this)
      {
         // The call into getDfpShowCount re-enters the monitor already held, because Java monitors
         // are reentrant.
         int showCount = getDfpShowCount();
         prefs.edit().putInt("DFP_SHOW_COUNT", showCount + 1).commit();
      }
   }

   public int getDfpShowCount()
   {
      synchronized (this)
      {
         // Reads are capped at 9. The increment writes the capped read plus one, so a stored 9
         // becomes 10 and then stays at 10, while readers keep seeing 9.
         return Math.min(prefs.getInt("DFP_SHOW_COUNT", 0), 9);
      }
   }

   public String getHtcInstallation()
   {
      // Empty string when never set.
      return prefs.getString("HTC_INSTALLATION", "");
   }

   /**
    * Example: after setDfpGender(2) this returns 1. After logout has cleared the file it returns
    * 2.
    */
   public int getDfpGender()
   {
      // Stored code 1 maps to 0 and 2 maps to 1. Anything else, including the unset default 0,
      // maps to 2.
      switch (prefs.getInt("DFP_GENDER", 0))
      {
      case 1:
         return 0;
      case 2:
         return 1;
      default:
         return 2;
      }
   }

   /**
    * This falls back to the current time when no birthday is stored. A value that does not match
    * DATE_FORMAT is swallowed and also leaves the current time.
    */
   public Date getDfpBirthday()
   {
      String dfpBirthdayString = prefs.getString("DFP_BIRTHDAY", "");
      // The fallback is created before parsing, so a failed parse leaves it in place.
      Date dfpBirthday = new Date();
      if (dfpBirthdayString != "")
      {
         try
         {
            // DATE_FORMAT needs the time part too. A date-only value such as "1990-01-31" fails to
            // parse, and the method returns the current time.
            dfpBirthday = DATE_FORMAT.parse(dfpBirthdayString);
         }
         catch (ParseException e)
         {
         }
      }
      return dfpBirthday;
   }

   /**
    * Age is computed in whole years. With no birthday stored, the birthday is now, so the result
    * is 0. Example: born on day 200 of a year 30 years back and today is day 100, so 30 - 1 = 29.
    */
   public int getDfpAge()
   {
      // Both calendars use the default time zone and locale.
      Calendar today = Calendar.getInstance();
      Calendar dfpBirthday = Calendar.getInstance();
      dfpBirthday.setTime(getDfpBirthday());

      int yearDifference = today.get(Calendar.YEAR)
            - dfpBirthday.get(Calendar.YEAR);

      // Birthday not yet reached this year
      if (dfpBirthday.get(Calendar.DAY_OF_YEAR) > today
            .get(Calendar.DAY_OF_YEAR))
      {
         yearDifference--;
      }
      return yearDifference;
   }

   /**
    * The four targeting strings here all read as empty when never set.
    */
   public String getDfpGenre()
   {
      return prefs.getString("DFP_GENRE", "");
   }

   public String getDfpParentGenre()
   {
      return prefs.getString("DFP_PARENT_GENRE", "");
   }

   public String getDfpTestGroup()
   {
      return prefs.getString("DFP_TEST_GROUP", "");
   }

   public String getDfpPopulation()
   {
      return prefs.getString("DFP_POPULATION", "");
   }

   /**
    * Builds a plain-text ACTION_SEND intent. The feed title is quoted in the subject, and the link
    * carries the feed id.
    */
   public Intent createFeedShareIntent(long pFeedId, String pFeedTitle)
   {
      // No component is set, so the caller decides how the send intent is delivered.
      Intent mailer = new Intent(Intent.ACTION_SEND);
      mailer.setType("text/plain");
      // The title is inserted as is, so a null title shows up as the text "null".
      mailer.putExtra(Intent.EXTRA_SUBJECT, "Listen to \"" + pFeedTitle
            + "\" on Tunecast");

      // The body holds only the link, with the feed id appended in decimal.
      mailer.putExtra(Intent.EXTRA_TEXT,
            "https://www.tunecast.example/s?fid=" + pFeedId + "&refid=asa");

      return mailer;
   }

   /**
    * Same as the feed intent, except the link carries the episode id.
    */
   public Intent createEpisodeShareIntent(long pEpisodeId, String pEpisodeTitle)
   {
      Intent mailer = new Intent(Intent.ACTION_SEND);
      mailer.setType("text/plain");
      mailer.putExtra(Intent.EXTRA_SUBJECT, "Listen to \"" + pEpisodeTitle
            + "\" on Tunecast");

      // The only difference from the feed link is the eid parameter in place of fid.
      mailer.putExtra(Intent.EXTRA_TEXT,
            "https://www.tunecast.example/s?eid=" + pEpisodeId + "&refid=asa");

      return mailer;
   }

   /**
    * The user id is read first because the final clear() wipes "user_id". Preferences are cleared
    * last so that every earlier step still sees the logged-in state.
    */
   public void logout()
   {
      int userId = getUserId();

      // Refresh scheduling and push registration are stopped before either broadcast goes out.
      AutoRefreshReceiver.disableAutoRefresh();
      PushNotificationReceiver.unregisterPushNotifications();

      StitcherApp.sendLocalBroadcast(new Intent("STOP"));
      StitcherApp.sendLocalBroadcast(new Intent("USER_LOGOUT"));

      SocialSignInHelper.a().b();
      GoogleSignInHelper.a().d();
      // The local database is reset while the preferences still hold the old values.
      StitcherDatabase.getInstance().resetDatabase();
      Support.clearBreadCrumbs();
      // The clear() below touches only the file, so the in-memory launch state needs its own
      // reset.
      clearLaunchState();
      // Id 0 means no account, so no server-side logout is requested.
      if (userId != 0)
      {
         // The id captured at the start goes along as the "user_id" extra, because the stored
         // preference is about to be wiped.
         StitcherApp.startServiceSafely(new Intent(
               StitcherApp.getAppContext(), PostService.class)
               .setAction("LOGOUT")
               .putExtra("user_id", userId));
      }
      // This removes every key in the file, including device settings such as playback speed.
      // Afterwards each getter returns its default.
      prefs.edit().clear().commit();
   }

   public boolean isPushActive()
   {
      // Push is on until the user turns it off.
      return prefs.getBoolean("push_active", true);
   }

   public boolean isAlertVibe()
   {
      // Vibration is on by default, like push.
      return prefs.getBoolean("alert_vibe", true);
   }

   public String getGcmId()
   {
      // An empty string means no push registration id has been stored.
      return prefs.getString("gcm_id", "");
   }

   public boolean shouldShowRefreshNotice()
   {
      // True until the count reaches 1, so the notice shows once.
      return prefs.getInt("SEEN_REFRESH_NOTICE", 0) < 1;
   }

   public void incrementRefreshNoticeCount()
   {
      // Example: the first call moves 0 to 1, after which shouldShowRefreshNotice() returns false.
      int seenCount = prefs.getInt("SEEN_REFRESH_NOTICE", 0);
      prefs.edit().putInt("SEEN_REFRESH_NOTICE", ++seenCount).commit();
   }

   public int setMaxLinesEpisodeTitle(int maxLines)
   {
      // Returns its argument, so toggleMaxLinesEpisodeTitle can hand the new value straight back.
      prefs.edit().putInt("max_lines_episode_title", maxLines).commit();
      return maxLines;
   }

   /**
    * Flips between 2 and 6 lines. Any stored value up to 2 becomes 6, and anything above 2 becomes
    * 2.
    */
   public int toggleMaxLinesEpisodeTitle()
   {
      // With nothing stored the getter reads 2, so the first toggle stores 6.
      int maxLines = 2;
      if (getMaxLinesEpisodeTitle() <= 2)
      {
         maxLines = 6;
      }
      return setMaxLinesEpisodeTitle(maxLines);
   }

   public void setAutoRefreshInterval(int interval)
   {
      // The key literal equals KEY_AUTO_REFRESH_INTERVAL, the constant the getter reads.
      prefs.edit().putInt("KEY_AUTO_REFRESH_INTERVAL", interval).commit();
   }

   public int getMaxLinesEpisodeTitle()
   {
      // Two lines when unset.
      return prefs.getInt("max_lines_episode_title", 2);
   }

   public void setReferrer(String referrer)
   {
      prefs.edit().putString("REFERRER", referrer).commit();
   }

   public String getReferrer()
   {
      // "none" means no referrer was recorded.
      return prefs.getString("REFERRER", "none");
   }

   public float getPlaybackSpeed()
   {
      // Reads 1.0, the normal speed, when unset.
      return (prefs.getFloat("KEY_PLAYBACK_SPEED", 1.0f));
   }

   public void setPlaybackSpeed(float playbackSpeed)
   {
      prefs.edit().putFloat("KEY_PLAYBACK_SPEED", playbackSpeed).commit();
   }

   /**
    * The cycle is 0.5 → 1 → 1.25 → 1.5 → 2 → 0.5. An off-step value moves up to the next step, so
    * 1.1 becomes 1.25. Anything at 2 or above wraps to 0.5.
    */
   public void cyclePlaybackSpeed()
   {
      float newPlaybackSpeed;
      float playbackSpeed = getPlaybackSpeed();
      // The thresholds are strict, so a value sitting on a step moves to the next one: 1.25 is not
      // below 1.25 and becomes 1.5.
      if (playbackSpeed < 1.00f)
      {
         newPlaybackSpeed = 1.00f;
      }
      else if (playbackSpeed < 1.25f)
      {
         newPlaybackSpeed = 1.25f;
      }
      else if (playbackSpeed < 1.50f)
      {
         newPlaybackSpeed = 1.50f;
      }
      else if (playbackSpeed < 2.0f)
      {
         newPlaybackSpeed = 2.0f;
      }
      else
      {
         // Loop around back to 0.5x
         newPlaybackSpeed = 0.5f;
      }
      setPlaybackSpeed(newPlaybackSpeed);
   }

   /**
    * The exact float comparisons hold for the cycled steps because each is an exact binary
    * fraction. Any other value falls back to two decimals with a lowercase x, so 0.75 gives
    * "0.75x". Locale.US keeps the decimal point a dot.
    */
   public String getPlaybackSpeedLabel()
   {
      String result;
      float playbackSpeed = getPlaybackSpeed();
      if (playbackSpeed == 0.50f)
      {
         result = "0.5X";
      }
      else if (playbackSpeed == 1.0f)
      {
         result = "1X";
      }
      else if (playbackSpeed == 1.25f)
      {
         result = "1.25X";
      }
      else if (playbackSpeed == 1.50f)
      {
         result = "1.5X";
      }
      else if (playbackSpeed == 2.0f)
      {
         result = "2X";
      }
      else
      {
         // Example: a stored 1.1 prints as "1.10x", because %1.2f always keeps two decimals.
         result = String.format(Locale.US, "%1.2fx", playbackSpeed);
      }
      return result;
   }

   public int getSleepTimerPreference()
   {
      // -1 means no preference has been stored.
      return prefs.getInt("SLEEP_TIMER_PREFERENCE", -1);
   }

   /**
    * The value is stored as given, with no range check.
    */
   public void setSleepTimerPreference(int preferredTimeoutInMillis)
   {
      prefs.edit()
            .putInt("SLEEP_TIMER_PREFERENCE", preferredTimeoutInMillis)
            .commit();
   }

   public int getSleepTimeRemainingWhenStopped()
   {
      // 0 when nothing was saved.
      return prefs.getInt("SLEEP_TIME_REMAINING_WHEN_STOPPED", 0);
   }

   public void setSleepTimeRemainingWhenStopped(int sleepTimeRemainingWhenStopped)
   {
      prefs.edit()
            .putInt("SLEEP_TIME_REMAINING_WHEN_STOPPED",
                  sleepTimeRemainingWhenStopped).commit();
   }

   public boolean isSleepTimeEndOfEpisode()
   {
      // False unless the end-of-episode option was stored.
      return prefs.getBoolean("SLEEP_TIME_END_OF_EPISODE_FLAG", false);
   }

   public void setSleepTimeEndOfEpisode(boolean sleepEndOfEpisodeFlag)
   {
      prefs.edit()
            .putBoolean("SLEEP_TIME_END_OF_EPISODE_FLAG", sleepEndOfEpisodeFlag)
            .commit();
   }

   public boolean isRequiresReferralUsagePost()
   {
      // False when unset.
      return prefs.getBoolean("REQUIRES_REFERRAL_USAGE_POST", false);
   }

   public void setRequiresReferralUsagePost(boolean requiresReferralUsagePost)
   {
      prefs
            .edit()
            .putBoolean("REQUIRES_REFERRAL_USAGE_POST", requiresReferralUsagePost)
            .commit();
   }

   public long getReferralRegistrationTime()
   {
      // -1 means never set.
      return prefs.getLong("TIME_STAMP_REFERRAL_REGISTRATION", -1);
   }

   public void setReferralRegistrationTime(long referralRegistrationTime)
   {
      prefs.edit()
            .putLong("TIME_STAMP_REFERRAL_REGISTRATION", referralRegistrationTime)
            .commit();
   }

   public void markUserLogin()
   {
      // Stores the wall-clock time, in milliseconds since the epoch, at the moment of the call.
      prefs.edit().putLong("TIME_STAMP_USER_LOGIN", System.currentTimeMillis())
            .commit();
   }

   public long getUserLoginTime()
   {
      // 0 means no login has been marked since install or since the last logout.
      return prefs.getLong("TIME_STAMP_USER_LOGIN", 0L);
   }

   public boolean isUfpNewsItemsOnly()
   {
      return prefs.getBoolean("ufpNewsItemsOnly", false);
   }

   public void setUfpNewsItemsOnly(boolean ufpNewsItemsOnly)
   {
      prefs.edit().putBoolean("ufpNewsItemsOnly", ufpNewsItemsOnly).commit();
   }

   public boolean isUfpWelcomeRequested()
   {
      // False until a welcome request has been recorded.
      return prefs.getBoolean("ufpAlreadyRequestedWelcomeUFP", false);
   }

   public void setUfpWelcomeRequested(boolean ufpWelcomeRequested)
   {
      prefs.edit()
            .putBoolean("ufpAlreadyRequestedWelcomeUFP", ufpWelcomeRequested)
            .commit();
   }

   public boolean shouldPlayGettingStarted()
   {
      // Both play-on-start flags default to false.
      return prefs.getBoolean("should_play_getting_started", false);
   }

   public void setShouldPlayGettingStarted(boolean shouldPlayGettingStarted)
   {
      prefs
            .edit()
            .putBoolean("should_play_getting_started", shouldPlayGettingStarted)
            .commit();
   }

   public boolean shouldPlayListenLater()
   {
      return prefs.getBoolean("should_play_listen_later", false);
   }

   public void setShouldPlayListenLater(boolean shouldPlayListenLater)
   {
      prefs.edit()
            .putBoolean("should_play_listen_later", shouldPlayListenLater)
            .commit();
   }

   public boolean isUfpHistoricalInitialRequest()
   {
      // Defaults to true, so requests include historical items until this is set false.
      return prefs.getBoolean("ufpShouldMakeInitialRequestWithHistoricalItems",
            true);
   }

   public void setUfpHistoricalInitialRequest(boolean ufpHistoricalInitialRequest)
   {
      prefs.edit()
            .putBoolean("ufpShouldMakeInitialRequestWithHistoricalItems",
                  ufpHistoricalInitialRequest).commit();
   }

   public boolean isFirstSession()
   {
      // Reads true until setFirstSession(false), and true again after logout clears the file.
      return prefs.getBoolean("IS_FIRST_SESSION", true);
   }

   public void setFirstSession(boolean isFirstSession)
   {
      prefs.edit().putBoolean("IS_FIRST_SESSION", isFirstSession).commit();
   }

   public boolean isSeenWizard()
   {
      // Defaults to true, which isGuest relies on.
      return prefs.getBoolean("SEEN_WIZARD", true);
   }

   public void setSeenWizard(boolean seenWizard)
   {
      prefs.edit().putBoolean("SEEN_WIZARD", seenWizard).commit();
   }

   public boolean isSeenPlayer()
   {
      // False until setSeenPlayer(true).
      return prefs.getBoolean("SEEN_PLAYER", false);
   }

   public void setSeenPlayer(boolean seenPlayer)
   {
      prefs.edit().putBoolean("SEEN_PLAYER", seenPlayer).commit();
   }

   public boolean isContentPlayed()
   {
      return prefs.getBoolean("content_played", false);
   }

   public void markContentPlayed()
   {
      // Nothing in this class sets the flag back to false. Only the clear() in logout removes it.
      prefs.edit().putBoolean("content_played", true).commit();
   }

   public boolean isUniqueAppOpen()
   {
      return prefs.getBoolean("uniqueAppOpen", false);
   }

   public void markUniqueAppOpen()
   {
      // The same one-way flag pattern as markContentPlayed.
      prefs.edit().putBoolean("uniqueAppOpen", true).commit();
   }

   public long getListeningSeconds()
   {
      // 0 when no listening time has been stored.
      return prefs.getLong("listening_seconds", 0);
   }

   public void setSubscriptionStateByOrdinal(int ordinal)
   {
      // Delegates, so a null result from the lookup is stored as NONE.
      setSubscriptionState(FilterMode.fromOrdinal(ordinal));
   }

   public void setSubscriptionStateByName(String valueOf)
   {
      // Same path as the ordinal variant, so a null mode from the lookup becomes NONE.
      FilterMode filterMode = Episode.toFilterMode(valueOf);
      setSubscriptionState(filterMode);
   }

   /**
    * The running total is persisted first. Only the delta, not the new total, is forwarded to
    * AdManager.
    */
   public void addListeningSeconds(int pListeningSeconds)
   {
      long totalListeningSeconds = getListeningSeconds();
      // Example: 100 stored plus 30 puts 130 on disk, while AdManager receives 30.
      totalListeningSeconds += pListeningSeconds;

      setListeningSeconds(totalListeningSeconds);

      // Inform the AdManager of the newly added listening seconds.
      AdManager.getInstance().addListeningSeconds(pListeningSeconds);
   }

   public void setListeningSeconds(
         long seconds)
   {
      // Only the log line depends on debug logging. The write always happens.
      if (ApiConstants.debugLogging)
      {
         StitcherLogger
               .d(TAG, "setTotalListeningSeconds(): " + seconds);
      }

      prefs.edit().putLong("listening_seconds", seconds).commit();
   }

   public int getEpisodeCount()
   {
      // 0 when unset.
      return prefs.getInt("episode_count", 0);
   }

   public void setEpisodeCount(int count)
   {
      prefs.edit().putInt("episode_count", count).commit();
   }

   public int getTabIndex()
   {
      // Index 0 when unset.
      return prefs.getInt("tab_index", 0);
   }

   public void setTabIndex(int tabIndex)
   {
      prefs.edit().putInt("tab_index", tabIndex).commit();
   }

   public String getPromoCode()
   {
      // Unlike most string getters here, this one returns null when nothing is stored.
      return prefs.getString("prefs_promo_code", null);
   }

   public void setPromoCode(String promo)
   {
      prefs.edit().putString("prefs_promo_code", promo).commit();
   }

   public Bundle getLaunchExtras()
   {
      // Returns the same Bundle that was passed to setLaunchState, or null after clearLaunchState.
      return launchExtras;
   }

   /**
    * Held in memory only. It does not survive process death, and logout clears it.
    */
   public void setLaunchState(boolean hasLaunchFlag, Bundle pLaunchExtras)
   {
      launchFlag = hasLaunchFlag;
      launchExtras = pLaunchExtras;
   }

   public void clearLaunchState()
   {
      launchFlag = false;
      launchExtras = null;
   }

   public boolean hasLaunchFlag()
   {
      return launchFlag;
   }

   public String getListenerSince()
   {
      // Empty string when unset.
      return prefs.getString("listener_since", "");
   }

   public void setListenerSince(String listenerSince)
   {
      prefs.edit().putString("listener_since", listenerSince).commit();
   }

   /**
    * In debug builds the raw seconds are appended, so this text is for display only.
    */
   public String getListeningTime()
   {
      String listeningTime = prefs.getString("listening_time", "");
      if (ApiConstants.debugLogging)
      {
         // Example: a stored "5 hours" with 18000 counted seconds reads "5 hours - DEBUG 18000s".
         listeningTime += " - DEBUG " + getListeningSeconds() + "s";
      }

      return listeningTime;
   }

   public void setListeningTime(String time)
   {
      prefs.edit().putString("listening_time", time).commit();
   }

   public boolean isPlayNew()
   {
      // Defaults to true, and this class has no setter for it.
      return prefs.getBoolean("play_new", true);
   }

   public String getAppLaunchSettings()
   {
      // "SHOW_FRONT_PAGE" when unset.
      return prefs.getString("APP_LAUNCH_SETTINGS", "SHOW_FRONT_PAGE");
   }

   public void setAppLaunchSettings(String appLaunchSetting)
   {
      prefs.edit().putString("APP_LAUNCH_SETTINGS", appLaunchSetting).commit();
   }

   public String getAccessToken()
   {
      // "not_linked" is the sentinel that isLinked() checks.
      return prefs.getString("access_token", "not_linked");
   }

   public void setAccessToken(String accessToken)
   {
      prefs.edit().putString("access_token", accessToken).commit();
   }

   public void clearAccessToken()
   {
      // After removal the getter returns the sentinel again.
      prefs.edit().remove("access_token").commit();
   }

   /**
    * Linked unless the token equals the "not_linked" sentinel, ignoring case. An absent key also
    * reads as the sentinel.
    */
   public boolean isLinked()
   {
      // The comparison ignores case, so a stored "NOT_LINKED" also counts as unlinked.
      if (getAccessToken().equalsIgnoreCase("not_linked"))
      {
         return false;
      }
      else
      {
         return true;
      }
   }

   public long getFacebookId()
   {
      // -1 means no id here. The registration and sign-in requests treat only 0 as absent.
      return prefs.getLong("facebook_id", -1);
   }

   /**
    * Two booleans encode three states. Neither set means UNSET, share only means ENABLED, and
    * manual only means DISABLED_MANUALLY. Both set is inconsistent and reads as UNSET.
    */
   public FacebookShareState getFacebookShareState()
   {
      // "share_acts" holds the enabled half and "FACEBOOK_DISABLED_MANUALLY" the manually-off
      // half.
      boolean facebookShareEnabled = prefs.getBoolean("share_acts", false);
      boolean facebookDisabledManually = prefs.getBoolean(
            "FACEBOOK_DISABLED_MANUALLY", false);

      if (!facebookShareEnabled && !facebookDisabledManually)
      {
         return FacebookShareState.UNSET;
      }
      else if (facebookShareEnabled && !facebookDisabledManually)
      {
         return FacebookShareState.ENABLED;
      }
      else if (!facebookShareEnabled && facebookDisabledManually)
      {
         return FacebookShareState.DISABLED_MANUALLY;
      }
      else
      {
         // Only a pair that setFacebookShareState never writes reaches this branch.
         if (ApiConstants.debugLogging)
         {
            StitcherLogger.e(TAG,
                  "Something's wrong, bad Facebook share settings", null);
         }
         return FacebookShareState.UNSET;
      }
   }

   /**
    * Both keys are always written in one commit, so they never disagree on disk.
    */
   public void setFacebookShareState(FacebookShareState facebookShareState)
   {
      Editor editor = prefs.edit();

      // A null argument throws NullPointerException at this switch, before anything is written.
      switch (facebookShareState)
      {
      case UNSET:
         editor.putBoolean("share_acts", false);
         editor.putBoolean("FACEBOOK_DISABLED_MANUALLY", false);
         break;
      case ENABLED:
         editor.putBoolean("share_acts", true);
         editor.putBoolean("FACEBOOK_DISABLED_MANUALLY", false);
         break;
      case DISABLED_MANUALLY:
         editor.putBoolean("share_acts", false);
         editor.putBoolean("FACEBOOK_DISABLED_MANUALLY", true);
         break;
      // Reached only by a constant not handled above. It falls back to the UNSET pair.
      default:
         if (ApiConstants.debugLogging)
         {
            StitcherLogger.e(TAG,
                  "Something has gone wrong.  Resetting Facebook sharing.",
                  null);
         }
         editor.putBoolean("share_acts", false);
         editor.putBoolean("FACEBOOK_DISABLED_MANUALLY", false);
         break;
      }

      editor.commit();
   }

   public boolean isSharingActivities()
   {
      // UNSET and DISABLED_MANUALLY both count as not sharing.
      if (getFacebookShareState() == FacebookShareState.ENABLED)
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   public void setShareListen(boolean share)
   {
      // The per-type flags are keys separate from the overall share state, so they can stay true
      // while sharing is off.
      prefs.edit().putBoolean("share_listen", share).commit();
   }

   public boolean isShareListen()
   {
      return prefs.getBoolean("share_listen", false);
   }

   public void setShareLike(boolean share)
   {
      prefs.edit().putBoolean("share_like", share).commit();
   }

   public boolean isShareLike()
   {
      return prefs.getBoolean("share_like", false);
   }

   public void setShareFavs(boolean share)
   {
      prefs.edit().putBoolean("share_favs", share).commit();
   }

   public boolean isShareFavs()
   {
      return prefs.getBoolean("share_favs", false);
   }

   /**
    * The overall share state is enabled before the three per-type flags. Each flag is its own
    * commit.
    */
   public void shareAll()
   {
      if (ApiConstants.debugLogging)
      {
         // Logged only with debug logging on.
         StitcherLogger.d(TAG, "shareAll() for uid: "
               + getUserId());
      }

      // The overall state is written first, then each per-type flag is set true.
      setFacebookShareState(FacebookShareState.ENABLED);

      setShareListen(true);
      setShareLike(true);
      setShareFavs(true);
   }

   /**
    * After this the access-token getter returns "not_linked" and the Facebook id returns -1, so
    * isLinked() becomes false.
    */
   public void clearFacebookCredentials()
   {
      // The share flags and share state are left alone, so getFacebookShareState still reports
      // what was last stored.
      prefs.edit().remove("access_token").remove("facebook_id").commit();
   }

   public void setFacebookId(long facebookId)
   {
      prefs.edit().putLong("facebook_id", facebookId).commit();
   }

   /**
    * "no_id" is the sentinel that the getter returns when no id is stored.
    */
   public boolean isGoogleLinked()
   {
      // Only the id decides. The Google access token is not consulted.
      if (getGooglePlusId().equalsIgnoreCase("no_id"))
      {
         return false;
      }
      else
      {
         return true;
      }
   }

   public String getGooglePlusId()
   {
      // "no_id" when unset.
      return prefs.getString("google_plus_id", "no_id");
   }

   public void setGooglePlusId(String googlePlusId)
   {
      prefs.edit().putString("google_plus_id", googlePlusId).commit();
   }

   public String getGoogleAccessToken()
   {
      // Uses the same "not_linked" sentinel as the Facebook token, though isGoogleLinked does not
      // read it.
      return prefs.getString("google_access_token", "not_linked");
   }

   public void setGoogleAccessToken(String token)
   {
      prefs.edit().putString("google_access_token", token).commit();
   }

   public void clearGoogleCredentials()
   {
      // Afterwards getGooglePlusId returns "no_id", so isGoogleLinked() becomes false.
      prefs.edit().remove("google_access_token").remove("google_plus_id")
            .commit();
   }

   /**
    * A user is a guest with no user id or without having seen the wizard. isSeenWizard() defaults
    * to true, so on a fresh install only the id decides.
    */
   public boolean isGuest()
   {
      // Example: id 42 with SEEN_WIZARD stored as false is still a guest.
      if ((getUserId() == 0) || (!isSeenWizard()))
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   public int getUserId()
   {
      // 0 means no account.
      return prefs.getInt("user_id", 0);
   }

   /**
    * The id is persisted first, then the database station scope and the analytics id are switched
    * to it.
    */
   public void setUserId(int userId)
   {
      // The id is committed before the database and analytics calls, so it is saved even if either
      // of them fails.
      prefs.edit().putInt("user_id", userId).commit();

      StitcherDatabase.getInstance().setStationScope(userId);
      StitcherApp.setAnalyticsUserId(userId);
   }

   public String getUserEmail()
   {
      // Empty string when unset.
      return prefs.getString("user_email", "");
   }

   public void setUserEmail(String userEmail)
   {
      prefs.edit().putString("user_email", userEmail).commit();
   }

   public boolean isMinimizeCellularData()
   {
      // False when unset.
      return prefs.getBoolean("minimize_cellular_data", false);
   }

   public void setMinimizeCellularData(boolean minimizeCellularData)
   {
      prefs.edit()
            .putBoolean("minimize_cellular_data", minimizeCellularData).commit();
   }

   /**
    * On an exception the partly filled object is returned, never null.
    */
   public JSONObject toUserJson()
   {
      // Example on an empty file: user_id 0, user_email "", facebook_id -1 and google_plus_id
      // "no_id".
      JSONObject result = new JSONObject();
      try
      {
         result.put("user_id", this.getUserId());
         result.put("user_email", this.getUserEmail());
         result.put("facebook_id", this.getFacebookId());
         result.put("google_plus_id", this.getGooglePlusId());
      }
      catch (Exception e)
      {
         StitcherLogger.e(TAG, e);
      }
      return result;
   }

   /**
    * An absent value reads as epoch 0.
    */
   public Date getSubscriptionExpiration()
   {
      return new Date(prefs.getLong("subscriptionExpiration", 0));
   }

   /**
    * Null is stored as 0, the same as the getter default, so null and never-set read back alike.
    */
   public void setSubscriptionExpiration(Date expiration)
   {
      if (expiration == null)
      {
         expiration = new Date(0);
      }

      // Stored as epoch milliseconds.
      prefs.edit().putLong("subscriptionExpiration", expiration.getTime())
            .commit();

      if (ApiConstants.debugLogging)
      {
         StitcherLogger.i(TAG,
               "setSubscriptionExpiration(): expiration = "
                     + expiration);
      }
   }

   /**
    * Stored as an ordinal, so reordering the FilterMode constants changes the meaning of values
    * already saved.
    */
   public FilterMode getSubscriptionState()
   {

      // The default is NONE's own ordinal, so an unset key maps back to NONE.
      return FilterMode.fromOrdinal(prefs.getInt("subscriptionState",
            FilterMode.NONE.ordinal()));
   }

   public void setSubscriptionState(FilterMode state)
   {
      if (state == null)
      {
         // Null is stored as NONE, matching the getter's default.
         state = FilterMode.NONE;
      }

      prefs.edit().putInt("subscriptionState", state.ordinal()).commit();

      if (ApiConstants.debugLogging)
      {
         StitcherLogger.i(TAG, "setSubscriptionState(): state = "
               + state);
      }
   }

   public String getSubscriptionPlatform()
   {
      // Empty string when unset or after null was stored.
      return prefs.getString("subscriptionPlatform", "");
   }

   /**
    * Null is stored as "", the getter default.
    */
   public void setSubscriptionPlatform(String platform)
   {
      prefs.edit()
            .putString("subscriptionPlatform", platform == null ? "" : platform)
            .commit();

      if (ApiConstants.debugLogging)
      {
         StitcherLogger.i(TAG, "setSubscriptionPlatform(): platform = " + platform);
      }
   }

   public String getSubscriptionSource()
   {
      // Empty string when unset or after null was stored.
      return prefs.getString("subscriptionSource", "");
   }

   /**
    * Null is stored as "", the getter default.
    */
   public void setSubscriptionSource(String state)
   {
      prefs.edit()
            .putString("subscriptionSource", state == null ? "" : state)
            .commit();

      if (ApiConstants.debugLogging)
      {
         StitcherLogger.i(TAG, "setSubscriptionSource(): source = "
               + state);
      }
   }

   /**
    * Stored as an ordinal, so reordering the AuthSource constants changes the meaning of saved
    * values.
    */
   public AuthSource getSubscriptionAuthSource()
   {
      // Like the subscription state, the default ordinal maps back to NONE.
      return AuthSource.fromOrdinal(prefs.getInt("authSource",
            AuthSource.NONE.ordinal()));
   }

   public void setSubscriptionAuthSource(AuthSource source)
   {
      if (source == null)
      {
         // Null is stored as NONE, matching the getter's default.
         source = AuthSource.NONE;
      }

      prefs.edit().putInt("authSource", source.ordinal()).commit();

      if (ApiConstants.debugLogging)
      {
         StitcherLogger.i(TAG, "setSubscriptionAuthSource(): authSource = "
               + source);
      }
   }

   public void setFromHowl(boolean fromHowl)
   {
      prefs.edit().putBoolean("fromHowl", fromHowl).commit();
   }

   public boolean isFromHowl()
   {
      // False when unset.
      return prefs.getBoolean("fromHowl", false);
   }

   public void setPremiumPageBanner(String siteDownMessage)
   {
      // Null becomes "", the getter's default.
      prefs
            .edit()
            .putString(
                  "premiumPageBanner",
                  siteDownMessage == null ? ""
                        : siteDownMessage).commit();
   }

   public String getPremiumPageBanner()
   {
      // Empty string when no banner is stored.
      return prefs.getString("premiumPageBanner", "");
   }

   public void setAnimated(boolean isAnimated)
   {
      prefs.edit().putBoolean("is_animated", isAnimated).commit();
   }

   /**
    * Below API 19 this is always false, whatever is stored. From 19 up it defaults to true.
    */
   public boolean isAnimatedSupported()
   {
      if (Build.VERSION.SDK_INT >= 19)
      {
         // The stored value counts only at API 19 and above.
         return prefs.getBoolean("is_animated", true);
      }
      else
      {
         return false;
      }
   }

   public void setStationsUpdated(long stationsUpdated,
         long contentStationsUpdated)
   {
      if (ApiConstants.debugLogging)
      {
         StitcherLogger.d(
               TAG,
               "setStationsUpdated(): stations_updated time = "
                     + stationsUpdated + " : " + "content_stations_updated"
                     + " time = " + contentStationsUpdated);
      }

      // Both stamps go in one commit. They carry the same names as the userInfo attributes the
      // account parser reads into its holder.
      prefs.edit().putLong("stations_updated", stationsUpdated)
            .putLong("content_stations_updated", contentStationsUpdated)
            .commit();
   }

   public boolean isSeenInviteReg()
   {
      // False until the invite registration screen is marked seen.
      return prefs.getBoolean("SEEN_INVITE_REG", false);
   }

   public void setSeenInviteReg(boolean seenInviteReg)
   {
      prefs.edit().putBoolean("SEEN_INVITE_REG", seenInviteReg).commit();
   }

   public int getRegInviteId()
   {
      // -1 means no invite id is stored.
      return prefs.getInt("REG_INVITE_ID", -1);
   }

   public void setRegInviteId(int inviteId)
   {
      prefs.edit().putInt("REG_INVITE_ID", inviteId).commit();
   }

   public int getInviteId()
   {
      // -1 when unset, the same value the account parser's holder keeps for a missing
      // inviteFlowID.
      return prefs.getInt("INVITE_ID", -1);
   }

   public void setInviteId(int inviteId)
   {
      prefs.edit().putInt("INVITE_ID", inviteId).commit();
   }

   /**
    * Only the listed overlay keys are read. The null branch avoids switching on a null String,
    * which throws NullPointerException. Null and unknown keys log an error and return false.
    */
   public boolean hasSeenOverlay(String key)
   {
      if (key == null)
         ;
      else
         switch (key)
         {
            // The two overlay methods list the same ten keys in different orders. A key added to
            // only one of them is either never read or never written.
            case SEEN_OVERLAY_LISTEN_LATER:
            case SEEN_AVAILABLE_OFFLINE:
            case SEEN_OVERLAY_PLAYER:
            case SEEN_OVERLAY_FACEBOOK_LINKING:
            case SEEN_OVERLAY_MY_STATIONS:
            case SEEN_OVERLAY_WELCOME:
            case SEEN_OVERLAY_WELCOME_HOWL:
            case SEEN_SUBSCRIPTION_NAG:
            case SEEN_SUBSCRIPTION_NOTICE:
            case SEEN_OVERLAY_CAST_BUTTON:
               // Each overlay reads false until it is marked seen.
               return prefs.getBoolean(key, false);

            default:
               break;
         }

      // Reached for null and for any key not listed above.
      StitcherLogger.e(TAG,
            "hasSeenOverlay(): INVALID Tunecast Tip key = " + key);

      return false;
   }

   /**
    * Null or unknown keys are not written. They are only logged.
    */
   public void setSeenOverlay(String key, boolean seen)
   {
      if (key != null)
         switch (key)
         {
            case SEEN_AVAILABLE_OFFLINE:
            case SEEN_OVERLAY_WELCOME:
            case SEEN_OVERLAY_FACEBOOK_LINKING:
            case SEEN_OVERLAY_WELCOME_HOWL:
            case SEEN_OVERLAY_MY_STATIONS:
            case SEEN_OVERLAY_LISTEN_LATER:
            case SEEN_OVERLAY_PLAYER:
            case SEEN_OVERLAY_CAST_BUTTON:
            case SEEN_SUBSCRIPTION_NOTICE:
            case SEEN_SUBSCRIPTION_NAG:
               // Only listed keys are written, so other strings never become keys in the file
               // through this method.
               prefs.edit().putBoolean(key, seen).commit();
               return;

            default:
               break;
         }

      // Unlike the read path, this log also records the requested value.
      StitcherLogger.e(TAG,
            "setSeenOverlay(): Tunecast Tip key = " + key + " : seen = " + seen);
   }

   public boolean isPlayCached()
   {
      // False when unset.
      return prefs.getBoolean("play_cached", false);
   }

   public boolean isDisplayNetworkStatus()
   {
      // False when unset.
      return prefs.getBoolean("is_display_network_status", false);
   }

   public void setComscoreEnabled(boolean comscoreEnabled)
   {
      prefs.edit().putBoolean("COMSCORE_ENABLED", comscoreEnabled).commit();
   }

   public void setDfpGender(int pGender)
   {
      // Stored as given. getDfpGender maps it when read.
      prefs.edit().putInt("DFP_GENDER", pGender).commit();
   }

   public void setDfpTestGroup(String pTestGroup)
   {
      prefs.edit().putString("DFP_TEST_GROUP", pTestGroup).commit();
   }

   public void setDfpPopulation(String pPopulation)
   {
      prefs.edit().putString("DFP_POPULATION", pPopulation).commit();
   }

   public void setDfpBirthday(String pBirthdayString)
   {
      // The string must include the time part to match DATE_FORMAT, or getDfpBirthday returns the
      // current time.
      prefs.edit().putString("DFP_BIRTHDAY", pBirthdayString).commit();
   }

   public void setDfpGenre(String pGenreMap)
   {
      prefs.edit().putString("DFP_GENRE", pGenreMap).commit();
   }

   public void setDfpParentGenre(String pGenreString)
   {
      prefs.edit().putString("DFP_PARENT_GENRE", pGenreString).commit();
   }

   public boolean isUsePauseDucking()
   {
      // False when unset.
      return prefs.getBoolean("use_pause_ducking", false);
   }

   public boolean isUseContinuousPlay()
   {
      // Continuous play defaults to on.
      return prefs.getBoolean("use_continuous_play", true);
   }

   /**
    * True only with more than one main station.
    */
   public boolean hasMultipleListens()
   {
      // Queries the database on every call. Nothing is cached.
      long mainStationCount = StitcherDatabase.getInstance()
            .countMainStations();

      if (mainStationCount > 1)
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   public void setPreloaderCompletionReport(boolean preloaderCompletionReport)
   {
      if (preloaderCompletionReport)
      {
         // These messages are logged on every call, without the debug flag checks the other
         // setters use.
         StitcherLogger.d(TAG, "preloader being set to ON in user info");
      }
      else
      {
         StitcherLogger.d(TAG, "preloader being set to OFF in user info");
      }

      prefs.edit()
            .putBoolean("preloader_completion_report", preloaderCompletionReport)
            .commit();
   }

   public boolean isPreloaderCompletionReport()
   {
      return prefs.getBoolean("preloader_completion_report", false);
   }

   /**
    * The key carries the receiver's class name, so it must match wherever that receiver reads it.
    * Auto refresh defaults to on.
    */
   public void setAutoRefresh(boolean enable)
   {
      prefs.edit()
            .putBoolean("com.pelvarel.receivers.AutoRefreshReceiver.AUTO_REFRESH", enable).commit();
   }

   public boolean isAutoRefreshEnabled()
   {
      // Defaults to true when never set.
      return prefs.getBoolean("com.pelvarel.receivers.AutoRefreshReceiver.AUTO_REFRESH", true);
   }

   /**
    * Same key string as the literal in setAutoRefreshInterval. It reads 0 when never set.
    */
   public int getAutoRefreshInterval()
   {
      return prefs.getInt(KEY_AUTO_REFRESH_INTERVAL, 0);
   }

   public void setAutoRefreshTime(long time)
   {
      prefs.edit()
            .putLong("com.pelvarel.receivers.AutoRefreshReceiver.AUTO_REFRESH_TIME", time)
            .commit();
   }

   public long getAutoRefreshTime()
   {
      // 0 when no refresh time is stored.
      return prefs.getLong("com.pelvarel.receivers.AutoRefreshReceiver.AUTO_REFRESH_TIME", 0);
   }

   /**
    * Storing null clears the key, after which the getter yields an empty object.
    */
   public void setAutomotiveSettings(JSONObject settings)
   {
      prefs
            .edit()
            .putString(
                  "AutomotiveSettings",
                  settings == null ? null : settings.toString())
            .commit();
   }

   /**
    * Never returns null. Missing, blank or malformed settings all give an empty object.
    */
   public JSONObject getAutomotiveSettings()
   {
      try
      {
         // Trimming makes a whitespace-only value count as empty.
         String userSettings = prefs.getString("AutomotiveSettings", "").trim();
         // An empty or whitespace-only value skips parsing.
         if (TextUtils.isEmpty(userSettings))
         {
            return new JSONObject();
         }
         else
         {
            // A malformed string throws JSONException here, and the handler below catches it.
            return new JSONObject(userSettings);
         }
      }
      catch (JSONException e)
      {
         // Logged only with playback debugging on. The empty object is returned either way.
         if (ApiConstants.debugPlayback)
         {
            StitcherLogger.e(TAG,
                  "getAutomotiveSettings(): EXCEPTION = " + e.getMessage(), e);
         }

         return new JSONObject();
      }
   }

   /**
    * Format used to parse the stored DFP birthday, for example "1990-01-31 00:00:00". Locale.US
    * fixes the digits and separators.
    */
   private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
         "yyyy-MM-dd HH:mm:ss", Locale.US);

   // Keys
   private static final String SEEN_AVAILABLE_OFFLINE = "SEEN_AVAILABLE_OFFLINE";
   private static final String SEEN_SUBSCRIPTION_NAG = "SEEN_SUBSCRIPTION_NAG";
   private static final String SEEN_SUBSCRIPTION_NOTICE = "SEEN_SUBSCRIPTION_NOTICE";
   private static final String SEEN_OVERLAY_FACEBOOK_LINKING = "SEEN_OVERLAY_FACEBOOK_LINKING";
   private static final String SEEN_OVERLAY_WELCOME = "SEEN_OVERLAY_WELCOME";
   private static final String SEEN_OVERLAY_WELCOME_HOWL = "SEEN_OVERLAY_WELCOME_HOWL";
   private static final String SEEN_OVERLAY_MY_STATIONS = "SEEN_OVERLAY_MY_STATIONS";
   private static final String SEEN_OVERLAY_LISTEN_LATER = "SEEN_OVERLAY_LISTEN_LATER";
   private static final String SEEN_OVERLAY_PLAYER = "SEEN_OVERLAY_PLAYER";
   private static final String SEEN_OVERLAY_CAST_BUTTON = "SEEN_OVERLAY_CAST_BUTTON";

   /**
    * Only the interval getter reads through this constant. The setter spells out the same literal.
    */
   private static final String KEY_AUTO_REFRESH_INTERVAL = "KEY_AUTO_REFRESH_INTERVAL";

   /**
    * The key shared by isWifiOnly and setWifiOnly.
    */
   private static final String WIFI_ONLY = "WIFI_ONLY";

   public boolean isWifiOnly()
   {
      // Defaults to true when the user has never chosen.
      return prefs.getBoolean(WIFI_ONLY, true);
   }

   /**
    * Whether the cast button is offered. Nothing in the app turns it off, so it stays true.
    */
   public boolean isCastEnabled()
   {
      return prefs.getBoolean("cast_enabled", true);
   }

   /**
    * Set from the offline settings screen: downloads wait for Wi-Fi when true.
    */
   public void setWifiOnly(boolean wifiOnly)
   {
      prefs.edit().putBoolean(WIFI_ONLY, wifiOnly).commit();
   }
}
