/*
 * Runs each balance handler against the server's account and checks what listeners receive and
 * what getCurrentBalance keeps. Extending TestSupport, each test starts with the server up and the
 * start's threads ended. refresh drives one REFRESH check to its end: app threads finish, then the
 * main looper delivers results to listeners.
 */
package com.dalromex.iconnect.features.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalromex.iconnect.TestSupport;
import com.dalromex.iconnect.VippieApplication;
import com.dalromex.iconnect.features.balance.IBalanceHandler.OnAction;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class BalanceHandlersTest extends TestSupport {

    private final Balances listener = new Balances();

    @Before
    public void runAsyncTasksInExecute() {
        // HttpRequestAsyncTask's request then runs inside execute(); its result still comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void refresh(IBalanceHandler handler) throws Exception {
        handler.check(OnAction.REFRESH);
        // Waits for the handler's own app threads to end, then idles the main looper so the result
        // reaches the listeners.
        waitForAppThreads();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A refused account changes nothing; the stand-in's first account gives its balance, 10.00. */
    private void assertRefusedThenBalance(IBalanceHandler handler, String user, String password, boolean keepsBalance) throws Exception {
        handler.registerListener(listener);
        storeAccount(NUMBER, user, password);
        refresh(handler);
        assertTrue(listener.received.isEmpty());
        assertNull(handler.getCurrentBalance());
        storeAccount();
        refresh(handler);
        assertEquals(Collections.singletonList("10.00"), listener.received);
        // Some handlers keep the last balance and others only pass it on; keepsBalance says which,
        // e.g. HttpBalance returns null afterwards.
        assertEquals(keepsBalance ? "10.00" : null, handler.getCurrentBalance());
    }

    @Test
    public void iconnectBalanceReachesEachRegisteredListenerOnce() throws Exception {
        storeAccount();
        IBalanceHandler handler = VippieApplication.getFeaturesManager().getBalanceHandler();
        Balances removed = new Balances();
        handler.registerListener(listener);
        // Registered twice, the listener must still receive one delivery, which the single-element
        // list checks.
        handler.registerListener(listener);
        handler.registerListener(removed);
        // Removed before the refresh, so it must receive nothing.
        handler.unregisterListener(removed);
        refresh(handler);
        assertEquals(Collections.singletonList("10.00"), listener.received);
        assertTrue(removed.received.isEmpty());
        assertEquals("10.00", handler.getCurrentBalance());
    }

    @Test
    public void vippieBalanceTakesOnlyJsonBalanceOnRefresh() throws Exception {
        VippieBalance handler = new VippieBalance();
        handler.registerListener(listener);
        storeAccount();
        // An ON_REGISTRATION check delivers nothing to this handler's listeners; only the REFRESH
        // checks that follow give a balance.
        handler.check(OnAction.ON_REGISTRATION);
        waitForAppThreads();
        assertTrue(listener.received.isEmpty());
        // A wrong password is refused first; then the right one gives 10.00, which the handler
        // keeps.
        assertRefusedThenBalance(handler, USER, "wrong", true);
    }

    @Test
    public void httpBalanceHandsLinesOnlyOfOkAnswer() throws Exception {
        // Here the refused account has an unknown user name, and HttpBalance passes the balance on
        // without keeping it.
        assertRefusedThenBalance(new HttpBalance(), "nobody", PASSWORD, false);
    }

    @Test
    public void resellerBalanceNeedsAuthorizationForBt() throws Exception {
        // The refused account differs only in its password, so this handler's request depends on
        // the password too.
        assertRefusedThenBalance(new ResellerHttpBalance(), USER, "wrong", true);
    }

    @Test
    public void portaBalanceParsesRegistrationInfoAndRefreshRegistersAgain() throws Exception {
        storeAccount();
        PortaBalance handler = new PortaBalance();
        handler.registerListener(listener);
        // Registration info "available-funds:12.5 currency:USD" gives "12.50 USD": the amount to
        // two decimals, then the currency.
        handler.check(OnAction.ON_REGISTRATION, null, "PortaBilling: available-funds:12.5 currency:USD");
        // This second check, with a status and no "PortaBilling:" prefix, adds nothing, so the
        // list still holds one balance.
        handler.check(OnAction.ON_REGISTRATION, "Registered", "available-funds:3");
        assertEquals(Collections.singletonList("12.50 USD"), listener.received);

        // Clearing leaves only the stack calls the refresh makes.
        ShadowLog.clear();
        handler.check(OnAction.REFRESH);
        String stack = stackLog();
        // The first removeAccount must come before the first registerAccount for USER; the log is
        // the failure message.
        assertTrue(stack, stack.indexOf("removeAccount(") >= 0
                && stack.indexOf("registerAccount(sip:" + USER + "@") > stack.indexOf("removeAccount("));
    }
}
