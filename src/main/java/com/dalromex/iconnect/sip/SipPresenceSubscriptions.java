/*
 * Keeps two kinds of per-contact presence state, both persisted in private SharedPreferences. The
 * first is the permission a contact's subscribe request has received: pending, allowed or denied,
 * held in three sets. The constructor loads it into the sets, and every change is written back
 * through setPresenceSubscribeRequestPermission. The second is whether presence subscription is
 * enabled for a URI. It is cached in a map guarded by locking on the map itself and read from
 * storage on a cache miss. Before caching, URIs get the default host, so setDefaultHost should be
 * called before the first lookup of a host-less URI.
 */
package com.dalromex.iconnect.sip;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalromex.iconnect.util.StringUtils;
import com.voipswitch.sip.SipUri;
import com.voipswitch.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SipPresenceSubscriptions {
	
	private static final String SUBSCRIPTIONS_SHARED_PREFERENCES_NAME = "SubscriptionsSharedPreferences";
	private static final String SUBSCRIPTION_PERMISSIONS_SHARED_PREFERENCES_NAME = "SubscriptionPermissionsSharedPreferences";
	private static final Boolean DEFAULT_PRESENCE_SUBSCRIPTION_STATE = true;
	
	private Context mContext;
	/**
	 * Cache of enabled flags keyed by host-completed copies of the URIs; it is also the lock
	 * object for every access to it.
	 */
	private Map<SipUri, Boolean> mPresenceSubscriptions = new HashMap<SipUri, Boolean>();
	private String mDefaultHost;
	/**
	 * Each URI sits in at most one of these three sets, because a new permission is only ever
	 * added after the URI is removed from the set it was in.
	 */
	private final Set<SipUri> mPending = new HashSet<SipUri>();
	private final Set<SipUri> mAllowed = new HashSet<SipUri>();
	private final Set<SipUri> mDenied = new HashSet<SipUri>();
	
	public SipPresenceSubscriptions(Context context) {
		mContext = context;
		
		loadPresenceSubscribePermissions();
	}
	
	public void setDefaultHost(String defaultHost) {
		mDefaultHost = defaultHost;
	}

	/**
	 * Rebuilds the sets from every stored key; each key is re-parsed into a SipUri and passed
	 * through the normal setter, so each entry is also written back with the same value.
	 */
	public void loadPresenceSubscribePermissions()
	{
		SharedPreferences prefs = getPresenceSubscriptionPermissionsPrefs();
		Set<String> uris = prefs.getAll().keySet();
		int permission = 0;
		
		for (String uri : uris)
		{
			try
			{
				permission = prefs.getInt(uri,0);
			} catch (Exception e)
			{
				Log.w("Error while loading presence subscribe permission: "+e);
			}
			
			SipUri sipUri = SipUri.parse(uri);				
			this.setPresenceSubscribeRequestPermission(sipUri, permission);
		}
	}
	
	/**
	 * With 0 or any value other than 1 to 3, the URI is removed from whichever set held it and
	 * nothing is written.
	 */
	public void setPresenceSubscribeRequestPermission(SipUri uri, int permission)
	{
		this.unsetCurrentPresenceSubscribePermission(uri);

		Set<SipUri> set = getSetForPermission(permission);
		if (set != null)
		{
			set.add(uri);
			savePresenceSubscribePermission(uri, permission);				
		}
	}

	// removes the uri from the first permission set that contains it
	private void unsetCurrentPresenceSubscribePermission(SipUri uri)
	{
		boolean removed = mPending.remove(uri);
		if (removed) return;
		removed = mAllowed.remove(uri);
		if (removed) return;
		mDenied.remove(uri);
	}
	
	// 1 = pending, 2 = allowed, 3 = denied, 0 = none
	public int getPresenceSubscribeRequestPermission(SipUri uri)
	{
		if (mPending.contains(uri)) 
			return 1;
		if (mAllowed.contains(uri)) 
			return 2;
		if (mDenied.contains(uri)) 
			return 3;

		return 0;
	}
	
	private void savePresenceSubscribePermission(SipUri uri, int permission)
	{
		SharedPreferences prefs = getPresenceSubscriptionPermissionsPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(uri.getUriString(), permission);
		editor.commit();
	}

	public SipUri[] getPresenceSubcribePermissionsList(int permission)
	{
		Set<SipUri> set = getSetForPermission(permission);
		// Returns a snapshot array, so later permission changes do not affect it; an unknown
		// permission gives an empty array.
		return set != null ? createArray(set) : new SipUri[] {};
	}
	
	private Set<SipUri> getSetForPermission(int permission)
	{
		switch (permission)
		{
		case 1:
			return this.mPending;
		case 2:
			return this.mAllowed;
		case 3:
			return this.mDenied;	
		default:
			return null;
		}
	}
	
	public void setPresenceSubscriptionEnabled(SipUri uri, boolean enabled) {
		Log.d(String.format("Setting presence subsc for: %s enabled: %b", uri, enabled));
		synchronized (mPresenceSubscriptions) {
			putToPresenceSubscriptions(uri, enabled);
			savePresenceSubscriptionEnabled(uri, enabled);
		}
	}
	
	public boolean isPresenceSubscriptionEnabled(SipUri uri) {
		Boolean enabled;
		
		// The cache miss is filled inside the lock, so two threads asking for the same URI cannot
		// both read preferences and race on the put.
		synchronized (mPresenceSubscriptions) {
			enabled = mPresenceSubscriptions.get(uri);
			
			if (enabled == null) {				
				SharedPreferences prefs = getPresenceSubscriptionPrefs();
				enabled = loadPresenceSubsriptionState(prefs, uri);
				// If no host can be supplied, the URI is not cached and the next call reads
				// preferences again.
				putToPresenceSubscriptions(uri, enabled);
			}
		}
		
		return enabled;
	}

	private SharedPreferences getPresenceSubscriptionPrefs() {
		return mContext.getSharedPreferences(SUBSCRIPTIONS_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
	
	private SharedPreferences getPresenceSubscriptionPermissionsPrefs() {
		return mContext.getSharedPreferences(SUBSCRIPTION_PERMISSIONS_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	private boolean loadPresenceSubsriptionState(SharedPreferences prefs, SipUri uri) {
		// A missing key means the default, true, which matches the save side storing only false.
		return prefs.getBoolean(uri.getUriString(), DEFAULT_PRESENCE_SUBSCRIPTION_STATE);
	}
	
	// only non-default states are stored
	private void savePresenceSubscriptionEnabled(SipUri uri, boolean enabled) {
		final SharedPreferences prefs = getPresenceSubscriptionPrefs();

		final SharedPreferences.Editor editor = prefs.edit();

		// Enabling removes the key instead of storing true, so the file only lists disabled URIs.
		if (DEFAULT_PRESENCE_SUBSCRIPTION_STATE == enabled) {
			editor.remove(uri.getUriString());
		}
		else {
			editor.putBoolean(uri.getUriString(), enabled);
		}
		
		editor.commit();
	}

	private void putToPresenceSubscriptions(SipUri uri, Boolean enabled) {
		final SipUri copy = copyEnsuringHostIsProvided(uri);
		
		if (StringUtils.isNullOrEmptyWhenTrimmed(copy.getHost())) {
			Log.w(String.format("SipPresenceManager - adding invalid uri to subscriptions: %s", copy));
		}
		else {
			mPresenceSubscriptions.put(copy, enabled);
		}
	}

	private SipUri copyEnsuringHostIsProvided(SipUri uri) {
		return uri.hasEmptyHost() ? 
				SipUri.create(uri.getUser(), mDefaultHost, uri.getDisplayName(), uri.getParams()) 
				: 
					SipUri.create(uri.getUser(), uri.getHost(), uri.getDisplayName(), uri.getParams());
	}

	private SipUri[] createArray(Set<SipUri> set) {
		SipUri[] result = new SipUri[set.size()];
		set.toArray(result);
		return result;
	}

	/**
	 * Only the enabled-flag cache is emptied; stored values and the permission sets stay, so later
	 * lookups reload from preferences.
	 */
	public void clear() {
		synchronized (mPresenceSubscriptions) {
			mPresenceSubscriptions.clear();
		}
	}
	
	/**
	 * True only for allowed (2) and denied (3); pending (1), none (0) and unknown values give
	 * false.
	 */
	public static boolean canBeSentAsResponse(int permission) {
		boolean result;
		
		switch (permission) {
		case 2:
		case 3:
			result = true;
			break;
			
		default:
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Only allowed (2) is answered as allowed; denied (3) is answered as denied.
	 */
	public static boolean getPermissionResponseValue(int permission) {
		return permission == 2;
	}

	public int getPermissionsCount(int permission) {
		Set<SipUri> set = getSetForPermission(permission);
		return set != null ? set.size() : 0;
	}
}
