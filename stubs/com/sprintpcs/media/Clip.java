/*
 * Stand-in for the Sprint handset media API (com.sprintpcs.media). That API is built into the
 * phones that have it, and no package registry serves it. This plain stand-in holds only what
 * EffectPlayer uses, so that the game builds and its sounds play in the emulator through
 * javax.microedition.media.
 */
package com.sprintpcs.media;

/**
 * A sound held in memory: its bytes and their MIME type.
 */
public class Clip {
    final byte[] data;
    final String mimeType;

    /**
     * priority and vibration are accepted as the handset API takes them; the stand-in does not
     * use them.
     */
    public Clip(byte[] data, String mimeType, int priority, int vibration) {
        this.data = data;
        this.mimeType = mimeType;
    }
}
