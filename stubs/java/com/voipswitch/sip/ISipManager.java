/*
 * Stand-in for the outside SIP layer interface com.voipswitch.sip.ISipManager, which no registry
 * serves: what a siplink manager sends its requests through. The host that opens the siplink
 * manager hands it in.
 */
package com.voipswitch.sip;

public interface ISipManager {

    void sendSiplinkRequest(String request) throws ISiplinkManager.SiplinkException;
}
