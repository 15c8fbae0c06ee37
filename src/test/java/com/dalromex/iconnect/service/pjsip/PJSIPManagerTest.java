/*
 * Exercises the static manager over the SIP stack. Init pushes the stored settings into the stack,
 * and register builds the main and reseller termination account URIs. Call, message and presence
 * operations forward to the stack, most outgoing URIs gaining the TCP suffix, and tunnel addresses
 * are resolved from settings. Each test starts from an initialised stack with transport 1 and a
 * reseller server, and the stack is released after it.
 */
package com.dalromex.iconnect.service.pjsip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalromex.iconnect.TestSupport;
import com.dalromex.iconnect.VippieApplication;
import com.dalromex.iconnect.settings.SettingsEditor;
import com.voipswitch.pjsipwrapper.PJSIPWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The stack stand-in logs each call with its arguments; the assertions read what it was given. */
public class PJSIPManagerTest extends TestSupport {

    /**
     * Suffix the assertions expect on URIs while the transport setting is 1, as set before each
     * test.
     */
    private static final String TCP = ";lr;transport=tcp";
    private SettingsEditor editor;

    @Before
    public void initWithTcp() throws Exception {
        editor = storeAccount();
        // Transport 1 is what puts the TCP suffix on the URIs checked below.
        editor.get("settings_key_transport").setValue(1);
        editor.get("settings_key_reseller_sip_server").setValue("gsmcall.example");
        editor.commit();
        PJSIPManager.init();
        // Clearing the log after init leaves each test seeing only its own stack calls, apart from
        // tests that call init again.
        ShadowLog.clear();
    }

    /** The next test's application starts the stack again from its own settings. */
    @After
    public void release() throws Exception {
        PJSIPManager.release();
    }

    /** The stack reports the registrations from the main looper once register has returned. */
    private static int registerAlice(int port, String displayName) throws PJSIPException {
        PJSIPManager.register("alice", "pw", "pl.sip.example", port, null, displayName, true, false);
        // Draining the queue now means getRegistrationStatus already reflects the new accounts
        // when a test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        int[] accounts = PJSIPWrapper.getAccounts();
        // The accounts list holds the main account before the reseller termination account, so the
        // second-to-last id is the main account just registered.
        return accounts[accounts.length - 2];
    }

    /**
     * Passes when each expected text appears anywhere in the log. Order is not checked, and a text
     * may be a prefix, as with setUserAgent, whose version text is left out.
     */
    private static void assertStack(String... calls) {
        String log = stackLog();
        for (String call : calls) {
            assertTrue(call + " not in\n" + log, log.contains(call));
        }
    }

    @Test
    public void initPushesSettingsIntoStack() throws Exception {
        editor.get("settings_key_sip_server").setValue("pl.sip.example");
        editor.get("settings_key_stun_mode").setValue(1);
        editor.get("settings_key_ice_enabled").setValue(true);
        editor.get("settings_key_turn_enabled").setValue(true);
        editor.get("settings_key_turn_server").setValue("turn.example");
        editor.get("settings_key_security_transport").setValue(3);
        editor.get("settings_key_echo_cancellation_tail").setValue(200);
        editor.commit();
        // Stun mode 1 takes the STUN server from the SIP server, and security transport 3 passes
        // the zrtp.cfg path under the app's files directory.
        PJSIPManager.init();
        assertStack("setOutboundProxy(null)", "setStunServer(pl.sip.example)", "setIceEnabled(true)",
                "setTurnServer(true, turn.example, , , )", "setUserAgent(iConnect/1.0 (Android ", "setAEC(200, 0)",
                "setTransportSecurity(3, 1, " + VippieApplication.getContext().getFilesDir() + "/zrtp.cfg)", "init(1, null, false, false, 0, true)");

        // Mode 2 switches to the dedicated STUN server setting and security 0 passes an empty
        // path. The first init's lines stay in the log, but these new arguments must appear as
        // well.
        editor.get("settings_key_stun_mode").setValue(2);
        editor.get("settings_key_stun_server").setValue("stun.example");
        editor.get("settings_key_security_transport").setValue(0);
        editor.commit();
        PJSIPManager.init();
        assertStack("setStunServer(stun.example)", "setTransportSecurity(0, 1, )");
    }

