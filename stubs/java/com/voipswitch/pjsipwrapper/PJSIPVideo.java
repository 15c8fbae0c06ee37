/*
 * Stand-in for the native video bridge com.voipswitch.pjsipwrapper.PJSIPVideo (a device library
 * that no registry serves): there is no camera or renderer here, so its calls do nothing.
 */
package com.voipswitch.pjsipwrapper;

public final class PJSIPVideo {

    private static final PJSIPVideo INSTANCE = new PJSIPVideo();

    private PJSIPVideo() {
    }

    public static PJSIPVideo getInstance() {
        return INSTANCE;
    }

    public static void initVideo() {
    }

    public static void setLocalVideoSettings() {
    }
}
