/*
 * Checks that a termination call is placed through the reseller termination account and keeps the
 * stack's id. It also checks that a stack exception, or a -1 id from a released manager, ends as
 * SipCallException.
 */
package com.dalromex.iconnect.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalromex.iconnect.TestSupport;
import com.dalromex.iconnect.VippieApplication;
import com.dalromex.iconnect.service.pjsip.PJSIPException;
import com.dalromex.iconnect.service.pjsip.PJSIPManager;
import com.dalromex.iconnect.settings.SettingsEditor;
import com.voipswitch.pjsipwrapper.PJSIPWrapper;
import com.voipswitch.sip.ISipCall;
import com.voipswitch.sip.SipUri;

import org.junit.Test;

public class TerminationSipCallTest extends TestSupport {

    /**
     * JUnit makes a fresh test instance, and so a fresh call, for each test method.
     */
    private final TerminationSipCall call = new TerminationSipCall(SipUri.parse("sip:int4412345@gsmcall.example"), 0, false);

    private static void registerWithResellerServer(String resellerServer) {
        SettingsEditor editor = storeAccount();
        editor.get("settings_key_sip_server").setValue("pl.sip.example");
        editor.get("settings_key_reseller_sip_server").setValue(resellerServer);
        editor.commit();
        VippieApplication.register();
    }

    @Test
    public void makePlacesCallThroughResellerAccount() throws Exception {
        registerWithResellerServer("gsmcall.example");
        int[] accounts = PJSIPWrapper.getAccounts();
        int id = call.make();
        assertEquals(id, call.getId());
        // The last account id is the termination account; the URI goes out without the TCP suffix
        // and with the final flag true.
        assertTrue(stackLog().contains("makeCall(" + accounts[accounts.length - 1] + ", sip:int4412345@gsmcall.example, false, true)"));
    }

    @Test
    public void failureOrNegativeIdRaisesSipCallException() throws Exception {
        // With an empty reseller server, the stack's PJSIPException reaches the caller as the
        // cause.
        registerWithResellerServer("");
        try {
            call.make();
            fail();
        } catch (ISipCall.SipCallException e) {
            assertTrue(e.getCause() instanceof PJSIPException);
        }
        // After release the manager hands back -1 instead of throwing, yet make still raises and
        // the call's id becomes -1.
        PJSIPManager.release();
        try {
            call.make();
            fail();
        } catch (ISipCall.SipCallException e) {
            assertEquals(-1, call.getId());
        }
    }
}
