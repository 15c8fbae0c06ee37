package com.dalromex.iconnect.http;

import com.dalromex.iconnect.VippieApplication;

/**
 * Requests to the billing host; each URL names the account by the stored user name.
 */
public enum HttpAction implements IHttpAction {

	Balance("https://billing.example/http/balance.txt?user=%s"),
	ResellerBalance("https://billing.example/http/resellerbalance.json?user=%s");

	private final String mUrlFormat;

	HttpAction(String urlFormat) {
		mUrlFormat = urlFormat;
	}

	@Override
	public String getUrl() {
		return String.format(mUrlFormat, VippieApplication.getSettings().getUserName());
	}
}
