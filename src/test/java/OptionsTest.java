import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

// Options: a toggle flips, is written to record store 0 when leaving the screen and is read back
// on the next start.
public class OptionsTest {
    @Test
    public void vibrationOptionSurvivesRestart() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        String first = Phone.run(home, new String[0], "menu", "choose 570360691", "wait 23",
                "print AudioBase.vibrationOn", "choose 570360681", "print AudioBase.vibrationOn",
                "press " + Phone.RIGHT_SOFT, "wait 18");
        assertTrue(first, first.contains("AudioBase.vibrationOn=false\nAudioBase.vibrationOn=true\nwait 18 true"));
        String second = Phone.run(home, new String[0], "menu", "print AudioBase.vibrationOn");
        assertTrue(second, second.contains("AudioBase.vibrationOn=true"));
    }
}
