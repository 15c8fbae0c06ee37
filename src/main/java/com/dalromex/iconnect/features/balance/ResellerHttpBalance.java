/*
 * Balance handler that posts to the ResellerBalance URL with a Basic Authorization header and a
 * dialer User-Agent. It reads the first result as a JSON object and, when that object has a "bt"
 * field, stores the field and passes it to every listener. The action and params given to check
 * are ignored; each call starts one async task. getCurrentBalance returns the last stored value,
 * which is null until a response parses.
 */
package com.dalromex.iconnect.features.balance;

import com.dalromex.iconnect.http.HttpAction;
import com.dalromex.iconnect.http.HttpActionResponse;
import com.dalromex.iconnect.http.HttpRequestAsyncTask;
import com.dalromex.iconnect.http.IHttpAction;
import com.dalromex.iconnect.http.ResellerHttpAuthorizationHelper;
import com.dalromex.iconnect.util.StringUtils;
import com.voipswitch.util.Log;

import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.jivesoftware.smack.util.Base64;
import org.json.JSONException;
import org.json.JSONObject;

//this class is desired to retrieve the balance from a dedicated webservice which retrieve the balance from
//the reseller website
public class ResellerHttpBalance implements IBalanceHandler {

	protected final static int CONNECTION_TIMEOUT = 5000;
	/**
	 * Key of the balance field in the response JSON; any other fields are ignored.
	 */
	protected final static String JSON_BALANCE_TAG = "bt";
	/**
	 * Written by onBalance from the task's result callback and read by getCurrentBalance.
	 */
	private String mCurrentBalance;

	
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
				return HttpAction.ResellerBalance;
			}

			@Override
			public void onResponseResult(HttpActionResponse response) {
				if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
	               //try to parse the response from ws to extract the balance
	               JSONObject rates;
	               if (response != null){ 
	                   try {
	                       // Only the first result string is treated as JSON; any further results
	                       // are ignored.
	                       Log.e("ResellerHttpBalance: ws response: " + response.getResults()[0]);
	                                
	                       rates = new JSONObject(response.getResults()[0]);
	                       // A valid object without "bt" notifies no one and leaves the stored
	                       // balance unchanged. getString turns {"bt":4.2} into "4.2".
	                       if (rates.has(JSON_BALANCE_TAG)){
	                           String balance = rates.getString(JSON_BALANCE_TAG); 
	                           ResellerHttpBalance.this.onBalance(balance);
	                       }                                                    
	                   } catch (JSONException e) {
	                       // Parse failures are only logged; listeners get no onError.
	                       Log.e("ResellerHttpBalance: error parsing json from response" + e);
	                   }
	               }
				}
			}
			
			@Override
			public HttpRequestBase buildHttpRequest(IHttpAction action) {
				
	            HttpPost httpPost = new HttpPost(StringUtils.urlEscapingIllegalCharacters(action.getUrl()));

	            if (httpPost!=null){
	            	String resellerAuthorization = ResellerHttpAuthorizationHelper.getResellerAuthorizationString();
	            	String userAgent = ResellerHttpAuthorizationHelper.getDialerUserAgent();
	            	// The header value is "Basic " followed by the Base64 of the helper string's
	            	// bytes in the platform default charset.
	            	httpPost.setHeader("Authorization", "Basic "+ Base64.encodeBytes(resellerAuthorization.getBytes()));
	            	httpPost.setHeader("User-Agent",userAgent);	
	             }
	            return httpPost;
		     }
		};
		task.execute();
	}

	private void onBalance(String balance) {
		// Stored before the loop so that listeners calling getCurrentBalance see the new value.
		mCurrentBalance = balance;
		for (IBalanceListener l : mListeners) {
			l.onBalance(balance);
			}
	}

	@Override
	public String getCurrentBalance() {
		return mCurrentBalance;
	}
}
