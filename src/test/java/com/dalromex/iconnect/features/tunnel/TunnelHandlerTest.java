/*
 * Checks that a failed tunnel connection moves the current tunnel along the stored id list only
 * when the next tunnel config runs. It also checks that both failure and success are logged with
 * the tunnel id and local ip current at that moment.
 */
package com.dalromex.iconnect.features.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalromex.iconnect.TestSupport;
import com.dalromex.iconnect.VippieApplication;
import com.dalromex.iconnect.settings.AndroidSettings;
import com.dalromex.iconnect.settings.SettingsEditor;

import org.junit.Test;

public class TunnelHandlerTest extends TestSupport {

    @Test
    public void failedConnectionMovesToNextTunnelOnlyAtNextConfig() throws Exception {
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        editor.get("settings_key_tunnel_ids").setValue("t1;t2;t3");
        // Index 2 selects t3, the third and last entry of the semicolon-separated list.
        editor.get("settings_key_tunnel_current").setValue(2);
        editor.get("settings_key_tunnel_local_ip").setValue("local.tunnel.example");
        editor.commit();
        AndroidSettings settings = VippieApplication.getSettings();
        TunnelHandler handler = new TunnelHandler();

        handler.tunnelConfig();
        assertEquals("t3", settings.getTunnelID());
        // The failure alone leaves t3 current; nothing moves until config runs again.
        handler.tunnelConnectionFailed();
        assertEquals("t3", settings.getTunnelID());
        // The following config advances past t3, and since t3 is the last entry it wraps to t1.
        handler.tunnelConfig();
        assertEquals("t1", settings.getTunnelID());
        // A second config with no failure in between stays on t1, so only a pending failure makes
        // config advance.
        handler.tunnelConfig();
        assertEquals("t1", settings.getTunnelID());
        handler.tunnelConnectionSucces();

        // Reads the log kept under that tag; the failure line names t3 and the success line names
        // t1, the tunnels current when each was reported.
        String log = log("iconnect");
        assertTrue(log.contains("tunnel connection failed: tunnel id: t3 local ip: local.tunnel.example"));
        assertTrue(log.contains("tunnel connection succeeded: tunnel id: t1 local ip: local.tunnel.example"));
    }
}
