/*
 * Checks how the server list is loaded. A fetched list sets the SIP and reseller servers, is kept
 * in the vservlist file and leads to a new registration. init(true) fills the lookup from that
 * file, and a failed fetch falls back to the file's entries for the SIP server setting.
 */
package com.dalromex.iconnect.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalromex.iconnect.TestSupport;
import com.dalromex.iconnect.VippieApplication;
import com.dalromex.iconnect.settings.AndroidSettings;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

public class SipServersManagerTest extends TestSupport {

    /**
     * A one-entry list in JSON that the second test writes to vservlist.
     */
    private static final String FILE_LIST = "{\"servers\":[{\"prefix\":\"48\",\"dns\":\"file.sip.example\"}]}";

    private final Context context = RuntimeEnvironment.getApplication();
    private final SipServersManager manager = new SipServersManager(context);
    private AndroidSettings settings;

    @Before
    public void storeFirstAccount() {
        storeAccount();
        settings = VippieApplication.getSettings();
        // The list is cleared and the log emptied, so each test starts without servers and sees
        // only its own stack calls.
        manager.clearServersList();
        ShadowLog.clear();
    }

    @Test
    public void fetchedListPicksLongestPrefixKeepsFileAndRegistersAgain() throws Exception {
        manager.init(false);
        // The fetch runs on app threads; waiting for them comes before any setting is read.
        waitForAppThreads();
        assertEquals("mobile.sip.example", settings.getSipServer());
        assertEquals("gsmcall.example", settings.getResellerSipServer());
        assertTrue(stackLog().contains("registerAccount(sip:" + USER + "@mobile.sip.example"));
        // 4470030 maps to uk.sip.example, while 999 and the empty login match nothing and give an
        // empty string.
        assertEquals("uk.sip.example", SipServersManager.getServerForLogin("4470030"));
        assertEquals("", SipServersManager.getServerForLogin("999"));
        assertEquals("", SipServersManager.getServerForLogin(""));
        String kept = new String(context.openFileInput("vservlist").readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(kept.contains("gsmcall.example"));
    }

    @Test
    public void pushReadsOnlyFileAndShortAnswerFallsBackToIt() throws Exception {
        try (FileOutputStream out = context.openFileOutput("vservlist", Context.MODE_PRIVATE)) {
            out.write(FILE_LIST.getBytes(StandardCharsets.UTF_8));
        }
        // A separate instance fills the lookup that the static getServerForLogin reads, here from
        // the file alone.
        new SipServersManager(context).init(true);
        assertEquals("file.sip.example", SipServersManager.getServerForLogin(USER));

        manager.clearServersList();
        // Stopping the server makes the fetch fail; server() is called again in finally whether
        // init throws or not.
        StandInServer server = server();
        server.stop();
        try {
            manager.init(false);
            waitForAppThreads();
        } finally {
            server();
        }
        // With the fetch failed, the SIP server setting comes from the file's entry.
        assertEquals("file.sip.example", settings.getSipServer());
    }
}
