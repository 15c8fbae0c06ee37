/*
 * Checks that presence subscription switches and subscribe-request permissions are written to the
 * SubscriptionsSharedPreferences preferences and read back by a new instance. It also checks that
 * permission values outside the known ones are neither stored nor counted. The static helpers
 * mapping a permission to a response answer are checked alongside.
 */
package com.dalromex.iconnect.sip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalromex.iconnect.TestSupport;
import com.voipswitch.sip.SipUri;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SipPresenceSubscriptionsTest extends TestSupport {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SipUri bob = SipUri.parse("\"Bob\" <sip:bob@pl.sip.example>");
    private final SipUri carol = SipUri.parse("sip:carol@pl.sip.example");
    private final SipUri dave = SipUri.parse("dave");

    @Test
    public void statesAndPermissionsSurviveNewInstance() {
        SipPresenceSubscriptions subscriptions = new SipPresenceSubscriptions(context);
        subscriptions.setDefaultHost("pl.sip.example");
        // A URI with no entry counts as enabled.
        assertTrue(subscriptions.isPresenceSubscriptionEnabled(bob));
        subscriptions.setPresenceSubscriptionEnabled(bob, false);
        subscriptions.setPresenceSubscriptionEnabled(carol, false);
        subscriptions.setPresenceSubscriptionEnabled(carol, true);
        subscriptions.setPresenceSubscriptionEnabled(dave, false);
        // Only disabled entries stay stored: carol, switched off and on again, leaves no key, and
        // bob's key drops the display name and scheme.
        assertEquals(new HashSet<String>(Arrays.asList("bob@pl.sip.example", "dave")),
                context.getSharedPreferences("SubscriptionsSharedPreferences", Context.MODE_PRIVATE).getAll().keySet());
        // dave is stored under the bare key, yet this lookup on the default host finds him
        // disabled, so a URI on that host matches the bare entry.
        assertFalse(subscriptions.isPresenceSubscriptionEnabled(SipUri.parse("sip:dave@pl.sip.example")));

        // Each URI holds one permission: setting bob to 3 replaces his 1, so level 1 counts none
        // and level 3 counts bob and dave.
        subscriptions.setPresenceSubscribeRequestPermission(bob, 1);
        subscriptions.setPresenceSubscribeRequestPermission(carol, 2);
        subscriptions.setPresenceSubscribeRequestPermission(dave, 3);
        subscriptions.setPresenceSubscribeRequestPermission(bob, 3);

        // A fresh instance reads everything back from the preferences.
        SipPresenceSubscriptions loaded = new SipPresenceSubscriptions(context);
        assertFalse(loaded.isPresenceSubscriptionEnabled(bob));
        assertTrue(loaded.isPresenceSubscriptionEnabled(carol));
        assertEquals(3, loaded.getPresenceSubscribeRequestPermission(bob));
        assertEquals(0, loaded.getPermissionsCount(1));
        assertArrayEquals(new SipUri[] {carol}, loaded.getPresenceSubcribePermissionsList(2));
        assertEquals(2, loaded.getPermissionsCount(3));
    }

    @Test
    public void unknownPermissionIsNeitherKeptNorSent() {
        SipPresenceSubscriptions subscriptions = new SipPresenceSubscriptions(context);
        subscriptions.setPresenceSubscribeRequestPermission(bob, 2);
        // The unknown value 7 clears bob's earlier 2 instead of being kept: he reads 0, level 7
        // lists nobody and level 2 counts nobody.
        subscriptions.setPresenceSubscribeRequestPermission(bob, 7);
        assertEquals(0, subscriptions.getPresenceSubscribeRequestPermission(bob));
        assertEquals(0, subscriptions.getPresenceSubcribePermissionsList(7).length);
        assertEquals(0, subscriptions.getPermissionsCount(2));
        // Permission 1 cannot be sent as a response, while 2 maps to true and 3 to false.
        assertFalse(SipPresenceSubscriptions.canBeSentAsResponse(1));
        assertTrue(SipPresenceSubscriptions.getPermissionResponseValue(2));
        assertFalse(SipPresenceSubscriptions.getPermissionResponseValue(3));
    }
}
