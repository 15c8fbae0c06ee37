/*
 * Balance handler that fetches the balance with an asynchronous HTTP task for the Balance action
 * and passes each result string to every registered listener. The action and params given to check
 * are ignored, so each call starts exactly one request. Listeners live in a copy-on-write set, so
 * registering or removing one while results are being delivered does not disturb the loop.
 */
package com.dalromex.iconnect.features.balance;

import com.dalromex.iconnect.http.HttpAction;
import com.dalromex.iconnect.http.HttpActionResponse;
import com.dalromex.iconnect.http.HttpRequestAsyncTask;
import com.dalromex.iconnect.http.IHttpAction;

import java.util.concurrent.CopyOnWriteArraySet;

public class HttpBalance implements IBalanceHandler {

	protected final static int CONNECTION_TIMEOUT = 5000;
	
	private CopyOnWriteArraySet<IBalanceListener> mListeners = new CopyOnWriteArraySet<IBalanceListener>();
	
	@Override
	public void registerListener(IBalanceListener listener) {
		if (listener != null) {
			mListeners.add(listener);
		}
	}

	@Override
	public void unregisterListener(IBalanceListener listener) {
		if (listener != null) {
			mListeners.remove(listener);
		}
	}
	
	@Override
	public void check(OnAction action, String... params) {
		HttpRequestAsyncTask task = new HttpRequestAsyncTask() {

			@Override
			public IHttpAction getAction() {
				return HttpAction.Balance;
			}

			@Override
			public void onResponseResult(HttpActionResponse response) {
				// A non-OK status is dropped here, and no listener's onError is called.
				if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
					for (String result : response.getResults()) {
						HttpBalance.this.onBalance(result);
					}
				}
			}
		};
		task.execute();
	}

	@Override
	public String getCurrentBalance() {
		// This class keeps no balance value, so the result is always null.
		return null;
	}

	private void onBalance(String balance) {
		for (IBalanceListener l : mListeners) {
			l.onBalance(balance);
			}
	}
}
