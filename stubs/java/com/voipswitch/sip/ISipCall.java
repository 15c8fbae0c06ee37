/*
 * Stand-in for the outside call interface com.voipswitch.sip.ISipCall, which no registry serves.
 */
package com.voipswitch.sip;

public interface ISipCall {

    int make() throws SipCallException;

    class SipCallException extends Exception {
        public SipCallException(String message) {
            super(message);
        }

        public SipCallException(Throwable cause) {
            super(cause);
        }
    }
}
