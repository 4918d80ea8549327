/*
 * Plays short sound effects and vibration through the handset clip API. It can also keep a cache
 * of decoded clips, one per sound id. preload builds a Clip from the resource bytes, stores it
 * under the sound id, then asks GameData to drop its own copy of that resource. play stops
 * whatever is sounding, takes the cached clip or builds one on the spot, and hands it to the
 * static Player. The cache is static, so all instances share it.
 */
import com.sprintpcs.media.Clip;
import com.sprintpcs.media.Player;
import com.sprintpcs.media.Vibrator;

import java.util.Hashtable;

public final class EffectPlayer extends AudioBase {
    /**
     * Maps an Integer sound id to its Clip. It is created lazily on the first preload and is
     * shared by all instances.
     */
    private static Hashtable clipCache;

    public EffectPlayer() {
        super();
    }

    public final void preload(int soundId) {
        if (!GameData.soundDisabled) {
            if (soundId != 0) {
                if (clipCache == null) {
                    clipCache = new Hashtable();
                }

                Integer key = new Integer(soundId);
                Clip clip;
                // A repeated preload of the same id does nothing: an id already cached is neither
                // rebuilt nor evicted again.
                if (clipCache.get(key) == null) {
                    clip = createClip(soundId);
                    if (clip != null) {
                        clipCache.put(key, clip);
                    }
                    // This runs even when clip creation failed, so the raw resource is released
                    // either way.
                    GameData.evictCached(soundId);
                }

            }
        }
    }

    private static Clip createClip(int soundId) {
        Clip clip = null;
        String mimeType;
        // Only the bits under the mask choose the format. Ids whose masked value matches the
        // single case get the QCELP type; every other id is treated as MIDI.
        switch(soundId & 0x1f000000) {
            case 234881024:
                mimeType = "audio/vnd.qcelp";
                break;
            default:
                mimeType = "audio/midi";
        }

        // Any read or decode failure is swallowed, and the method returns null.
        try {
            byte[] data = GameData.readResource(soundId);
            clip = new Clip(data, mimeType, 1, 0);
        } catch (Exception e) {
        }

        return clip;
    }

    public final void startSound(int soundId, boolean loop) {
        if (enabled) {
            if (soundId != 0) {
                playNow(soundId, loop);
            }
        }
    }

    public final void play(int soundId, boolean loop) {
        if (enabled) {
            if (soundId != 0) {
                if (loop) {
                    if (!GameData.loopSupported) {
                        loop = false;
                    }
                }

                stopAll();
                Clip clip = null;
                // When sound is disabled the cache is bypassed, so each play decodes the clip
                // again.
                if (!GameData.soundDisabled && clipCache != null) {
                    clip = (Clip)clipCache.get(new Integer(soundId));
                }

                if (clip == null) {
                    clip = createClip(soundId);
                }

                // A loop count of -1 is passed for looping and 0 for a single play.
                Player.play(clip, loop ? -1 : 0);
            }
        }
    }

    public final void stopPlayback() {
        Player.stop();
    }

    public final void vibrate(int duration) {
        if (vibrationEnabled) {
            Vibrator.vibrate(duration);
        }
    }

    public final void unload(int soundId) {
        if (soundId != 0) {
            if (clipCache != null) {
                clipCache.remove(new Integer(soundId));
            }
        }
    }
}
