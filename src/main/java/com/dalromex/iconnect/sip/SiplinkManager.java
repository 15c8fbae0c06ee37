/*
 * Tracks whether the server supports siplink, inferred from receiving any siplink message. The
 * first message after opening or closing also fetches offline SMS and voicemail messages. Closing
 * clears the flag, so the next session fetches them again.
 */
package com.dalromex.iconnect.sip;

import com.voipswitch.sip.AbstractSiplinkManager;
import com.voipswitch.sip.ISipManager;
import com.voipswitch.sip.ISiplinkManager;
import com.voipswitch.util.Log;

public class SiplinkManager extends AbstractSiplinkManager {
	
	private boolean mIsSupported;

	protected void open(ISipManager sipManager) {
		super.open(sipManager);
	}
	
	protected void close() {
		mIsSupported = false;
		
		super.close();
	}

	@Override
	public boolean isSupported() {
		return mIsSupported;
	}

	// the first siplink message marks siplink as supported and fetches pending messages
	@Override
	protected void onSiplinkMessage(
			ISiplinkManager.SiplinkMessage siplinkMessage) {
		// Each fetch has its own try, so a failing SMS fetch still lets the voicemail fetch run,
		// and neither failure blocks the message from being handled.
		if (!mIsSupported) {
			try {
				Log.d("SiplinkManager: call get offline sms messages");
				getSmsMessages();
			} catch (Exception e) {
				Log.e(e);
			}
			try {
				Log.d("SiplinkManager: call get voicemail messages");
				getVoicemailMessages();
			} catch (Exception e) {
				Log.e(e);
			}
		}
		
		mIsSupported = true;
		
		super.onSiplinkMessage(siplinkMessage);
	}
}
