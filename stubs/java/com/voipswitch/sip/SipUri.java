/*
 * Stand-in for the outside SIP address class com.voipswitch.sip.SipUri, which no registry serves:
 * parses and builds "\"Name\" <sip:user@host;params>" addresses; two addresses are equal when
 * user, host and params are.
 */
package com.voipswitch.sip;

public final class SipUri {

    private static final String SCHEME = "sip:";

    private final String mUser;
    private final String mHost;
    private final String mDisplayName;
    private final String mParams;

    private SipUri(String user, String host, String displayName, String params) {
        mUser = user == null ? "" : user;
        mHost = host == null ? "" : host;
        mDisplayName = displayName;
        mParams = params == null ? "" : params;
    }

    public static SipUri create(String user, String host, String displayName, String params) {
        return new SipUri(user, host, displayName, params);
    }

    public static SipUri parse(String text) {
        String s = text.trim();
        String displayName = null;
        int lt = s.indexOf('<');
        if (lt >= 0) {
            displayName = s.substring(0, lt).replace("\"", "").trim();
            int gt = s.indexOf('>', lt);
            s = s.substring(lt + 1, gt < 0 ? s.length() : gt);
        }
        if (s.startsWith(SCHEME)) {
            s = s.substring(SCHEME.length());
        }
        String params = "";
        int semicolon = s.indexOf(';');
        if (semicolon >= 0) {
            params = s.substring(semicolon + 1);
            s = s.substring(0, semicolon);
        }
        int at = s.indexOf('@');
        String user = at >= 0 ? s.substring(0, at) : s;
        String host = at >= 0 ? s.substring(at + 1) : "";
        return create(user, host, displayName == null || displayName.isEmpty() ? null : displayName, params);
    }

    public String getUser() {
        return mUser;
    }

    public String getHost() {
        return mHost;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getParams() {
        return mParams;
    }

    public boolean hasEmptyHost() {
        return mHost.trim().isEmpty();
    }

    public String getUriString() {
        String uri = hasEmptyHost() ? mUser : mUser + "@" + mHost;
        return mParams.isEmpty() ? uri : uri + ";" + mParams;
    }

    public String getUriStringWithScheme() {
        return SCHEME + getUriString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SipUri && getUriString().equals(((SipUri) o).getUriString());
    }

    @Override
    public int hashCode() {
        return getUriString().hashCode();
    }

    @Override
    public String toString() {
        return mDisplayName == null ? getUriStringWithScheme()
                : String.format("\"%s\" <%s>", mDisplayName, getUriStringWithScheme());
    }
}
