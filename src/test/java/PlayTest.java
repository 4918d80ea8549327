import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// New game: loading (103) into play (101); the direction keys move the player through its script;
// the right soft key pauses (44 -> 30) and Resume returns to play; the pause menu's Help, Restart
// and Quit (both confirmed) work, Quit unloading the level.
public class PlayTest {
    private static short[] player() throws Exception {
        for (Object layer : (Object[]) Phone.get("layers")) {
            if (layer != null && layer.getClass().getField("type").getInt(layer) == 21) {
                return (short[]) layer.getClass().getField("attributes").get(layer);
            }
        }
        return null;
    }

    @Test
    public void newGamePlayPauseAndQuit() throws Exception {
        Phone.start("memory");
        Phone.toMainMenu(false);
        Phone.choose(570360149);
        assertTrue(Phone.waitState(101, 20000));
        Thread.sleep(300);
        short[] player = player();
        int x = player[11];
        Phone.keyDown(Phone.RIGHT);
        Thread.sleep(600);
        Phone.keyUp(Phone.RIGHT);
        assertTrue("player at " + player[11], player[11] > x);
        // The camera follows the player: it is the object the script made the camera target.
        assertEquals(Phone.get("touchScriptId"), Phone.get("currentScriptId"));

        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitState(30, 5000));
        Phone.choose(570360706);
        assertTrue(Phone.waitState(101, 5000));

        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitState(30, 5000));
        Phone.choose(570360683);
        assertTrue(Phone.waitState(25, 3000));
        Object[] items = (Object[]) Phone.get("items");
        assertTrue(String.valueOf(items[0]), String.valueOf(items[0]).length() > 0);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitState(30, 3000));

        Phone.choose(570360694);
        assertTrue(Phone.waitState(31, 3000));
        Phone.choose(570360731);
        assertTrue(Phone.waitState(101, 20000));
        Thread.sleep(300);
        assertEquals(24, player()[11]);

        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitState(30, 5000));
        Phone.choose(570360665);
        assertTrue(Phone.waitState(31, 3000));
        Phone.choose(570360731);
        assertTrue(Phone.waitState(18, 5000));
        assertNull(Phone.get("layers"));
    }
}
