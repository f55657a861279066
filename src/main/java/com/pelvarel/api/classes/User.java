/*
 * Holds the account fields the API reports about the signed-in user; after construction with a
 * fixed userId, they are set one by one through setters. Some getters derive values: the
 * subscription state as text or as an int, premium from a nonzero state, listening time formatted
 * from seconds, and whether profile details exist from gender or birth date. Several getters read
 * a field under a different name, such as getHowlListId and the getDfp group. FacebookShareState
 * turns the integer the API sends into a constant by its position in the enum.
 */
package com.pelvarel.api.classes;

import android.text.TextUtils;

import java.util.Locale;

/**
 * The signed-in account as the API reports it.
 */
public class User {

    /**
     * The API answered with an error attribute instead of a user.
     */
    public static class UserException extends RuntimeException {
        /**
         * Unchecked, so code that throws it need not declare it; the message is passed to
         * RuntimeException unchanged.
         */
        public UserException(String message) {
            super(message);
        }
    }

    /**
     * Facebook sharing; the API sends the ordinal as facebookShareEnabled.
     */
    public enum FacebookShareState {
        /**
         * Order matters because fromValue maps by ordinal: 0 is UNSET, 1 ENABLED and 2
         * DISABLED_MANUALLY. Adding or reordering constants changes how received values are read.
         */
        UNSET, ENABLED, DISABLED_MANUALLY;

        /** Out-of-range values give UNSET. */
        public static FacebookShareState fromValue(int value) {
            FacebookShareState[] all = values();
            // For example 1 gives ENABLED, while 3 or -1 give UNSET.
            return value >= 0 && value < all.length ? all[value] : UNSET;
        }
    }

    /**
     * Fixed at construction. Every other field starts at its Java default (null, 0 or false),
     * except facebookShareState.
     */
    private final int userId;
    private String email;
    private int subscriptionState;
    private String subscriptionExpiration;
    private String subscriptionPlatform;
    private String subscriptionSource;
    private String subscriptionProduct;
    private String premiumPageBanner;
    private String listenerSince;
    private boolean autoRefreshEnabled;
    private boolean newUser;
    private int shares;
    private int episodeCount;
    private int totalListeningSeconds;
    private long howlFavoritesId;
    /**
     * Starts as UNSET, so it is null only if a caller passes null to the setter.
     */
    private FacebookShareState facebookShareState = FacebookShareState.UNSET;
    private boolean shareListenFacebook;
    private boolean shareThumbsFacebook;
    private boolean shareFavsFacebook;
    private int gender;
    private String birthDate;
    private String genreAffinity;
    private String parentGenreAffinity;
    private String testGroup;
    private String population;
    private String referrer;

    public User(int userId) {
        this.userId = userId;
    }

    public int getUserId() { return userId; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    /** The state as text ("0", "1"...), for setSubscriptionStateByName. */
    public String getSubscriptionState() { return String.valueOf(subscriptionState); }
    public int getSubscriptionStateOrdinal() { return subscriptionState; }
    /**
     * No range check: any int is stored, and isPremium treats every nonzero value alike.
     */
    public void setSubscriptionState(int subscriptionState) { this.subscriptionState = subscriptionState; }

    /** Any subscription state but 0 (none) is a paid one. */
    public boolean isPremium() { return subscriptionState != 0; }

    public void setSubscriptionExpiration(String subscriptionExpiration) { this.subscriptionExpiration = subscriptionExpiration; }

    public String getSubscriptionPlatform() { return subscriptionPlatform; }
    public void setSubscriptionPlatform(String subscriptionPlatform) { this.subscriptionPlatform = subscriptionPlatform; }

    public String getSubscriptionSource() { return subscriptionSource; }
    public void setSubscriptionSource(String subscriptionSource) { this.subscriptionSource = subscriptionSource; }

    public String getSubscriptionProduct() { return subscriptionProduct; }
    public String getPremiumPageBanner() { return premiumPageBanner; }
    public String getListenerSince() { return listenerSince; }
    public boolean isAutoRefreshEnabled() { return autoRefreshEnabled; }
    public void setAutoRefreshEnabled(boolean autoRefreshEnabled) { this.autoRefreshEnabled = autoRefreshEnabled; }

    public void setNewUser(boolean newUser) { this.newUser = newUser; }
    public void setShares(int shares) { this.shares = shares; }

    public int getEpisodeCount() { return episodeCount; }
    public void setEpisodeCount(int episodeCount) { this.episodeCount = episodeCount; }

    public int getListeningSeconds() { return totalListeningSeconds; }
    public void setTotalListeningSeconds(int seconds) { this.totalListeningSeconds = seconds; }

    /** Listening time as "12h 05m". */
    public String getListeningTime() {
        // Minutes wrap at 60 and hours have no cap. For example 45300 seconds gives 12h
        // (45300/3600) and 35m (755 % 60), so "12h 35m"; 360000 gives "100h 00m". Locale.US keeps
        // the digits ASCII.
        return String.format(Locale.US, "%dh %02dm", totalListeningSeconds / 3600, (totalListeningSeconds / 60) % 60);
    }

    /**
     * Returns howlFavoritesId under another name; it is 0 until setHowlFavoritesId is called.
     */
    public long getHowlListId() { return howlFavoritesId; }
    public void setHowlFavoritesId(long howlFavoritesId) { this.howlFavoritesId = howlFavoritesId; }

    public void setFacebookShareState(FacebookShareState state) { this.facebookShareState = state; }
    public void setShareListenFacebook(boolean share) { this.shareListenFacebook = share; }
    public void setShareThumbsFacebook(boolean share) { this.shareThumbsFacebook = share; }
    public void setShareFavsFacebook(boolean share) { this.shareFavsFacebook = share; }

    /** True once a gender or birth date is known. */
    public boolean hasProfileDetails() { return gender != 0 || !TextUtils.isEmpty(birthDate); }

    /**
     * A gender of 0 counts as unknown in hasProfileDetails.
     */
    public void setGender(int gender) { this.gender = gender; }

    /**
     * The getDfp getters return the profile fields unchanged; each is null until its setter runs.
     */
    public String getDfpBirthday() { return birthDate; }
    public void setBirthDate(String birthDate) { this.birthDate = birthDate; }

    public String getDfpGenre() { return genreAffinity; }
    public void setGenreAffinity(String genreAffinity) { this.genreAffinity = genreAffinity; }

    public String getDfpParentGenre() { return parentGenreAffinity; }
    public void setParentGenreAffinity(String parentGenreAffinity) { this.parentGenreAffinity = parentGenreAffinity; }

    public String getDfpTestGroup() { return testGroup; }
    public void setTestGroup(String testGroup) { this.testGroup = testGroup; }

    public String getDfpPopulation() { return population; }
    public void setPopulation(String population) { this.population = population; }

    public String getReferrer() { return referrer; }
    public void setReferrer(String referrer) { this.referrer = referrer; }
}
