/*
 * Balance handler that reads the balance from text passed in by the caller rather than requesting
 * it. On ON_REGISTRATION the params are scanned for a PortaBilling funds line, which is formatted
 * and pushed to listeners. On REFRESH it re-registers through VippieApplication instead of
 * querying anything. No parsed value is stored.
 */
package com.dalromex.iconnect.features.balance;

import com.dalromex.iconnect.VippieApplication;
import com.voipswitch.util.Log;

import java.text.DecimalFormat;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PortaBalance implements IBalanceHandler {
        
    private CopyOnWriteArraySet<IBalanceListener> mListeners = new CopyOnWriteArraySet<IBalanceListener>();
    /**
     * Group 1 takes digits and dots and group 2 any non-space token. For example, "PortaBilling:
     * available-funds:12.5 currency:USD" becomes "12.50 USD".
     */
    private static final Pattern PATTERN = Pattern.compile("PortaBilling:\\s+available-funds:([0-9\\.]+)\\s+currency:(\\S+)");
    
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

    /**
     * Checks the balance, either on registration or after a call ends.
     */
    @Override
    public void check(OnAction action, String... params) {
        switch(action) {
        case ON_REGISTRATION :
            String balance = parseBalance(params);              
            // When no param matches, the result is null: nobody is notified, but the null is still
            // logged.
            if (balance != null) onBalance(balance);
            Log.d(String.format("PortaBalance check() Balance on registration results: %s", balance));
            break;
            
        case REFRESH :
            Log.d("PortaBalance check() On finish Sip call: re-register action for retrieve balance");
            // Unregister runs before register so that the registration is started again.
            VippieApplication.unregister();
            VippieApplication.register();
            break;
            
        default:
        }
        
    }

    private void onBalance(String balance) {
        for (IBalanceListener l : mListeners) {
            l.onBalance(balance);
        }
    }
    
    /**
     * Extracts the formatted balance from the registration extra info.
     */
    private String parseBalance(String[] extraInfo){
        double funds = 0;
        String currency = "";
        for (String str : extraInfo) {
            if (str != null){
                Matcher matcher = PATTERN.matcher(str);
                if (matcher.find()) {
                    try {
                        funds = Double.parseDouble(matcher.group(1));
                    } catch (Exception e) {} // unparsable funds are shown as 0
                    currency = matcher.group(2);
                    DecimalFormat df = new DecimalFormat("0.00");
                    return String.format("%s %s", df.format(funds), currency);
                }
            }
        }       
        return null;
    }

	@Override
	public String getCurrentBalance() {
		// Always the fixed string "0"; balances parsed by check are not kept.
		return "0";
	}
	
}
