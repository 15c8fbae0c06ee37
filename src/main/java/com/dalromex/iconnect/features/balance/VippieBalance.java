/*
 * Balance handler that, on REFRESH only, posts the stored user name and password as form fields
 * "l" and "p" to a billing web service on a new thread. It parses the reply as JSON and reports
 * its "bt" value. The value is kept in currentValue for getCurrentBalance, and subclasses can
 * replace the request through checkBalance. Listeners are called on that background thread.
 */
package com.dalromex.iconnect.features.balance;

import com.dalromex.iconnect.VippieApplication;
import com.dalromex.iconnect.http.FastPostHttp;
import com.voipswitch.settings.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class VippieBalance implements IBalanceHandler {

    private static final String WS_BALANCE_LINK = "https://billing.example/balance.ashx";
    private static final String JSON_BALANCE = "bt";
    
    private CopyOnWriteArraySet<IBalanceListener> mListeners = new CopyOnWriteArraySet<IBalanceListener>();
    protected String currentValue = null;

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
        switch (action) {
        case REFRESH:
            checkBalance();
            break;
        default:
            break;
        }
    }

    /**
     * Each call starts a separate thread, so overlapping refreshes may finish in any order; the
     * last one to parse sets currentValue.
     */
    protected void checkBalance() {
        new Thread() {
            public void run() {
                FastPostHttp post = new FastPostHttp();
                Settings settings = VippieApplication.getSettings();
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("l", settings.getUserName()));
                nameValuePairs.add(new BasicNameValuePair("p", settings.getPassword()));
                String response = post.request(nameValuePairs, WS_BALANCE_LINK);
                handleBalanceResponse(response);
            };
        }.start();
    }
    
    private void handleBalanceResponse(String response) {
        try {
            // A body that is not JSON, or that lacks "bt", throws JSONException: the stack trace
            // is printed, and currentValue and listeners are left untouched.
            JSONObject json = new JSONObject(response);
            String balance = json.getString(JSON_BALANCE);
            currentValue = balance;
            onBalance(balance);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Protected so that subclasses such as IconnectBalance can notify listeners with a value they
     * obtained without JSON parsing.
     */
    protected void onBalance(String balance) {
        for (IBalanceListener l : mListeners) {
            l.onBalance(balance);
        }
    }

    @Override
    public String getCurrentBalance() {
        return currentValue;
    }
}
