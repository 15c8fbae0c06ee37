/*
 * Balance handler fed by SIP-link account-state events: each accountState string is stored and
 * sent to every listener. It attaches its own manager listener on the first balance listener and
 * detaches it when the last one is removed, with mListenerRegistered tracking the state. check
 * with REFRESH asks the manager for the account state, and the answer arrives through
 * onAccountState.
 */
package com.dalromex.iconnect.features.balance;

import com.voipswitch.sip.ISiplinkManager;
import com.voipswitch.util.Log;

import java.util.concurrent.CopyOnWriteArraySet;

public class VPSBalance implements IBalanceHandler {
    /**
     * Rate and call-cost events are ignored; only account state updates the balance.
     */
    private ISiplinkManager.SiplinkManagerListener mSiplinkListener = new ISiplinkManager.SiplinkManagerListener() {

        /**
         * we receive the new value of VPS balance after account state response(after call end)
         */
        @Override
        public void onAccountState(ISiplinkManager siplinkManager, String accountState) {
            currentValue = accountState;
            for (IBalanceListener l : mListeners) {
                l.onBalance(accountState);
            }
        }

        @Override
        public void onRate(ISiplinkManager siplinkManager, ISiplinkManager.RateInfo rate) {
        }

        @Override
        public void onCallCost(ISiplinkManager siplinkManager, String callCost) {
        }
    };
    private CopyOnWriteArraySet<IBalanceListener> mListeners = new CopyOnWriteArraySet<IBalanceListener>();
    private ISiplinkManager mSiplinkManager;
    /**
     * Keeps the manager listener from being registered twice when several balance listeners are
     * added.
     */
    private boolean mListenerRegistered = false;
    private String currentValue = null;
    
    /**
     * Reference is required for receiving balance on every change.
     */
    public VPSBalance(ISiplinkManager siplinkManager) {
        Log.d("VPSBalance: <init>");
        mSiplinkManager = siplinkManager;
    }

    @Override
    public void registerListener(IBalanceListener listener) {
        if (listener != null) {
            mListeners.add(listener);
            // With a null manager, listeners are still kept, but nothing in this class ever
            // notifies them.
            if (mSiplinkManager != null && !mListenerRegistered) {
                mSiplinkManager.registerListener(mSiplinkListener);
                mListenerRegistered = true;
            }
        }
    }

    @Override
    public void unregisterListener(IBalanceListener listener) {
        if (listener != null) {
            mListeners.remove(listener);
            // Detaches only once the set is empty, so the manager listener stays while any balance
            // listener remains.
            if (mSiplinkManager != null && mListenerRegistered && mListeners.size() == 0) {
                mSiplinkManager.unregisterListener(mSiplinkListener);
                mListenerRegistered = false;
            }
        }
    }

    /**
     * Asks VPS for the balance after a call ends.
     */
    @Override
    public void check(OnAction action, String... params) {
    	switch(action) {
    	case REFRESH :
    		Log.d("VPSBalance check(): ask VPS for balance after call end");
    		try {
        		// The balance reaches listeners through onAccountState, not through this call's
        		// return.
        		mSiplinkManager.getAccountState();
    		} catch (ISiplinkManager.SiplinkException e) {
    			Log.e("VPSBalance.check Problem with retrieving account state", e);
    		}
    		break;
    	// ON_REGISTRATION does nothing for this handler.
    	default:
    		break;
    	}
    }

    @Override
    public String getCurrentBalance() {
        return currentValue;
    }
}
