/*
 * Stand-in for the Sprint handset media API (com.sprintpcs.media). That API is built into the
 * phones that have it, and no package registry serves it. This plain stand-in holds only what
 * EffectPlayer uses, so that the game builds and its sounds play in the emulator through
 * javax.microedition.media.
 */
package com.sprintpcs.media;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * Plays one clip at a time.
 */
public class Player {
    private static javax.microedition.media.Player current = null;

    private Player() {
    }

    /**
     * Stops the clip that plays and plays c. repeat -1 loops for ever, 0 plays once, n more than
     * 0 plays n more times. A clip that cannot be played is skipped quietly.
     */
    public static synchronized void play(Clip c, int repeat) {
        stop();
        if (c == null || c.data == null || c.mimeType == null) {
            return;
        }
        javax.microedition.media.Player player = null;
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(c.data), c.mimeType);
            player.setLoopCount(repeat < 0 ? -1 : repeat + 1);
            current = player;
            player.start();
        } catch (MediaException e) {
            closeQuietly(player);
        } catch (IOException e) {
            closeQuietly(player);
        }
    }

    /** Stops the clip that plays, if any. */
    public static synchronized void stop() {
        javax.microedition.media.Player player = current;
        current = null;
        if (player != null) {
            try {
                player.stop();
            } catch (MediaException e) {
            }
            closeQuietly(player);
        }
    }

    private static void closeQuietly(javax.microedition.media.Player player) {
        if (player == current) {
            current = null;
        }
        if (player != null) {
            player.close();
        }
    }
}
