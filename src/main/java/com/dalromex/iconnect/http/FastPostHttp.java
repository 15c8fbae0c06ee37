/*
 * Sends form-encoded HTTP POST requests and returns the response body as a string. request builds
 * an HttpPost, keeps it in mPost, and calls overridable hooks in a fixed order: User-Agent, device
 * headers, Authorization, caller headers, then the form body. It then executes the post on a fresh
 * client from getNewHttpClient. Subclasses change the request by overriding addVippieHeaders or
 * setPostAuthorizationHeader, which read and modify mPost and so only work while request is
 * running. Two concurrent calls on one object would share mPost.
 */
package com.dalromex.iconnect.http;

import android.os.Build;

import com.dalromex.iconnect.registration.DeviceId;
import com.voipswitch.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.util.Base64;

public class FastPostHttp {

    /**
     * Replaced on every request call; the protected hooks all act on it.
     */
    protected HttpPost mPost = null;

    public static final String DEVICE_NAME_HEADER = "X-VIPPIE-DEVICE-NAME";
    public static final String DEVICE_ID_HEADER = "X-VIPPIE-DEVICE-ID";

    /**
     * Same as the three-argument form with no custom headers.
     */
    public String request(List<NameValuePair> nvps, String link) {
        return request(nvps, link, null);
    }

    /**
     * Returns null only when no HttpPost could be built from link. It returns "" when execution or
     * reading fails or the response has no entity, and otherwise returns the body text.
     */
    public String request(List<NameValuePair> nvps, String link, ArrayList<FastPostHttpHeader> httpHeaders) {
        String result;

        ResponseHandler<String> res_handler = new BasicResponseHandler();
        try {
            // HttpPost throws for a link that is not a valid URI; mPost is then null and the else
            // branch returns null.
            mPost = new HttpPost(link);
        } catch (Exception e) {
            Log.e(e);
            mPost = null;
        }

        DefaultHttpClient mHttpClient = getNewHttpClient();
        if (mPost != null) {
            String userAgent = ResellerHttpAuthorizationHelper.getDialerUserAgent();
            mPost.setHeader("User-Agent", userAgent);
            // setHeader replaces any earlier value, while addHeader appends. Caller headers come
            // after these, so a caller header with the same name as one above is sent in addition
            // to it, not instead of it.
            addVippieHeaders();
            setPostAuthorizationHeader();
            setCustomHeaders(httpHeaders);

            if (nvps != null) {
                setNameValuePairs(nvps);
            }

            // Preset so that any failure below yields "" rather than null, keeping a failed send
            // distinct from an unusable link.
            result = "";

            try {
                // execute does not throw for error status codes, so the body of, for example, a
                // 500 reply is returned just like a success.
                HttpResponse response = mHttpClient.execute(mPost);
                HttpEntity entity = response.getEntity();

                String charset;
                // Reads a response header literally named charset, not Content-Type. EntityUtils
                // uses this only as a fallback when the entity's content type names no charset.
                Header header = response.getFirstHeader("charset");
                if(header == null)
                    charset = "UTF-8";
                else
                    charset = header.getValue();

                // A response without an entity, such as a 204, gives "".
                result = entity == null ? "" : EntityUtils.toString(entity, charset);

            } catch (HttpResponseException re) {
                Log.e("FastPostHttp HttpResponse error", re);
            } catch (Exception e) {
                Log.e(e);
            }

        } else {
            result = null;
        }

        return result;
    }

    /**
     * Adds the device model and the device id as extra headers; FastPostHttpWithoutHeaders
     * overrides this to add nothing.
     */
    protected void addVippieHeaders() {
        mPost.addHeader(DEVICE_NAME_HEADER, Build.MODEL);
        mPost.addHeader(DEVICE_ID_HEADER, DeviceId.getDeviceId());
    }

    /**
     * The encoding error is only printed, and the post is then sent without a body.
     */
    protected void setNameValuePairs(List<NameValuePair> nvps) {
        try {
            mPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips a null list and null entries; uses addHeader, so duplicate names are all sent.
     */
    private void setCustomHeaders(ArrayList<FastPostHttpHeader> httpHeaders) {
        if (httpHeaders != null) {
            for (FastPostHttpHeader httpFastPostHeader : httpHeaders) {
                if(httpFastPostHeader != null) {
                    mPost.addHeader(httpFastPostHeader.name, httpFastPostHeader.value);
                }
            }
        }
    }

    /**
     * Default Basic credentials taken from a fixed string; FastPostHttpUserAuth overrides this
     * with the stored user's name and password.
     */
    protected void setPostAuthorizationHeader() {
        mPost.setHeader("Authorization", "Basic "
                + Base64.encodeBytes("USERNAME:PASSWORD".getBytes()));
    }

    /**
     * Builds a client for HTTP/1.1 with UTF-8 content charset, 30000 ms connect and read timeouts,
     * and http on port 80 and https on 443 through a thread-safe connection manager. On any
     * exception it falls back to a default client without these settings.
     */
    public static DefaultHttpClient getNewHttpClient() {
        DefaultHttpClient ret;
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            HttpConnectionParams.setConnectionTimeout(params, 30000);
            HttpConnectionParams.setSoTimeout(params, 30000);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            ret = new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            ret = new DefaultHttpClient();
        }
        return ret;
    }


}
