package com.helpshift.support;

import android.content.Context;

import com.helpshift.support.model.Profile;
import com.helpshift.support.storage.ProfilesDataSource;
import com.helpshift.util.HelpshiftContext;

import java.util.UUID;

public class ProfilesManager {
	//The logging tag
	private static final String TAG = "HelpShiftDebug";

	/**
	 * Creates the singleton for the application lifecycle
	 */
	private static class Holder {
		/**
		 * Built on the first getInstance call, using whatever application context HelpshiftContext
		 * holds at that moment.
		 */
		private static final ProfilesManager INSTANCE = new ProfilesManager(HelpshiftContext.getApplicationContext());
	}

	/**
	 * Used to retrieve the singleton
	 * @return The singleton
	 */
	public static ProfilesManager getInstance() {
		return Holder.INSTANCE;
	}
	/**
	 * The class used for data storage
	 */
	private ProfilesDataSource storage;

	/**
	 * Constructor for the class
	 * @param context The application context
	 */
	public ProfilesManager(final Context context) {
		storage = new ProfilesDataSource(context);
	}

	/**
	 * Returns the campaigns DID for a specific HSID
	 * @param hsid The HSID
	 * @return The campaigns DID
	 */
	public String getCampaignsDid(final String hsid) {
		// getProfile never returns null, so an unknown HSID yields values from a fresh, unsaved
		// profile.
		return getProfile(hsid).getCampaignsDid();
	}
	/**
	 * Returns the campaigns UID for a specific HSID
	 * @param hsid The HSID
	 * @return The campaigns UID
	 */
	public String getCampaignsUid(final String hsid) {
		return getProfile(hsid).getCampaignsUid();
	}
	/**
	 * Returns the email for a specific HSID
	 * @param hsid The HSID
	 * @return The email
	 */
	public String getEmail(final String hsid) {
		return getProfile(hsid).getEmail();
	}
	/**
	 * Returns the display name for a specific HSID
	 * @param hsid The HSID
	 * @return The display name
	 */
	public String getName(final String hsid) {
		return getProfile(hsid).getName();
	}

	/**
	 * Retrieves a profile if one is found or initializes a new one
	 * @param hsid The HSID
	 * @return The stored or new profile
	 */
	public Profile getProfile(final String hsid) {
		// A null from storage means no profile is saved for this HSID.
		Profile ret = storage.getProfile(hsid);
		if (ret == null) {
			ret = new Profile(hsid);
			// The salt is not persisted here, so repeated calls for an unsaved HSID each get a
			// different salt until a setter stores the profile.
			ret.setSalt(UUID.randomUUID().toString());
		}
		return ret;
	}

	/**
	 * Gets the profile id for a specific HSID
	 * @param hsid The HSID
	 * @return The profile id
	 */
	public String getProfileId(final String hsid) {
		return getProfile(hsid).getProfileId();
	}
	/**
	 * Saves a profiles campaigns UID
	 * @param hsid The HSID
	 * @param sUid The campaigns UID
	 */
	public void setCampaignsUid(final String hsid, final String sUid) {
		// Loads or creates the profile, changes one field, then saves the whole profile, which
		// also stores a new profile's salt.
		Profile profile = getProfile(hsid);
		profile.setCampaignsUid(sUid);
		storage.addProfile(profile);
	}
	/**
	 * Saves a profiles campaigns DID
	 * @param hsid The HSID
	 * @param sDid The campaigns DID
	 */
	public void setCampaingsDid(final String hsid, final String sDid) {
		Profile profile = getProfile(hsid);
		profile.setCampaignsDid(sDid);
		storage.addProfile(profile);
	}
	/**
	 * Saves a profiles email
	 * @param hsid The HSID
	 * @param email The email
	 */
	public void setEmail(final String hsid, final String email) {
		Profile profile = getProfile(hsid);
		profile.setEmail(email);
		storage.addProfile(profile);
	}
	/**
	 * Saves a profiles display name
	 * @param hsid The HSID
	 * @param name The display name
	 */
	public void setName(final String hsid, final String name){
		Profile profile = getProfile(hsid);
		profile.setName(name);
		storage.addProfile(profile);
	}
	/**
	 * Saves a profiles profile id
	 * @param hsid The HSID
	 * @param profile The profile id
	 */
	public void setProfileId(final String hsid, final String profile) {
		Profile pProfile = getProfile(hsid);
		pProfile.setProfileId(profile);
		storage.addProfile(pProfile);
	}
}
