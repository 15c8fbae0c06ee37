package com.dalromex.iconnect.http;

/**
 * The outcome of an HttpAction request: its status and the lines of the answer's body.
 */
public class HttpActionResponse {

	public enum Status {OK, ERROR}

	private final Status mStatus;
	private final String[] mResults;

	public HttpActionResponse(Status status, String[] results) {
		mStatus = status;
		mResults = results;
	}

	public Status getStatus() {
		return mStatus;
	}

	public String[] getResults() {
		return mResults;
	}
}
