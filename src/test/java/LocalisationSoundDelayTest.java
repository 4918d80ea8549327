import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

// Glu-Test-Localisation: the menus show their text ids. Glu-Resume-Snd-Delay: after a phone pause
// and resume the menu music is asked for only once the delay has passed.
public class LocalisationSoundDelayTest {
    @Test
    public void textIdsAndMusicHeldAfterResume() throws Exception {
        Phone.start("memory", "Glu-Test-Localisation: true", "Glu-Resume-Snd-Delay: 3000", "Glu-Sound-Manager: midp20");
        Phone.toMainMenu(true);
        String[] texts = (String[]) ((Object[]) Phone.get("listeners"))[3];
        assertTrue(Arrays.toString(texts), Arrays.asList(texts).contains("570360149"));

        Thread.sleep(3000);
        assertTrue(Phone.get("MusicPlayer.currentPlayer") != null);
        Phone.canvas("hideNotify");
        Thread.sleep(300);
        long resumed = System.currentTimeMillis();
        Phone.canvas("showNotify");
        while (Phone.get("MusicPlayer.currentPlayer") == null && System.currentTimeMillis() - resumed < 6000) {
            Thread.sleep(20);
        }
        long waited = System.currentTimeMillis() - resumed;
        assertTrue("music after " + waited + " ms", waited >= 2900 && waited < 6000);
    }
}
