import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import javax.microedition.media.Player;
import org.junit.Test;

// Glu-Sound-Manager sprint: the menu music plays through EffectPlayer and the Sprint media
// stand-in, a sound with no file is left out of the cache, and turning sound off in Options stops it.
public class SoundSprintTest {
    @Test
    public void menuMusicPlaysAndStopsWithSoundOff() throws Exception {
        Phone.start("memory", "Glu-Sound-Manager: sprint");
        Phone.toMainMenu(true);
        assertTrue(Phone.get("AudioBase.current") instanceof EffectPlayer);
        Hashtable cache = (Hashtable) Phone.get("EffectPlayer.clipCache");
        assertTrue(cache.containsKey(new Integer(0x0B000100)));
        assertTrue(cache.containsKey(new Integer(0x0B000102)));
        Player music = (Player) Phone.get("com.sprintpcs.media.Player.current");
        assertEquals(Player.STARTED, music.getState());

        // A sound whose file is missing is skipped, not cached.
        AudioBase.preloadSound(0x0B0001FF);
        assertTrue(!cache.containsKey(new Integer(0x0B0001FF)));

        Phone.choose(570360691);
        assertTrue(Phone.waitState(23, 3000));
        Phone.choose(570360693);
        assertNull(Phone.get("com.sprintpcs.media.Player.current"));
    }
}
