package com.dalromex.iconnect.features.tunnel;

/**
 * Interface for the Tunnel Listener.
 */
public interface ITunnelHandler {
	/**
	 * Use this to change tunnel config for the next connection.
	 */
	public void tunnelConfig();
	
	/**
	 * Will be fired if the connection is succesfull.
	 */
	public void tunnelConnectionSucces();
	
	/**
	 * Will be fired if the connection failed.
	 */
	public void tunnelConnectionFailed();
}
