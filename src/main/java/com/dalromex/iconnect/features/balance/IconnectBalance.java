/*
 * Variant of VippieBalance that, on REFRESH, posts only the registration phone number to another
 * billing endpoint on a background thread. It takes the whole response body as the balance, with
 * no JSON parsing.
 */
package com.dalromex.iconnect.features.balance;

import com.dalromex.iconnect.VippieApplication;
import com.dalromex.iconnect.http.FastPostHttp;
import com.voipswitch.settings.Settings;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class IconnectBalance extends VippieBalance {

	@Override
	protected void checkBalance() {
		new Thread() {
			public void run() {
				FastPostHttp post = new FastPostHttp();
				Settings settings = VippieApplication.getSettings();
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						1);
				nameValuePairs.add(new BasicNameValuePair("phonenumber",
						settings.getRegistrationNumber()));
				String response = post.request(nameValuePairs,
						"https://billing.example:8087/v/balance.php");
				handleBalanceResponse(response);
			};
		}.start();
	}
	
	private void handleBalanceResponse(String response) {
		// Stored in the inherited field before notifying, so getCurrentBalance already returns the
		// new body while listeners run.
		currentValue = response;
		onBalance(response);
	}
}
