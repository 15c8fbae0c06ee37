/*
 * Writes each tunnel Report to the log through its toString, successes at info level and failures
 * at warning level.
 */
package com.dalromex.iconnect.features.reporting;

import com.voipswitch.util.Log;

/**
 * Records tunnel connection outcomes in the log.
 */
public class ReportsManager {

	public void reportSuccesConnection(Report report) {
		Log.i("ReportsManager tunnel connection succeeded: " + report);
	}

	public void reportFailedConnection(Report report) {
		Log.w("ReportsManager tunnel connection failed: " + report);
	}
}
