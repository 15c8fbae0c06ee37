/*
 * Stand-in for the native audio device lookup com.voipswitch.pjsipwrapper.PJSIPAudioDevices (a
 * device library that no registry serves): always the default device, 0.
 */
package com.voipswitch.pjsipwrapper;

public final class PJSIPAudioDevices {

    private PJSIPAudioDevices() {
    }

    public static int getPJAudioDevice() {
        return 0;
    }
}
