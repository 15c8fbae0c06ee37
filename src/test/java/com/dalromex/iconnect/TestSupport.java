package com.dalromex.iconnect;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalromex.iconnect.features.balance.IBalanceHandler;
import com.dalromex.iconnect.settings.SettingsEditor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/**
 * What the tests share: the stand-in server, started before the application, and its accounts;
 * waiting for the app's threads and the main looper; what the SIP stack stand-in logged.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {

    /** The stand-in's first account (data.txt): registration number, user name, password; balance 10.00. */
    public static final String NUMBER = "48600100200";
    public static final String USER = "4860010";
    public static final String PASSWORD = "secret1";

    @BeforeClass
    public static void startServer() throws Exception {
        server();
    }

    /** A server list fetch that the application's start began ends first. */
    @Before
    public void settle() throws Exception {
        waitForAppThreads();
    }

    public static StandInServer server() throws Exception {
        return StandInServer.start();
    }

    public static SettingsEditor storeAccount() {
        return storeAccount(NUMBER, USER, PASSWORD);
    }

    /** Stores an account as a login would, with country code 44. */
    public static SettingsEditor storeAccount(String number, String user, String password) {
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        editor.get("settings_key_registration_number").setValue(number);
        editor.get("settings_key_user_name").setValue(user);
        editor.get("settings_key_password").setValue(password);
        editor.get("settings_key_country_code").setValue("44");
        editor.commit();
        return editor;
    }

    /** Runs the main looper until done holds, for ten seconds at most. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Waits until no thread of the app's own classes (server list, balance) runs any more. */
    public static void waitForAppThreads() throws InterruptedException {
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.isAlive() && t.getClass().getName().startsWith("com.dalromex.iconnect.")));
    }

    /** The lines the SIP stack stand-in logged for its calls, with their arguments. */
    public static String stackLog() {
        return log("PJSIPWrapper");
    }

    public static String log(String tag) {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            sb.append(item.msg).append('\n');
        }
        return sb.toString();
    }

    /** A balance listener that keeps what it receives. */
    public static class Balances implements IBalanceHandler.IBalanceListener {
        public final List<String> received = new CopyOnWriteArrayList<String>();

        @Override
        public void onBalance(String balance) {
            received.add(balance);
        }

        @Override
        public void onError() {
        }
    }
}
