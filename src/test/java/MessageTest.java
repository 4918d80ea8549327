import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Stage 0's controller shows message 0 (script opcode 54) over play at its start; select reads
// on and closes it, and play goes on.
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

        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.get("messageType"));
        assertEquals(Boolean.FALSE, Phone.get("screenReady"));
        assertEquals((byte) 0, Phone.get("currentMode"));
        assertEquals(101, Phone.state());
    }
}
