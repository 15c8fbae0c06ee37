/*
 * Builds strings sent with HTTP requests: an authorization string from the stored user name and
 * password in FastPostHttpUserAuth's format, and a user agent of app name, "/", then the
 * versionName, which ends in "/" alone when no version is read.
 */
package com.dalromex.iconnect.http;

import com.dalromex.iconnect.R;
import com.dalromex.iconnect.VippieApplication;
import com.dalromex.iconnect.util.VersionManager;
import com.voipswitch.settings.Settings;

public class ResellerHttpAuthorizationHelper {

	public static String getResellerAuthorizationString() {
		Settings settings = VippieApplication.getSettings();
		return String.format(FastPostHttpUserAuth.AUTH_FORMAT, settings.getUserName(), settings.getPassword());
	}

	public static String getDialerUserAgent() {
		return VippieApplication.getContext().getString(R.string.app_name) + "/" + VersionManager.getAppVersion();
	}
}
