/*
 * Keeps the tunnel choice in settings and reports connection outcomes through a ReportsManager.
 * tunnelConfig advances the current tunnel index round-robin through a semicolon-separated id
 * list, but only while the "use next" flag is set; it then clears the flag and commits. A failed
 * connection asks settings to use another tunnel next time and sends a failure report. A success
 * only sends a report.
 */
package com.dalromex.iconnect.features.tunnel;

import com.dalromex.iconnect.VippieApplication;
import com.dalromex.iconnect.features.reporting.Report;
import com.dalromex.iconnect.features.reporting.ReportsManager;
import com.dalromex.iconnect.settings.AndroidSettings;
import com.dalromex.iconnect.settings.SettingsEditor;
import com.voipswitch.util.Log;

public class TunnelHandler implements ITunnelHandler{
	
	private ReportsManager mReportsManager;
	public TunnelHandler() {
		mReportsManager = new ReportsManager();
	}

	@Override
	public void tunnelConfig() {
		SettingsEditor settingsEditor = VippieApplication.getSettings().getEditor();
		boolean hasSwitchToNext = settingsEditor.get("settings_key_tunnel_use_next").getValueBoolean();
		
		if(hasSwitchToNext){
			// next tunnel in order
			int currentTunnelnr = settingsEditor.get("settings_key_tunnel_current").getValueInt();
			String[] splittedIds = settingsEditor.get("settings_key_tunnel_ids").getValue().split(";");
			// Wraps around the id list: with index 2 and three ids, (2 + 1) % 3 gives 0.
			currentTunnelnr = (currentTunnelnr + 1) % splittedIds.length;
			settingsEditor.get("settings_key_tunnel_current").setValue(currentTunnelnr);
			
			// set to false again because we have changed to next one
			settingsEditor.get("settings_key_tunnel_use_next").setValue(false);
			// Persists the new index and the cleared flag together.
			settingsEditor.commit();
			Log.d(String.format("TunnelHandler Swith to use tunnel nr [%s] with ID [%s]", currentTunnelnr, splittedIds[currentTunnelnr]));
		}
	}

	@Override
	public void tunnelConnectionSucces() {
		AndroidSettings settings = VippieApplication.getSettings();
		// The report carries the current tunnel id, local IP and time in milliseconds.
		Report report = new Report(settings.getTunnelID(), settings.getTunnelLocalIp(), System.currentTimeMillis());
		mReportsManager.reportSuccesConnection(report);
	}

	@Override
	public void tunnelConnectionFailed() {
		AndroidSettings settings = VippieApplication.getSettings();
		settings.useOtherTunnelNextTime();
		// Built after useOtherTunnelNextTime, from the values settings return at that point.
		Report report = new Report(settings.getTunnelID(), settings.getTunnelLocalIp(), System.currentTimeMillis());
		mReportsManager.reportFailedConnection(report);
	}
}
