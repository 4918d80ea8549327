/*
 * Stand-in for the Sprint handset media API (com.sprintpcs.media). That API is built into the
 * phones that have it, and no package registry serves it. This plain stand-in holds only what
 * EffectPlayer uses, so that the game builds and its vibration reaches the emulator's display.
 */
package com.sprintpcs.media;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

/**
 * Vibrates the phone through the display of the running MIDlet.
 */
public class Vibrator {
    private Vibrator() {
    }

    /** Vibrates for ms milliseconds; 0 stops. */
    public static void vibrate(int ms) {
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).vibrate(ms);
    }
}
