/*
 * Sends FastPostHttp requests whose Basic Authorization header is built from the stored user name
 * and password instead of the fixed default. String.format turns a null setting into the text
 * null, and getBytes uses the platform default charset before Base64 encoding.
 */
package com.dalromex.iconnect.http;

import com.dalromex.iconnect.VippieApplication;
import com.voipswitch.settings.Settings;

import org.jivesoftware.smack.util.Base64;

public class FastPostHttpUserAuth extends FastPostHttp{

    public static final String AUTH_FORMAT = "%s:%s";

    @Override
    protected void setPostAuthorizationHeader() {
        Settings settings = VippieApplication.getSettings();
        String authString = String.format(AUTH_FORMAT,
                settings.getUserName(),
                settings.getPassword());
        mPost.setHeader("Authorization", "Basic "
                + Base64.encodeBytes(authString.getBytes()));
    }
}
