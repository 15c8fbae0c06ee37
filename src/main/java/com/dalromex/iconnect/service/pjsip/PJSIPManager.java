/*
 * Static facade over the native SIP stack in PJSIPWrapper that the rest of the app drives in a
 * fixed order: setContext, then init, then register, then call, message and presence operations,
 * then unregister or release. init reads the app settings and pushes NAT traversal, user agent,
 * transport security and echo cancellation into the native layer before starting it. All state is
 * held in static fields: the transport mode, the registered main and reseller account ids, the
 * identity used to build SIP URIs and the last registration state. Most public operations do
 * nothing when the stack is not inited, and most throw PJSIPException on a nonzero native status.
 * Native callbacks reach PJSIPListenerImpl, which turns each one into a broadcast Intent limited
 * to this app's package.
 */
package com.dalromex.iconnect.service.pjsip;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dalromex.iconnect.R;
import com.dalromex.iconnect.VippieApplication;
import com.dalromex.iconnect.settings.AndroidSettings;
import com.dalromex.iconnect.util.VersionManager;
import com.voipswitch.pjsipwrapper.PJSIPAudio;
import com.voipswitch.pjsipwrapper.PJSIPAudioDevices;
import com.voipswitch.pjsipwrapper.PJSIPVideo;
import com.voipswitch.pjsipwrapper.PJSIPWrapper;
import com.voipswitch.settings.Settings;
import com.voipswitch.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Only static members and a private constructor, so there is a single process-wide SIP state; the
 * synchronized methods share the class lock.
 */
public class PJSIPManager {

    /**
     * The fields from sServer to sPort hold the identity from the last registerAccount call, and
     * buildUserURI reads them, including from sendInfo and sendMessage.
     */
    private static String sServer;
    private static String sUserName;
    private static String sDisplayName;
    private static String sAuthUserName;
    private static int sPort;
    /**
     * Set by init and read by addTransportTag: 1 appends a TCP tag, 2 a TLS tag, and any other
     * value leaves URIs untouched.
     */
    private static int sTransport;
    /**
     * Must be set before init, because setUserAgent calls getString on it; broadcastIntent drops
     * events while it is null.
     */
    protected static Context sContext;
    /**
     * Set true only after both native init and main return 0, and cleared at the start of release.
     */
    private static boolean isInited;
    private static int sAEC;
    /**
     * -1 means no registered main account; makeCall, makeCallToParking and getRegistrationStatus
     * test for a negative value.
     */
    private static int sAccountId = -1;
    /**
     * Reset to -1 by each registration and later overwritten by the listener with the main
     * account's reported state.
     */
    private static int sRegistrationStatus; 
    /**
     * Id of the second account used by makeTerminationCall; -1 when it is absent or its
     * registration failed.
     */
    private static int sResellerTerminationAccountId = -1;
    
    private PJSIPManager() {
    }
    
    /**
     * Stores the context used for resources, the ZRTP config path and broadcasts.
     */
    public static void setContext(Context ctx) {
    	sContext = ctx;
    }  
    
    /**
     * Creates SIP instance of native app.
     */
    public static int create() {
        // Returns the native status, which init does not check.
        return PJSIPWrapper.create();
    }
    
    /**
     * Initializes SIP
     * @throws PJSIPException 
     */
    public synchronized static void init() throws PJSIPException {
        
        // The native instance is created on each init, before any configuration is applied.
        create();
        
        // Drop cached settings before reading them
        VippieApplication.releaseSettings();
        
        // Read application settings
        final AndroidSettings settings = VippieApplication.getSettings();
        
        // Transport
        int transport = settings.getTransport();
        // The transport is stored so that every URI built afterwards by addTransportTag carries
        // the matching tag.
        Log.v("SipService: Transport mode: " + Settings.Transport.getText(transport));
        // Stored before initPjSipConfig runs.
        sTransport = transport;
        
        boolean presenceEnable = settings.isSipPresencePublishEnabled();
        boolean enablePushNotification = settings.isPushNotificationEnabled();
        
        // Push service registration follows the setting on every init, so turning the setting off
        // unregisters at the next init.
        if (enablePushNotification) {
        	VippieApplication.registerPushNotificationService();
        } else {
        	VippieApplication.unregisterPushNotificationService();
        }
        
        // Stays null here and is passed to native init as the SRV records domain.
        String srvRecordsDomain = null;
        
        
        Log.d("PJSIPManager.init: transport=" + Settings.Transport.getText(transport) + " ,srvRecordsDomain=" + srvRecordsDomain);
        
        // Start SIP
        PJSIPWrapper.setListener(new PJSIPListenerImpl());
        // The listener is installed and configuration is pushed before native init, so these
        // settings are in place when the stack starts.
        initPjSipConfig(settings);
        int status = PJSIPWrapper.init(transport, srvRecordsDomain, presenceEnable, enablePushNotification, PJSIPAudioDevices.getPJAudioDevice(), true);
        // The video setup runs before the init status is checked, so it also runs when native init
        // has failed.
        PJSIPVideo.getInstance();
        PJSIPVideo.initVideo();
        PJSIPVideo.setLocalVideoSettings();
        // On failure isInited stays false, so later guarded calls are ignored until a successful
        // init.
        if (status != 0) {
            throw new PJSIPException("PJSIPWrapper.init: " + status);
        }
        // Both native steps must return 0 before the manager is marked as inited.
        status = PJSIPWrapper.main();
        if (status != 0) {
            throw new PJSIPException("PJSIPWrapper.main(): " + status);
        }
        
        isInited = true;
    }
        