    @Test
    public void registerBuildsAccountUrisAndFollowsStackState() throws Exception {
        // The display name wraps the identity as "Alice" <...>, and port 5080 stays in it while
        // the registrar and proxy URIs carry no port. The termination account uses the reseller
        // server with neither port nor TCP suffix and with its own flags.
        registerAlice(5080, "Alice");
        assertStack("registerAccount(\"Alice\" <sip:alice@pl.sip.example:5080" + TCP + ">, sip:pl.sip.example" + TCP
                        + ", *, alice, pw, sip:pl.sip.example" + TCP + ";hide, true, true, false)",
                "registerResellerTerminationAccount(\"Alice\" <sip:alice@gsmcall.example>, *, alice, pw, sip:gsmcall.example;hide, false, true)");
        // Status 200 comes from the reports drained inside registerAlice.
        assertEquals(200, PJSIPManager.getRegistrationStatus());

        // Port 5060 with no display name gives a bare identity without the port.
        registerAlice(5060, null);
        assertStack("registerAccount(sip:alice@pl.sip.example" + TCP + ", sip:pl.sip.example" + TCP + ", *, alice");
        // Two accounts remain after the second register, so the earlier pair was replaced, not
        // added to.
        assertEquals(2, PJSIPWrapper.getAccounts().length);
        // Unregister removes both accounts and resets the status to 0.
        PJSIPManager.unregister();
        assertEquals(0, PJSIPManager.getRegistrationStatus());
        assertEquals(0, PJSIPWrapper.getAccounts().length);
    }

    @Test
    public void callControlGoesToStack() throws Exception {
        registerAlice(5060, null);
        int call = PJSIPManager.makeCall("sip:100@host", false);
        // getCallInfo renders a live call as its id, a space and the target URI with the TCP
        // suffix.
        assertEquals(call + " sip:100@host" + TCP, PJSIPManager.getCallInfo(call));
        // Both go through answerCall: accepting answers with 200 and the video flag, rejecting
        // with 486 and false.
        PJSIPManager.acceptCall(call, true);
        PJSIPManager.rejectCall(call);
        PJSIPManager.dialDTMF(call, "12", 0);
        PJSIPManager.setCallHold(call, true);
        PJSIPManager.setCallVideo(call, true);
        PJSIPManager.addToConference(call);
        PJSIPManager.removeFromConference(call);
        // transferCall appends the suffix to the target, whereas transferCalls passes both ids
        // unchanged.
        PJSIPManager.transferCall(call, "sip:200@host");
        PJSIPManager.transferCalls(call, call + 1);
        // The parking target gets the suffix and the header text passes through unchanged. Only
        // the tail of that call's arguments is asserted below.
        int parked = PJSIPManager.makeCallToParking("sip:700@host", true, "Replaces: x");
        PJSIPManager.releaseCall(call);
        // A released call has no info left, while the parking call keeps its own.
        assertEquals("", PJSIPManager.getCallInfo(call));
        assertStack("answerCall(" + call + ", 200, true)", "answerCall(" + call + ", 486, false)", "dialDTMF(" + call + ", 12, 0)",
                "setCallHold(" + call + ", true)", "setCallVideo(" + call + ", true)", "addToConference(" + call + ")",
                "removeFromConference(" + call + ")", "transferCall(" + call + ", sip:200@host" + TCP + ")",
                "transferCalls(" + call + ", " + (call + 1) + ")", "sip:700@host" + TCP + ", true, Replaces: x)", "hangupCall(" + call + ")");
        assertEquals(parked + " sip:700@host" + TCP, PJSIPManager.getCallInfo(parked));
        PJSIPManager.release();
        assertFalse(PJSIPManager.isInited());
    }

    @Test
    public void offnetAndVoicemailNumbersAreFlagged() throws Exception {
        // 950msg, 750 and int4412 go out with the last makeCall flag true, but 7500 gets false, so
        // merely starting with 750 does not set it.
        int account = registerAlice(5060, null);
        for (String number : new String[] {"950msg", "750", "int4412"}) {
            PJSIPManager.makeCall("sip:" + number + "@host", false);
            assertStack("makeCall(" + account + ", sip:" + number + "@host" + TCP + ", false, true)");
        }
        PJSIPManager.makeCall("sip:7500@host", false);
        assertStack("makeCall(" + account + ", sip:7500@host" + TCP + ", false, false)");
    }

    @Test
    public void refusedAccountsAndCallsAndNegativeIds() throws Exception {
        // An empty reseller server makes register throw. Yet after idling, the status is 200,
        // because the main account's report still arrives.
        editor.get("settings_key_reseller_sip_server").setValue("");
        editor.commit();
        try {
            registerAlice(5060, null);
            fail();
        } catch (PJSIPException e) {
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(200, PJSIPManager.getRegistrationStatus());
        }
        try {
            // With no termination account in place, a termination call throws too.
            PJSIPManager.makeTerminationCall("sip:int44@gsmcall.example", false);
            fail();
        } catch (PJSIPException expected) {
        }
        // Negative ids never reach the stack: no hangupCall(-1 or answerCall(-1 appears in the
        // log.
        PJSIPManager.releaseCall(-1);
        PJSIPManager.acceptCall(-1, false);
        PJSIPManager.rejectCall(-1);
        assertFalse(stackLog().contains("Call(-1"));

        // Removing the stack's last account behind the manager makes makeCall receive -1, which it
        // turns into an exception whose message names callId=-1.
        PJSIPWrapper.removeAccount(PJSIPWrapper.getAccounts()[PJSIPWrapper.getAccounts().length - 1]);
        try {
            PJSIPManager.makeCall("sip:100@host", false);
            fail();
        } catch (PJSIPException e) {
            assertTrue(e.getMessage().contains("callId=-1"));
        }
    }

