/*
 * Keeps a shared list of SIP servers, each tied to a login prefix, and picks the server for a
 * login by the longest matching prefix. The list is fetched over HTTP on a background thread and
 * cached in a private file. It is refreshed when empty or after more than ten init calls. When a
 * fetch succeeds, the thread compares the chosen servers with the stored settings, saves any that
 * differ and re-registers once. A push-triggered init skips the network and reloads the list from
 * the cached file.
 */
package com.dalromex.iconnect.sip;

import android.content.Context;

import com.dalromex.iconnect.VippieApplication;
import com.dalromex.iconnect.http.FastPostHttp;
import com.dalromex.iconnect.http.IResultSetter;
import com.dalromex.iconnect.http.ThreadWithResult;
import com.dalromex.iconnect.settings.SettingsEditor;
import com.voipswitch.settings.Settings;
import com.voipswitch.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SipServersManager {
	private static final String serversFile = "vservlist"; 	
	private static final String serversLink = "https://servers.example/balancing.ashx";

	public static final String GSM_CALL_SERVER = "gsmcall.example";
	public static final String GSM_CALL_PREFIX = "int";
	public static final String GSM_SMS_PREFIX = "sms";

	/**
	 * Written by the update thread's callback; it only records the last fetch outcome.
	 */
	private Boolean mServersThreadResult;
	/**
	 * Counts init calls since the last successful update; it is reset only in
	 * checkServerAfterUpdate.
	 */
	private int mServersCounter = 0;	
	/**
	 * Static, so every instance shares one list, while the call counter is per instance. It is
	 * cleared, filled and searched under the class lock, as update threads and callers share it.
	 */
	private static ArrayList<Server> mServers = new ArrayList<Server>();
	private Context mContext;
	
	public SipServersManager(Context context) {
		mContext = context;
		mServersCounter = 0;
	}
	
	/**
	 * Always returns 0; parse failures are only logged, and a missing cache file gives an empty
	 * string that fails to parse, leaving the list as it was.
	 */
	public int init(Boolean isTriggeredFromPushNotification) {
		Log.i("SipServersManager called init(), serverCounter: " + mServersCounter);
		
		if (isTriggeredFromPushNotification)
		{
			String fakeResponse = readJsonFromFile();
			try {
				parseServersResponseAndPut(fakeResponse);
			} catch (JSONException e) {
				Log.e("SipServersManager: problem parsing servers for push", e);
			}
		}
		else
		{
			doServersCheckIfNeeded();		
		}
		
		return 0;
	
	}
	
	synchronized private void doServersCheckIfNeeded() {
		// update servers if the list is empty or after more than 10 calls
				
				mServersCounter++;
				
				// After a reset, calls 1 to 10 do nothing and call 11 starts a fetch; since the
				// counter is reset only after a successful update, each call until then also
				// starts one.
				if ( mServers.size() == 0 || mServersCounter > 10 || mServersCounter == 0 )
				{					
					handleServersCheck();
				}
	}
	
	private void handleServersCheck() {
		IResultSetter resultSetter = new IResultSetter() {
		
			@Override
			public void setResult(Boolean result) {
				// Runs on the update thread, so checkServerAfterUpdate and its settings writes
				// happen off the caller's thread.
				SipServersManager.this.mServersThreadResult = result;
				if (SipServersManager.this.mServersThreadResult) {
					checkServerAfterUpdate();
				}
			}
		};
		
		Log.d("SipServersManager: thread start");
		ServersUpdateThread thread = new ServersUpdateThread();
		thread.setResultSetter(resultSetter);		
		thread.start();
	}

	synchronized private void checkServerAfterUpdate() {
		Log.d("SipServersManager: check for server change");

		final Settings settings = VippieApplication.getSettings();
		final SettingsEditor settingsEditor = VippieApplication.getSettings().getEditor();

		boolean hasServerChanged = false;

		final String actualServer = settings.getSipServer();
		final String checkedServer = getServerForLogin(settings.getUserName());

		Log.d("SipServersManager: server old: "+ actualServer+"new: "+checkedServer);

		// An empty result means no prefix matched, so the stored server is kept instead of being
		// blanked.
		if (!checkedServer.equals("") && !actualServer.equals(checkedServer))
		{
			Log.d("SipServersManager: server changed, will reregister, old: "+ actualServer+"new: "+checkedServer);
			settingsEditor.get("settings_key_sip_server").setValue(checkedServer);
			settingsEditor.commit();
			hasServerChanged = true;
		}

		String actualResellerServer = settings.getResellerSipServer();
		// The reseller server is looked up with the fixed prefix "int" as if it were a login.
		String resellerServer = SipServersManager.getServerForLogin(SipServersManager.GSM_CALL_PREFIX);

		if (!resellerServer.equals("") && !actualResellerServer.equals(resellerServer))
		{
			Log.d("SipServersManager: reseller server changed, will reregister, old: "+ actualResellerServer+"new: "+resellerServer);
			settingsEditor.get("settings_key_reseller_sip_server").setValue(resellerServer);
			settingsEditor.commit();
			hasServerChanged = true;
		}

		// Both servers are compared first so one change, or two, leads to a single unregister and
		// register.
		if (hasServerChanged) {
			VippieApplication.unregister();
			VippieApplication.register();
		}

		mServersCounter = 0;
	}

	// picks the server whose prefix is the longest match for the login
	public static synchronized String getServerForLogin(String login) {
		String server;
		final Settings settings = VippieApplication.getSettings();
		
		// isLocalDialingPlanEnabled always returns true, so the prefix search is the path taken.
		if (isLocalDialingPlanEnabled(login, settings)) {
			Server matchingServer = null;
			int matchingLength = 0, i;			
	
			if (login != null && login.length() > 0) { 
				for (i=0; i < mServers.size(); i++) {
					// Strict less-than keeps the first of equal-length matches and never picks an
					// empty prefix; e.g. prefixes "4" and "48" with login "4812" give the "48"
					// server, and login "5" gives "".
					if (login.startsWith(mServers.get(i).getPrefix()) && matchingLength < mServers.get(i).getPrefix().length()) {						
						matchingServer = mServers.get(i);
						matchingLength = mServers.get(i).getPrefix().length();
					}
				}					
				
				if (matchingServer != null) {
					return matchingServer.getDns();
				}
			}
			
			server = "";
		}
		else {
			server = settings.getSipServer();
		}
				
		return server;
	}

	private static boolean isLocalDialingPlanEnabled(String login, Settings settings) {
		return true;
	}
	
	private static boolean isForcingLocalServerEnabled(String login, Settings settings) {
		return settings.isForcingRegServerEnabled() && login.equals(settings.getUserName());
	}

	private static boolean isForcingCustomServerEnabled(String login, Settings settings) {
		return settings.isForceCallServerEnabled() && !login.equals(settings.getUserName());
	}	
	
	private boolean getServersRequest() {
		boolean success = false;
		Log.i("SipServersManager: reading servers from webserver");			
		
		FastPostHttp http = new FastPostHttp();		
		
		String response = "";
		try {			
			response = http.request(null, serversLink);			
			Log.d("response: " + response);
		} catch (Exception e) {
			Log.e(e);
			return success;
		}
		
		// fall back to the cached list on a too short response
		if (response.length() < 10) {
			response = readJsonFromFile();			
		}	
		
		try {
			parseServersResponseAndPut(response);
		} catch (JSONException e) {
			e.printStackTrace();
			return success;
		}
		
		// The file is written only after a successful parse, so it holds the last body that
		// parsed.
		saveJsonToFile(response);			
	
		Log.i("SipServersManager: reading servers from webserver done");			
		return true;			
	}

	private void parseServersResponseAndPut(String response) throws JSONException {
		String prefix;
		String dns;
		
		JSONObject json = new JSONObject(response);
		// The object and its "servers" array are parsed before the list is cleared, so a body that
		// is not JSON or lacks "servers" leaves the old list in place.
		JSONArray serversArray = json.getJSONArray("servers");
		
		// Same class lock as the static synchronized getServerForLogin, so a lookup never sees the
		// list half rebuilt.
		synchronized (SipServersManager.class) {
			mServers.clear();
		
			for (int i = 0; i < serversArray.length(); i++) {
				prefix = serversArray.getJSONObject(i).getString("prefix");
				dns = serversArray.getJSONObject(i).getString("dns");
			
				mServers.add(new Server(prefix, dns));							
			}
		}

	}
	
	private int saveJsonToFile(String json) 
	{
		try {
			// MODE_PRIVATE replaces any previous content.
			FileOutputStream fos = mContext.openFileOutput(serversFile, Context.MODE_PRIVATE); 
		    fos.write(json.getBytes());
	    	fos.close();	
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {			
			e.printStackTrace();
		}
		
		return 0;
	}
	
	private String readJsonFromFile() 
	{
		char[] inputBuffer;	
		String json = "";
		
		try {
			
			FileInputStream fis = mContext.openFileInput(serversFile);
			InputStreamReader isr = new InputStreamReader(fis);
			// The buffer is sized from available() bytes, and the bytes are decoded as characters
			// with the platform charset.
			inputBuffer = new char[fis.available()];
			isr.read(inputBuffer);		
			json = new String(inputBuffer);
			isr.close();
		    fis.close();
		    
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {			
			e.printStackTrace();
		}
		
		return json;
	}
	
	private class Server {		
		private String prefix;
		private String dns;					
		
		public Server(String prefix, String dns) {
			this.prefix = prefix;
			this.dns = dns;
		}

		public String getPrefix() {
			return prefix;
		}

		public void setPrefix(String prefix) {
			this.prefix = prefix;
		}

		public String getDns() {
			return dns;
		}

		public void setDns(String dns) {
			this.dns = dns;
		}
	}
	
	private class ServersUpdateThread extends ThreadWithResult {
		
		/**
		 * Runs the blocking HTTP fetch off the caller's thread and reports true only when a body
		 * was fetched, parsed and cached.
		 */
		public void run() {
			Boolean result = getServersRequest();
			setter.setResult(result);
		}
	}
	
	public void clearServersList() {
		synchronized (SipServersManager.class) {
			mServers.clear();
		}
	}
}
