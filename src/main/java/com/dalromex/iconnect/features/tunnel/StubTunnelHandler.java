package com.dalromex.iconnect.features.tunnel;

/** 
* This class will implement a stub for the TunnelHandler.
*/
public class StubTunnelHandler implements ITunnelHandler {

	@Override
	public void tunnelConfig() {
		// do nothing
	}

	@Override
	public void tunnelConnectionSucces() {
		// do nothing
	}

	@Override
	public void tunnelConnectionFailed() {
		// do nothing
	}
}
