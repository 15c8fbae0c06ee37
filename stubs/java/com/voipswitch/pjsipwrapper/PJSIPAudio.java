/*
 * Stand-in for the native audio bridge com.voipswitch.pjsipwrapper.PJSIPAudio (a device library
 * that no registry serves): accepts any clock rate and does nothing on the audio calls.
 */
package com.voipswitch.pjsipwrapper;

public final class PJSIPAudio {

    private PJSIPAudio() {
    }

    public static int validateAudioClockRate(int clockRate) {
        return clockRate;
    }

    public static void init() {
    }

    public static void start() {
    }

    public static void stop() {
    }

    public static void close() {
    }
}
