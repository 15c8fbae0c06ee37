/*
 * Stand-in for the outside siplink interface com.voipswitch.sip.ISiplinkManager, which no registry
 * serves: account state, rate and call cost exchanged with the SIP server.
 */
package com.voipswitch.sip;

public interface ISiplinkManager {

    void registerListener(SiplinkManagerListener listener);

    void unregisterListener(SiplinkManagerListener listener);

    void getAccountState() throws SiplinkException;

    boolean isSupported();

    interface SiplinkManagerListener {
        void onAccountState(ISiplinkManager siplinkManager, String accountState);

        void onRate(ISiplinkManager siplinkManager, RateInfo rate);

        void onCallCost(ISiplinkManager siplinkManager, String callCost);
    }

    class RateInfo {
        public final String rate;

        public RateInfo(String rate) {
            this.rate = rate;
        }
    }

    /**
     * One message from the server: its type (ACCOUNT_STATE, RATE, CALL_COST or any other) and body.
     */
    class SiplinkMessage {
        public static final String ACCOUNT_STATE = "account-state";
        public static final String RATE = "rate";
        public static final String CALL_COST = "call-cost";

        public final String type;
        public final String body;

        public SiplinkMessage(String type, String body) {
            this.type = type;
            this.body = body;
        }
    }

    class SiplinkException extends Exception {
        public SiplinkException(String message) {
            super(message);
        }
    }
}
