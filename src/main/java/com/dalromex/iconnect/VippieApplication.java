package com.dalromex.iconnect;

import android.app.Application;
import android.content.Context;

import com.dalromex.iconnect.features.FeaturesManager;
import com.dalromex.iconnect.service.pjsip.PJSIPException;
import com.dalromex.iconnect.service.pjsip.PJSIPManager;
import com.dalromex.iconnect.settings.AndroidSettings;
import com.dalromex.iconnect.sip.SipServersManager;
import com.voipswitch.util.Log;

/**
 * The application: keeps the settings, the features and the SIP server list, and starts the SIP
 * side when it is created.
 */
public class VippieApplication extends Application {

	private static Context sContext;
	private static AndroidSettings sSettings;
	private static FeaturesManager sFeaturesManager;
	private static SipServersManager sServersManager;

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = getApplicationContext();
		releaseSettings();
		sFeaturesManager = new FeaturesManager();
		sServersManager = new SipServersManager(sContext);
		PJSIPManager.setContext(sContext);
		register();
	}

	public static Context getContext() {
		return sContext;
	}

	public static synchronized AndroidSettings getSettings() {
		if (sSettings == null) {
			sSettings = new AndroidSettings(sContext);
		}
		return sSettings;
	}

	public static synchronized void releaseSettings() {
		sSettings = null;
	}

	public static FeaturesManager getFeaturesManager() {
		return sFeaturesManager;
	}

	/**
	 * Registers the SIP account from the settings, starting the SIP stack first when needed.
	 */
	public static void register() {
		try {
			if (!PJSIPManager.isInited()) {
				PJSIPManager.init();
			}
			sServersManager.init(false);
			AndroidSettings settings = getSettings();
			PJSIPManager.register(settings.getUserName(), settings.getPassword(), settings.getSipServer(),
					settings.getSipPort(), null, null, true, false);
		} catch (PJSIPException e) {
			Log.e("VippieApplication register failed", e);
		}
	}

	public static void unregister() {
		PJSIPManager.unregister();
	}

	/**
	 * No push service can be had here: the request is only logged.
	 */
	public static void registerPushNotificationService() {
		Log.i("VippieApplication: push notification service requested (no push service here)");
	}

	public static void unregisterPushNotificationService() {
		Log.i("VippieApplication: push notification service released (no push service here)");
	}
}
