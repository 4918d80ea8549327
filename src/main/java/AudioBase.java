/**
 * Base class of the two sound players and the static sound facade that the game calls.
 *
 * The instance side is what MusicPlayer (MIDP 2.0 media) and EffectPlayer (the Sprint handset
 * API) implement. The static side plays through the one that create makes for the descriptor's
 * Glu-Sound-Manager (GameData.soundManager: 0 = MusicPlayer, 1 = EffectPlayer). For any other
 * value there is no player, and every static call is a silent no-op, so the game runs on without
 * sound.
 */
public abstract class AudioBase {
    /**
     * Music index to sound resource id. The script's music opcode and the resumed level music
     * index into this table. 0x0B000102 is the menu music, 0x0B000100 the jingle.
     */
    public static final int[] musicIds = {0x0B000102, 0x0B000100};

    /**
     * Sample index to sound resource id. A level's sample list (preload and unload) and the
     * script's sound opcode index into this table. 0x0B000101 is the "sound on" sample,
     * 0x0B000100 the jingle.
     */
    public static final int[] sampleIds = {0x0B000101, 0x0B000100};

    /**
     * The sound switch. The start-up "enable sound?" answer sets it, and the first options line
     * shows and toggles it. While it is false, the player plays nothing.
     */
    public static boolean soundEnabled = false;

    /**
     * The second options line: the vibration switch. It is the flag kept in record store 0. The
     * phone vibrates only while it is true and Glu-No-Vibration is not set.
     */
    public static boolean vibrationOn = false;

    /** The player the static calls go to, or null for no sound. */
    private static AudioBase current = null;

    /** Kept equal to soundEnabled by the static side. */
    protected boolean enabled = false;
    /** Kept equal to vibrationOn, unless Glu-No-Vibration is set. */
    protected boolean vibrationEnabled = false;

    /**
     * This has no side effects, so that MusicPlayer can make its extra static instance.
     */
    protected AudioBase() {
    }

    /** Starts the sound at once. startSound calls this once it has checked its arguments. */
    public void playNow(int soundId, boolean loop) {
        play(soundId, loop);
    }

    /** Loads and keeps the sound so that it can start without delay. */
    public abstract void preload(int soundId);

    /** Starts the sound if sound is on and the id is not 0. */
    public abstract void startSound(int soundId, boolean loop);

    /** Stops whatever plays and plays the sound, looping if asked and supported. */
    public abstract void play(int soundId, boolean loop);

    /** Stops the sound that plays. */
    public abstract void stopPlayback();

    /** Vibrates for duration ms if vibration is on. */
    public abstract void vibrate(int duration);

    /** Drops a preloaded sound. */
    public abstract void unload(int soundId);

    /**
     * Makes the player that the descriptor's Glu-Sound-Manager chose (GameData.soundManager):
     * 0 is MusicPlayer, 1 EffectPlayer, anything else no player.
     */
    public static void create(int kind) {
        if (kind == 0) {
            current = new MusicPlayer();
        } else if (kind == 1) {
            current = new EffectPlayer();
        } else {
            current = null;
        }
    }

    /** The player with its switches brought in line with the static ones, or null. */
    private static AudioBase player() {
        AudioBase p = current;
        if (p != null) {
            p.enabled = soundEnabled;
            p.vibrationEnabled = vibrationAllowed();
        }
        return p;
    }

    /** True while the vibration switch is on and Glu-No-Vibration does not forbid it. */
    private static boolean vibrationAllowed() {
        return vibrationOn && !GameData.noVibration;
    }

    /** Plays the sound once, now. */
    public static void play(int soundId) {
        start(soundId, false);
    }

    /** Starts the sound or music now, looping if asked. The pending-sound queue ends here. */
    public static void start(int soundId, boolean loop) {
        AudioBase p = player();
        if (p != null) {
            p.startSound(soundId, loop);
        }
    }

    /** Loads a sound ahead of its use (start-up sounds, a level's samples). */
    public static void preloadSound(int soundId) {
        AudioBase p = player();
        if (p != null) {
            p.preload(soundId);
        }
    }

    /** Plays sample n of sampleIds once. An index outside the table plays nothing. */
    public static void playSound(int n) {
        if (n >= 0 && n < sampleIds.length) {
            start(sampleIds[n], false);
        }
    }

    /**
     * Called when the vibration switch has just been turned on: vibrates for ms milliseconds to
     * show it. Nothing happens when vibration is off or forbidden.
     */
    public static void vibrateFor(int ms) {
        if (vibrationAllowed()) {
            GameData.display.vibrate(ms);
        }
    }

    /** Stops the sound or music that plays. */
    public static void stopAll() {
        AudioBase p = current;
        if (p != null) {
            p.stopPlayback();
        }
    }

    /** Drops a preloaded sound. */
    public static void unloadSound(int soundId) {
        AudioBase p = player();
        if (p != null) {
            p.unload(soundId);
        }
    }
}
