/*
 * Stand-in for the native SIP stack wrapper com.voipswitch.pjsipwrapper.PJSIPWrapper (a device
 * library that no registry serves). It keeps accounts and calls in memory, hands out fresh ids,
 * returns 0 for success, logs every call with its arguments under the tag "PJSIPWrapper", and
 * reports a registration to the listener after an account registers, from the main looper, as a
 * stack's own thread reports it once the call has returned. No SIP traffic is sent.
 */
package com.voipswitch.pjsipwrapper;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public final class PJSIPWrapper {

    public interface PJSIPListener {
        void onRregState(int accountId, int regstate, String[] registrationInfo);

        void onIncomingCall(int callId, String uri, boolean isVideo);

        void onCallState(int callId, int status, int msgCode, String msgText);

        void onPager(String from, String type, String text, String callInitString);

        void onPagerStatus(String to, String confirmationId, int status);

        void onCallAudioMediaState(int callId, int mediaState);

        void onCallVideoMediaState(int callId, int mediaState);

        void onCallRemoteVideoOfferCallback(int callId);

        void onMWI(int accId, String body);

        void onPresence(String from, int status, String statusText);

        void onPresenceSubscriptionRequest(String from);

        void onRlmiNotifyCallback(String type, String xml);

        void onInfoCallback(String body);

        int validateAudioClockRate(int clockRate);

        void setAudioInCall();

        void unsetAudioInCall();
    }

    /** SIP status code reported for a successful registration. */
    private static final int REGISTERED = 200;

    /** The stack's events go to this listener; package-private so that the stack's side can be played. */
    static PJSIPListener sListener;

    private static final Map<Integer, String> sAccounts = new TreeMap<Integer, String>();
    private static final Map<Integer, String> sCalls = new TreeMap<Integer, String>();
    private static int sNextAccountId;
    private static int sNextCallId;

    private PJSIPWrapper() {
    }

    private static int log(String name, Object... args) {
        String text = Arrays.deepToString(args);
        android.util.Log.d("PJSIPWrapper", name + "(" + text.substring(1, text.length() - 1) + ")");
        return 0;
    }

    public static synchronized int create() {
        return log("create");
    }

    public static synchronized void setListener(PJSIPListener listener) {
        log("setListener", listener);
        sListener = listener;
    }

    public static synchronized int init(int transport, String srvRecordsDomain, boolean presence, boolean pushNotification, int audioDevice, boolean enableVideo) {
        return log("init", transport, srvRecordsDomain, presence, pushNotification, audioDevice, enableVideo);
    }

    public static synchronized int main() {
        return log("main");
    }

    public static synchronized int release() {
        sAccounts.clear();
        sCalls.clear();
        return log("release");
    }

    public static synchronized void setAEC(int tail, int options) {
        log("setAEC", tail, options);
    }

    public static synchronized void setOutboundProxy(String proxy) {
        log("setOutboundProxy", proxy);
    }

    public static synchronized void setStunServer(String server) {
        log("setStunServer", server);
    }

    public static synchronized void setIceEnabled(boolean enabled) {
        log("setIceEnabled", enabled);
    }

    public static synchronized void setTurnServer(boolean enabled, String server, String realm, String username, String password) {
        log("setTurnServer", enabled, server, realm, username, password);
    }

    public static synchronized void setTransportSecurity(int transportStream, int secureSignalMode, String zrtpConfigPath) {
        log("setTransportSecurity", transportStream, secureSignalMode, zrtpConfigPath);
    }

    public static synchronized void setUserAgent(String userAgent) {
        log("setUserAgent", userAgent);
    }

    public static int registerAccount(String uri, String reguri, String realm, String user, String password, String proxy, boolean publish, boolean rewriteContactIP, boolean isTriggeredFromPushNotification) {
        log("registerAccount", uri, reguri, realm, user, password, proxy, publish, rewriteContactIP, isTriggeredFromPushNotification);
        return addAccount(uri);
    }

    public static int registerResellerTerminationAccount(String uri, String realm, String user, String password, String proxy, boolean publish, boolean rewriteContactIP) {
        log("registerResellerTerminationAccount", uri, realm, user, password, proxy, publish, rewriteContactIP);
        return addAccount(uri);
    }

    /** The listener is called later, outside the lock, as a stack's own thread would call it. */
    private static synchronized int addAccount(String uri) {
        final int id = sNextAccountId++;
        sAccounts.put(id, uri);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PJSIPListener listener = sListener;
                if (listener != null) {
                    listener.onRregState(id, REGISTERED, new String[0]);
                }
            }
        });
        return id;
    }

    public static synchronized int removeAccount(int accountId) {
        log("removeAccount", accountId);
        return sAccounts.remove(accountId) != null ? 0 : -1;
    }

    public static synchronized int[] getAccounts() {
        int[] ids = new int[sAccounts.size()];
        int i = 0;
        for (int id : sAccounts.keySet()) {
            ids[i++] = id;
        }
        return ids;
    }

    public static synchronized int makeCall(int accountId, String uri, boolean isVideo, boolean isOffnetOrVoicemail) {
        log("makeCall", accountId, uri, isVideo, isOffnetOrVoicemail);
        return addCall(accountId, uri);
    }

    public static synchronized int makeCallToParking(int accountId, String uri, boolean isVideo, String replacesHeader) {
        log("makeCallToParking", accountId, uri, isVideo, replacesHeader);
        return addCall(accountId, uri);
    }

    private static int addCall(int accountId, String uri) {
        if (!sAccounts.containsKey(accountId)) {
            return -1;
        }
        int id = sNextCallId++;
        sCalls.put(id, uri);
        return id;
    }

    public static synchronized int hangupCall(int callId) {
        log("hangupCall", callId);
        return sCalls.remove(callId) != null ? 0 : -1;
    }

    public static synchronized int answerCall(int callId, int code, boolean isVideo) {
        return log("answerCall", callId, code, isVideo);
    }

    public static synchronized String getCallInfo(int callId) {
        log("getCallInfo", callId);
        String uri = sCalls.get(callId);
        return uri == null ? "" : callId + " " + uri;
    }

    public static synchronized int dialDTMF(int callId, String digits, int mode) {
        return log("dialDTMF", callId, digits, mode);
    }

    public static synchronized int setCallHold(int callId, boolean onHold) {
        return log("setCallHold", callId, onHold);
    }

    public static synchronized int setCallVideo(int callId, boolean isVideo) {
        return log("setCallVideo", callId, isVideo);
    }

    public static synchronized void addToConference(int callId) {
        log("addToConference", callId);
    }

    public static synchronized void removeFromConference(int callId) {
        log("removeFromConference", callId);
    }

    public static synchronized int transferCall(int callId, String uri) {
        return log("transferCall", callId, uri);
    }

    public static synchronized int transferCalls(int callId, int destCallId) {
        return log("transferCalls", callId, destCallId);
    }

    public static synchronized int sendInfo(int accountId, String body, String uri, String from, String contentType, String callId) {
        return log("sendInfo", accountId, body, uri, from, contentType, callId);
    }

    public static synchronized int sendSMS(int accountId, String body, String uri, String from, String contentType, String callId, String confirmationId) {
        return log("sendSMS", accountId, body, uri, from, contentType, callId, confirmationId);
    }

    public static synchronized void setCodecPriority(String codec, int priority, int type) {
        log("setCodecPriority", codec, priority, type);
    }

    public static synchronized void setTunnelPort(int port) {
        log("setTunnelPort", port);
    }

    public static synchronized void setTunnelIP(String ip) {
        log("setTunnelIP", ip);
    }

    public static synchronized void setTunnelAddresses(String localIp, int localPort, String remoteIp, int remotePort, String sipIp, int sipPort) {
        log("setTunnelAddresses", localIp, localPort, remoteIp, remotePort, sipIp, sipPort);
    }

    public static synchronized int publishMyPresence(int accountId, int status, String statusText) {
        return log("publishMyPresence", accountId, status, statusText);
    }

    public static synchronized int subscribeForPresence(String uri, boolean subscribe) {
        return log("subscribeForPresence", uri, subscribe);
    }

    public static synchronized int sendPresenceSubscribeRequestResponse(int accountId, String from, boolean allow) {
        return log("sendPresenceSubscribeRequestResponse", accountId, from, allow);
    }

    public static synchronized int rlmiSubscribeToList(int accountId, String listUri) {
        return log("rlmiSubscribeToList", accountId, listUri);
    }

    public static synchronized int rlmiUnsubscribeFromList(int accountId, String listUri) {
        return log("rlmiUnsubscribeFromList", accountId, listUri);
    }
}
