/*
 * Stand-in for the outside base class com.voipswitch.sip.AbstractSiplinkManager, which no registry
 * serves: sends siplink requests through the ISipManager it was opened with and hands the
 * server's answers to the registered listeners.
 */
package com.voipswitch.sip;

import java.util.concurrent.CopyOnWriteArraySet;

public abstract class AbstractSiplinkManager implements ISiplinkManager {

    public static final String REQUEST_ACCOUNT_STATE = "get-account-state";
    public static final String REQUEST_SMS_MESSAGES = "get-sms-messages";
    public static final String REQUEST_VOICEMAIL_MESSAGES = "get-voicemail-messages";

    private final CopyOnWriteArraySet<SiplinkManagerListener> mListeners = new CopyOnWriteArraySet<SiplinkManagerListener>();
    private ISipManager mSipManager;

    protected void open(ISipManager sipManager) {
        mSipManager = sipManager;
    }

    protected void close() {
        mSipManager = null;
    }

    @Override
    public void registerListener(SiplinkManagerListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void unregisterListener(SiplinkManagerListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void getAccountState() throws SiplinkException {
        send(REQUEST_ACCOUNT_STATE);
    }

    public void getSmsMessages() throws SiplinkException {
        send(REQUEST_SMS_MESSAGES);
    }

    public void getVoicemailMessages() throws SiplinkException {
        send(REQUEST_VOICEMAIL_MESSAGES);
    }

    private void send(String request) throws SiplinkException {
        ISipManager sipManager = mSipManager;
        if (sipManager == null) {
            throw new SiplinkException("siplink not open: " + request);
        }
        sipManager.sendSiplinkRequest(request);
    }

    protected void onSiplinkMessage(SiplinkMessage siplinkMessage) {
        for (SiplinkManagerListener l : mListeners) {
            if (SiplinkMessage.ACCOUNT_STATE.equals(siplinkMessage.type)) {
                l.onAccountState(this, siplinkMessage.body);
            } else if (SiplinkMessage.RATE.equals(siplinkMessage.type)) {
                l.onRate(this, new RateInfo(siplinkMessage.body));
            } else if (SiplinkMessage.CALL_COST.equals(siplinkMessage.type)) {
                l.onCallCost(this, siplinkMessage.body);
            }
        }
    }
}
