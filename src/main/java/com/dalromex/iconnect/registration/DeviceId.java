/*
 * Reads the device's ANDROID_ID through the content resolver of VippieApplication's context, so
 * onCreate must have run first.
 */
package com.dalromex.iconnect.registration;

import android.provider.Settings;

import com.dalromex.iconnect.VippieApplication;

public class DeviceId {

	public static String getDeviceId() {
		return Settings.Secure.getString(VippieApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