    /**
     * Applies the NAT settings first, then the user agent, then media and signalling security,
     * then the echo canceller tail from settings.
     */
    private static void initPjSipConfig(AndroidSettings settings) {
    	setNatTraversal(settings);
    	setUserAgent();
    	setTransportStreamEncription(settings);
    	PJSIPWrapper.setAEC(settings.getEchoCancellationTail(), 0);
    }

	/**
	 * Configures the outbound proxy, STUN, ICE and TURN, in that order, from the same settings
	 * object.
	 */
	private static void setNatTraversal(AndroidSettings settings) {
    	setOutboundProxy(settings);
    	setStunServer(settings);
    	setIceEnabled(settings);
    	setTurnServer(settings);

	}

	private static void setOutboundProxy(AndroidSettings settings) {
		// The configured outbound proxy is read but not used
		settings.getOutboundProxy();
		String outboundproxy = null;
      if (isNullOrEmpty(outboundproxy)) {
          outboundproxy = null;
      } else if (!outboundproxy.startsWith("sip:")) {
          outboundproxy = "sip:" + outboundproxy;
          outboundproxy = addTransportTag(outboundproxy);
      }
	    Log.d("PJSipManager.setOutboundProxy=" + outboundproxy);
	    PJSIPWrapper.setOutboundProxy(outboundproxy);
	}
	
	/**
	 * Stun mode selects the server: 1 uses the SIP server as the STUN server, 2 uses the
	 * configured STUN server, and any other mode disables STUN by passing null.
	 */
	private static void setStunServer(AndroidSettings settings) {
      String stunServer = settings.getStunServer();
      int stunMode = settings.getStunMode();
      switch (stunMode) {
          case 1:
          	stunServer = settings.getSipServer();
          	break;
          
          case 2:                 
              break;
          	
          default:
          	stunServer = null;
          	break;
      } 
      // An empty server is turned into null, so mode 1 with an empty SIP server also disables
      // STUN.
      if (isNullOrEmpty(stunServer)) {
          stunServer = null;
      }
	    Log.d("PJSipManager.setStunServer=" + stunServer);
	    PJSIPWrapper.setStunServer(stunServer);
	}
		
	/**
	 * Passes the ICE flag from settings straight to the native layer.
	 */
	private static void setIceEnabled(AndroidSettings settings) {
		boolean enabled = settings.isIceEnabled();
		Log.d("PJSipManager.setIceEnabled=" + enabled);
	    PJSIPWrapper.setIceEnabled(enabled);    
	}
	
	/**
	 * All five TURN values are passed even when TURN is disabled; the password is masked only in
	 * the log line.
	 */
	private static void setTurnServer(AndroidSettings settings) {
		boolean enabled = settings.isTurnEnabled();
		String server = settings.getTurnServer();
		String realm = settings.getTurnRealm();
		String username = settings.getTurnUsername();
		String password = settings.getTurnPassword();
		Log.d(String.format("PJSipManager.setTurnServer enabled=%b,turnServer=%s,realm=%s,username=%s,password=%s", enabled, server, realm, username, "***"));
	    PJSIPWrapper.setTurnServer(enabled, server, realm, username, password);    
	}
	
	/**
	 * Mode 3 also passes the absolute path of the ZRTP config file, which is read through
	 * sContext; other modes pass an empty path, and the secure signalling mode is fixed at 1.
	 */
	private static void setTransportStreamEncription(AndroidSettings settings) {
		int transportStream = settings.getSecurityTransport();
		int secureSignalMode = 1;
		Log.d(String.format("PJSIPManager.security transport stream encription: %s, secureSignalMode: %d", Settings.TransportStream.getText(transportStream), secureSignalMode));		
		String zrtpConfigPath = "";
		if (transportStream == 3) {
			zrtpConfigPath = settings.getZrtpConfigFile(sContext).getAbsolutePath();
		}
	    PJSIPWrapper.setTransportSecurity(transportStream, secureSignalMode, zrtpConfigPath);
		
	}

	private static void setUserAgent() {
		String userAgent = "";
		if (!"".equals(userAgent)) {
			userAgent = "";
		} else {
		    // Built as app name, "/", app version, " (Android ", OS release, ")" and then the
		    // device model, with no space before the model.
		    userAgent = sContext.getString(R.string.app_name) + "/" + VersionManager.getAppVersion() + " (Android " + Build.VERSION.RELEASE + ")" + Build.MODEL;
		}
		Log.d("PJSIPManager.init: userAgent=" + userAgent);
	    PJSIPWrapper.setUserAgent(userAgent);
	}
	
	/**
     * Releases SIP
     * @throws PJSIPException 
     */
    public synchronized static void release() throws PJSIPException {
        // A second release, or a release without a successful init, only logs.
        if (!isInited) {
            Log.v("PJSIPManager release ignored - already released");
            return;
        }
        // Cleared before the native teardown, so a failing release still leaves the manager
        // uninited.
        isInited = false;

        // Removes every account the native layer reports, and removeAccount resets the stored ids
        // whose values match.
        removeAccounts();
        int status = PJSIPWrapper.release();
        // The listener is detached even when the native release fails, before the exception is
        // thrown.
        PJSIPWrapper.setListener(null);
        if (status != 0) {
            throw new PJSIPException("PJSIPWrapper.release(): " + status);
        }
    }
        
