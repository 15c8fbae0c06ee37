/*
 * Holds the target URI, type, video flag and id of one outgoing call; make asks the static
 * Service, which forwards to PJSIPManager, and keeps the returned id, which stays -1 until then.
 * getService is protected, so a subclass may return its own Service. State numbers index two
 * parallel tables, the stack's state names and the app's names.
 */
package com.dalromex.iconnect.sip;

import com.dalromex.iconnect.service.pjsip.PJSIPException;
import com.dalromex.iconnect.service.pjsip.PJSIPManager;
import com.voipswitch.sip.ISipCall;
import com.voipswitch.sip.SipUri;
import com.voipswitch.util.Log;

/**
 * One SIP call placed through PJSIPManager.
 */
public class SipCall implements ISipCall {

	private static final String[] PJSIP_STATES = {"NULL", "CALLING", "INCOMING", "EARLY", "CONNECTING", "CONFIRMED", "DISCONNECTED"};
	/**
	 * Same index as PJSIP_STATES: e.g. 3 (EARLY) shows as RINGING and 5 (CONFIRMED) as ACTIVE.
	 */
	private static final String[] STATES = {"IDLE", "DIALING", "RINGING", "RINGING", "ACTIVE", "ACTIVE", "ENDED"};
	private static final Service SERVICE = new Service();

	private final SipUri mUri;
	private final int mType;
	private final boolean mIsVideoRequested;
	private int mId = -1;
	/**
	 * Starts at 0, which both tables name, NULL and IDLE.
	 */
	protected int mPJSipState;

	public SipCall(SipUri uri, int type, boolean isVideoRequested) {
		mUri = uri;
		mType = type;
		mIsVideoRequested = isVideoRequested;
	}

	public SipUri getUri() {
		return mUri;
	}

	public int getType() {
		return mType;
	}

	public boolean isVideoRequested() {
		return mIsVideoRequested;
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	/**
	 * The call's state follows the stack's; getStateDescription names it as the app shows it.
	 */
	public int getState() {
		return mPJSipState;
	}

	public static String getPjsipStateDescription(int state) {
		// Out-of-range states, e.g. 9 or -1, give "UNKNOWN(9)" or "UNKNOWN(-1)" instead of
		// throwing.
		return state >= 0 && state < PJSIP_STATES.length ? PJSIP_STATES[state] : "UNKNOWN(" + state + ")";
	}

	public static String getStateDescription(int state) {
		return state >= 0 && state < STATES.length ? STATES[state] : "UNKNOWN(" + state + ")";
	}

	@Override
	public int make() throws ISipCall.SipCallException {
		int id;
		try {
			// Any failure, checked or runtime, is wrapped in SipCallException and leaves the id
			// unchanged.
			id = getService().makeCall(getUri().getUriStringWithScheme(), isVideoRequested());
		} catch (final Exception e) {
			throw new ISipCall.SipCallException(e);
		}
		setId(id);
		Log.i("SipCall - makeCall - assigned call id: " + id);
		return id;
	}

	protected Service getService() {
		return SERVICE;
	}

	/**
	 * Places calls through PJSIPManager.
	 */
	public static class Service {

		public int makeCall(String uri, boolean isVideo) throws PJSIPException {
			return PJSIPManager.makeCall(uri, isVideo);
		}

		public int makeTerminationCall(String uri, boolean isVideo) throws PJSIPException {
			return PJSIPManager.makeTerminationCall(uri, isVideo);
		}
	}
}
