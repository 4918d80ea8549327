import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Stage 0's controller shows message 0 (script opcode 54) over play at its start; after a pause
// it comes back in the same box, and select reads on and closes it, and play goes on.
public class MessageTest {
    @Test
    public void stageZeroMessageClosesOnSelect() throws Exception {
        Phone.start("memory");
        Phone.toMainMenu(false);
        Phone.choose(570360149);
        assertTrue(Phone.waitState(101, 20000));
        Thread.sleep(300);
        assertEquals("Find the green exit.", Phone.get("currentLabel"));
        assertEquals(Boolean.TRUE, Phone.get("screenReady"));
        assertEquals((byte) 2, Phone.get("currentMode"));
        // A pause and a resume reopen the message in its own box, not in the pause menu's.
        String box = box();
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitState(30, 5000));
        Phone.choose(570360706);
        assertTrue(Phone.waitState(101, 5000));
        Thread.sleep(300);
        assertEquals(box, box());
        assertEquals("Find the green exit.", Phone.get("currentLabel"));

        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.get("messageType"));
        assertEquals(Boolean.FALSE, Phone.get("screenReady"));
        assertEquals((byte) 0, Phone.get("currentMode"));
        assertEquals(101, Phone.state());
    }

    private static String box() throws Exception {
        return Phone.get("boxX") + "," + Phone.get("boxY") + " " + Phone.get("boxWidth") + "x" + Phone.get("boxHeight");
    }
}