    public synchronized static void register(String userName, String password, String server, int port, String authUserName, String displayName, boolean rewriteContactIP,boolean isTriggeredFromPushNotification) throws PJSIPException {
        // Registering before init only logs and returns without throwing.
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring register");
            return;
        }
        // Unregister previously registered accounts
        removeAccount(sAccountId); 
        // Both earlier accounts are removed first; negative ids are skipped, so this is harmless
        // on a first registration.
        removeAccount(sResellerTerminationAccountId);
        
        // Register to SIP server
        Settings settings = VippieApplication.getSettings();
        // Only the stun mode is needed from settings, and the cached settings are dropped right
        // after reading it.
        int stunMode = settings.getStunMode();
        VippieApplication.releaseSettings();
        
        // With stun mode 1 the port is replaced by 0, which registerAccount stores as sPort;
        // buildUserURI then writes ":0" after the server, since 0 is not 5060.
        sAccountId = registerAccount(userName, password, server, stunMode == 1 ? 0 : port, authUserName, displayName, rewriteContactIP,isTriggeredFromPushNotification);
        Log.d("PJSIPManager: register: id=" + sAccountId);
        // A negative id from the native layer throws before the reseller account is attempted.
        if (sAccountId < 0) {
            throw new PJSIPException("PJSIPWrapper.register(): accountId=" + sAccountId);
        }
        
