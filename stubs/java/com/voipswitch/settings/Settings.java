/*
 * Stand-in for the outside settings base class com.voipswitch.settings.Settings, which no
 * registry serves: the getters the app calls through a Settings reference, and the names of the
 * transport and stream security modes used in log lines.
 */
package com.voipswitch.settings;

public abstract class Settings {

    public abstract String getUserName();

    public abstract String getPassword();

    public abstract String getRegistrationNumber();

    public abstract String getSipServer();

    public abstract String getResellerSipServer();

    public abstract String getCoutryCode();

    public abstract int getStunMode();

    public abstract boolean isForcingRegServerEnabled();

    public abstract boolean isForceCallServerEnabled();

    public static final class Transport {
        private static final String[] NAMES = {"UDP", "TCP", "TLS"};

        public static String getText(int transport) {
            return transport >= 0 && transport < NAMES.length ? NAMES[transport] : "UNKNOWN(" + transport + ")";
        }
    }

    public static final class TransportStream {
        private static final String[] NAMES = {"NONE", "SRTP_OPTIONAL", "SRTP_MANDATORY", "ZRTP"};

        public static String getText(int transportStream) {
            return transportStream >= 0 && transportStream < NAMES.length ? NAMES[transportStream] : "UNKNOWN(" + transportStream + ")";
        }
    }
}
