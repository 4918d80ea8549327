import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

// Finishing the stages: the next stage loads, the last one ends on the result screen (41), the
// progress is saved in record store 1 and, after a restart, the main menu offers Continue, which
// loads the saved stage.
public class ProgressTest {
    @Test
    public void finishedStageIsSavedAndContinued() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        String first = Phone.run(home, new String[0], "menu", "choose 570360149", "wait 101", "play",
                "wait 101", "print currentStage", "play", "wait 41", "print clearCounter", "print counters");
        assertTrue(first, first.contains("currentStage=1\n"));
        assertTrue(first, first.contains("wait 41 true\nclearCounter=1\ncounters=[2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0]"));
        String second = Phone.run(home, new String[0], "menu", "print clearCounter", "choose 570360148", "wait 101",
                "print currentStage");
        assertTrue(second, second.contains("clearCounter=1\nwait 101 true\ncurrentStage=1"));
    }
}