        // Reseller termination account
        registerResellerTerminationAccountWithUDP(userName, password, authUserName, displayName, rewriteContactIP);
        
    }
    
    /**
     * The reseller server comes from settings and the port is fixed at 5060, so the registrar URI
     * carries no port.
     */
    private static void registerResellerTerminationAccountWithUDP(String userName, String password, String authUserName, String displayName, boolean rewriteContactIP) throws PJSIPException {
        Settings settings = VippieApplication.getSettings();
        String server = settings.getResellerSipServer();
        int port = 5060;
        // An empty reseller server throws, so register fails after the main account has already
        // been registered and kept.
        if("".equals(server))
        {
            sResellerTerminationAccountId = -1;
            throw new PJSIPException("PJSIPWrapper.registerResellerTerminationAccountWithUDP(): resellerTerminationAccountId=" + sResellerTerminationAccountId);
        }
        sResellerTerminationAccountId = registerResellerAccount(userName, password, server, port, authUserName, displayName, rewriteContactIP);
        // Both -1 and any id above 10000 count as failure; the id is reset to -1 before throwing.
        if(sResellerTerminationAccountId == -1 || sResellerTerminationAccountId > 10000)
        {
            sResellerTerminationAccountId = -1;
            throw new PJSIPException("PJSIPWrapper.registerResellerTerminationAccountWithUDP(): resellerTerminationAccountId=" + sResellerTerminationAccountId);
        }
        Log.d("PJSIPManager: registerResellerAccount: id=" + sResellerTerminationAccountId);
        if (sResellerTerminationAccountId < 0) {
            throw new PJSIPException("PJSIPWrapper.registerResellerAccount(): resellerTerminationAccountId=" + sResellerTerminationAccountId);
        }
        
    }
    
    /**
     * Removes both stored accounts but keeps the stack inited for a later register.
     */
    public synchronized static void unregister() {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring unregister");
            return;
        }
        removeAccount(sAccountId);
        removeAccount(sResellerTerminationAccountId);
    }
    
    /**
     * Release service without throwing exception to caller. Logs exception.
     */
    private static void releaseSafely() {
        try {
            release();
        } catch (Exception e) {
            Log.w("PJSIPManager error in release: " + e);
        }
    }
    
    /**
     * Makes call
     * @return callId
     * @throws PJSIPException
     */
    public synchronized static int makeCall(String number, boolean isVideo) throws PJSIPException {

        // Calling while uninited returns -1 instead of throwing, so callers must treat -1 as "no
        // call".
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring call");
            return -1;
        }
        
        // A missing main account throws even though the stack is running.
        if (sAccountId < 0) {
            throw new PJSIPException("PJSIPWrapper.makeCall: Account not registered");
        }

        Log.d(String.format("PJSIPManager make call - number: %s", number));
        // The number gets only the transport tag, for example "100" becomes "100;lr;transport=tls"
        // when the transport is 2.
        String uri = prepareURI(number);
        Log.d(String.format("PJSIPManager make call - uri: %s", uri));
        // The last argument flags numbers that isOffnetOrVoicemailNumber recognises.
        int callId = PJSIPWrapper.makeCall(sAccountId, uri, isVideo, isOffnetOrVoicemailNumber(uri));
        if (callId < 0) {
            throw new PJSIPException("PJSIPWrapper.makeCall: callId=" + callId);
        }
        
        return callId;
    }
    
    /**
     * Takes the text between the first "sip:" and the first "@"; the uri must contain "@" after
     * that point, or substring throws.
     */
    private static boolean isOffnetOrVoicemailNumber(String uri) {
        boolean result = false;
        String delimiter = "sip:";
        // Example: "sip:750@host;lr;transport=tcp" gives "750", which matches; "sip:int0044@host"
        // gives "int0044", which matches the prefix rule.
        String number = uri.substring(uri.indexOf(delimiter)+delimiter.length(), uri.indexOf("@"));
        
        // The three rules are independent, and any one match makes the result true.
        if(number.contains("950msg")) {
           result = true;
        }

        if(number.equals("750")) {
            result = true;
        }

        if(number.startsWith("int")) {
            result = true;
        }
        Log.i("PJSIPManager.isOffnetOrVoicemailNumber(): number:" + number + " ? :  (" + result + ")");
        return result;
    }
    
    /**
     * Makes call through the reseller termination account
     * @return callId
     * @throws PJSIPException
     */
    public synchronized static int makeTerminationCall(String number, boolean isVideo) throws PJSIPException {

        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring call");
            return -1;
        }
        
        // Uses the reseller account id instead of the main one, so a failed reseller registration
        // throws here.
        if (sResellerTerminationAccountId < 0) {
            throw new PJSIPException("PJSIPWrapper.makeTerminationCall: Reseller Account not registered");
        }

        Log.d(String.format("PJSIPManager make termination call - number: %s", number));
        String uri = number; // Number is used as given for the reseller account
        Log.d(String.format("PJSIPManager make termination call - uri: %s", uri));
        // Because the number is not prepared, it must already hold "@" for the offnet check to
        // work.
        int callId = PJSIPWrapper.makeCall(sResellerTerminationAccountId, uri, isVideo, isOffnetOrVoicemailNumber(uri));
        if (callId < 0) {
            throw new PJSIPException("PJSIPWrapper.makeTerminationCall: callId=" + callId);
        }
        
        return callId;
    }
    
    /**
     * Makes call to parking, used for park call transfer
     * @return callId
     * @throws PJSIPException
     */
    public static int makeCallToParking(String number, boolean isVideo, String replacesheader) throws PJSIPException {

        // Returns -1 when uninited and throws when no main account exists, like makeCall; this
        // method is not synchronized.
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring call");
            return -1;
        }
        
        if (sAccountId < 0) {
            throw new PJSIPException("PJSIPWrapper.makeCall: Account not registered");
        }

        Log.d(String.format("PJSIPManager make call - number: %s", number));
        String uri = prepareURI(number);
        Log.d(String.format("PJSIPManager make call - uri: %s", uri));
        // The replaces header is passed through unchanged; the offnet flag is not computed for
        // parking calls.
        int callId = PJSIPWrapper.makeCallToParking(sAccountId, uri, isVideo, replacesheader);
        if (callId < 0) {
            throw new PJSIPException("PJSIPWrapper.makeCall: callId=" + callId);
        }
        
        return callId;
    }
    
    
    /**
     * @param callId
     * @throws PJSIPException
     */
    public synchronized static void releaseCall(int callId) throws PJSIPException {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring release call");
            return;
        }
        // Only non-negative ids are hung up, and a nonzero hangup status throws.
        if (callId >= 0) {
            int status = PJSIPWrapper.hangupCall(callId);
            if (status != 0) {
                throw new PJSIPException("PJSIPWrapper.makeCall: status=" + status);
            }
            Log.w("PJSIPManager releasing call with id < 0 ignored");
        } else {
            Log.w("PJSIPManager releasing call with id < 0 ignored");
        }
    }

    /**
     * @param callId
     * @throws PJSIPException
     */
    public synchronized static void acceptCall(int callId, boolean isVideo) throws PJSIPException {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring accept call");
            return;
        }
        if (callId >= 0) {
            // Answers with SIP 200 OK, with or without video as requested.
            answerCall(callId, 200, isVideo);
        } else {
            Log.w("PJSIPManager answering call with id < 0 ignored");
        }
    }

    /**
     * @param callId
     * @throws PJSIPException
     */
    public synchronized static void rejectCall(int callId) throws PJSIPException {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring reject call");
            return;
        }
        if (callId >= 0) {
            // Rejects with SIP 486 Busy Here and never with video.
            answerCall(callId, 486, false);
        } else {
            Log.w("PJSIPManager rejecting call with id < 0 ignored");
        }
    }
    
    /**
     * Shared by acceptCall and rejectCall; it checks isInited again because it is also reachable
     * on its own within the class.
     */
    private synchronized static void answerCall(int callId, int code, boolean isVideo) throws PJSIPException {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring answer call");
            return;
        }
        int status = PJSIPWrapper.answerCall(callId, code, isVideo);
        if (status != 0)
            throw new PJSIPException("PJSIPWrapper.answerCall: status=" + status);
    }

    /**
     * Returns an empty string when uninited; otherwise the logged text and the returned text come
     * from two separate native calls.
     */
    public synchronized static String getCallInfo(int callId) {
        String info = "";
        if (isInited) {
            Log.w("INFO: " + PJSIPWrapper.getCallInfo(callId));
            info = PJSIPWrapper.getCallInfo(callId);
        } else
            Log.w("PJSIPManager not inited - ignoring answer call");
        return info;
    }
    
    /**
     * @param callId
     * @param digits
     * @throws PJSIPException
     */
    public synchronized static void dialDTMF(int callId, String digits, int mode) throws PJSIPException {
        // Digits and mode are passed through unchanged, and a nonzero status throws.
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring dial DTMF");
            return;
        }
        int status = PJSIPWrapper.dialDTMF(callId, digits, mode);
        if (status != 0)
            throw new PJSIPException("PJSIPWrapper.dialDTMF: status=" + status);
    }
    
    /**
     * @param callId
     * @param onHold
     * @throws PJSIPException
     */
    public static void setCallHold(int callId, boolean onHold) throws PJSIPException {
        // Not synchronized, unlike most call operations; a nonzero status throws.
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring call hold");
            return;
        }
        int status = PJSIPWrapper.setCallHold(callId, onHold);
        if (status != 0)
            throw new PJSIPException("PJSIPWrapper.setCallHold: status=" + status);
    }
    
    /**
     * @param callId
     * @param isVideo
     * @throws PJSIPException
     */
    public static void setCallVideo(int callId, boolean isVideo) throws PJSIPException {
        // Switches video on or off for an existing call; a nonzero status throws.
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring call set video");
            return;
        }
        int status = PJSIPWrapper.setCallVideo(callId, isVideo);
        if (status != 0)
            throw new PJSIPException("PJSIPWrapper.setCallVideo: status=" + status);
    }

    /**
     * @param callId
     */
    public synchronized static void addToConference(int callId) {
        // The native result is not checked, so failures are not reported.
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring add to conference");
            return;
        }
        PJSIPWrapper.addToConference(callId);
    }

    /**
     * @param callId
     */
    public synchronized static void removeFromConference(int callId) {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring remove from conference");
            return;
        }
        PJSIPWrapper.removeFromConference(callId);
    }

    /**
     * Transfer a call to a number by doing a blind transfer
     * 
     * @param callId
     * @param number
     * @throws PJSIPException
     */
    public static void transferCall(int callId, String number) throws PJSIPException {
        // A blind transfer: the target number gets the transport tag before it is sent.
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring transfer call");
            return;
        }
        int status = PJSIPWrapper.transferCall(callId, prepareURI(number));
        if (status != 0) {
            throw new PJSIPException("PJSIPWrapper.transferCall: status=" + status);
        }
    }

    /**
     * Transfer a call to a target call by doing a supervised transfer
     * 
     * @param callId 
     * @param destCallId
     */
    public synchronized static void transferCalls(int callId, int destCallId) throws PJSIPException {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring transfers calls");
            return;
        }
        // A supervised transfer that joins two existing calls by their ids.
        int status = PJSIPWrapper.transferCalls(callId, destCallId);
        if (status != 0) {
            throw new PJSIPException("PJSIPWrapper.transferCalls: status=" + status);
        }
    }

    public static void sendInfo(String message, String to, String contentType, String callId) throws PJSIPException {
        if (!isInited) {
            Log.w("PJSIPManager not inited - send info");
            return;
        }
        // The sender URI is rebuilt from the identity stored by the last registerAccount call.
        String from = buildUserURI();
        String body = message;
        // A one-character body gets a trailing space, so "5" is sent as "5 "; message must not be
        // null, since length is read here.
        if (message.length() == 1) {
            body = message + " ";
        }
        String uri = prepareURI(to);
        Log.d(String.format("PJSIPManager - send info - uri: %s from: %s number: %s callId: %smessage: %d char(s)", uri, from, to, callId, message != null ? message.length() : -1));
        // The message is sent through the main account id as it stands, without a registration
        // check.
        int status = PJSIPWrapper.sendInfo(sAccountId, body, uri, from, contentType, callId);
        Log.d(String.format("PJSIPWrapper send info - status: %d uri: %s", status, uri));
        if (status != 0) {
            throw new PJSIPException("PJSIPWrapper.sendInfo: status=" + status);
        }
    }
    

    /**
     * Sends message to uri
     */
    public static void sendMessage(String message, String to, String contentType,
            String callId, String confirmationId) throws PJSIPException {
        if (!isInited) {
            Log.w("PJSIPManager not inited - send message");
            return;
        }
        // The same sender building and single-character padding as in sendInfo apply here.
        String from = buildUserURI();
        String body = message;
        if (message.length() == 1) {
            body = message + " ";
        }
        String uri = prepareURI(to);
        Log.d(String.format("PJSIPManager - send message - uri: %s from: %s number: %s message: %d char(s) confirmationId: %s", uri, from, to, message != null ? message.length() : -1, confirmationId));
        // The confirmation id is passed through, and the listener's onPagerStatus reports it back
        // with the delivery status.
        int status = PJSIPWrapper.sendSMS(sAccountId, body, uri, from,
                contentType, callId, confirmationId);
        Log.d(String.format("PJSIPWrapper sendSMS - status: %d uri: %s", status, uri));
        if (status != 0) {
            throw new PJSIPException("PJSIPWrapper.sendMessage: status=" + status);
        }
    }

    /**
     * SetCodecPriority
     */
    public synchronized static void setCodecPriority(String codec, int priority, int type) {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring set codec priority");
            return;
        }
        // Codec, priority and type go to the native layer unchanged; the call is ignored when
        // uninited.
        PJSIPWrapper.setCodecPriority(codec, priority, type);
    }
    
    
	/**
     * setTunnelPort
     * @param port
     */
    public synchronized static void setTunnelPort(int port) {
    	// The three tunnel setters below run without an isInited check, so they can be called
    	// before init.
    	PJSIPWrapper.setTunnelPort(port);
    }
    
    /**
     * setTunnelIP
     * @param ip
     */
    public synchronized static void setTunnelIP(String ip) {
    	PJSIPWrapper.setTunnelIP(ip);
    }
    
    /**
     * 
     * @param localIp
     * @param localPort
     * @param remoteIp
     * @param remotePort
     * @param sipIp
     * @param sipPort
     */
    public synchronized static void setTunnelAddresses(String localIp, int localPort, String remoteIp, int remotePort, String sipIp, int sipPort) {
    	PJSIPWrapper.setTunnelAddresses(localIp, localPort, remoteIp, remotePort, sipIp, sipPort);
    }
    
    /**
     * 
     * @throws PJSIPException 
     */
    public static void initNewTunnel() throws PJSIPException {
    	
    	// Each host is resolved through InetAddress, which can block on DNS; any unresolvable name
    	// aborts with PJSIPException before anything is set.
    	AndroidSettings settings = VippieApplication.getSettings();
    	String localIp = resolveDomain(settings.getTunnelLocalIp());
    	int localPort = settings.getTunnelLocalPort();
    	String remoteIp = resolveDomain(settings.getTunnelRemoteIp());
    	int remotePort = settings.getTunnelRemotePort();
    	String sipIp = resolveDomain(settings.getSipServer());
    	int sipPort = settings.getSipPort();
    	
    	setTunnelAddresses(localIp, localPort, remoteIp, remotePort, sipIp, sipPort);
    }

    /**
     * PRESENCE
     */
    public synchronized static int publishMyPresence(int status, String statusText){
        // Returns -1 when uninited, otherwise the native result for the main account.
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring publishMyPresence");
            return -1;
        }
        
        return PJSIPWrapper.publishMyPresence(sAccountId, status, statusText);   
    }   
    
    public synchronized static int subscribeForPresence(String uri, boolean subscribe){
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring subscribeForPresence");
            return -1;
        }
        // The transport tag is appended to the presentity URI before subscribing.
        uri = addTransportTag(uri);
        Log.w(String.format("PJSIPManager subscribe to presence:%s subscribe:%b", uri, subscribe));
        return PJSIPWrapper.subscribeForPresence(uri, subscribe);   
    }
    
    public synchronized static int sendPresenceSubscribeRequestResponse(String from, boolean allow){
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring sendPresenceSubscribeRequestResponse");
            return -1;
        }
        // Answers an incoming presence subscription for the main account with allow or deny.
        return PJSIPWrapper.sendPresenceSubscribeRequestResponse(sAccountId, from, allow);
    }
    
    /**
     * REGISTRATION STUFF
     */
    
    private static int registerAccount(String userName, String password, String proxy, int port, String authUserName, String displayName, boolean rewriteContactIP, boolean isTriggeredFromPushNotification) throws PJSIPException {
        // These fields outlive the call and feed buildUserURI, so sendInfo and sendMessage use
        // this identity.
        sServer = proxy;
        sUserName = userName;
        sDisplayName = displayName;
        sAuthUserName = authUserName;
        sPort = port;
        // Empty display and auth names become null, which selects the bare URI form and the user
        // name as auth name.
        if (isNullOrEmpty(sDisplayName))
            sDisplayName = null;
        if (isNullOrEmpty(sAuthUserName)) 
            sAuthUserName = null;
        
        // Example: user u1, server host, port 5060, no display name and transport 1 give
        // "sip:u1@host;lr;transport=tcp", with the registrar URI "sip:host;lr;transport=tcp".
        String uri = buildUserURI();
        String reguri = String.format("sip:%s", sServer);
        reguri = addTransportTag(reguri); 
        // The proxy string is the registrar URI with ";hide" appended.
        String postProxy = reguri + ";hide";

        // Stays -1 until the listener reports a state for the new account id.
        sRegistrationStatus = -1;
        Log.d(String.format("SIP register: uri=%s reguri=%s", uri, reguri));
        return PJSIPWrapper.registerAccount(uri, reguri, "*", sAuthUserName != null ? sAuthUserName :sUserName, 
        		password, postProxy, true, rewriteContactIP,isTriggeredFromPushNotification); 
    }
    
    /**
     * Builds the reseller identity from the parameters and adds no transport tag, so its URIs
     * never get the TCP or TLS tag.
     */
    private static int registerResellerAccount(String userName, String password, String proxy, int port, String authUserName, String displayName, boolean rewriteContactIP) throws PJSIPException {
        String uri = buildUserURI(userName,displayName,proxy,port);
        String reguri = null;
        // The port appears in the registrar URI only when it differs from 5060.
        if(port != 5060)
            reguri = String.format("sip:%s:%d", proxy, port);
        else
            reguri = String.format("sip:%s", proxy);
        
        String postProxy = reguri + ";hide";
        
        sRegistrationStatus = -1;
        Log.d(String.format("SIP registerResellerAccount: uri=%s reguri=%s", uri, reguri));
        // The auth name comes from the main account's stored fields rather than from the
        // authUserName parameter.
        return PJSIPWrapper.registerResellerTerminationAccount(uri, "*", sAuthUserName != null ? sAuthUserName :sUserName, 
                password, postProxy, false, rewriteContactIP); 

    }
    	

    
    /**
     * Negative ids are ignored. sAccountId or sResellerTerminationAccountId is cleared only when it
     * is the id being removed, and the native status is only logged.
     */
    private static void removeAccount(int accountId) {
        if (accountId >= 0) {
            if(sAccountId == accountId)
                sAccountId = -1;
            if(sResellerTerminationAccountId == accountId)
                sResellerTerminationAccountId = -1;
            int status = PJSIPWrapper.removeAccount(accountId);
            Log.d("PJSIPManager: removeAccount: id=" + accountId + " status=" + status);
        }
    }
    
    /**
     * Each id the native layer lists is removed one at a time, so the stored ids are reset when
     * they match.
     */
    private static void removeAccounts() {
        int[] accountsIds = PJSIPWrapper.getAccounts();
        for (int id : accountsIds) {
            removeAccount(id);
        }
    }
    
    /**
     * Adds only the transport tag; no scheme or domain is added to a plain number.
     */
    private static String prepareURI(String uri) {
        return addTransportTag(uri);
    }

    /**
     * Example: display "Desk", user u1, server host, port 5080 and transport 1 give "\"Desk\"
     * <sip:u1@host:5080;lr;transport=tcp>".
     */
    private static String buildUserURI() {
    	
        String server = null;
        if (sPort != 5060)
            server = sServer + ":" + sPort;
        else
            server = sServer;
        
        return sDisplayName != null ?  
        		String.format("\"%s\" <sip:%s@%s%s>", sDisplayName, sUserName, server, addTransportTag("")) :
        		String.format("sip:%s@%s%s", sUserName, server, addTransportTag(""));
    } 
    
    /**
     * Like buildUserURI, but uses the reseller server from settings with the stored port and adds
     * no transport tag.
     */
    private static String buildResellerUserURI() {
        Settings settings = VippieApplication.getSettings();
        String proxy = settings.getResellerSipServer();
        String server = null;
        if (sPort != 5060)
            server = proxy + ":" + sPort;
        else
            server = proxy;
        
        return sDisplayName != null ? 
                String.format("\"%s\" <sip:%s@%s>", sDisplayName, sUserName, server) :
                    String.format("sip:%s@%s", sUserName, server);
    }
    
    /**
     * Uses the explicit parameters instead of the stored fields and adds no transport tag.
     */
    private static String buildUserURI(String user,String display,String proxy,int port) {
        
        String server = null;
        if (port != 5060)
            server = proxy + ":" + port;
        else
            server = proxy;
        
        return display != null ? 
                String.format("\"%s\" <sip:%s@%s>", display, user, server) :
                    String.format("sip:%s@%s", user, server);
    }
    
    private static boolean isNullOrEmpty(String s) {
        return s == null ? true : s.equals("");
    }

    /**
     * Returns 0 when there is no main account; otherwise -1 while a registration is pending, then
     * the last reported state.
     */
    public static int getRegistrationStatus() {
        
        return sAccountId < 0 ? 0 : sRegistrationStatus; /* without an account the last received status is not reported */
    }
    
    /**
     * Numeric addresses come back as text; a name that cannot be resolved becomes a
     * PJSIPException.
     */
    public static String resolveDomain(String domain) throws PJSIPException {
    	try {
    		return InetAddress.getByName(domain).getHostAddress();
    	} catch (UnknownHostException ex) {
    		throw new PJSIPException("Cannot resolve domain address.");
    	}
    }

    /**
     * Runs on whatever thread the native layer uses for callbacks and never touches the UI; each
     * event becomes a broadcast with an action string and extras for receivers to read.
     */
    private final static class PJSIPListenerImpl implements PJSIPWrapper.PJSIPListener {

        @Override
        public void onRregState(int accountId, int regstate, String[] registrationInfo) {
            // Stores the main account's last reported state so getRegistrationStatus can return it;
            // the reseller termination account's reports leave it alone.
            if (accountId == PJSIPManager.sAccountId)
                PJSIPManager.sRegistrationStatus = regstate;
            // Every account's state is broadcast, including the reseller account's; receivers
            // cannot tell them apart, because the account id is not included.
            Intent intent = new Intent("com.dalromex.iconnect.REGSTATE_CHANGED");
            intent.putExtra("EXTRA_REGSTATE", regstate);
            intent.putExtra("EXTRA_REGSTATE_INFO", registrationInfo);
            broadcastIntent(intent);
        }
        
        @Override
        public void onIncomingCall(int callId, String uri, boolean isVideo) {
            Intent intent = new Intent("com.dalromex.iconnect.INCOMING_CALL");
            intent.putExtra("EXTRA_CALL_ID", callId);
            intent.putExtra("EXTRA_URI", uri);
            intent.putExtra("EXTRA_IS_VIDEO_CALL_REQUESTED", isVideo);
            broadcastIntent(intent);
        }

        @Override
        public void onCallState(int callId, int status, int msgCode, String msgText) {
            Intent intent = new Intent("com.dalromex.iconnect.CALLSTATE_CHANGED");
            intent.putExtra("EXTRA_CALL_ID", callId);
            intent.putExtra("EXTRA_CALLSTATE", status);
            intent.putExtra("EXTRA_STATUS", msgCode);
            intent.putExtra("EXTRA_STATUS_INFO", msgText);
            broadcastIntent(intent);
        }

        @Override
        public void onPager(String from, String type, String text, String callInitString) {
            Intent intent = new Intent("com.dalromex.iconnect.MESSAGE_RECEIVED");
            intent.putExtra("EXTRA_MESSAGE_FROM", from);
            intent.putExtra("EXTRA_CONTENT_TYPE", type);
            intent.putExtra("EXTRA_MESSAGE_BODY", text);
            intent.putExtra("EXTRA_MESSAGE_ID", callInitString);
            broadcastIntent(intent);
        }

        @Override
        public void onPagerStatus(String to, String confirmationId, int status) {
            Intent intent = new Intent("com.dalromex.iconnect.MESSAGE_SEND_STATUS");
            intent.putExtra("EXTRA_MESSAGE_TO", to);
            intent.putExtra("EXTRA_MESSAGE_CONFIRMATION_ID", confirmationId);
            intent.putExtra("EXTRA_STATUS", status);
            broadcastIntent(intent);
        }

        @Override
        public void onCallAudioMediaState(int callId, int mediaState) {
            Intent intent = new Intent("com.dalromex.iconnect.MEDIASTATE_CHANGED");
            intent.putExtra("EXTRA_CALL_ID", callId);
            intent.putExtra("EXTRA_AUDIO_MEDIA_STATE", mediaState);
            broadcastIntent(intent);
        }

        @Override
        public void onCallVideoMediaState(int callId, int mediaState) {
            Intent intent = new Intent("com.dalromex.iconnect.VIDEOMODE_CHANGED");
            intent.putExtra("EXTRA_CALL_ID", callId);
            // The same extra key carries an int media state here but a boolean in onIncomingCall,
            // so receivers must read it according to the action.
            intent.putExtra("EXTRA_IS_VIDEO_CALL_REQUESTED", mediaState);
            broadcastIntent(intent);
        }
        
        @Override
        public void onCallRemoteVideoOfferCallback(int callId) {
            Intent intent = new Intent("com.dalromex.iconnect.INTENT_REMOTE_VIDEO_OFFER");
            intent.putExtra("EXTRA_CALL_ID", callId);
            broadcastIntent(intent);
        }
        
        @Override
        public void onMWI(int accId, String body) {
            // Only the body is broadcast; the account id is dropped.
            Intent intent = new Intent("com.dalromex.iconnect.MWI");
            intent.putExtra("EXTRA_MESSAGE_BODY", body);
            broadcastIntent(intent);
        }
        
        @Override
        public void onPresence(String from, int status, String statusText) {
            Intent intent = new Intent("com.dalromex.iconnect.SIP_PRESENCE");
            intent.putExtra("EXTRA_URI", from);
            intent.putExtra("EXTRA_STATUS", status);
            intent.putExtra("EXTRA_STATUS_INFO", statusText);
            broadcastIntent(intent);
        }
        
        @Override
        public void onPresenceSubscriptionRequest(String from) {
            Intent intent = new Intent("com.dalromex.iconnect.SIP_PRESENCE_SUBSCRIPTION_REQUEST");
            intent.putExtra("EXTRA_URI", from);
            broadcastIntent(intent);
        }
        
        @Override
        public void onRlmiNotifyCallback(String type,String xml) {  
             Intent intent = new Intent("com.dalromex.iconnect.SIP_PRESENCE_NOTIFY");
             intent.putExtra("EXTRA_CONTENT_TYPE", type);
             intent.putExtra("EXTRA_CONTENT", xml);
             broadcastIntent(intent);
        }
        
        @Override
        public void onInfoCallback(String body) {
        	// Forwards the INFO body unchanged.
        	Log.d("PJSIPManager info body: hit!");
        	Intent intent = new Intent("com.dalromex.iconnect.SIP_INFO_MSG");
        	intent.putExtra("EXTRA_SIP_INFO_BODY", body);
        	broadcastIntent(intent);       	
        }
        
        @Override
        public int validateAudioClockRate(int clockRate) {
            // Lets the native layer check a clock rate against the audio module.
            return PJSIPAudio.validateAudioClockRate(clockRate);
        }

        @Override
        public void setAudioInCall() {
            // Audio is opened and then started when a call needs it, and stopped and then closed,
            // in reverse order, when it ends.
            PJSIPAudio.init();
            PJSIPAudio.start();
        }

        @Override
        public void unsetAudioInCall() {
           PJSIPAudio.stop();
           PJSIPAudio.close();
        }
     
     
    }

    /**
     * Setting the package keeps delivery to this app's own receivers; without a context the event
     * is silently lost.
     */
    private final static void broadcastIntent(Intent intent) {
    	if(null != sContext) {
    		intent.setPackage(sContext.getPackageName());
    		sContext.sendBroadcast(intent);
    	}
    }
    
	/**
	 * Example: with transport 1, "sip:host" becomes "sip:host;lr;transport=tcp"; with 0 or any
	 * other value, the uri is returned unchanged.
	 */
	private static String addTransportTag(String uri) {
		switch (sTransport) {
			case 1:
				uri += ";lr;transport=tcp";
				break;
			case 2:
				uri += ";lr;transport=tls";
				break;
			default:
		}
		return uri;
	}
    
    /**
     * The list URI gets the transport tag before the subscription is made for the main account.
     */
    public synchronized static int rlmiSubscribeToList(String listUri) {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring rlmiSubscribeToList");
            return -1;
        }
        listUri = addTransportTag(listUri);
        Log.w(String.format("PJSIPManager rlmi subscribe to presence list:%s", listUri));
        return PJSIPWrapper.rlmiSubscribeToList(sAccountId, listUri);
    }

	/**
	 * Synchronized so that a reader sees the flag set by init or release on another thread.
	 */
	public synchronized static boolean isInited() {
		return isInited;
	}
	
	/**
	 * Passes listUri without the transport tag that rlmiSubscribeToList adds, so callers pass the
	 * URI as subscribed before tagging.
	 */
	public synchronized static int rlmiUnsubscribeFromList(String listUri) {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring rlmiUnsubscribeFromList");
			return -1;
		}
		return PJSIPWrapper.rlmiUnsubscribeFromList(sAccountId, listUri);
	}

}
