import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import javax.microedition.media.Player;
import org.junit.Test;

// Glu-Sound-Manager midp20: the menu music plays through MusicPlayer (MIDP media), and turning
// sound off in Options stops it; a phone pause stops it until the resume.
public class SoundMidpTest {
    @Test
    public void menuMusicPlaysAndStopsWithSoundOff() throws Exception {
        Phone.start("memory", "Glu-Sound-Manager: midp20");
        Phone.toMainMenu(true);
        assertTrue(Phone.get("AudioBase.current") instanceof MusicPlayer);
        Hashtable cache = (Hashtable) Phone.get("MusicPlayer.playerCache");
        assertTrue(cache.containsKey(new Integer(0x0B000100)));
        Player music = (Player) Phone.get("MusicPlayer.currentPlayer");
        assertSame(cache.get(new Integer(0x0B000102)), music);
        assertEquals(Player.STARTED, music.getState());

        // A phone pause stops the menu music and the resume starts it again.
        Phone.canvas("hideNotify");
        Thread.sleep(300);
        assertNull(Phone.get("MusicPlayer.currentPlayer"));
        Phone.canvas("showNotify");
        Thread.sleep(300);
        assertEquals(Player.STARTED, music.getState());

        Phone.choose(570360691);
        assertTrue(Phone.waitState(23, 3000));
        Phone.choose(570360693);
        assertFalse(AudioBase.soundEnabled);
        assertNull(Phone.get("MusicPlayer.currentPlayer"));
        assertTrue(music.getState() != Player.STARTED);
    }
}
