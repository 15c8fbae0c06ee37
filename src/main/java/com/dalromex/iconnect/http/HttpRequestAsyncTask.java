/*
 * Subclasses supply the action and take the response; doInBackground builds a GET from the
 * action's URL with illegal characters escaped and the app's user agent, runs it on FastPostHttp's
 * client and splits the body into lines.
 */
package com.dalromex.iconnect.http;

import android.os.AsyncTask;

import com.dalromex.iconnect.util.StringUtils;
import com.voipswitch.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;

/**
 * Runs the request of getAction() off the main thread and hands the response to
 * onResponseResult on it. A failed request or a status other than 200 gives Status.ERROR.
 */
public abstract class HttpRequestAsyncTask extends AsyncTask<Void, Void, HttpActionResponse> {

	public abstract IHttpAction getAction();

	public abstract void onResponseResult(HttpActionResponse response);

	public HttpRequestBase buildHttpRequest(IHttpAction action) {
		HttpGet httpGet = new HttpGet(StringUtils.urlEscapingIllegalCharacters(action.getUrl()));
		httpGet.setHeader("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
		return httpGet;
	}

	@Override
	protected HttpActionResponse doInBackground(Void... params) {
		try {
			// getAction and buildHttpRequest are called here on the background thread, not on the
			// main thread.
			HttpResponse response = FastPostHttp.getNewHttpClient().execute(buildHttpRequest(getAction()));
			HttpEntity entity = response.getEntity();
			// A missing entity counts as an empty body; the body is read before the status is
			// checked, so a non-200 answer is consumed too.
			String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
			if (response.getStatusLine().getStatusCode() == 200) {
				// Lines split on LF or CRLF, e.g. "10.00\r\nUSD" gives ["10.00", "USD"]; an empty
				// body gives one empty string, not an empty array.
				return new HttpActionResponse(HttpActionResponse.Status.OK, body.split("\r?\n"));
			}
			Log.w("HttpRequestAsyncTask status: " + response.getStatusLine());
		} catch (Exception e) {
			Log.e("HttpRequestAsyncTask request failed", e);
		}
		// Both failure paths end here with an empty array, so getResults is never null for them.
		return new HttpActionResponse(HttpActionResponse.Status.ERROR, new String[0]);
	}

	@Override
	protected void onPostExecute(HttpActionResponse response) {
		onResponseResult(response);
	}
}