    @Test
    public void callsBeforeInitAreIgnored() throws Exception {
        // Once released, every entry point returns -1 or an empty string and nothing is logged.
        // register and unregister here do not throw either.
        PJSIPManager.release();
        ShadowLog.clear();
        PJSIPManager.register("alice", "pw", "pl.sip.example", 5060, null, null, true, false);
        assertEquals(-1, PJSIPManager.makeCall("sip:100@host", false));
        assertEquals(-1, PJSIPManager.makeTerminationCall("sip:100@host", false));
        assertEquals(-1, PJSIPManager.makeCallToParking("sip:100@host", false, ""));
        assertEquals("", PJSIPManager.getCallInfo(0));
        assertEquals(-1, PJSIPManager.publishMyPresence(1, ""));
        assertEquals(-1, PJSIPManager.subscribeForPresence("sip:bob@host", true));
        assertEquals(-1, PJSIPManager.rlmiSubscribeToList("sip:list@host"));
        PJSIPManager.sendMessage("hi", "sip:bob@host", "text/plain", "", "");
        PJSIPManager.releaseCall(0);
        PJSIPManager.unregister();
        assertEquals("", stackLog());
    }

    @Test
    public void messagesAndPresenceGoToStack() throws Exception {
        int account = registerAlice(5060, null);
        String alice = "sip:alice@pl.sip.example" + TCP;
        PJSIPManager.sendMessage("a", "sip:bob@host", "text/plain", "c1", "k1");
        PJSIPManager.sendInfo("b", "sip:bob@host", "application/dtmf", "c1");
        assertEquals(0, PJSIPManager.publishMyPresence(1, "online"));
        assertEquals(0, PJSIPManager.subscribeForPresence("sip:bob@host", true));
        assertEquals(0, PJSIPManager.sendPresenceSubscribeRequestResponse("sip:bob@host", false));
        assertEquals(0, PJSIPManager.rlmiSubscribeToList("sip:list@host"));
        assertEquals(0, PJSIPManager.rlmiUnsubscribeFromList("sip:list@host"));
        PJSIPManager.setCodecPriority("PCMU/8000", 128, 0);
        // Only some targets gain the suffix: the subscribe-request response and the list
        // unsubscribe pass sip:bob@host and sip:list@host as given. Messages and INFO also carry
        // the sender URI with the suffix.
        assertStack("sendSMS(" + account + ", a , sip:bob@host" + TCP + ", " + alice + ", text/plain, c1, k1)",
                "sendInfo(" + account + ", b , sip:bob@host" + TCP + ", " + alice + ", application/dtmf, c1)",
                "publishMyPresence(" + account + ", 1, online)", "subscribeForPresence(sip:bob@host" + TCP + ", true)",
                "sendPresenceSubscribeRequestResponse(" + account + ", sip:bob@host, false)",
                "rlmiSubscribeToList(" + account + ", sip:list@host" + TCP + ")", "rlmiUnsubscribeFromList(" + account + ", sip:list@host)",
                "setCodecPriority(PCMU/8000, 128, 0)");
    }

    @Test
    public void tunnelAddressesAreResolvedFromSettings() throws Exception {
        // Port and IP set directly reach the stack unchanged.
        PJSIPManager.setTunnelPort(4443);
        PJSIPManager.setTunnelIP("tunnel.example");
        editor.get("settings_key_tunnel_local_ip").setValue("localhost");
        editor.get("settings_key_tunnel_local_port").setValue(5000);
        editor.get("settings_key_tunnel_remote_ip").setValue("tunnel.example");
        editor.get("settings_key_tunnel_remote_port").setValue(443);
        editor.get("settings_key_sip_server").setValue("pl.sip.example");
        editor.commit();
        PJSIPManager.initNewTunnel();
        assertStack("setTunnelPort(4443)", "setTunnelIP(tunnel.example)",
                "setTunnelAddresses(127.0.0.1, 5000, 127.0.0.1, 443, 127.0.0.1, 5060)");

        // The reserved .invalid domain cannot be resolved, so initNewTunnel must throw.
        editor.get("settings_key_tunnel_remote_ip").setValue("nowhere.invalid");
        editor.commit();
        try {
            PJSIPManager.initNewTunnel();
            fail();
        } catch (PJSIPException expected) {
        }
    }
}
