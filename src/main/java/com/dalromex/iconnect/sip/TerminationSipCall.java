/*
 * A SipCall whose make places a termination call through the service, passing the full URI with
 * its scheme and the video flag. Any exception from the service is wrapped in a SipCallException,
 * and so is a negative call id.
 */
package com.dalromex.iconnect.sip;

import com.voipswitch.sip.ISipCall;
import com.voipswitch.sip.SipUri;
import com.voipswitch.util.Log;

public class TerminationSipCall extends SipCall {	

	protected TerminationSipCall(SipUri uri, int type, boolean isVideoRequested) {
		super(uri, type, isVideoRequested);		
	}
	
	@Override
	public String toString() {
		return String.format(
			"TerminationSipCall uri: %s id: %d pjsip_state: %s state: %s type: %d, isVideoRequested: %b",
			
			getUri(), getId(), getPjsipStateDescription(mPJSipState), getStateDescription(getState()),
			getType(), isVideoRequested());
	}
	
	@Override
	public int make() throws ISipCall.SipCallException {		
		int id = 0;		
		
		try {
			Log.d("TerminationSipCall making " + toString());
			id = getService().makeTerminationCall(getUri().getUriStringWithScheme(), isVideoRequested());
			// The id is stored before it is checked, so a negative id stays on the call even
			// though make then throws.
			setId(id);

			Log.i("TerminationSipCall - makeCall - assigned call id: " + id);		
		} catch (final Exception e) {
			throw new ISipCall.SipCallException(e);
		}
		
		if (id < 0) {
			throw new ISipCall.SipCallException("PJSipCall: id < 0");
		}
		
		return id;
	}		
}
