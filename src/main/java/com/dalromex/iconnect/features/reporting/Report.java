package com.dalromex.iconnect.features.reporting;

/**
 * The outcome of one tunnel connection: which tunnel, from which local address, and when.
 */
public class Report {

	private final String mTunnelId;
	private final String mLocalIp;
	private final long mTime;

	public Report(String tunnelId, String localIp, long time) {
		mTunnelId = tunnelId;
		mLocalIp = localIp;
		mTime = time;
	}

	@Override
	public String toString() {
		return String.format("tunnel id: %s local ip: %s time: %d", mTunnelId, mLocalIp, mTime);
	}
}
