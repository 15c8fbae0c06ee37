/*
 * Reads the app's versionName from the package manager, used in the HTTP user agent; it needs
 * VippieApplication's context to be set already.
 */
package com.dalromex.iconnect.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dalromex.iconnect.VippieApplication;
import com.voipswitch.util.Log;

public class VersionManager {

	/**
	 * The manifest's versionName, "" when it cannot be read.
	 */
	public static String getAppVersion() {
		Context context = VippieApplication.getContext();
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(e);
			return "";
		}
	}
}
