/*
 * Typed getters over the default SharedPreferences: each key is PREFIX plus a name, and a missing
 * key falls back to "", 0 or false, except the SIP port. Some getters override the abstract
 * Settings, others exist only here. Writes go through a SettingsEditor made on demand, which takes
 * raw keys, so a writer must add PREFIX itself.
 */
package com.dalromex.iconnect.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.voipswitch.settings.Settings;

import java.io.File;

/**
 * The application's settings, each read from its SharedPreferences under "settings_key_" and
 * its name.
 */
public class AndroidSettings extends Settings {

	private static final String PREFIX = "settings_key_";
	/**
	 * The standard SIP port, returned when no port is stored.
	 */
	private static final int DEFAULT_SIP_PORT = 5060;

	private final SharedPreferences mPrefs;

	public AndroidSettings(Context context) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Each call makes a fresh editor with its own pending changes; nothing is written until that
	 * editor's commit.
	 */
	public SettingsEditor getEditor() {
		return new SettingsEditor(mPrefs);
	}

	/**
	 * These three readers add PREFIX, e.g. "user_name" reads "settings_key_user_name"; getInt and
	 * getBoolean throw ClassCastException when the key holds another type.
	 */
	private String text(String name) {
		return mPrefs.getString(PREFIX + name, "");
	}

	private int number(String name) {
		return mPrefs.getInt(PREFIX + name, 0);
	}

	private boolean flag(String name) {
		return mPrefs.getBoolean(PREFIX + name, false);
	}

	@Override
	public String getUserName() {
		return text("user_name");
	}

	@Override
	public String getPassword() {
		return text("password");
	}

	@Override
	public String getRegistrationNumber() {
		return text("registration_number");
	}

	@Override
	public String getSipServer() {
		return text("sip_server");
	}

	@Override
	public String getResellerSipServer() {
		return text("reseller_sip_server");
	}

	@Override
	public String getCoutryCode() {
		return text("country_code");
	}

	@Override
	public int getStunMode() {
		return number("stun_mode");
	}

	@Override
	public boolean isForcingRegServerEnabled() {
		return flag("forcing_reg_server");
	}

	@Override
	public boolean isForceCallServerEnabled() {
		return flag("force_call_server");
	}

	public int getTransport() {
		return number("transport");
	}

	/**
	 * The only getter with a non-zero default: no stored port gives 5060.
	 */
	public int getSipPort() {
		return mPrefs.getInt(PREFIX + "sip_port", DEFAULT_SIP_PORT);
	}

	public String getStunServer() {
		return text("stun_server");
	}

	public String getOutboundProxy() {
		return text("outbound_proxy");
	}

	public boolean isIceEnabled() {
		return flag("ice_enabled");
	}

	public boolean isTurnEnabled() {
		return flag("turn_enabled");
	}

	public String getTurnServer() {
		return text("turn_server");
	}

	public String getTurnRealm() {
		return text("turn_realm");
	}

	public String getTurnUsername() {
		return text("turn_username");
	}

	public String getTurnPassword() {
		return text("turn_password");
	}

	public int getSecurityTransport() {
		return number("security_transport");
	}

	public int getEchoCancellationTail() {
		return number("echo_cancellation_tail");
	}

	public boolean isSipPresencePublishEnabled() {
		return flag("sip_presence_publish");
	}

	public boolean isPushNotificationEnabled() {
		return flag("push_notification");
	}

	/**
	 * Builds the path only; the file is neither created nor read here.
	 */
	public File getZrtpConfigFile(Context context) {
		return new File(context.getFilesDir(), "zrtp.cfg");
	}

	/**
	 * The id at position "tunnel_current" of the ";"-separated "tunnel_ids".
	 */
	public String getTunnelID() {
		// E.g. "a;b;c" with tunnel_current 1 gives "b"; nothing stored gives [""] at index 0, so
		// "", and an index past the list throws ArrayIndexOutOfBoundsException.
		return text("tunnel_ids").split(";")[number("tunnel_current")];
	}

	public String getTunnelLocalIp() {
		return text("tunnel_local_ip");
	}

	public int getTunnelLocalPort() {
		return number("tunnel_local_port");
	}

	public String getTunnelRemoteIp() {
		return text("tunnel_remote_ip");
	}

	public int getTunnelRemotePort() {
		return number("tunnel_remote_port");
	}

	public void useOtherTunnelNextTime() {
		SettingsEditor editor = getEditor();
		// The key carries PREFIX already because the editor uses keys as given; commit writes it
		// at once.
		editor.get(PREFIX + "tunnel_use_next").setValue(true);
		editor.commit();
	}
}
