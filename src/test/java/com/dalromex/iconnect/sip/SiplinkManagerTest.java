/*
 * Checks the siplink manager against a host that only records the request names it is asked to
 * send. The first siplink message after each open marks support and requests SMS and voicemail
 * messages, and close clears support. VPSBalance requests the account state and passes each
 * reported balance to its registered listeners while any remain.
 */
package com.dalromex.iconnect.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalromex.iconnect.TestSupport;
import com.dalromex.iconnect.features.balance.IBalanceHandler.OnAction;
import com.dalromex.iconnect.features.balance.VPSBalance;
import com.voipswitch.sip.AbstractSiplinkManager;
import com.voipswitch.sip.ISipManager;
import com.voipswitch.sip.ISiplinkManager.SiplinkMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The host's part (open, close, the server's siplink messages) is played here, in the manager's package. */
public class SiplinkManagerTest extends TestSupport {

    private final List<String> requests = new ArrayList<String>();
    /**
     * ISipManager has one abstract method, implemented here by appending each request name to
     * requests.
     */
    private final ISipManager host = requests::add;
    private final SiplinkManager manager = new SiplinkManager();

    @Test
    public void firstSiplinkMessageFetchesSmsAndVoicemailOncePerOpen() {
        manager.open(host);
        // Support stays off after open until a siplink message arrives.
        assertFalse(manager.isSupported());
        manager.onSiplinkMessage(new SiplinkMessage(SiplinkMessage.RATE, "0.10"));
        manager.onSiplinkMessage(new SiplinkMessage(SiplinkMessage.CALL_COST, "0.20"));
        // The second message in the same open adds no requests: exactly the two fetches are
        // recorded.
        assertTrue(manager.isSupported());
        assertEquals(Arrays.asList(AbstractSiplinkManager.REQUEST_SMS_MESSAGES, AbstractSiplinkManager.REQUEST_VOICEMAIL_MESSAGES), requests);

        manager.close();
        assertFalse(manager.isSupported());
        // After close and reopen, a single message fetches both again, bringing the total to 4.
        manager.open(host);
        manager.onSiplinkMessage(new SiplinkMessage(SiplinkMessage.RATE, "0.10"));
        assertEquals(4, requests.size());
    }

    @Test
    public void vpsBalanceFollowsAccountStateWhileItHasListeners() {
        manager.open(host);
        VPSBalance balance = new VPSBalance(manager);
        Balances first = new Balances();
        Balances second = new Balances();
        balance.registerListener(first);
        balance.registerListener(second);
        balance.check(OnAction.REFRESH);
        // REFRESH sends the account-state request first.
        assertEquals(AbstractSiplinkManager.REQUEST_ACCOUNT_STATE, requests.get(0));

        // An account-state message reaches every registered listener and becomes the current
        // balance.
        manager.onSiplinkMessage(new SiplinkMessage(SiplinkMessage.ACCOUNT_STATE, "12.00"));
        assertEquals(Collections.singletonList("12.00"), first.received);
        assertEquals("12.00", balance.getCurrentBalance());

        balance.unregisterListener(first);
        manager.onSiplinkMessage(new SiplinkMessage(SiplinkMessage.ACCOUNT_STATE, "11.00"));
        assertEquals(Arrays.asList("12.00", "11.00"), second.received);
        balance.unregisterListener(second);
        // With no listener left, 9.00 is not taken: the balance stays 11.00 and the first listener
        // still holds only 12.00.
        manager.onSiplinkMessage(new SiplinkMessage(SiplinkMessage.ACCOUNT_STATE, "9.00"));
        assertEquals("11.00", balance.getCurrentBalance());
        assertEquals(1, first.received.size());
    }
}
