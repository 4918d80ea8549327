import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

// With cheats on, '*' on the main menu unlocks every level and '#' toggles god mode; the level
// browser (27) then replays a level (play mode 1) into its result, and the bonus list (43) plays a
// bonus stage (play mode 2) and comes back to the list.
public class BrowserTest {
    @Test
    public void unlockedLevelsAndBonusesArePlayed() throws Exception {
        Phone.start("memory", "Glu-Cheats-Enable: true");
        Phone.toMainMenu(false);
        Phone.press(42);
        assertEquals("[2, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0]", Arrays.toString((int[]) Phone.get("counters")));
        Phone.press(35);
        assertTrue((Boolean) Phone.get("godMode"));

        Phone.choose(570360151);
        assertTrue(Phone.waitState(27, 3000));
        Phone.choose(570360160);
        assertTrue(Phone.waitState(101, 20000));
        assertEquals(1, ((Byte) Phone.get("phase")).intValue());
        assertEquals(0, ((Integer) Phone.get("currentStage")).intValue());
        Phone.playStage(60000);
        assertTrue(Phone.waitState(41, 10000));
        assertEquals(570360155, ((Integer) Phone.get("resultTextId")).intValue());
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(27, 5000));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitState(18, 5000));

        Phone.choose(570360150);
        assertTrue(Phone.waitState(43, 3000));
        Phone.choose(570360083);
        assertTrue(Phone.waitState(101, 20000));
        assertEquals(2, ((Byte) Phone.get("phase")).intValue());
        assertEquals(2, ((Integer) Phone.get("currentStage")).intValue());
        Phone.playStage(60000);
        assertTrue(Phone.waitState(43, 10000));
    }
}
