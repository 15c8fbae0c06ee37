/*
 * Registers an account, then calls each listener method the manager installed on the wrapper. It
 * checks that every event becomes one app broadcast, in call order, with the app's package set and
 * extras taken from the event arguments. Registration events also update the manager's status, but
 * a report on the reseller termination account leaves it unchanged.
 */
package com.voipswitch.pjsipwrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.dalromex.iconnect.TestSupport;
import com.dalromex.iconnect.service.pjsip.PJSIPManager;
import com.dalromex.iconnect.settings.SettingsEditor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Plays the native stack's part: its events reach the listener PJSIPManager gave the stack. */
public class PJSIPEventsTest extends TestSupport {

    /**
     * Action suffixes in the order the listener calls are made below; received entry i must carry
     * ACTIONS[i].
     */
    private static final String[] ACTIONS = {"REGSTATE_CHANGED", "INCOMING_CALL", "CALLSTATE_CHANGED", "MESSAGE_RECEIVED",
            "MESSAGE_SEND_STATUS", "MEDIASTATE_CHANGED", "VIDEOMODE_CHANGED", "INTENT_REMOTE_VIDEO_OFFER", "MWI", "SIP_PRESENCE",
            "SIP_PRESENCE_SUBSCRIPTION_REQUEST", "SIP_PRESENCE_NOTIFY", "SIP_INFO_MSG"};

    @Test
    public void stackEventsReachReceiversAsAppBroadcasts() throws Exception {
        SettingsEditor editor = storeAccount();
        editor.get("settings_key_reseller_sip_server").setValue("gsmcall.example");
        editor.commit();
        // The reseller server set above makes register add the termination account after the main
        // one.
        PJSIPManager.register(USER, PASSWORD, "pl.sip.example", 5060, null, null, true, false);
        shadowOf(Looper.getMainLooper()).idle();
        int[] accounts = PJSIPWrapper.getAccounts(); // the main, then the reseller termination account
        Context context = RuntimeEnvironment.getApplication();
        List<Intent> received = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        // Only these prefixed actions are matched, so other broadcasts do not enter received.
        for (String action : ACTIONS) {
            filter.addAction("com.dalromex.iconnect." + action);
        }
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);

        // sListener is the listener the manager handed to the wrapper, so calling it plays the
        // stack's events.
        PJSIPWrapper.PJSIPListener stack = PJSIPWrapper.sListener;
        // 403 is reported on the main account, the second-to-last id.
        stack.onRregState(accounts[accounts.length - 2], 403, new String[] {"Forbidden"});
        stack.onIncomingCall(7, "sip:bob@host", true);
        stack.onCallState(7, 3, 180, "Ringing");
        stack.onPager("sip:bob@host", "text/plain", "hi", "m1");
        stack.onPagerStatus("sip:bob@host", "k1", 202);
        stack.onCallAudioMediaState(7, 1);
        stack.onCallVideoMediaState(7, 2);
        stack.onCallRemoteVideoOfferCallback(7);
        stack.onMWI(0, "Messages-Waiting: yes");
        stack.onPresence("sip:bob@host", 1, "online");
        stack.onPresenceSubscriptionRequest("sip:carol@host");
        stack.onRlmiNotifyCallback("application/rlmi+xml", "<list/>");
        stack.onInfoCallback("Signal=1");
        // Broadcasts are delivered on the main looper, so idling it lets all 13 arrive before
        // counting.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ACTIONS.length, received.size());
        for (int i = 0; i < ACTIONS.length; i++) {
            assertEquals("com.dalromex.iconnect." + ACTIONS[i], received.get(i).getAction());
            assertEquals(context.getPackageName(), received.get(i).getPackage());
        }
        assertEquals(403, received.get(0).getIntExtra("EXTRA_REGSTATE", 0));
        assertArrayEquals(new String[] {"Forbidden"}, received.get(0).getStringArrayExtra("EXTRA_REGSTATE_INFO"));
        assertEquals(403, PJSIPManager.getRegistrationStatus());
        // A 200 on the termination account, the last id, leaves the status at 403, so only the
        // main account's reports set it.
        stack.onRregState(accounts[accounts.length - 1], 200, new String[0]);
        assertEquals(403, PJSIPManager.getRegistrationStatus());
        assertTrue(received.get(1).getBooleanExtra("EXTRA_IS_VIDEO_CALL_REQUESTED", false));
        assertEquals("sip:bob@host", received.get(1).getStringExtra("EXTRA_URI"));
        assertEquals(180, received.get(2).getIntExtra("EXTRA_STATUS", 0));
        assertEquals("hi", received.get(3).getStringExtra("EXTRA_MESSAGE_BODY"));
        assertEquals("k1", received.get(4).getStringExtra("EXTRA_MESSAGE_CONFIRMATION_ID"));
        assertEquals(1, received.get(5).getIntExtra("EXTRA_AUDIO_MEDIA_STATE", 0));
        // The video mode value 2 travels under EXTRA_IS_VIDEO_CALL_REQUESTED as an int, whereas
        // the incoming call used the same key as a boolean.
        assertEquals(2, received.get(6).getIntExtra("EXTRA_IS_VIDEO_CALL_REQUESTED", 0));
        assertEquals(7, received.get(7).getIntExtra("EXTRA_CALL_ID", 0));
        assertEquals("Messages-Waiting: yes", received.get(8).getStringExtra("EXTRA_MESSAGE_BODY"));
        // The presence status text lands in EXTRA_STATUS_INFO, and the list notify body in
        // EXTRA_CONTENT.
        assertEquals("online", received.get(9).getStringExtra("EXTRA_STATUS_INFO"));
        assertEquals("sip:carol@host", received.get(10).getStringExtra("EXTRA_URI"));
        assertEquals("<list/>", received.get(11).getStringExtra("EXTRA_CONTENT"));
        assertEquals("Signal=1", received.get(12).getStringExtra("EXTRA_SIP_INFO_BODY"));
    }
}
